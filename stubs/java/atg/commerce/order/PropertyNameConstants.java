/* Stand-in for the ATG platform's atg.commerce.order.PropertyNameConstants: the names of the order repository's
   properties. */
package atg.commerce.order;

public interface PropertyNameConstants {
  String PROFILEID = "profileId";
  String STATE = "state";
  String ORDERSTATE = "state";
  String SUBMITTEDDATE = "submittedDate";
  String CREATEDBYORDERID = "createdByOrderId";
  String COMMERCEITEMS = "commerceItems";
  String PRODUCTID = "productId";
  // Added for the purchase process (purchase): a manual adjustment's properties.
  String AMOUNT = "amount";
  String REASONCODE = "reasonCode";
  String ADJUSTMENTTYPE = "adjustmentType";
  // Added for the order edits (promotions): a commerce item's properties.
  String QUANTITY = "quantity";
  String CATALOGREFID = "catalogRefId";
  String PRICEINFO = "priceInfo";
}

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
}

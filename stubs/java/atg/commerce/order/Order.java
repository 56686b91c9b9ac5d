/* Stand-in for the ATG platform's atg.commerce.order.Order: an order of a profile, with its commerce items,
   shipping groups, payment groups, state and price. */
package atg.commerce.order;

import atg.commerce.pricing.OrderPriceInfo;
import java.util.Date;
import java.util.List;

public interface Order extends CommerceIdentifier, java.io.Serializable {
  String getProfileId();
  void setProfileId(String pProfileId);
  /** The state's number (see /atg/commerce/states/OrderStates). */
  int getState();
  void setState(int pState);
  String getSiteId();
  void setSiteId(String pSiteId);
  String getOriginOfOrder();
  void setOriginOfOrder(String pOriginOfOrder);
  String getCreatedByOrderId();
  void setCreatedByOrderId(String pCreatedByOrderId);
  /** The agent who placed the order for the customer. */
  String getAgentId();
  void setAgentId(String pAgentId);
  /** True while the order is not kept by the OrderManager (an anonymous shopper's cart). */
  boolean isTransient();
  void setTransient(boolean pTransient);
  long getCreationTime();
  Date getCreationDate();
  long getLastModifiedTime();
  void setLastModifiedTime(long pTime);
  Date getLastModifiedDate();
  /** When the order was submitted, 0 if it was not. */
  long getSubmittedTime();
  void setSubmittedTime(long pTime);
  Date getSubmittedDate();

  List getCommerceItems();
  int getCommerceItemCount();
  CommerceItem getCommerceItem(String pId) throws CommerceItemNotFoundException, InvalidParameterException;
  void addCommerceItem(CommerceItem pItem);
  CommerceItem removeCommerceItem(String pId) throws CommerceItemNotFoundException, InvalidParameterException;
  /** The sum of the items' quantities. */
  long getTotalCommerceItemCount();
  double getTotalCommerceItemCountWithFraction();

  List getShippingGroups();
  int getShippingGroupCount();
  ShippingGroup getShippingGroup(String pId) throws ShippingGroupNotFoundException, InvalidParameterException;
  void addShippingGroup(ShippingGroup pShippingGroup);
  ShippingGroup removeShippingGroup(String pId) throws ShippingGroupNotFoundException, InvalidParameterException;

  List getPaymentGroups();
  int getPaymentGroupCount();
  PaymentGroup getPaymentGroup(String pId) throws PaymentGroupNotFoundException, InvalidParameterException;
  void addPaymentGroup(PaymentGroup pPaymentGroup);
  PaymentGroup removePaymentGroup(String pId) throws PaymentGroupNotFoundException, InvalidParameterException;

  /** The agent's manual adjustments of the order's total (ManualAdjustment), applied by PricingTools. */
  List getManualAdjustments();
  OrderPriceInfo getPriceInfo();
  void setPriceInfo(OrderPriceInfo pPriceInfo);
}

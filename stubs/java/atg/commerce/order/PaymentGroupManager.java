/* Stand-in for the ATG platform's atg.commerce.order.PaymentGroupManager: creates payment groups of the types
   OrderTools maps to classes, and adds them to and removes them from orders. */
package atg.commerce.order;

import atg.commerce.CommerceException;
import atg.nucleus.GenericService;
import java.util.ArrayList;

public class PaymentGroupManager extends GenericService {
  private OrderTools mOrderTools;
  public OrderTools getOrderTools() { return mOrderTools; }
  public void setOrderTools(OrderTools pOrderTools) { mOrderTools = pOrderTools; }

  public PaymentGroup createPaymentGroup() throws CommerceException {
    return createPaymentGroup(getOrderTools().getDefaultPaymentGroupType());
  }

  public PaymentGroup createPaymentGroup(String pType) throws CommerceException {
    PaymentGroupImpl group = (PaymentGroupImpl) getOrderTools().createCommerceObject(
        getOrderTools().getPaymentTypeClassMap(), pType);
    group.setId(getOrderTools().generateId("pg"));
    group.setPaymentGroupClassType(pType);
    group.setPaymentMethod(pType);
    return group;
  }

  public void addPaymentGroupToOrder(Order pOrder, PaymentGroup pPaymentGroup) throws CommerceException {
    if (pOrder == null || pPaymentGroup == null) throw new InvalidParameterException("No order or no payment group");
    pOrder.addPaymentGroup(pPaymentGroup);
  }

  public void removePaymentGroupFromOrder(Order pOrder, String pPaymentGroupId) throws CommerceException {
    pOrder.removePaymentGroup(pPaymentGroupId);
  }

  public void removeAllPaymentGroupsFromOrder(Order pOrder) throws CommerceException {
    for (Object group : new ArrayList(pOrder.getPaymentGroups())) {
      pOrder.removePaymentGroup(((PaymentGroup) group).getId());
    }
  }

  // Added for the purchase process (purchase).
  public void initializeGiftCertificate(GiftCertificate pGiftCertificate, String pProfileId, String pClaimCode) {
    pGiftCertificate.setGiftCertificateNumber(pClaimCode);
    pGiftCertificate.setProfileId(pProfileId);
  }

  public void initializeStoreCredit(StoreCredit pStoreCredit, String pProfileId, String pClaimCode) {
    pStoreCredit.setStoreCreditNumber(pClaimCode);
    pStoreCredit.setProfileId(pProfileId);
  }

  public boolean isPaymentGroupInOrder(Order pOrder, String pPaymentGroupId) {
    for (Object g : pOrder.getPaymentGroups()) if (((PaymentGroup) g).getId().equals(pPaymentGroupId)) return true;
    return false;
  }

  /** With one payment group, it pays the order's whole total. */
  public void recalculatePaymentGroupAmounts(Order pOrder) throws CommerceException {
    if (pOrder.getPaymentGroupCount() == 1 && pOrder.getPriceInfo() != null) {
      ((PaymentGroup) pOrder.getPaymentGroups().get(0)).setAmount(pOrder.getPriceInfo().getTotal());
    }
  }

  /** Takes off the order the payment groups that pay nothing. */
  public void removeEmptyPaymentGroups(Order pOrder) throws CommerceException {
    for (Object g : new ArrayList(pOrder.getPaymentGroups())) {
      if (((PaymentGroup) g).getAmount() == 0) pOrder.removePaymentGroup(((PaymentGroup) g).getId());
    }
  }
}

/* Stand-in for the ATG platform's atg.commerce.order.purchase.PurchaseProcessConfiguration: the containers that the
   purchase process of one shopper (or agent) works with. */
package atg.commerce.order.purchase;

import atg.nucleus.GenericService;

public class PurchaseProcessConfiguration extends GenericService {
  private ShippingGroupMapContainer mShippingGroupMapContainer;
  private CommerceItemShippingInfoContainer mCommerceItemShippingInfoContainer;
  private PaymentGroupMapContainer mPaymentGroupMapContainer;
  private CommerceIdentifierPaymentInfoContainer mCommerceIdentifierPaymentInfoContainer;

  public ShippingGroupMapContainer getShippingGroupMapContainer() { return mShippingGroupMapContainer; }
  public void setShippingGroupMapContainer(ShippingGroupMapContainer pContainer) { mShippingGroupMapContainer = pContainer; }
  public CommerceItemShippingInfoContainer getCommerceItemShippingInfoContainer() { return mCommerceItemShippingInfoContainer; }
  public void setCommerceItemShippingInfoContainer(CommerceItemShippingInfoContainer pContainer) {
    mCommerceItemShippingInfoContainer = pContainer;
  }
  public PaymentGroupMapContainer getPaymentGroupMapContainer() { return mPaymentGroupMapContainer; }
  public void setPaymentGroupMapContainer(PaymentGroupMapContainer pContainer) { mPaymentGroupMapContainer = pContainer; }
  public CommerceIdentifierPaymentInfoContainer getCommerceIdentifierPaymentInfoContainer() {
    return mCommerceIdentifierPaymentInfoContainer;
  }
  public void setCommerceIdentifierPaymentInfoContainer(CommerceIdentifierPaymentInfoContainer pContainer) {
    mCommerceIdentifierPaymentInfoContainer = pContainer;
  }
}

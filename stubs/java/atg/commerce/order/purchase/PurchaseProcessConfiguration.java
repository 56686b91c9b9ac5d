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

  // Added for the purchase process (purchase): the shopper, pricing models and shipping group manager.
  private Object mProfile;
  private atg.commerce.pricing.PricingModelHolder mUserPricingModels;
  private atg.commerce.order.ShippingGroupManager mShippingGroupManager;
  public Object getProfile() { return mProfile; }
  public void setProfile(Object pProfile) { mProfile = pProfile; }
  public atg.commerce.pricing.PricingModelHolder getUserPricingModels() { return mUserPricingModels; }
  public void setUserPricingModels(atg.commerce.pricing.PricingModelHolder pHolder) { mUserPricingModels = pHolder; }
  public atg.commerce.order.ShippingGroupManager getShippingGroupManager() { return mShippingGroupManager; }
  public void setShippingGroupManager(atg.commerce.order.ShippingGroupManager pManager) { mShippingGroupManager = pManager; }
}

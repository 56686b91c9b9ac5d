/* Stand-in for the ATG platform's atg.commerce.pricing.PricingModelHolder: the promotions that price a profile's
   orders, one collection per pricing engine (item, order, shipping, tax), taken from the engines; a collection set
   to null is cleared to an empty list that promotions can then be added to. */
package atg.commerce.pricing;

import atg.nucleus.GenericService;
import atg.repository.RepositoryItem;
import java.util.ArrayList;
import java.util.Collection;

public class PricingModelHolder extends GenericService {
  private RepositoryItem mProfile;
  private PricingEngineService mItemPricingEngine;
  private PricingEngineService mOrderPricingEngine;
  private PricingEngineService mShippingPricingEngine;
  private PricingEngineService mTaxPricingEngine;
  private Collection mItemPricingModels;
  private Collection mOrderPricingModels;
  private Collection mShippingPricingModels;
  private Collection mTaxPricingModels;
  private long mReinitializeTime;
  private boolean mEnableInit = true;

  public RepositoryItem getProfile() { return mProfile; }
  public void setProfile(RepositoryItem pProfile) { mProfile = pProfile; }
  public PricingEngineService getItemPricingEngine() { return mItemPricingEngine; }
  public void setItemPricingEngine(PricingEngineService pEngine) { mItemPricingEngine = pEngine; }
  public PricingEngineService getOrderPricingEngine() { return mOrderPricingEngine; }
  public void setOrderPricingEngine(PricingEngineService pEngine) { mOrderPricingEngine = pEngine; }
  public PricingEngineService getShippingPricingEngine() { return mShippingPricingEngine; }
  public void setShippingPricingEngine(PricingEngineService pEngine) { mShippingPricingEngine = pEngine; }
  public PricingEngineService getTaxPricingEngine() { return mTaxPricingEngine; }
  public void setTaxPricingEngine(PricingEngineService pEngine) { mTaxPricingEngine = pEngine; }
  public Collection getItemPricingModels() { return mItemPricingModels; }
  public void setItemPricingModels(Collection pModels) { mItemPricingModels = pModels == null ? new ArrayList() : pModels; }
  public Collection getOrderPricingModels() { return mOrderPricingModels; }
  public void setOrderPricingModels(Collection pModels) { mOrderPricingModels = pModels == null ? new ArrayList() : pModels; }
  public Collection getShippingPricingModels() { return mShippingPricingModels; }
  public void setShippingPricingModels(Collection pModels) { mShippingPricingModels = pModels == null ? new ArrayList() : pModels; }
  public Collection getTaxPricingModels() { return mTaxPricingModels; }
  public void setTaxPricingModels(Collection pModels) { mTaxPricingModels = pModels == null ? new ArrayList() : pModels; }
  /** How often (ms) the models are taken again from the engines; 0 or less: never. */
  public long getReinitializeTime() { return mReinitializeTime; }
  /**
   * This stub never takes the models again when this time passes, unlike ATG's holder, which
   * initializes them again once it has passed.
   */
  public void setReinitializeTime(long pReinitializeTime) { mReinitializeTime = pReinitializeTime; }
  /** Whether initializePricingModels takes the models from the engines. */
  public boolean isEnableInit() { return mEnableInit; }
  public void setEnableInit(boolean pEnableInit) { mEnableInit = pEnableInit; }

  /** Takes the profile's promotions from each engine (an engine that is not configured gives none). */
  public void initializePricingModels() {
    if (!isEnableInit()) return;
    setItemPricingModels(models(getItemPricingEngine()));
    setOrderPricingModels(models(getOrderPricingEngine()));
    setShippingPricingModels(models(getShippingPricingEngine()));
    setTaxPricingModels(models(getTaxPricingEngine()));
  }

  private Collection models(PricingEngineService pEngine) {
    return pEngine == null ? new ArrayList() : pEngine.getPricingModels(getProfile());
  }

  public void doStartService() { initializePricingModels(); }
}

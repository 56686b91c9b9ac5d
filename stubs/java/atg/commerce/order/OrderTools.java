/* Stand-in for the ATG platform's atg.commerce.order.OrderTools: the order model's configuration (the order
   repository and its item descriptor, the classes of each order, item, shipping and payment group type, the
   default types), the ids of new commerce objects, and the mirroring of an order as an "order" item of the order
   repository so that repository queries find it. */
package atg.commerce.order;

import atg.commerce.CommerceException;
import atg.commerce.catalog.CatalogTools;
import atg.commerce.states.StateDefinitions;
import atg.nucleus.GenericService;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

public class OrderTools extends GenericService {
  private static final AtomicLong sNextId = new AtomicLong(100000);

  private Repository mOrderRepository;
  private String mOrderItemDescriptorName = "order";
  private String mCommerceItemItemDescriptorName = "commerceItem";
  private CatalogTools mCatalogTools;
  private Repository mProfileRepository;
  private String mDefaultProfileType = "user";
  private Object mInventoryManager;
  private String mDefaultOrderType = "default";
  private String mDefaultCommerceItemType = "default";
  private String mDefaultShippingGroupType = "hardgoodShippingGroup";
  private String mDefaultPaymentGroupType = "creditCard";
  private Properties mOrderTypeClassMap = new Properties();
  private Properties mCommerceItemTypeClassMap = new Properties();
  private Properties mShippingTypeClassMap = new Properties();
  private Properties mPaymentTypeClassMap = new Properties();

  public Repository getOrderRepository() { return mOrderRepository; }
  public void setOrderRepository(Repository pOrderRepository) { mOrderRepository = pOrderRepository; }
  public String getOrderItemDescriptorName() { return mOrderItemDescriptorName; }
  public void setOrderItemDescriptorName(String pName) { mOrderItemDescriptorName = pName; }
  public String getCommerceItemItemDescriptorName() { return mCommerceItemItemDescriptorName; }
  public void setCommerceItemItemDescriptorName(String pName) { mCommerceItemItemDescriptorName = pName; }
  public CatalogTools getCatalogTools() { return mCatalogTools; }
  public void setCatalogTools(CatalogTools pCatalogTools) { mCatalogTools = pCatalogTools; }
  public Repository getProfileRepository() { return mProfileRepository; }
  public void setProfileRepository(Repository pProfileRepository) { mProfileRepository = pProfileRepository; }
  public String getDefaultProfileType() { return mDefaultProfileType; }
  public void setDefaultProfileType(String pType) { mDefaultProfileType = pType; }
  public Object getInventoryManager() { return mInventoryManager; }
  public void setInventoryManager(Object pInventoryManager) { mInventoryManager = pInventoryManager; }
  public String getDefaultOrderType() { return mDefaultOrderType; }
  public void setDefaultOrderType(String pType) { mDefaultOrderType = pType; }
  public String getDefaultCommerceItemType() { return mDefaultCommerceItemType; }
  public void setDefaultCommerceItemType(String pType) { mDefaultCommerceItemType = pType; }
  public String getDefaultShippingGroupType() { return mDefaultShippingGroupType; }
  public void setDefaultShippingGroupType(String pType) { mDefaultShippingGroupType = pType; }
  public String getDefaultPaymentGroupType() { return mDefaultPaymentGroupType; }
  public void setDefaultPaymentGroupType(String pType) { mDefaultPaymentGroupType = pType; }
  public Properties getOrderTypeClassMap() { return mOrderTypeClassMap; }
  public void setOrderTypeClassMap(Properties pMap) { mOrderTypeClassMap = pMap; }
  public Properties getCommerceItemTypeClassMap() { return mCommerceItemTypeClassMap; }
  public void setCommerceItemTypeClassMap(Properties pMap) { mCommerceItemTypeClassMap = pMap; }
  public Properties getShippingTypeClassMap() { return mShippingTypeClassMap; }
  public void setShippingTypeClassMap(Properties pMap) { mShippingTypeClassMap = pMap; }
  public Properties getPaymentTypeClassMap() { return mPaymentTypeClassMap; }
  public void setPaymentTypeClassMap(Properties pMap) { mPaymentTypeClassMap = pMap; }

  /** A new id for a commerce object: the prefix and a number that no other object of this run has. */
  public String generateId(String pPrefix) { return pPrefix + sNextId.getAndIncrement(); }

  /** A new instance of the class that pClassMap names for pType. */
  public Object createCommerceObject(Properties pClassMap, String pType) throws CommerceException {
    String className = pClassMap.getProperty(pType);
    if (className == null) throw new ObjectCreationException("No class for the type " + pType);
    try {
      return Class.forName(className.trim()).getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new CommerceException("Cannot create " + className, e);
    }
  }

  /** Ties the order to the current transaction; in memory there is nothing to undo, the order stays as it is. */
  public void registerSynchronization(Order pOrder) {
    if (isLoggingDebug()) logDebug("registerSynchronization " + pOrder.getId());
  }

  /** Writes the order's id, owner, state, dates, site and items to its "order" item of the order repository (and
      each item to a "commerceItem" item; the items no longer in the order are removed). */
  public void saveOrderItem(Order pOrder) throws CommerceException {
    if (!(getOrderRepository() instanceof MutableRepository) || pOrder.isTransient()) return;
    MutableRepository repository = (MutableRepository) getOrderRepository();
    try {
      MutableRepositoryItem item = repository.getItemForUpdate(pOrder.getId(), getOrderItemDescriptorName());
      boolean added = item != null;
      if (item == null) item = repository.createItem(pOrder.getId(), getOrderItemDescriptorName());
      item.setPropertyValue("profileId", pOrder.getProfileId());
      item.setPropertyValue("state", StateDefinitions.ORDERSTATES.getStateString(pOrder.getState()));
      item.setPropertyValue("creationDate", pOrder.getCreationDate());
      item.setPropertyValue("lastModifiedDate", pOrder.getLastModifiedDate());
      item.setPropertyValue("submittedDate", pOrder.getSubmittedDate());
      item.setPropertyValue("siteId", pOrder.getSiteId());
      item.setPropertyValue("createdByOrderId", pOrder.getCreatedByOrderId());
      item.setPropertyValue("agentId", pOrder.getAgentId());
      item.setPropertyValue("originOfOrder", pOrder.getOriginOfOrder());
      if (!added) item = (MutableRepositoryItem) repository.addItem(item);
      List items = new ArrayList();
      for (Object o : pOrder.getCommerceItems()) {
        CommerceItem ci = (CommerceItem) o;
        MutableRepositoryItem ciItem = repository.getItemForUpdate(ci.getId(), getCommerceItemItemDescriptorName());
        boolean ciAdded = ciItem != null;
        if (ciItem == null) ciItem = repository.createItem(ci.getId(), getCommerceItemItemDescriptorName());
        ciItem.setPropertyValue("catalogRefId", ci.getCatalogRefId());
        ciItem.setPropertyValue("productId", ci.getAuxiliaryData().getProductId());
        ciItem.setPropertyValue("quantity", ci.getQuantity());
        ciItem.setPropertyValue("siteId", ci.getAuxiliaryData().getSiteId());
        ciItem.setPropertyValue("order", item);
        items.add(ciAdded ? ciItem : repository.addItem(ciItem));
      }
      Object before = item.getPropertyValue("commerceItems");
      if (before != null) {
        for (Object gone : (List) before) {
          if (!items.contains(gone)) {
            repository.removeItem(((RepositoryItem) gone).getRepositoryId(), getCommerceItemItemDescriptorName());
          }
        }
      }
      item.setPropertyValue("commerceItems", items);
      repository.updateItem(item);
      if (pOrder instanceof OrderImpl) ((OrderImpl) pOrder).setRepositoryItem(item);
    } catch (RepositoryException e) {
      throw new CommerceException("Cannot save order " + pOrder.getId(), e);
    }
  }

  /** pParams (a new map when null) with "bypassPaymentAuthorizations"=true, unless it has that key already. */
  public java.util.Map addBypassPaymentGroupAuthorizationParameter(java.util.Map pParams) {
    java.util.Map params = pParams == null ? new java.util.HashMap() : pParams;
    if (!params.containsKey("bypassPaymentAuthorizations")) params.put("bypassPaymentAuthorizations", Boolean.TRUE);
    return params;
  }

  /** pParams (a new map when null) with "bypassExpiredPromotionsCheck"=true, unless it has that key already. */
  public java.util.Map addBypassExpiredPromotionsCheckParameter(java.util.Map pParams) {
    java.util.Map params = pParams == null ? new java.util.HashMap() : pParams;
    if (!params.containsKey("bypassExpiredPromotionsCheck")) params.put("bypassExpiredPromotionsCheck", Boolean.TRUE);
    return params;
  }

  private atg.service.pipeline.PipelineManager mPipelineManager;
  private atg.commerce.profile.CommerceProfileTools mProfileTools;
  public atg.service.pipeline.PipelineManager getPipelineManager() { return mPipelineManager; }
  public void setPipelineManager(atg.service.pipeline.PipelineManager pPipelineManager) { mPipelineManager = pPipelineManager; }
  public atg.commerce.profile.CommerceProfileTools getProfileTools() { return mProfileTools; }
  public void setProfileTools(atg.commerce.profile.CommerceProfileTools pProfileTools) { mProfileTools = pProfileTools; }

  // Added for the purchase process (purchase): the agent's manual adjustments of an order's total.
  /** A manualAdjustment item of the order repository (amount, type amountOff|amountIncrease, note, reason code) added
      to the order's adjustments; the order is not repriced here. */
  public RepositoryItem createOrderFixedAmountAdjustment(Order pOrder, double pAmount, String pAdjustmentType,
                                                         String pNote, String pReasonCode) throws CommerceException {
    try {
      MutableRepository repository = (MutableRepository) getOrderRepository();
      MutableRepositoryItem adjustment = repository.createItem("manualAdjustment");
      adjustment.setPropertyValue("amount", pAmount);
      adjustment.setPropertyValue("adjustmentType", pAdjustmentType);
      adjustment.setPropertyValue("note", pNote);
      adjustment.setPropertyValue("reasonCode", pReasonCode);
      RepositoryItem stored = repository.addItem(adjustment);
      pOrder.getManualAdjustments().add(stored);
      return stored;
    } catch (RepositoryException e) {
      throw new CommerceException("Cannot add an adjustment to " + pOrder.getId(), e);
    }
  }

  /** Takes the adjustment of that id off the order (and out of the repository); false when the order has none. */
  public boolean deleteManualAdjustment(Order pOrder, String pAdjustmentId) throws CommerceException {
    for (Object a : new ArrayList(pOrder.getManualAdjustments())) {
      RepositoryItem adjustment = (RepositoryItem) a;
      if (adjustment.getRepositoryId().equals(pAdjustmentId)) {
        pOrder.getManualAdjustments().remove(adjustment);
        try {
          ((MutableRepository) getOrderRepository()).removeItem(pAdjustmentId, "manualAdjustment");
        } catch (RepositoryException e) {
          throw new CommerceException("Cannot remove the adjustment " + pAdjustmentId, e);
        }
        return true;
      }
    }
    return false;
  }
}

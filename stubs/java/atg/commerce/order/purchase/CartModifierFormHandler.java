/* Stand-in for the ATG platform's atg.commerce.order.purchase.CartModifierFormHandler: changes the items of the order
   (the cart's current one): handleAddItemToOrder adds quantity of each SKU of catalogRefIds (of product productId),
   handleSetOrderByCommerceId sets each item's quantity to the request parameter named by its id (0 removes it),
   handleRemoveItemFromOrder removes the items of removalCommerceIds. Each change sends its scenario event through the
   PurchaseProcessHelper; then the order is repriced (modifyOrderPricingOp) and saved. A SKU that is not in the catalog,
   or an item that is not in the order, is a form error and nothing changes. */
package atg.commerce.order.purchase;

import atg.commerce.order.CommerceItem;
import atg.commerce.order.CommerceItemManager;
import atg.commerce.order.Order;
import atg.commerce.order.ShippingGroupCommerceItemRelationship;
import atg.droplet.DropletFormException;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.ServletException;
import javax.transaction.Transaction;

/**
 * Each handler passes its change to modifyOrder, which starts or joins a transaction, locks the
 * cart's order while the change, repricing and save run, turns any exception into the
 * "errorUpdatingOrder" form error, commits in a finally block, and then redirects to the success
 * or error URL depending on whether the form has errors.
 */
public class CartModifierFormHandler extends PurchaseProcessFormHandler {
  private String mProductId;
  private String[] mCatalogRefIds;
  private long mQuantity;
  private String[] mRemovalCommerceIds;
  private String mModifyOrderPricingOp = "ORDER_TOTAL";
  private String mAddItemToOrderSuccessURL, mAddItemToOrderErrorURL;
  private String mSetOrderByCommerceIdSuccessURL, mSetOrderByCommerceIdErrorURL;
  private String mRemoveItemFromOrderSuccessURL, mRemoveItemFromOrderErrorURL;

  public String getProductId() { return mProductId; }
  public void setProductId(String pProductId) { mProductId = pProductId; }
  public String[] getCatalogRefIds() { return mCatalogRefIds; }
  public void setCatalogRefIds(String[] pCatalogRefIds) { mCatalogRefIds = pCatalogRefIds; }
  public long getQuantity() { return mQuantity; }
  public void setQuantity(long pQuantity) { mQuantity = pQuantity; }
  public String[] getRemovalCommerceIds() { return mRemovalCommerceIds; }
  public void setRemovalCommerceIds(String[] pIds) { mRemovalCommerceIds = pIds; }
  public String getModifyOrderPricingOp() { return mModifyOrderPricingOp; }
  public void setModifyOrderPricingOp(String pOp) { mModifyOrderPricingOp = pOp; }
  public String getAddItemToOrderSuccessURL() { return mAddItemToOrderSuccessURL; }
  public void setAddItemToOrderSuccessURL(String pURL) { mAddItemToOrderSuccessURL = pURL; }
  public String getAddItemToOrderErrorURL() { return mAddItemToOrderErrorURL; }
  public void setAddItemToOrderErrorURL(String pURL) { mAddItemToOrderErrorURL = pURL; }
  public String getSetOrderByCommerceIdSuccessURL() { return mSetOrderByCommerceIdSuccessURL; }
  public void setSetOrderByCommerceIdSuccessURL(String pURL) { mSetOrderByCommerceIdSuccessURL = pURL; }
  public String getSetOrderByCommerceIdErrorURL() { return mSetOrderByCommerceIdErrorURL; }
  public void setSetOrderByCommerceIdErrorURL(String pURL) { mSetOrderByCommerceIdErrorURL = pURL; }
  public String getRemoveItemFromOrderSuccessURL() { return mRemoveItemFromOrderSuccessURL; }
  public void setRemoveItemFromOrderSuccessURL(String pURL) { mRemoveItemFromOrderSuccessURL = pURL; }
  public String getRemoveItemFromOrderErrorURL() { return mRemoveItemFromOrderErrorURL; }
  public void setRemoveItemFromOrderErrorURL(String pURL) { mRemoveItemFromOrderErrorURL = pURL; }

  public boolean handleAddItemToOrder(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    return modifyOrder(order -> addItemToOrder(order, pRequest, pResponse), getAddItemToOrderSuccessURL(),
                       getAddItemToOrderErrorURL(), pRequest, pResponse);
  }

  public boolean handleSetOrderByCommerceId(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    return modifyOrder(order -> modifyOrderByCommerceId(order, pRequest), getSetOrderByCommerceIdSuccessURL(),
                       getSetOrderByCommerceIdErrorURL(), pRequest, pResponse);
  }

  public boolean handleRemoveItemFromOrder(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    return modifyOrder(order -> deleteItems(order, getRemovalCommerceIds()), getRemoveItemFromOrderSuccessURL(),
                       getRemoveItemFromOrderErrorURL(), pRequest, pResponse);
  }

  private interface Change { void apply(Order pOrder) throws Exception; }

  /** Applies the change to the order in a transaction, then reprices and saves it unless the form has errors. */
  private boolean modifyOrder(Change pChange, String pSuccessURL, String pErrorURL, DynamoHttpServletRequest pRequest,
                              DynamoHttpServletResponse pResponse) throws ServletException, IOException {
    Transaction tr = ensureTransaction();
    try {
      Order order = getOrder();
      synchronized (order) {
        pChange.apply(order);
        if (!getFormError()) {
          runProcessRepriceOrder(getModifyOrderPricingOp(), order, getUserPricingModels(),
                                 getUserLocale(pRequest, pResponse), getProfile(), createRepriceParameterMap());
          getOrderManager().updateOrder(order);
        }
      }
    } catch (Exception e) {
      processException(e, "errorUpdatingOrder", pRequest, pResponse);
    } finally {
      if (tr != null) commitTransaction(tr);
    }
    return checkFormRedirect(pSuccessURL, pErrorURL, pRequest, pResponse);
  }

  /** Adds quantity of each SKU (all of them in the catalog) to the order. */
  protected void addItemToOrder(Order pOrder, DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws Exception {
    String[] skus = getCatalogRefIds() == null ? new String[0] : getCatalogRefIds();
    for (String sku : skus) {
      if (getOrderManager().getOrderTools().getCatalogTools().findSKU(sku) == null) {
        addFormException(new DropletFormException(formatUserMessage("noSuchSKU", sku, pRequest, pResponse),
                                                  getAbsoluteName(), "noSuchSKU"));
      }
    }
    if (getFormError()) return;
    CommerceItemManager manager = getOrderManager().getCommerceItemManager();
    for (String sku : skus) {
      CommerceItem item = manager.createCommerceItem(sku, getProductId(), getQuantity());
      manager.addItemToOrder(pOrder, item);
      getPurchaseProcessHelper().runProcessSendScenarioEvent(pOrder, item, getQuantity(), false,
                                                             "atg.commerce.order.ItemAddedToOrder", this);
    }
  }

  /** Sets each item's quantity to the request parameter named by its id; 0 removes the item. */
  protected void modifyOrderByCommerceId(Order pOrder, DynamoHttpServletRequest pRequest) throws Exception {
    Map<CommerceItem, Long> quantities = new LinkedHashMap<>();
    List<String> removals = new ArrayList<>();
    for (Object i : pOrder.getCommerceItems()) {
      CommerceItem item = (CommerceItem) i;
      String value = pRequest.getParameter(item.getId());
      if (value == null) continue;
      long quantity = Long.parseLong(value.trim());
      if (quantity <= 0) removals.add(item.getId());
      else if (quantity != item.getQuantity()) quantities.put(item, quantity);
    }
    for (Map.Entry<CommerceItem, Long> change : quantities.entrySet()) {
      CommerceItem item = change.getKey();
      long oldQuantity = item.getQuantity();
      item.setQuantity(change.getValue());
      List rels = item.getShippingGroupRelationships();
      if (rels.size() == 1) ((ShippingGroupCommerceItemRelationship) rels.get(0)).setQuantity(change.getValue());
      getPurchaseProcessHelper().runProcessSendScenarioEvent(pOrder, item, oldQuantity, false,
                                                             "atg.commerce.order.ItemQuantityChanged", this);
    }
    deleteItems(pOrder, removals.toArray(new String[0]));
  }

  /** Removes the order's items pIds (all of them in the order). */
  protected void deleteItems(Order pOrder, String[] pIds) throws Exception {
    List<CommerceItem> items = new ArrayList<>();
    if (pIds != null) for (String id : pIds) items.add(pOrder.getCommerceItem(id));
    for (CommerceItem item : items) {
      getOrderManager().getCommerceItemManager().removeItemFromOrder(pOrder, item.getId());
      getPurchaseProcessHelper().runProcessSendScenarioEvent(pOrder, item, item.getQuantity(), false,
                                                             "atg.commerce.order.ItemRemovedFromOrder", this);
    }
  }
}

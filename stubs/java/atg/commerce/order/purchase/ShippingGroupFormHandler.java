/* Stand-in for the ATG platform's atg.commerce.order.purchase.ShippingGroupFormHandler: applies the shopper's choice of
   shipping groups (the CommerceItemShippingInfos of the containers) to the order, running the pre/apply/post hooks. */
package atg.commerce.order.purchase;

import atg.commerce.CommerceException;
import atg.commerce.order.CommerceItemManager;
import atg.commerce.order.Order;
import atg.commerce.order.ShippingGroup;
import atg.commerce.pricing.PricingModelHolder;
import atg.commerce.util.RepeatingRequestMonitor;
import atg.droplet.DropletFormException;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.servlet.ServletException;
import javax.transaction.Transaction;

public class ShippingGroupFormHandler extends PurchaseProcessFormHandler {
  /**
   * This stub only stores the flag: neither handleApplyShippingGroups nor applyShippingGroups
   * reads it or calls runProcessValidateShippingGroups, so applied groups are not validated
   * whatever its value, whereas ATG's handler validates the shipping groups after applying them
   * when it is true.
   */
  private boolean mValidateShippingGroups = true;
  private String mApplyShippingGroupsSuccessURL;
  private String mApplyShippingGroupsErrorURL;

  public boolean isValidateShippingGroups() { return mValidateShippingGroups; }
  public void setValidateShippingGroups(boolean pValidate) { mValidateShippingGroups = pValidate; }
  public String getApplyShippingGroupsSuccessURL() { return mApplyShippingGroupsSuccessURL; }
  public void setApplyShippingGroupsSuccessURL(String pURL) { mApplyShippingGroupsSuccessURL = pURL; }
  public String getApplyShippingGroupsErrorURL() { return mApplyShippingGroupsErrorURL; }
  public void setApplyShippingGroupsErrorURL(String pURL) { mApplyShippingGroupsErrorURL = pURL; }

  /** preApplyShippingGroups, applyShippingGroups, postApplyShippingGroups, each stopping on form errors; then the
      order is saved and the success or error URL chosen. */
  public boolean handleApplyShippingGroups(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    RepeatingRequestMonitor rrm = getRepeatingRequestMonitor();
    String method = "ShippingGroupFormHandler.handleApplyShippingGroups";
    if (rrm != null && !rrm.isUniqueRequestEntry(method)) return false;
    Transaction tr = null;
    try {
      tr = ensureTransaction();
      if (getUserLocale() == null) setUserLocale(getUserLocale(pRequest, pResponse));
      preApplyShippingGroups(pRequest, pResponse);
      if (!checkFormRedirect(null, getApplyShippingGroupsErrorURL(), pRequest, pResponse)) return false;
      if (!getFormError()) applyShippingGroups(pRequest, pResponse);
      if (!checkFormRedirect(null, getApplyShippingGroupsErrorURL(), pRequest, pResponse)) return false;
      if (!getFormError()) postApplyShippingGroups(pRequest, pResponse);
      if (!getFormError()) {
        try {
          getOrderManager().updateOrder(getOrder());
        } catch (CommerceException e) {
          processException(e, "errorUpdatingOrder", pRequest, pResponse);
        }
      }
      return checkFormRedirect(getApplyShippingGroupsSuccessURL(), getApplyShippingGroupsErrorURL(), pRequest, pResponse);
    } finally {
      if (tr != null) commitTransaction(tr);
      if (rrm != null) rrm.removeRequestEntry(method);
    }
  }

  public void preApplyShippingGroups(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {}

  /** Rebuilds the order's shipping groups from the infos: each info's quantity of its item goes to the group the
      container keeps under its name (with the info's shipping method, when it has one); a name the container does
      not know is a form error. */
  public void applyShippingGroups(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    Order order = getOrder();
    List infos = getCommerceItemShippingInfoContainer().getAllCommerceItemShippingInfos();
    for (Object o : infos) {
      CommerceItemShippingInfo info = (CommerceItemShippingInfo) o;
      if (getShippingGroupMapContainer().getShippingGroup(info.getShippingGroupName()) == null) {
        addFormException(new DropletFormException(formatUserMessage("noShippingGroupForName",
            info.getShippingGroupName(), pRequest, pResponse), getAbsoluteName(), "noShippingGroupForName"));
      }
    }
    if (getFormError()) return;
    try {
      synchronized (order) {
        getOrderManager().getShippingGroupManager().removeAllShippingGroupsFromOrder(order);
        CommerceItemManager items = getOrderManager().getCommerceItemManager();
        for (Object o : infos) {
          CommerceItemShippingInfo info = (CommerceItemShippingInfo) o;
          ShippingGroup group = getShippingGroupMapContainer().getShippingGroup(info.getShippingGroupName());
          if (!order.getShippingGroups().contains(group)) {
            group.getCommerceItemRelationships().clear();
            getOrderManager().getShippingGroupManager().addShippingGroupToOrder(order, group);
          }
          if (info.getShippingMethod() != null) group.setShippingMethod(info.getShippingMethod());
          if (info.getQuantity() > 0) {
            items.addItemQuantityToShippingGroup(order, info.getCommerceItem().getId(), group.getId(), info.getQuantity());
          }
        }
      }
    } catch (CommerceException e) {
      processException(e, "errorApplyingShippingGroups", pRequest, pResponse);
    }
  }

  public void postApplyShippingGroups(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {}

  /** Moves pSplitQuantity of the info's quantity to a new info of the same item for its split shipping group. */
  protected void splitCommerceItemShippingInfoByQuantity(CommerceItemShippingInfo pInfo, long pSplitQuantity) {
    CommerceItemShippingInfo split = new CommerceItemShippingInfo();
    split.setCommerceItem(pInfo.getCommerceItem());
    split.setQuantity(pSplitQuantity);
    split.setShippingGroupName(pInfo.getSplitShippingGroupName());
    split.setShippingMethod(pInfo.getShippingMethod());
    pInfo.setQuantity(pInfo.getQuantity() - pSplitQuantity);
    pInfo.setSplitShippingGroupName(null);
    pInfo.setSplitQuantity(0);
    getCommerceItemShippingInfoContainer().addCommerceItemShippingInfo(pInfo.getCommerceItem().getId(), split);
  }

  /** Checks each shipping group of the order that ships items: it has a shipping method and something to ship to. */
  protected void runProcessValidateShippingGroups(Order pOrder, PricingModelHolder pPricingModels, Locale pLocale,
                                                  RepositoryItem pProfile, Map pExtraParameters) throws CommerceException {
    // This stub checks the groups itself, adding a form error for each group with items but no
    // shipping method or with empty properties, and never throws; ATG's method instead runs the
    // pipeline chain that validates shipping groups.
    for (Object g : pOrder.getShippingGroups()) {
      ShippingGroup group = (ShippingGroup) g;
      if (group.getCommerceItemRelationshipCount() == 0) continue;
      boolean empty = group instanceof atg.commerce.order.ShippingGroupPropertyContainer
          && ((atg.commerce.order.ShippingGroupPropertyContainer) group).arePropertiesEmpty();
      if (group.getShippingMethod() == null || empty) {
        addFormException(new DropletFormException("The shipping group " + group.getId()
            + (empty ? " has no address" : " has no shipping method"), getAbsoluteName(), "invalidShippingGroup"));
      }
    }
  }
}

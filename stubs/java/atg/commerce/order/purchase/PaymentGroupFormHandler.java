/* Stand-in for the ATG platform's atg.commerce.order.purchase.PaymentGroupFormHandler: applies the shopper's choice of
   payment groups (the CommerceIdentifierPaymentInfos of the containers) to the order, running the pre/apply/post
   hooks; an info pays a set amount of the order, or what remains of it. */
package atg.commerce.order.purchase;

import atg.commerce.CommerceException;
import atg.commerce.claimable.ClaimableManager;
import atg.commerce.order.Order;
import atg.commerce.order.PaymentGroup;
import atg.commerce.order.RelationshipTypes;
import atg.commerce.util.RepeatingRequestMonitor;
import atg.droplet.DropletFormException;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import java.io.IOException;
import java.util.List;
import javax.servlet.ServletException;
import javax.transaction.Transaction;

public class PaymentGroupFormHandler extends PurchaseProcessFormHandler {
  private ClaimableManager mClaimableManager;
  private String mApplyPaymentGroupsSuccessURL;
  private String mApplyPaymentGroupsErrorURL;

  public ClaimableManager getClaimableManager() { return mClaimableManager; }
  public void setClaimableManager(ClaimableManager pManager) { mClaimableManager = pManager; }
  public String getApplyPaymentGroupsSuccessURL() { return mApplyPaymentGroupsSuccessURL; }
  public void setApplyPaymentGroupsSuccessURL(String pURL) { mApplyPaymentGroupsSuccessURL = pURL; }
  public String getApplyPaymentGroupsErrorURL() { return mApplyPaymentGroupsErrorURL; }
  public void setApplyPaymentGroupsErrorURL(String pURL) { mApplyPaymentGroupsErrorURL = pURL; }

  /** preApplyPaymentGroups, applyPaymentGroups, postApplyPaymentGroups, each stopping on form errors; then the order is
      saved and the success or error URL chosen. */
  public boolean handleApplyPaymentGroups(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    RepeatingRequestMonitor rrm = getRepeatingRequestMonitor();
    String method = "PaymentGroupFormHandler.handleApplyPaymentGroups";
    if (rrm != null && !rrm.isUniqueRequestEntry(method)) return false;
    Transaction tr = null;
    try {
      tr = ensureTransaction();
      if (getUserLocale() == null) setUserLocale(getUserLocale(pRequest, pResponse));
      preApplyPaymentGroups(pRequest, pResponse);
      if (!checkFormRedirect(null, getApplyPaymentGroupsErrorURL(), pRequest, pResponse)) return false;
      if (!getFormError()) applyPaymentGroups(pRequest, pResponse);
      if (!checkFormRedirect(null, getApplyPaymentGroupsErrorURL(), pRequest, pResponse)) return false;
      if (!getFormError()) postApplyPaymentGroups(pRequest, pResponse);
      if (!getFormError()) {
        try {
          getOrderManager().updateOrder(getOrder());
        } catch (CommerceException e) {
          processException(e, "errorUpdatingOrder", pRequest, pResponse);
        }
      }
      return checkFormRedirect(getApplyPaymentGroupsSuccessURL(), getApplyPaymentGroupsErrorURL(), pRequest, pResponse);
    } finally {
      if (tr != null) commitTransaction(tr);
      if (rrm != null) rrm.removeRequestEntry(method);
    }
  }

  public void preApplyPaymentGroups(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {}

  /** Puts on the order the payment groups that the infos name: an amount type pays its amount, a remaining type what
      the order's total leaves after the amounts. A name the container does not know is a form error. */
  public void applyPaymentGroups(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    Order order = getOrder();
    List infos = getCommerceIdentifierPaymentInfoContainer().getAllCommerceIdentifierPaymentInfos();
    double total = order.getPriceInfo() == null ? 0 : order.getPriceInfo().getTotal();
    double paid = 0;
    for (Object o : infos) {
      CommerceIdentifierPaymentInfo info = (CommerceIdentifierPaymentInfo) o;
      if (getPaymentGroupMapContainer().getPaymentGroup(info.getPaymentMethod()) == null) {
        addFormException(new DropletFormException(formatUserMessage("noPaymentGroupForName",
            info.getPaymentMethod(), pRequest, pResponse), getAbsoluteName(), "noPaymentGroupForName"));
      }
      if (!isRemainingType(info)) paid += info.getAmount();
    }
    if (getFormError()) return;
    try {
      synchronized (order) {
        getPaymentGroupManager().removeAllPaymentGroupsFromOrder(order);
        for (Object o : infos) {
          CommerceIdentifierPaymentInfo info = (CommerceIdentifierPaymentInfo) o;
          PaymentGroup group = getPaymentGroupMapContainer().getPaymentGroup(info.getPaymentMethod());
          double amount = isRemainingType(info) ? Math.max(0, total - paid) : info.getAmount();
          if (order.getPaymentGroups().contains(group)) {
            group.setAmount(atg.commerce.pricing.PricingTools.round(group.getAmount() + amount));
          } else {
            group.setAmount(atg.commerce.pricing.PricingTools.round(amount));
            getPaymentGroupManager().addPaymentGroupToOrder(order, group);
          }
        }
      }
    } catch (CommerceException e) {
      processException(e, "errorApplyingPaymentGroups", pRequest, pResponse);
    }
  }

  private static boolean isRemainingType(CommerceIdentifierPaymentInfo pInfo) {
    int type = RelationshipTypes.stringToType(pInfo.getRelationshipType());
    return type == 203 || type == 302 || type == 404 || type == 405;
  }

  public void postApplyPaymentGroups(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {}

  /** A new info of the same class as pInfo. */
  protected CommerceIdentifierPaymentInfo createSpecificPaymentInfo(CommerceIdentifierPaymentInfo pInfo) {
    try {
      return pInfo.getClass().getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      return new CommerceIdentifierPaymentInfo();
    }
  }

  /** Moves pSplitAmount of the info to a new info (an amount type) for its split payment method. */
  protected void splitCommerceIdentifierPaymentInfoByAmount(CommerceIdentifierPaymentInfo pInfo, double pSplitAmount) {
    CommerceIdentifierPaymentInfo split = createSpecificPaymentInfo(pInfo);
    split.setCommerceIdentifier(pInfo.getCommerceIdentifier());
    split.setRelationshipType(split.getAmountType());
    split.setPaymentMethod(pInfo.getSplitPaymentMethod());
    split.setAmount(pSplitAmount);
    pInfo.setAmount(atg.commerce.pricing.PricingTools.round(pInfo.getAmount() - pSplitAmount));
    pInfo.setSplitPaymentMethod(null);
    pInfo.setSplitAmount(0);
    getCommerceIdentifierPaymentInfoContainer().addCommerceIdentifierPaymentInfo(
        pInfo.getCommerceIdentifier().getId(), split);
  }
}

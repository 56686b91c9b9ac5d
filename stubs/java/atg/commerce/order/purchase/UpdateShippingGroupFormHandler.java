/* Stand-in for the ATG platform's atg.commerce.order.purchase.UpdateShippingGroupFormHandler: edits a shipping group of
   the container (chosen by nickname) through a working copy of its own properties (ShippingGroupPropertyContainer),
   then copies them into the group; runs preUpdateShippingGroup and postUpdateShippingGroup around it. */
package atg.commerce.order.purchase;

import atg.beans.DynamicBeans;
import atg.commerce.order.ShippingGroup;
import atg.commerce.order.ShippingGroupPropertyContainer;
import atg.droplet.DropletFormException;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import java.io.IOException;
import javax.servlet.ServletException;

public class UpdateShippingGroupFormHandler extends PurchaseProcessFormHandler {
  private ShippingGroup mShippingGroup;
  private ShippingGroup mWorkingShippingGroup;
  private String mShippingGroupName;
  private boolean mUpdateOrder = true;
  private String mUpdateShippingGroupSuccessURL;
  private String mUpdateShippingGroupErrorURL;

  public ShippingGroup getShippingGroup() { return mShippingGroup; }
  public ShippingGroup getWorkingShippingGroup() { return mWorkingShippingGroup; }
  public String getShippingGroupName() { return mShippingGroupName; }
  public boolean isUpdateOrder() { return mUpdateOrder; }
  public void setUpdateOrder(boolean pUpdateOrder) { mUpdateOrder = pUpdateOrder; }
  public String getUpdateShippingGroupSuccessURL() { return mUpdateShippingGroupSuccessURL; }
  public void setUpdateShippingGroupSuccessURL(String pURL) { mUpdateShippingGroupSuccessURL = pURL; }
  public String getUpdateShippingGroupErrorURL() { return mUpdateShippingGroupErrorURL; }
  public void setUpdateShippingGroupErrorURL(String pURL) { mUpdateShippingGroupErrorURL = pURL; }

  /** Chooses the container's group of that nickname and makes a working copy (a group of its class with its own
      properties). */
  public void setShippingGroupByNickname(String pNickname) {
    ShippingGroup group = getShippingGroupMapContainer().getShippingGroup(pNickname);
    if (group == null) {
      addFormException(new DropletFormException("No shipping group " + pNickname,
                                                getAbsoluteName() + ".shippingGroupByNickname", "noShippingGroup"));
      return;
    }
    try {
      mShippingGroup = group;
      mShippingGroupName = pNickname;
      mWorkingShippingGroup = group.getClass().getDeclaredConstructor().newInstance();
      copyProperties(group, mWorkingShippingGroup);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  public boolean handleUpdateShippingGroup(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    if (getShippingGroup() == null) {
      addFormException(new DropletFormException("No shipping group chosen", getAbsoluteName(), "noShippingGroup"));
    }
    if (!getFormError()) preUpdateShippingGroup(pRequest, pResponse);
    if (!getFormError()) copyProperties(getWorkingShippingGroup(), getShippingGroup());
    if (!getFormError()) postUpdateShippingGroup(pRequest, pResponse);
    return checkFormRedirect(getUpdateShippingGroupSuccessURL(), getUpdateShippingGroupErrorURL(), pRequest, pResponse);
  }

  public void preUpdateShippingGroup(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {}

  public void postUpdateShippingGroup(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {}

  private static void copyProperties(ShippingGroup pFrom, ShippingGroup pTo) {
    try {
      for (Object p : ((ShippingGroupPropertyContainer) pFrom).getPropertyContainerPropertyNames()) {
        DynamicBeans.setPropertyValue(pTo, (String) p, DynamicBeans.getPropertyValue(pFrom, (String) p));
      }
    } catch (atg.beans.PropertyNotFoundException e) {
      throw new IllegalArgumentException(e);
    }
  }
}

package atg.commerce.csr.order;

import atg.commerce.csr.events.CSRAgentMessagingTools;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.Order;
import atg.commerce.order.ShippingGroupPropertyContainer;
import atg.commerce.order.purchase.UpdateShippingGroupFormHandler;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.svc.agent.environment.EnvironmentTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;

//--------------------------------------------------------------------------------

/**
 * Overrides the atg.commerce.order.purchase Update Shipping Group form handler
 * and adds code to store shipping group property changes so they can be sent as an agent message.
 * <p/>
 * Adds the following properties:
 * <UL>
 * <LI>CSRAgentTools <BR>
 * Set of commonly used agent-based utility methods.
 * <LI>propertyUpdates <BR>
 * List of PropertyUpdateInfo objects containing information about changed shipping group properties.
 * </UL>
 * Adds this method:
 * <UL>
 * <LI>preUpdateShippingGroup <br>
 * Override preUpdateShippingGroup to capture property changes before changes are applied.
 * <LI>postUpdateShippingGroup <br>
 * Override postUpdateShippingGroup to check for errors, if no errors exist, get list of changes, and if the list
 * has 1 or more items, sends a shipping group edit message if the shipping group belongs to the order.
 * </UL>
 */

public class CSRUpdateShippingGroupFormHandler
  extends UpdateShippingGroupFormHandler 
{

  //---------------------------------------------------------------------------
  // CONSTANTS
  //---------------------------------------------------------------------------

  public static String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/CSRUpdateShippingGroupFormHandler.java#3 $$Change: 1174351 $";


  //---------------------------------------------------------------------------
  // PROPERTY: CSRAgentTools
  //---------------------------------------------------------------------------

  //-------------------------------------
  // member variable
  //-------------------------------------

  protected CSRAgentTools mCSRAgentTools;

  //-------------------------------------
  // property: CSRAgentTools
  //-------------------------------------

  /**
   * @param pCSRAgentTools - set of commonly used agent-based utility methods
   */
  public void setCSRAgentTools(CSRAgentTools pCSRAgentTools) {
    mCSRAgentTools = pCSRAgentTools;
  }

  /**
   * @return set of commonly used agent-based utility methods
   */
  public CSRAgentTools getCSRAgentTools() {
    return mCSRAgentTools;
  }


  //---------------------------------------------------------------------------
  // PROPERTY: agentMessagingTools
  //---------------------------------------------------------------------------

  //-------------------------------------
  // member variables
  //-------------------------------------

  CSRAgentMessagingTools mAgentMessagingTools;

  //-------------------------------------
  // property: agentMessagingTools
  //-------------------------------------

  /**
   * @param pAgentMessagingTools - tools used to send agent messages
   */
  public void setAgentMessagingTools(CSRAgentMessagingTools pAgentMessagingTools) {
    mAgentMessagingTools = pAgentMessagingTools;
  }

  /**
   * @return tools used to send agent messages
   */
  public CSRAgentMessagingTools getAgentMessagingTools() {
    return mAgentMessagingTools;
  }


  //---------------------------------------------------------------------------
  // PROPERTY: itemUpdateActivityType
  //---------------------------------------------------------------------------

  //-------------------------------------
  // member variable
  //-------------------------------------

  String mItemUpdateActivityType = "ProfileUpdate";

  //-------------------------------------
  // property: ItemUpdateActivityType
  //-------------------------------------

  /**
   * @param pItemUpdateActivityType - CSR ticket activity type
   */
  public void setItemUpdateActivityType(String pItemUpdateActivityType) {
    mItemUpdateActivityType = pItemUpdateActivityType;
  }

  /**
   * @return CSR ticket activity type
   */
  public String getItemUpdateActivityType() {
    return mItemUpdateActivityType;
  }


  //-----------------------------------
  // property: propertyUpdates
  //-----------------------------------

  //-------------------------------------
  // member variable
  //-------------------------------------

  /**
   * List of PropertyUpdateInfo objects representing changes to shipping group properties
   */
  List mPropertyUpdates;

  //-------------------------------------
  // property: propertyUpdates
  //-------------------------------------

  /**
   * @return List of PropertyUpdateInfo objects representing changes to shipping group properties
   */
  public List getPropertyUpdates() {
    return mPropertyUpdates;
  }

  /**
   * @param pPropertyUpdates List of PropertyUpdateInfo objects representing changes to shipping group properties
   */
  public void setPropertyUpdates(List pPropertyUpdates) {
    mPropertyUpdates = pPropertyUpdates;
  }


  //---------------------------------------------------------------------------
  // METHOD: preUpdateShippingGroup()
  //---------------------------------------------------------------------------

  /**
   * preUpdateShippingGroup captures the shipping group property changes before they are applied.
   *
   * @param pRequest  - <code>DynamoHttpServletRequest</code> that originated the request
   * @param pResponse - <code>DynamoHttpServletResponse</code> for this request
   * @throws javax.servlet.ServletException
   *                             if an error occurs
   * @throws java.io.IOException if an error occurs
   * @beaninfo description: This method uses CSRAgentTools to get a list of any changes to the
   * shippingGroup's properties, based upon its workingShippingGroup. The list is stored locally and can be
   * accessed using getPropertyUpdates.
   */
  public void preUpdateShippingGroup(DynamoHttpServletRequest pRequest,
                                     DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {

    // A new list is built on every call, so changes from an earlier submission never carry over.
    // When either shipping group is missing the list stays empty and postUpdateShippingGroup sends
    // nothing.
    List updates = new ArrayList();
    // The comparison runs before the update is applied. The working shipping group holds the
    // submitted values and the shipping group still holds the current ones.
    if (getWorkingShippingGroup() != null && getShippingGroup() != null) {

      try {
        // Only shipping groups implementing ShippingGroupPropertyContainer expose the property
        // names to compare. Any other type throws ClassCastException here, which is handled below.
        ShippingGroupPropertyContainer sm =
            (ShippingGroupPropertyContainer) getShippingGroup();
        // The names arrive as a collection. toArray with a String[0] gives a typed array, and a
        // non-String element would fail the cast.
        String[] properties =
            (String[]) sm.getPropertyContainerPropertyNames()
                .toArray(new String[0]);
        // Only the listed properties are compared. The updates list is passed in to collect the
        // differences, and the same list is stored below.
        getCSRAgentTools().findPropertyChanges(getWorkingShippingGroup(),
            getShippingGroup(),
            properties,
            updates);

      } catch (ClassCastException e) {
        // A failed cast is logged, not rethrown. The update itself still proceeds with an empty
        // change list and no edit message.
        if (isLoggingError())
          logError("The shipping group did not implement the SelfManager interface.",
              e);
      }

    } // end if both shipping group and updated shipping group are not null

    // Stored even when empty, so postUpdateShippingGroup can tell a no-change update from a real
    // one.
    setPropertyUpdates(updates);

  } // end preUpdateShippingGroup()


  //---------------------------------------------------------------------------
  // METHOD: postUpdateShippingGroup()
  //---------------------------------------------------------------------------

  /**
   * Override postUpdateShippingGroup to check for errors, and if no errors exist, get list of changes, and if the
   * list has 1 or more items, sends shipping group edit message if the shipping group belongs to the order,
   * then updates the order states.
   *
   * @param pRequest  - <code>DynamoHttpServletRequest</code> that originated the request
   * @param pResponse - <code>DynamoHttpServletResponse</code> for this request
   * @throws javax.servlet.ServletException
   *                             if an error occurs
   * @throws java.io.IOException if an error occurs
   * @see atg.commerce.order.ShippingGroupManager, atg.commerce.order.purchase.UpdateShippingGroupFormHandler,
   * atg.commerce.order.ShippingGroup atg.commerce.order.Order
   */
  public void postUpdateShippingGroup(DynamoHttpServletRequest pRequest,
                                      DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {

    if (isLoggingDebug())
      logDebug("Entering postUpdateShippingGroup()");

    // Nothing is sent when the form has errors or no property changed. A failed or no-op update
    // therefore leaves no agent message and no state update.
    if (!getFormError() && getPropertyUpdates() != null &&
        getPropertyUpdates().size() > 0) { // if no errors and there are some updates

      Order order = getOrder();

      // When isUpdateOrder is false, or there is no order or shipping group, neither the message
      // nor the state update happens.
      if (getShippingGroup() != null && isUpdateOrder() &&
          getOrder() != null) {

        // A shipping group that is not part of this order is skipped, since the message is sent
        // under this order's id.
        if (((getShippingGroupManager().isShippingGroupInOrder(getOrder(),
            getShippingGroup().getId())))) { // if the shipping group belongs to the order...

          // The message goes out before the order states are updated. It carries the profile id,
          // order id, shipping group id, the change list and the active ticket id.
          getAgentMessagingTools().sendEditShippingGroupEvent(getProfile().getRepositoryId(),
              order.getId(),
              getShippingGroup().getId(),
              getPropertyUpdates(),
              getTicketId());

          // The configured purchase process helper must be a CSRPurchaseProcessHelper. Any other
          // type fails this cast with ClassCastException after the message has already been sent.
          CSRPurchaseProcessHelper helper =
            (CSRPurchaseProcessHelper) getPurchaseProcessHelper();
          helper.updateStates(order);
        }
      }
    }

  } // end postUpdateShippingGroup


  //---------------------------------------------------------------------------
  // METHOD getTicketId
  //---------------------------------------------------------------------------

  public String getTicketId() {

    // Read from the current agent environment on every call, not held by the handler.
    return EnvironmentTools.getInstance().getActiveTicketId();

  }

} // end CSRUpdateShippingGroupFormHandler

/*
 * Change-order form handler that only accepts orders the agent tools report as modifiable. It
 * reads the proposed order from the environment change detail keyed by currentOrder. An
 * unmodifiable order gets a localized form exception; otherwise the request is passed to the
 * inherited change logic.
 */
package atg.commerce.csr.environment;

import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.Order;
import atg.core.util.ResourceUtils;
import atg.droplet.DropletException;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.svc.agent.environment.EnvironmentChangeDetail;
import atg.svc.agent.environment.EnvironmentChangeState;

import java.io.IOException;

import javax.servlet.ServletException;

public class EditOrder extends ChangeOrder
{
  public static String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/environment/EditOrder.java#3 $$Change: 1174351 $";
    
  protected CSRAgentTools mCSRAgentTools;
  
  /**
   * Returns the mCSRAgentTools.
   */
  public CSRAgentTools getCSRAgentTools() {
    return mCSRAgentTools;
  }
  
  /**
   * Sets the pAgentTools.
   * @param pAgentTools
   */
  public void setCSRAgentTools(CSRAgentTools pAgentTools) {
    mCSRAgentTools = pAgentTools;
  }
  
  /**
   * Default constructor for this FormHandler.
   */
  public EditOrder() {
    super();
  }  
  
  @Override
  protected boolean changeEnvironment(
    DynamoHttpServletRequest pRequest,
    DynamoHttpServletResponse pResponse
     ) throws ServletException, IOException
  {
     EnvironmentChangeState state = getEnvironmentChangeState();
     // The detail under the current-order key holds the order being switched to as its new object.
     EnvironmentChangeDetail detail = 
       state.getEnvironmentChangeDetail(
         CSREnvironmentConstants.CSR_ENV_CURRENT_ORDER);
      
    // Only modifiable orders may be edited
    Order order = (Order)detail.getNewObject();
    
    // isOrderModifiable decides; the result is not cached, so the check runs on every submission.
    if (!getCSRAgentTools().isOrderModifiable(order)) {
    
      String msg = ResourceUtils.getMsgResource(
        "orderIsNotModifible",
        null,
        ResourceUtils.getBundle(ChangeOrder.ENVRESOURCES, 
          getUserLocale()));
          
      addFormException(new DropletException(msg));
    }
    
    // Returns true instead of calling the parent, so no change is made and the error reaches the
    // agent only through the form exception.
    if (getFormError())
      return true;
     
    return super.changeEnvironment(pRequest, pResponse);
  }     
}

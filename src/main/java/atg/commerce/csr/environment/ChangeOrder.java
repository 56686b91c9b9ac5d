/*
 * Form handler that makes a chosen order the agent's active order. After the inherited post-change
 * step succeeds and no form error is set, it loads the original order together with its customer
 * profile through the CSR environment tools. It then posts a localized confirmation message that
 * carries the order's id.
 */
package atg.commerce.csr.environment;

import atg.commerce.csr.order.CSROrderHolder;
import atg.core.util.ResourceUtils;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.svc.agent.environment.EnvironmentChangeFormHandler;
import atg.svc.agent.environment.EnvironmentException;

import java.io.IOException;

import javax.servlet.ServletException;

public class ChangeOrder extends EnvironmentChangeFormHandler
{
  public static String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/environment/ChangeOrder.java#3 $$Change: 1174351 $";

  /**
   * Bundle holding this package's localized messages; EditOrder also reads its error text from it.
   */
  public static final String ENVRESOURCES = "atg.commerce.csr.environment.Resources";
    
  protected CSREnvironmentTools mCSREnvironmentTools;
  
  public CSREnvironmentTools getCsrEnvironmentTools() {
    return mCSREnvironmentTools;
  }

  public void setCsrEnvironmentTools(CSREnvironmentTools pCSREnvironmentTools) {
    mCSREnvironmentTools = pCSREnvironmentTools;
  }

  //--------------------------------------------------------------------------
  //CONSTRUCTORS
  //--------------------------------------------------------------------------  
  public ChangeOrder() {
    super();
  }

  @Override
  protected boolean postChangeEnvironment(
    DynamoHttpServletRequest pRequest,
    DynamoHttpServletResponse pResponse
  ) throws ServletException, IOException
  {
    // A false result from the parent stops processing and is passed on unchanged.
    if (!super.postChangeEnvironment(pRequest, pResponse))
      return false;
     
    // With a form error the method returns true without loading the order or adding a
    // confirmation.
    if (getFormError()) 
      return true;

    try
    {
      //-------------------------------------------------------------------------
      // For normal order changes we must load the Customer profile along
      // with the order being viewed.
      //-------------------------------------------------------------------------
      CSREnvironmentTools csrenvtools = getCsrEnvironmentTools();
      csrenvtools.loadViewOrderAndProfile(
        csrenvtools.getOriginalOrder());
    }
    catch (EnvironmentException eee)
    {
      // Wrapped so the failure fits the ServletException signature of the form handler.
      throw new ServletException(eee);
    }

    //-------------------------------------------------------------------------
    // We need to put together a message to let the Agent know that they 
    // are now active with a new order.
    //-------------------------------------------------------------------------
    CSROrderHolder orderHolder = getCsrEnvironmentTools().getOrderHolder();
    // The id fills the single argument of the activeOrderMessage resource.
    String[] msgArgs = {orderHolder.getOriginalOrder().getId()};
    // Posted as a confirmation-type message.
    getMessageTools().addMessage(
      ResourceUtils.getMsgResource(
        "activeOrderMessage", 
        null, 
        ResourceUtils.getBundle(
          ENVRESOURCES, 
          getUserLocale()), 
        msgArgs),
      "confirmation");
    
    return true;
  }     
}

package atg.commerce.csr.events;

import atg.agent.events.AgentEvent;
import atg.agent.events.AgentEventDroplet;
import atg.core.util.ResourceUtils;
import atg.nucleus.naming.ParameterName;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;

/**
 * Creates and fires a ViewCreditCardEvent.
 *
 * <dl>
 * <dt>Input parameters:</dt>
 *
 * <dd><i>Activity Type</i> 
 * - The {@link ActivitySummary}.<code>typedId</code> 
 * referring to the current activity.
 * 
 * <dd><i>Ticket Id</i> 
 * - The tracking id for this activity.
 *
 * <dd><i>Profile</i> 
 * - The Profile of the current customer.
 *
 * <dd><i>creditCardNumber</i> 
 * - The credit card number that is being viewed.
 *
 * </dl>
 *
 *
 */
public class ViewCreditCardEventDroplet extends AgentEventDroplet {

  public static final String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/events/ViewCreditCardEventDroplet.java#3 $$Change: 1174351 $";


  /**
   * Credit Card number of the credit card that is being viewed.
   */
  static public final ParameterName CREDITCARD_NUMBER  = ParameterName.getParameterName("creditCardNumber");

  /** 
   * Build an AgentEvent based on the provided request and response.
   * 
   * @param pRequest the current servlet request
   * @param pResponse the current servlet response
   * @param pProfile the profile of the customer being viewed
   * @param pActivityType a String representing the
   * {@link ActivitySummary} that this event should be tied
   * to.
   * @param pTicketId a unique ticket id identifying the activity
   * @return the returned AgentEvent if parameters are valid, null
   * otherwise 
   */
  protected AgentEvent buildEvent(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse, 
                                  RepositoryItem pProfile, String pActivityType, String pTicketId) {

    // Only the card parameter is checked here. pProfile is dereferenced when the event is built,
    // and the messaging tools are cast to CSRAgentMessagingTools, so a null profile or other tools
    // type throws instead of returning null.
    String viewCreditCardNumber = null;

    // Get the credit card number input parameter.
    try {
      // A parameter that is present but not a String fails this cast and is reported as
      // PARAM_NOT_VALID. An absent parameter is reported below as PARAM_NOT_FOUND.
      viewCreditCardNumber = (String) pRequest.getObjectParameter(CREDITCARD_NUMBER);

      if (viewCreditCardNumber == null) {
        String[] msgArgs = { CREDITCARD_NUMBER.getName(), "String" };

        String error = ResourceUtils.getMsgResource ("PARAM_NOT_FOUND", 
                                                      "atg.agent.UserResources",
                                                      sBundle, 
                                                      msgArgs);

        if (isLoggingError ()) {
          logError(error);
        } 

        // Returning null means no event is built for this request. The error is only written when
        // error logging is on.
        return null;
      } 
    } catch (ClassCastException exc) {
      String[] msgArgs = { CREDITCARD_NUMBER.getName(), "String" };

      String error = ResourceUtils.getMsgResource ("PARAM_NOT_VALID", 
                                                    "atg.agent.UserResources",
                                                    sBundle, 
                                                    msgArgs);

      if (isLoggingError ()) {
        logError(error);
      } 

      return null;
    } 

    // Build the event.
    AgentEvent event = ((CSRAgentMessagingTools)getAgentMessagingTools()).createCreditCardViewedAgentEvent(pActivityType, pProfile.getRepositoryId(), 
                                                                                                            viewCreditCardNumber);

    return event;
    
  } // buildEvent
  
}

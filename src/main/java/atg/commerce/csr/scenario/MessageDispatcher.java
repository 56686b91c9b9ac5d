package atg.commerce.csr.scenario;

import atg.commerce.CommerceException;
import atg.commerce.fulfillment.scenario.PaymentGroupModified;
import atg.commerce.fulfillment.scenario.ScenarioEvent;
import atg.commerce.messaging.SourceSinkTemplate;
import atg.commerce.order.Order;
import atg.commerce.order.PaymentGroup;
import atg.nucleus.ServiceException;
import atg.service.pipeline.PipelineManager;

import java.text.MessageFormat;

import javax.jms.JMSException;

/**
 * 
 * This class sends customer service scenario events as JMS messages.
 * 
 */
public class MessageDispatcher extends SourceSinkTemplate {

  /** Class version string */
  public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/scenario/MessageDispatcher.java#3 $$Change: 1174351 $";

  /**
   * Enables or disables sending of scenario events using a property.
   */
  protected boolean mEnabled = true;
  /**
   * When false, sendScenarioEvent returns at once, so both send methods quietly do nothing and
   * throw no error.
   */
  public boolean isEnabled() { return (mEnabled); }
  public void setEnabled(boolean pEnabled) { mEnabled = pEnabled; }
  
  /**
   * Commerce pipeline manager
   */
  private PipelineManager mCommercePipelineManager;
  public PipelineManager getCommercePipelineManager() { 
    return mCommercePipelineManager; 
  }
  public void setCommercePipelineManager(PipelineManager pCommercePipelineManager) { 
    mCommercePipelineManager = pCommercePipelineManager; 
  }

  //-------------------------------------
  // property: ScenarioEventPortPrefix.  This allows for
  // messages to be sent on different ports so that
  // other destinations can be used.
  private String mScenarioEventPortPrefix = null;
  
  /**
   * Get the port prefix information.  This allows for
   * messages to be sent on different ports so that
   * other destinations can be used.
   * @beaninfo
   *     description:  The port prefix information.  This allows for
   *                   messages to be sent on different ports so that
   *                   other destinations can be used.
   * @return the ScenarioEventPortPrefix
  **/
  public String getScenarioEventPortPrefix() 
  { 
    if( isLoggingDebug() )
      logDebug( "leaving getScenarioEventPortPrefix: "+mScenarioEventPortPrefix );
    return mScenarioEventPortPrefix; 
  }

  /** Set the port prefix information.  This allows for
   * messages to be sent on different ports so that
   * other destinations can be used.
   * @param pScenarioEventPortPrefix - The port prefix information.  This allows for
   *                   messages to be sent on different ports so that
   *                   other destinations can be used.
   **/
  public void setScenarioEventPortPrefix( String pScenarioEventPortPrefix ) 
  { 
    if ( isLoggingDebug() ) {
      logDebug("Entering setScenarioEventPortPrefix: " + pScenarioEventPortPrefix);
    }
    mScenarioEventPortPrefix = pScenarioEventPortPrefix; 
    if( isLoggingDebug() )
      logDebug( "leaving setScenarioEventPortPrefix: "+mScenarioEventPortPrefix );
  }
  
  
  /**
   * Sends an InitializeProfile scenario event for the given profile.
   * @param pProfileId id of the profile to initialize
   * @throws CommerceException
   */
  public void sendInitializeProfile(String pProfileId) 
      throws CommerceException
  {
    InitializeProfile message = null;
    
    message = new InitializeProfile();
    message.setProfileId(pProfileId);
    
    // The port name is the prefix followed by the event name. For example, the prefix "csr" gives
    // "csrInitializeProfile". If no prefix is set, Java concatenation gives
    // "nullInitializeProfile".
    sendScenarioEvent(message, getScenarioEventPortPrefix() + "InitializeProfile");
  }
  
  /**
   * Sends a PaymentGroupModified scenario event for the given order and
   * payment groups.
   * @param pProfileId id of the profile
   * @param pOrder the order the payment groups belong to
   * @param pPaymentGroups payment groups belonging to the order.
   * @param pSubType event subtype
   * @throws CommerceException if the message could not be sent.
   */
  public void sendPaymentGroupModified(String pProfileId,
                                       Order pOrder,
                                       PaymentGroup[] pPaymentGroups,
                                       String pSubType) 
      throws CommerceException
  {
    PaymentGroupModified message = null;

    message = new PaymentGroupModified();
    message.setProfileId(pProfileId);
    message.setOrder(pOrder);
    message.setPaymentGroups(pPaymentGroups);
    message.setSubType(pSubType);

    // Same port rule as above: prefix plus "PaymentGroupModified", or "nullPaymentGroupModified"
    // when no prefix is set.
    sendScenarioEvent(message, getScenarioEventPortPrefix() + "PaymentGroupModified");
  }
  
  //-------------------------------------
  /**
   * Starts the service.
   * @exception ServiceException if an error occurs
   */
  @Override
  public void doStartService() throws ServiceException {
    try {
      // The parent service starts first, so the message source starts only if that succeeds.
      super.doStartService();

      // A null argument array formats the pattern with no arguments.
      if (isLoggingInfo() )
        logInfo( MessageFormat.format( Constants.STARTING_CUSTOMER_SERVICE_MESSAGING, (Object[])null ) );

      startMessageSource();
    }
    catch ( ServiceException e ) {
      // The failure is logged with this component's path and then rethrown, so the service still
      // fails to start.
      if (isLoggingError() )
        logError( MessageFormat.format( Constants.DO_START_SERVICE_EXCEPTION, "custsvc/scenario/MessageDispatcher", e ) );
      throw e;
    }
  }
  
  
  //-------------------------------------
  /**
   * Sends the given scenario event to the JMS server. The event
   * is sent as an ObjectMessage whose type is the type of the
   * given event, on the given port.
   * @param se object message
   * @param pPort port to send the message on
   * @exception CommerceException raised if there is a problem.
   */
  protected void sendScenarioEvent(ScenarioEvent se, String pPort)
      throws CommerceException
  {
    // This check comes before the debug log, so a disabled dispatcher logs nothing for the event.
    if ( ! isEnabled() ) { return; }
    
    // Try to send the scenario event message
    try {
      if (isLoggingDebug() )
        logDebug(se.toString());
      // The event's own getType() value becomes the message type, and pPort chooses the
      // destination.
      sendObjectMessage(se, se.getType(), pPort);
    } catch ( JMSException ex ) {
      if (isLoggingError() )
        logError( MessageFormat.format( Constants.COULD_NOT_SEND_MESSAGE, se.getType() ) );
      // Only JMSException is wrapped, so callers handle CommerceException. Runtime exceptions pass
      // through unwrapped.
      throw new CommerceException( ex );
    }
  }
  
}

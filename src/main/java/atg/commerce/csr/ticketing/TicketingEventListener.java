package atg.commerce.csr.ticketing;

import atg.agent.events.AgentEvent;
import atg.dms.patchbay.MessageSink;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceMap;
import atg.repository.MutableRepository;
import atg.ticketing.TicketingException;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;

/**
 * <p>
 *   
 * The TicketingEventListener component listens for AgentEvents, checks configuration
 * settings to determine whether the event needs to be logged for the application,
 * and then sends the AgentEvent to the TicketingActivityRecorder to be
 * added as an activity to the pertinent ticket.
 *   
 * <p>
 * TicketingEventListener maintains a map of AgentEvent types to TicketingActivityRecorder
 * instances.  This map is configured through the <code>eventTypeToRecorderMap</code> 
 * property.
 *
 * <p>The TicketingEventListener passes the ticketing repository along to the 
 * TicketingActivityRecorder.
 *
 *
 * <p>
 * <b>Configuration</b>
 * </p>
 *
 * <dl>
 *
 * <dt>logEvents
 * <dd>This boolean indicates whether AgentEvents should be logged as ticket
 * activities.
 *
 * <dt>eventTypeToRecorderMap
 * <dd>Maps the type of AgentEvents to a specific recorder for that event type.
 *
 * <dt>ticketingRepository
 * <dd>This property is set to the repository that the ticketing system operates on.
 *     
 * <dt>disabledActivities
 * <dd>This string array defines the event types that are not recorded by the 
 * TicketingEventListener component.  Set this property if you want to disable the 
 * logging of certain events.  Otherwise, logging is enabled for all event types. 
 *
 * </dl>
 *   
 */
public class TicketingEventListener extends GenericService implements
    MessageSink {

  //----------------------------------------------------------------------------
  /** The class version string. */
  public static String CLASS_VERSION = 
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/ticketing/TicketingEventListener.java#3 $$Change: 1174351 $";

  //----------------------------------------------------------------------------
  // Property: disabledActivities
  //----------------------------------------------------------------------------
  String[] mDisabledActivities = null;
  /**
   * This collection is derived from mDisabledActivities and kept in step only by
   * setDisabledActivities. A null or empty array leaves it null, which means no event type is
   * disabled.
   */
  private Collection mDisabledActivityTypes = null;
  
  /**
   * Sets the list of event types that are prevented from being recorded. 
   *
   * @beaninfo 
   * description: Sets the list of event types that are prevented from being recorded. 
   */
  public void setDisabledActivities(String[] pDisabledActivities) {
    mDisabledActivities = pDisabledActivities;
    if (pDisabledActivities != null && pDisabledActivities.length > 0) {
      // Arrays.asList returns a view over the given array, so later edits to that array's elements
      // change the disabled set.
      mDisabledActivityTypes = Arrays.asList(pDisabledActivities);      
    } else {
      mDisabledActivityTypes = null;
    }
  }

  /**
   * Returns the list of event types that are prevented from being recorded. 
   */
  public String[] getDisabledActivities() {
    return mDisabledActivities;
  }
  

  //----------------------------------------------------------------------------
  // Property: eventTypeToRecorderMap
  //----------------------------------------------------------------------------
  ServiceMap mEventTypeToRecorderMap;

  /**
   * Sets the service map that maps an event type to a ticket activity recorder.
   *
   * @beaninfo 
   *  description: The service map that maps an event type to a 
   *                 ticket activity recorder.
   */
  public void setEventTypeToRecorderMap(ServiceMap pEventTypeToRecorderMap) {
    mEventTypeToRecorderMap = pEventTypeToRecorderMap;
  }

  /**
   * Returns the service map that maps an event type to a ticket activity 
   * recorder.
   */
  public ServiceMap getEventTypeToRecorderMap() {
    return mEventTypeToRecorderMap;
  }

  //----------------------------------------------------------------------------
  // Property: logEvents
  //----------------------------------------------------------------------------
  boolean mLogEvents = true;

  /**
   * Sets whether events are recorded as activities.
   *
   * @beaninfo 
   *  description: Whether events are recorded as activities.
   */
  public void setLogEvents(boolean pLogEvents) {
    mLogEvents = pLogEvents;
  }

  /**
   * Returns whether events are recorded as activities.
   */
  public boolean isLogEvents() {
    return mLogEvents;
  }

  //----------------------------------------------------------------------------
  // Property: ticketingRepository
  //----------------------------------------------------------------------------
  MutableRepository mTicketingRepository;

  /**
   * Set the repository that the ticketing system operates with.
   *
   * @beaninfo 
   *  description: Set the repository that the ticketing system operates with.
   */
  public void setTicketingRepository(MutableRepository pTicketingRepository) {
    mTicketingRepository = pTicketingRepository;
  }

  /**
   * Get the repository that the ticketing system operates on.
   */
  public MutableRepository getTicketingRepository() {
    return mTicketingRepository;
  }
  
  //----------------------------------------------------------------------
  // Helper Methods
  //----------------------------------------------------------------------
  
  /**
   * This method returns a boolean indicating whether logging is enabled for
   * the given event. Logging is enabled if isLogEvents returns true and the
   * event type is not among the disabled activities.
   *
   * @param pEvent - An AgentEvent type parameter passed into the method
   *
   * @return true if logging is enabled for the event, false otherwise.
   *
   **/
  protected boolean isLoggingEnabledForEvent(final AgentEvent pEvent) {
    // The master switch is checked first. When it is off, every event is skipped regardless of
    // type.
    if (!isLogEvents()) {
      return false;
    }
    // Event types are matched by exact string equality against the disabled list.
    if (mDisabledActivityTypes != null && 
        mDisabledActivityTypes.contains(pEvent.getType())) {
      return false;
    }
    return true;
  }

  //----------------------------------------------------------------------
  // Methods
  //----------------------------------------------------------------------

  /**
   * This is the method that is invoked to log an event that has occurred. This
   * method makes all the necessary checks to see if logging has been enabled.
   * If not, the method will return.
   */
  public void logEvent(AgentEvent pEvent) {

    if (isLoggingDebug()) {
      logDebug("In logEvent, event = " + pEvent);
    }
    
    // Do a sanity check to see if logging is enabled

    if (!isLoggingEnabledForEvent(pEvent)) {
      
      if (isLoggingDebug()) {
        logDebug("Logging bypassed for event = " + pEvent);
      }
      
      return;
    }

    // Determine the type of event that has occurred

    String type = pEvent.getType();

    TicketingActivityRecorder recorder = null;
    
    Map recorders = getEventTypeToRecorderMap();
    // With a null or empty map, no recorder is found and the event is dropped below.
    if (recorders != null && recorders.size() > 0) {
      // Map values must be TicketingActivityRecorder instances, or this cast throws. Event types
      // with no entry are skipped.
      recorder = (TicketingActivityRecorder) getEventTypeToRecorderMap().get(type);      
    }

    // If we don't have a recorder for this event type, then simply return

    if (recorder == null) {
      
      if (isLoggingDebug()) {
        logDebug("Logging bypassed - no recorder found for event = " + pEvent);
      }
      
      return;
    }
    
    try {
      // Events reach the recorder only after both the enabled check and the recorder lookup have
      // passed.
      recorder.logEvent(getTicketingRepository(), pEvent);
    } catch (TicketingException exc) {
      if (isLoggingError()) {
        // A TicketingException is logged and not rethrown, so a failed recording does not reach
        // the message sender. Runtime exceptions do propagate.
        logError(exc);
      }
    }
  }

  /**
   * Receives an AgentEvent off the queue and passes the event itself to
   * <code>logEvent</code> for processing.
   *
   * @param pPortName The name of the port on which the message arrived
   * @param pMessage The message object received
   */
  public void receiveMessage(String pPortName, Message pMessage)
    throws JMSException
  {

    if (isLoggingDebug()) {
      logDebug("Just got a message in AgentAuditQueue on: " + pPortName);
    }

    // The message is assumed to be an ObjectMessage carrying an AgentEvent
    AgentEvent agentEvent = (AgentEvent) ((ObjectMessage) pMessage).getObject();

    // Filtering by logEvents, disabledActivities and the recorder map happens inside logEvent, not
    // here.
    logEvent(agentEvent);
  }
}

package atg.commerce.csr.ticketing;

import atg.agent.events.AgentEvent;
import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.commerce.csr.util.CSRAgentTools;
import atg.core.util.ResourceUtils;
import atg.core.util.StringUtils;
import atg.nucleus.GenericService;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryUtils;
import atg.service.dynamo.LangLicense;
import atg.ticketing.TicketingException;
import atg.ticketing.TicketingManager;

import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * This object takes a logging request for an operation performed by a CSR and
 * create an activity item to be associated with a ticket in order to record the
 * operation.
 *
 * <p> <b> Configuration </b>
 *
 * <dl>
 *
 * <dt>headingPropertyName
 * <dd>This is the name of the property of the activity item corresponding to the heading of the
 * activity.  The heading is relatively short piece of text that describes the
 * activity.
 *
 * <dt>internalProfileRepository
 * <dd>This is the repository to perform profile-related lookups from.  Profiles are
 * looked up in order to find the CSR profile referred to in the event.
 *
 * <dt>orderRepository
 * <dd>This is the repository object used to store orders.  It may be null
 * if {@link #associateOrder(
 *        atg.repository.MutableRepository, atg.repository.MutableRepositoryItem,
 *        atg.agent.events.AgentEvent)}
 * is overridden to perform a function that does not need an order repository.
 *
 * <dt>customProperties
 * <dd>This is a map of original event property names to activity item property names.
 * For each event property name and activity item property name pair, the specified
 * event property is extracted from the event object and copied in to a property of the
 * activity item as specified. The two properties must be of the
 * same type for this to work as expected.
 *
 * <dt>CSRAgentTools
 * <dd>This is the CSR Agent Tools component used to associate tickets with orders
 * and to acquire a <code>ProfileTools</code> instance.
 *
 * <dt>ticketingManager
 * <dd>This component is used to call in to methods that perform various business processes
 * related to tickets, such as <code>createActivity</code> and <code>saveTicket</code>.
 *
 * <dt>applicationName
 * <dd>This is the application name specified on the created activity item.
 *
 * <dt>userItemDescriptorName
 * <dd>This is the name of the item descriptor used by the internal profile repository that
 * corresponds to the profile type of the CSR.
 *
 * <dt>orderItemDescriptorName
 * <dd>This is the name of the order item descriptor within the order repository.
 *
 * <dt>ordersPropertyName
 * <dd>This is the name of the orders property of the user profile.  This is used if, in a
 * a subclass, <code>associateOrder</code> is overridden to look up an order off the user using this property name.
 *
 * <dt>saveTransientOrderActivities
 * <dd>If this property is true, then activities are recorded even when
 * <code>associateOrder</code> returns false.
 *
 * </dl>
 *
 *
 */
public class TicketingActivityRecorder extends GenericService {

  //----------------------------------------------------------
  // PUBLIC FIELDS
  //----------------------------------------------------------
  // -----------------------------------
  // Class version string
  // -----------------------------------

  /** The class version string. */
  public static final String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/ticketing/TicketingActivityRecorder.java#3 $$Change: 1174351 $";

  // -----------------------------------
  // RESOURCES
  // -----------------------------------

  /** The resource bundle name. */
  static final String RESOURCE_BUNDLE_NAME = 
      "atg.commerce.csr.ticketing.ActivityResources";

  /** The resource bundle equated with the resource name. */
  static ResourceBundle sResourceBundle = 
      ResourceBundle.getBundle(RESOURCE_BUNDLE_NAME,
          LangLicense.getLicensedDefault());

  // -----------------------------------
  // PROPERTY: CSRAgentTools
  // -----------------------------------
  CSRAgentTools mCSRAgentTools;

  public CSRAgentTools getCSRAgentTools() {
    return mCSRAgentTools;
  }

  public void setCSRAgentTools(CSRAgentTools pAgentTools) {
    mCSRAgentTools = pAgentTools;
  }

  // -----------------------------------
  // PROPERTY: applicationName
  // -----------------------------------
  String mApplicationName;

  /**
   * Sets the name of the application to which activities created by this recorder
   * belong.
   *
   * @beaninfo description: The name of the application to which activities created
   * by this recorder belong.
   */
  public void setApplicationName(String pApplicationName) {
    mApplicationName = pApplicationName;
  }

  /**
   * Returns the name of the application to which activities created by this
   * recorder belong.
   */
  public String getApplicationName() {
    return mApplicationName;
  }

  // -----------------------------------
  // PROPERTY: customProperties
  // -----------------------------------
  Map mCustomProperties = null;

  /**
   * Map of event property names to activity item property names. The
   * <code>populateCustomProperties</code> method add properties to the
   * activity according to the configuration of this property.
   *
   * @beaninfo description= "Mapping of event property name to activity item
   * property name" propertyDetail-map="key=java.lang.String value=java.lang.String"
   */
  public Map getCustomProperties() {
    return mCustomProperties;
  }

  /**
   * Sets the mapping of event property name to activity item property name.
   */
  public void setCustomProperties(Map pCustomProperties) {
    mCustomProperties = pCustomProperties;
  }

  // -----------------------------------
  // PROPERTY: headingPropertyName
  // -----------------------------------
  String mHeadingPropertyName = "heading";

  /**
   * Sets the name of the heading property on the activity item.
   *
   * @beaninfo description: The name of the heading property on the activity
   * item.
   */
  public void setHeadingPropertyName(String pHeadingPropertyName) {
    mHeadingPropertyName = pHeadingPropertyName;
  }

  /**
   * Returns the name of the heading property on the activity item.
   */
  public String getHeadingPropertyName() {
    return mHeadingPropertyName;
  }

  // -----------------------------------
  // PROPERTY: internalProfileRepository
  // -----------------------------------
  Repository mInternalProfileRepository;

  /**
   * Sets the profile repository to perform lookups from.
   *
   * @beaninfo description: The profile repository to perform lookups from.
   */
  public void setInternalProfileRepository(Repository pInternalProfileRepository) {
    mInternalProfileRepository = pInternalProfileRepository;
  }

  /**
   * Returns the profile repository to perform lookups from.
   */
  public Repository getInternalProfileRepository() {
    return mInternalProfileRepository;
  }

  // -----------------------------------
  // PROPERTY: orderItemDescriptorName
  // -----------------------------------
  String mOrderItemDescriptorName = "order";

  /**
   * Sets the order item descriptor name.
   *
   * @beaninfo description: The order item descriptor name.
   */
  public void setOrderItemDescriptorName(String pOrderItemDescriptorName) {
    mOrderItemDescriptorName = pOrderItemDescriptorName;
  }

  /**
   * Returns the order item descriptor name.
   */
  public String getOrderItemDescriptorName() {
    return mOrderItemDescriptorName;
  }

  // -----------------------------------
  // PROPERTY: orderRepository
  // -----------------------------------
  Repository mOrderRepository;

  /**
   * Sets the order repository.
   *
   * @beaninfo description: The order repository.
   */
  public void setOrderRepository(Repository pOrderRepository) {
    mOrderRepository = pOrderRepository;
  }

  /**
   * Returns the order repository.
   */
  public Repository getOrderRepository() {
    return mOrderRepository;
  }

  // -----------------------------------
  // PROPERTY: ordersPropertyName
  // -----------------------------------
  String mOrdersPropertyName = "orders";

  /**
   * Sets the name of the orders property of the user profile.
   *
   * @beaninfo description: The name of the orders property of the user
   * profile.
   */
  public void setOrdersPropertyName(String pOrdersPropertyName) {
    mOrdersPropertyName = pOrdersPropertyName;
  }

  /**
   * Returns the name of the orders property of the user profile.
   */
  public String getOrdersPropertyName() {
    return mOrdersPropertyName;
  }

  // -----------------------------------
  // PROPERTY: saveTransientOrderActivities
  // -----------------------------------
  boolean mSaveTransientOrderActivities = false;

  /**
   * Sets whether activities associated with transient orders should be saved.
   *
   * @beaninfo description: Whether activities associated with transient orders
   * should be saved.
   */
  public void setSaveTransientOrderActivities(boolean pSaveTransientOrderActivities) {
    mSaveTransientOrderActivities = pSaveTransientOrderActivities;
  }

  /**
   * Returns whether activities associated with transient orders should be
   * saved.
   */
  public boolean isSaveTransientOrderActivities() {
    return mSaveTransientOrderActivities;
  }

  // -----------------------------------
  // PROPERTY: ticketingManager
  // -----------------------------------
  TicketingManager mTicketingManager;

  /**
   * Sets the ticketing manager.
   *
   * @beaninfo description: The ticketing manager.
   */
  public void setTicketingManager(TicketingManager pTicketingManager) {
    mTicketingManager = pTicketingManager;
  }

  /**
   * Returns the ticketing manager.
   */
  public TicketingManager getTicketingManager() {
    return mTicketingManager;
  }

  // -----------------------------------
  // PROPERTY: userItemDescriptorName
  // -----------------------------------
  String mUserItemDescriptorName = "user";

  /**
   * Sets the user item descriptor name.
   *
   * @beaninfo description: The user item descriptor name.
   */
  public void setUserItemDescriptorName(String pUserItemDescriptorName) {
    mUserItemDescriptorName = pUserItemDescriptorName;
  }

  /**
   * Returns the user item descriptor name.
   */
  public String getUserItemDescriptorName() {
    return mUserItemDescriptorName;
  }

  // ----------------------------------------------------------
  // REFERENCE METHODS
  // ----------------------------------------------------------

  /**
   * This method determines a heading that describes the nature of this activity
   * and adds the heading to the activity. The default approach is to use the
   * event type to find the corresponding message in our resource bundle.
   * Subclasses may override this behavior.
   */
  protected void addHeading(MutableRepositoryItem pTicketActivity,
      AgentEvent pAgentEvent) throws TicketingException
  {
    // The event type is the resource key. The heading is the bundle message for that type.
    String activityType = pAgentEvent.getType();
    String heading = ResourceUtils.getMsgResource(activityType,
        RESOURCE_BUNDLE_NAME, sResourceBundle);
    pTicketActivity.setPropertyValue(getHeadingPropertyName(), heading);
  }

  /**
   * This method associates an order with the ticket. The base implementation
   * reads the <code>orderId</code> property of the event and, if it is not
   * empty, associates that order with the ticket.
   *
   * Override this if no order needs to be specified or if the order derives
   * solely from some other property lookup.
   *
   * @param pTicketingRepository - ticketing repository
   * @param pTicket Ticket
   * @param pAgentEvent event
   * @return true if the event has no orderId property or the association
   *         succeeded; false if the order ID is empty or the association failed
   * @exception TicketingException
   */
  protected boolean associateOrder(MutableRepository pTicketingRepository,
      MutableRepositoryItem pTicket, AgentEvent pAgentEvent)
    throws TicketingException
  {
    // A missing orderId property and an empty orderId give different results. Events without the
    // property are recorded as usual. Events with the property but no value return false.
    String orderId = null;
    try {
      // The orderId property must hold a String, or this cast throws.
      orderId = (String) DynamicBeans.getPropertyValue(pAgentEvent, "orderId");
    } catch (PropertyNotFoundException pnfe) {
      return true;
    }
    if (!StringUtils.isEmpty(orderId)) {
      // The result of the association is returned as is. When it is false, logEvent records the
      // activity only if saveTransientOrderActivities is set.
      return getCSRAgentTools().associateTicketAndOrder(orderId, pTicket);
    }
    return false;
  }

  /**
   * This method creates the activity. Subclasses may override this for
   * activities that require custom logging.
   *
   * @param pTicketingRepository
   * @param pAgentEvent - event
   * @param pTicket - ticket
   * @param pAgentProfile - profile
   * @throws RepositoryException
   * @throws TicketingException
   */
  protected MutableRepositoryItem
  createActivityItem(MutableRepository pTicketingRepository,
      AgentEvent pAgentEvent, RepositoryItem pTicket,
      RepositoryItem pAgentProfile)
    throws RepositoryException, TicketingException
  {
    // The event type doubles as the activity item type, so each recorded event type needs a
    // matching activity item descriptor.
    String itemType = pAgentEvent.getType();
    MutableRepositoryItem item =
      getTicketingManager().createActivity(itemType, getApplicationName(),
          pAgentProfile, null);
    // logEvent treats a null return as "record nothing", so an override can return null to skip an
    // event.
    return item;
  }

  /**
   * This method populates the activity item with properties that are specified
   * in the <code>customProperties</code> property. The event is
   * introspected for these properties and, if they are found, copied into the
   * activity item.
   *
   * @param pTicketingRepository
   * @param pActivityItem - activity item
   * @param pAgentEvent - event
   *
   * @see #getCustomProperties
   * @see #setCustomProperties
   */
  protected void populateCustomProperties(
      MutableRepository pTicketingRepository,
      MutableRepositoryItem pActivityItem, AgentEvent pAgentEvent)
    throws TicketingException
  {
    Map propertyMap = getCustomProperties();
    // With no mapping configured, no event properties are copied.
    if (propertyMap == null) {
      return;
    }

    Set entries = propertyMap.entrySet();
    Iterator entryerator = entries.iterator();

    // Each mapping is handled independently. A property missing from the event is logged and
    // skipped, and the other mappings are still copied.
    while (entryerator.hasNext()) {
      Map.Entry entry = (Map.Entry) entryerator.next();
      String eventPropertyName = (String) entry.getKey();
      String itemPropertyName = (String) entry.getValue();
      try {
        Object eventValue = DynamicBeans.getPropertyValue(pAgentEvent,
            eventPropertyName);
        // The value is copied unconverted, including null, so the event and item property types
        // must agree.
        pActivityItem.setPropertyValue(itemPropertyName, eventValue);
      } catch (PropertyNotFoundException e) {
        if (isLoggingError()) {
          logError(e);
        }
      }
    }
  }

  /**
   * Log Event is the method that needs to be called to get a TicketActivity.
   * It is responsible for doing all the necessary checks to see if necessary
   * conditions are present to create a TicketActivity, and if so, calls a
   * number of other methods to create the Ticket Activity as well as to set
   * the values.
   *
   * @throws TicketingException if a repository error occurs
   * @see atg.commerce.csr.ticketing.TicketingEventListener#logEvent(atg.agent.events.AgentEvent)
   */
  public void logEvent(MutableRepository pTicketingRepository, AgentEvent pAgentEvent)
    throws TicketingException
  {
    try {
      TicketingManager ticketingManager = getTicketingManager();
      String ticketId = pAgentEvent.getTicketId();
      // Events not tied to a ticket are ignored silently. Only a ticket ID that cannot be resolved
      // is logged as an error.
      if (ticketId == null) {
        return;
      }

      RepositoryItem ticket = ticketingManager.getTicketByID(ticketId);
      if (ticket == null) {
        if (isLoggingError()) {
          Object[] args = { ticketId };
          String msg =
            ResourceUtils.getUserMsgResource("UnableToFindTicket",
                RESOURCE_BUNDLE_NAME, sResourceBundle, args);
          logError(msg);
        }

        return;
      }
      // The agent profile is looked up by the event's profile ID with userItemDescriptorName. The
      // result is passed on to activity creation, to addTicketActivity and to saveTicket.
      RepositoryItem agentProfile =
        getInternalProfileRepository().getItem(pAgentEvent.getProfileId(),
            getUserItemDescriptorName());

      // associateOrder needs a mutable item. The activity steps below are given the ticket as it
      // was looked up.
      MutableRepositoryItem mutTicket = RepositoryUtils.getMutableRepositoryItem(ticket);

      // The order is associated before the activity is created. The association therefore happens
      // even when the activity is skipped on the next line.
      boolean save = associateOrder(pTicketingRepository, mutTicket, pAgentEvent);
      // With no associated order, the activity is recorded only if saveTransientOrderActivities is
      // true (default false).
      if (!save && !isSaveTransientOrderActivities()) {
        return;
      }
      MutableRepositoryItem ticketActivityItem = createActivityItem(pTicketingRepository,
          pAgentEvent, ticket, agentProfile);
      if (ticketActivityItem == null) {
        return;
      }
      // The heading is set before the custom properties. A customProperties entry that targets the
      // heading property therefore overwrites it.
      addHeading(ticketActivityItem, pAgentEvent);
      populateCustomProperties(pTicketingRepository, ticketActivityItem, pAgentEvent);

      // The activity is added before the transient check. This lets the disposition check below
      // see the new activity; a non-discardable activity type is what causes a transient ticket to
      // be saved.
      ticketingManager.addTicketActivity(ticket, agentProfile,
          ticketActivityItem);

      // Persistent tickets are never re-saved here. Only transient tickets go through the discard
      // decision.
      if (ticket.isTransient()) {
        boolean saveTicket = shouldSaveTicket(ticket);
        if (saveTicket) {
          ticketingManager.saveTicket(ticket, agentProfile);
        }
      }
    } catch (RepositoryException e) {
      // Only RepositoryException is wrapped. A TicketingException from the steps above propagates
      // unchanged.
      throw new TicketingException(e);
    }
  }

  /**
   * This method determines whether a transient ticket should be saved.
   *
   * This method invokes TicketingManager's <code>shouldDiscardTransientTicket</code>
   * method and returns false if the ticket is discardable.
   *
   * @param pTicket ticket
   * @return true if the ticket should be saved
   * @throws TicketingException if the ticketing manager fails
   * @see atg.ticketing.TicketingManager#shouldDiscardTransientTicket(atg.repository.RepositoryItem)
   */
  public boolean shouldSaveTicket(RepositoryItem pTicket)
    throws TicketingException
  {
    // The decision is delegated to the ticketing manager. This method returns its inverse: a
    // discardable ticket is not saved.
    boolean discardable =
      getTicketingManager().shouldDiscardTransientTicket(pTicket);

    if (discardable) {
      return false;
    } else {
      return true;
    }
  }

}

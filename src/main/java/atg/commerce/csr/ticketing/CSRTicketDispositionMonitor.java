package atg.commerce.csr.ticketing;

import atg.nucleus.logging.ApplicationLoggingImpl;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.ticketing.TicketDispositionMonitor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This ticket disposition monitor decides whether transient tickets may be discarded.
 * A ticket may be discarded when none of the activities associated with the ticket is
 * of a non-discardable activity type.
 *
 * <p>If no non-discardable activity types have been configured, then
 * {@link #getNonDiscardableActivityTypes()} builds the list on its first invocation
 * from the event types listed in the recorder map of the TicketingEventListener
 * component.
 * </p>
 * 
 * <p>
 * <b> Configuration </b>
 * </p>
 *
 * <dl>
 * 
 * <dt>activitiesPropertyName
 * <dd>The name of the property of the ticket item that holds related TicketActivity
 * items.  This property must contain a Collection of TicketActivity items, (that is,
 * the property value is not an attribute).  The <code>shouldDiscard</code> method uses
 * this Collection property to obtain the Collection of TicketActivity items associated
 * with the ticket.
 * 
 * <dt>nonDiscardableActivityTypes
 * <dd>This is an array of TicketActivity item descriptor names.  These
 * activity types are considered non-discardable.  If the <code>shouldDiscard</code> 
 * method encounters a TicketActivity of one of these types, it returns false.
 * If this array is not set, the list is initialized on the first invocation of
 * <code>getNonDiscardableActivityTypes</code> to contain all the event types
 * listed in the recorder map of the TicketingEventListener component.
 * 
 * <dt>ticketingEventListener
 * <dd>This is the TicketingEventListener component that may be used to specify the
 * set of non-discardable activity types.
 * 
 * </dl>
 */
public class CSRTicketDispositionMonitor extends ApplicationLoggingImpl 
  implements TicketDispositionMonitor
{
  
  //-----------------------------------------------------
  /**
   * Class version string
   */
  public static String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/ticketing/CSRTicketDispositionMonitor.java#3 $$Change: 1174351 $";
  
  //-----------------------------------------------------
  // PROPERTY: activitiesPropertyName
  //-----------------------------------------------------
  String mActivitiesPropertyName = "activities";
  
  /**
   * Sets the name of the ticket property that contains the list of activities.
   *
   * @beaninfo 
   * description: The name of the ticket property that contains the list of activities.
   */
  public void setActivitiesPropertyName(String pActivitiesPropertyName) {
    mActivitiesPropertyName = pActivitiesPropertyName;
  }

  /**
   * Returns the name of the ticket property that contains the list of activities.
   */
  public String getActivitiesPropertyName() {
    return mActivitiesPropertyName;
  }

  //-----------------------------------------------------
  // PROPERTY: nonDiscardableActivityTypes
  //-----------------------------------------------------
  String[] mNonDiscardableActivityTypes;
  
  /**
   * Sets the list of non-discardable activity types.
   *
   * @beaninfo 
   * description: The list of non-discardable activity types.
   */
  public void setNonDiscardableActivityTypes(
      String[] pNonDiscardableActivityTypes) 
  {
    mNonDiscardableActivityTypes = pNonDiscardableActivityTypes;
  }

  /**
   * Returns the list of non-discardable activity types.
   */
  public String[] getNonDiscardableActivityTypes() {
    // The default list is built only once, on the first call where no types are set. It then
    // requires ticketingEventListener and its recorder map to be set. Later changes to that map
    // are not seen, because the built array is stored and returned from then on.
    if (mNonDiscardableActivityTypes == null) {
      // The keys of the recorder map are event types. Each key is cast to String below, so every
      // key must be a String.
      Set csrActivityTypes = getTicketingEventListener().
          getEventTypeToRecorderMap().keySet();
      // The array holds exactly one slot per key. For example, a map with recorders for three
      // event types yields a three-element array, in the set's iteration order.
      int length = csrActivityTypes.size();
      String[] nonDiscardableActivityTypes = new String[length];
      
      Iterator csrActivityTypeIter = csrActivityTypes.iterator();
      int i = 0;
      while (csrActivityTypeIter.hasNext()) {
        String activityType = (String) csrActivityTypeIter.next();
        nonDiscardableActivityTypes[i] = activityType;
        i++;
      }    
      // The array is stored through the setter, so later calls skip the build. An explicitly
      // configured empty array is not null, so it is kept; with it, every ticket is discardable.
      setNonDiscardableActivityTypes(nonDiscardableActivityTypes);
    }
    return mNonDiscardableActivityTypes;
  }

  //-----------------------------------------------------
  // PROPERTY: ticketingEventListener
  //-----------------------------------------------------
  TicketingEventListener mTicketingEventListener;
  
  /**
   * Sets the TicketingEventListener component that contains the map of
   * event types to activity recorders.
   *
   * @beaninfo 
   * description: The TicketingEventListener component that contains the map of
   * event types to activity recorders.
   */
  public void setTicketingEventListener(TicketingEventListener pTicketingEventListener) {
    mTicketingEventListener = pTicketingEventListener;
  }

  /**
   * Returns the TicketingEventListener component that contains the map of
   * event types to activity recorders.
   */
  public TicketingEventListener getTicketingEventListener() {
    return mTicketingEventListener;
  }

  //-----------------------------------------------------
  
  /**
   * Determines if the ticket shall be discarded.  If the ticket has no activities,
   * or none of its activities is of a non-discardable type, then this method
   * returns true; otherwise, this method returns false.
   * @see CSRTicketDispositionMonitor
   */  
  public boolean shouldDiscard(RepositoryItem pTicket) {
    Collection activities = (Collection) pTicket.
        getPropertyValue(getActivitiesPropertyName());
    // The list is rebuilt from the array on every call, so a new array passed to the setter takes
    // effect on the next check.
    List nonDiscardableActivityTypes = Arrays.asList(getNonDiscardableActivityTypes());
    // A null or empty activities property means there is nothing to keep, so the ticket is
    // discardable.
    if (activities != null && activities.size() != 0) {
      for (Iterator activitiesIter = activities.iterator(); activitiesIter.hasNext();) {
        RepositoryItem activity = (RepositoryItem) activitiesIter.next();
        try {
          // Activity types are matched by item descriptor name. The default list therefore only
          // matches when event type names equal the activity item descriptor names.
          String activityType = activity.getItemDescriptor().getItemDescriptorName();
          if (nonDiscardableActivityTypes.contains(activityType)) {            
            return false;
          }
        } catch (RepositoryException re) {
          // An activity whose descriptor cannot be read is logged and treated as discardable. The
          // remaining activities are still checked.
          logError(re);
        }
      }
      // Reached only when no activity matched a non-discardable type.
      return true;
    } else {
      return true;
    }
  }
  
  /**
   * This method invokes <code>shouldDiscard(pTicket)</code> and returns the same value.
   * @see #shouldDiscard(RepositoryItem)
   */
  public boolean shouldDiscardImmediately(RepositoryItem pTicket) {
    return shouldDiscard(pTicket);
  }

  /**
   * This method invokes <code>shouldDiscard(pTicket)</code> and returns the same value.
   * @see #shouldDiscard(RepositoryItem)
   */
  public boolean isOwnerChangeable(RepositoryItem pTicket, String pNewOwnerId)
  {
    // The new owner ID is not consulted. An owner change is allowed exactly when the ticket would
    // be discarded.
    return shouldDiscard(pTicket);
  }

}

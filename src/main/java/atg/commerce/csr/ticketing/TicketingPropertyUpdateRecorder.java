/*
 * Extends the activity recorder so that, after the inherited custom-property copying, each
 * property update carried by the event is stored as its own PropertyUpdate item in the ticketing
 * repository, pointing back to the activity through its owner property. Updates are read from a
 * PropertyUpdateEvent or an ItemUpdateAgentEvent; any other event adds no update items. Old and
 * new values are turned into strings by the ProfileTools obtained from the CSR agent tools.
 */
package atg.commerce.csr.ticketing;

import atg.agent.events.AgentEvent;
import atg.agent.events.ItemUpdateAgentEvent;
import atg.commerce.csr.events.PropertyUpdateEvent;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.ticketing.TicketingException;
import atg.userprofiling.ProfileTools;
import atg.userprofiling.PropertyUpdate;

import java.util.Collection;
import java.util.Iterator;

/**
 * This ticketing activity recorder records property update 
 * information into a ticket as an activity along with the
 * general activity information as recorded by the parent class.
 */
public class TicketingPropertyUpdateRecorder 
  extends TicketingActivityRecorder 
{
  
  //-------------------------------------
  // Public Properties
  //-------------------------------------
  
  /** The class version string. */
  public static final String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/ticketing/TicketingPropertyUpdateRecorder.java#3 $$Change: 1174351 $";
  
  /**
   * Property names written on each created update item; PROPERTY_UPDATE_ITEM_TYPE is the item
   * descriptor passed to createItem.
   */
  public static final String UPDATED_PROPERTY_PROPERTY_NAME = "propertyName";
  public static final String OLD_VALUE_PROPERTY_NAME = "oldValue";
  public static final String NEW_VALUE_PROPERTY_NAME = "newValue";
  public static final String OWNER_PROPERTY_NAME = "owner";
  public static final String UPDATE_TYPE_PROPERT_NAME = "updateType";
  public static final String PROPERTY_UPDATE_ITEM_TYPE = "PropertyUpdate";
  
  //-------------------------------------
  // Reference Methods
  //-------------------------------------
  
  @Override protected void populateCustomProperties(
    MutableRepository pTicketingRepository,
    MutableRepositoryItem pActivityItem, 
    AgentEvent pAgentEvent)
  throws TicketingException 
  {
    super.populateCustomProperties(pTicketingRepository, pActivityItem, pAgentEvent);
    // Runs after the inherited mapping, so configured custom properties are already set on the
    // activity before its update items are created.
    populatePropertyUpdates(pTicketingRepository, pActivityItem, pAgentEvent);
  }
  
  protected void populatePropertyUpdates(
    MutableRepository pTicketingRepository,
    MutableRepositoryItem pActivityItem, 
    AgentEvent pAgentEvent)
  throws TicketingException
  {
    Collection propertyUpdates = null;
    // Fetched before any type check, so CSRAgentTools must be set even for events that carry no
    // updates.
    ProfileTools ptools = getCSRAgentTools().getProfileTools();    
    if(pAgentEvent instanceof PropertyUpdateEvent) {
      PropertyUpdateEvent puEvent = (PropertyUpdateEvent) pAgentEvent;
      propertyUpdates = puEvent.getPropertyUpdates();
    }
    // If an event is of both types, this later assignment wins and the ItemUpdateAgentEvent list
    // is the one used.
    if((Object) pAgentEvent instanceof ItemUpdateAgentEvent) {
      ItemUpdateAgentEvent iuEvent = (ItemUpdateAgentEvent) (Object) pAgentEvent;
      propertyUpdates = iuEvent.getPropertyUpdates();
    }
    
    // A null collection creates no items, and an empty one leaves the loop body unrun.
    if(propertyUpdates != null) {
      Iterator updateIter = propertyUpdates.iterator();
      while(updateIter.hasNext()) {
      	PropertyUpdate update = (PropertyUpdate) updateIter.next();
      	try {
          MutableRepositoryItem updateItem = 
            pTicketingRepository.createItem(PROPERTY_UPDATE_ITEM_TYPE);
          String oldValue = null;
          String newValue = null;
          
          // Null old or new values are stored as null rather than passed to the converter.
          if(update.getOldValue() != null) {
            oldValue = ptools.convertOldValueToString(update);
          }
          
          if(update.getNewValue() != null) {
            newValue = ptools.convertNewValueToString(update);
          }
          
          updateItem.setPropertyValue(UPDATED_PROPERTY_PROPERTY_NAME, 
              update.getPropertyName());
          updateItem.setPropertyValue(OLD_VALUE_PROPERTY_NAME, 
              oldValue);
          updateItem.setPropertyValue(NEW_VALUE_PROPERTY_NAME, 
              newValue);
          updateItem.setPropertyValue(UPDATE_TYPE_PROPERT_NAME, 
              update.getUpdateType());
          // Stores the activity's repository id, not the activity item, as the link to the owning
          // activity.
          updateItem.setPropertyValue(OWNER_PROPERTY_NAME, 
              pActivityItem.getRepositoryId());
          pTicketingRepository.addItem(updateItem);
        } catch(RepositoryException e) {
          // A failure stops the loop: update items already added stay in the repository, and
          // logEvent exits before the activity is added to the ticket.
          throw new TicketingException(e);
        }
      }
    }
  }
    
}

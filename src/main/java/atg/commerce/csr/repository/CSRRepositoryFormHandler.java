package atg.commerce.csr.repository;

import atg.adapter.util.RepositoryUtils;
import atg.agent.events.ItemUpdateAgentEvent;
import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.commerce.csr.events.CSRAgentMessagingTools;
import atg.commerce.csr.util.CSRAgentTools;
import atg.core.util.ResourceUtils;
import atg.core.util.StringUtils;
import atg.droplet.DropletException;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryPropertyDescriptor;
import atg.repository.servlet.RepositoryFormHandler;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.RequestLocale;
import atg.svc.agent.environment.EnvironmentTools;
import atg.userprofiling.Profile;
import atg.userprofiling.PropertyUpdate;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.ServletException;

/**
 * This is a specialized RepositoryFormHandler that implements behavior
 * particular to the Customer Service Representative application.  It
 * generates events to synchronize the CSR and Customer Profile instances
 * as well as methods to update referencing properties when an item referenced
 * by a given property is added, updated, or removed.
 */

public class CSRRepositoryFormHandler 
  extends RepositoryFormHandler
{
  public static final String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/repository/CSRRepositoryFormHandler.java#3 $" +
      "$Change: 1174351 $";
  public static final String MY_RESOURCE_NAME = "atg.commerce.csr.profile.UserResources";
  
  /**
   * Error key for additional references found.
   */
  static final String ADDITIONAL_REFERENCES_FOUND = "additionalReferencesFound";

  /**
   * The JMS type used when sending item update agent events.
   */
  String mItemUpdateJMSType = null;

  /**
   * @param pItemUpdateJMSType The JMS type used when sending item update agent events
   */
  public void setItemUpdateJMSType(String pItemUpdateJMSType) {
    mItemUpdateJMSType = pItemUpdateJMSType;  }

  /**
   * @return The JMS type used when sending item update agent events
   */
  public String getItemUpdateJMSType() {
    return mItemUpdateJMSType;  }
  
  /**
   * The name of the activity that we will broadcast our changes to the customer profile with
   */
  String mItemUpdateActivityType = "ProfileUpdate";

  public void setItemUpdateActivityType(String pItemUpdateActivityType) {
    mItemUpdateActivityType = pItemUpdateActivityType;
  }

  /**
   * The activity type used for the item update agent events (type of change).
   * @return the type of change to make to the activity.
   */
  public String getItemUpdateActivityType() {
    return mItemUpdateActivityType;
  }

  /**
   * The item update agent event that is sent after the item has been changed.
   */
  ItemUpdateAgentEvent mItemUpdateAgentEvent = null;
  public ItemUpdateAgentEvent getItemUpdateAgentEvent() { return mItemUpdateAgentEvent; }
  public void setItemUpdateAgentEvent(ItemUpdateAgentEvent pItemUpdateAgentEvent) {
    mItemUpdateAgentEvent = pItemUpdateAgentEvent; }

  /**
   * A flag indicating whether events should be sent to keep the 
   * user's customer profile and shopping activity in sync
   * with the user's CSR profile.
   */
  boolean mSendAgentEvents = true;

  // Set by component
  //======================================

  /**
   * The customer profile for the user we are working on.
   */
  Profile mCustomerProfile;
  
  /**
   * This is the component used to facilitate inter-instance agent events.
   */
  CSRAgentMessagingTools mAgentMessagingTools;

  /**
   * The tools component used to add and remove items from properties
   * of repository items.
   */
  protected CSRAgentTools mCSRAgentTools;

  /**
   * Repository Item ID to update
   */
  String mUpdateRepositoryId;
  
  /**
   * Repository Item Descriptor to Update
   */
  String mUpdateItemDescriptorName;
  
  /**
   * Property name to add new item in the repository item
   */
  String mPropertyName;

  /**
   * The key that the new item will be added with to the repository item, if that
   * item is a map.
   */
  String mUpdateKey;
  
  /**
   * An array of fields that must have values before any save to the repository
   * can occur.
   */
  String[] mRequiredFields;
  
  
  
  //=================== bean accessor methods =======================

  /**
   * This property should indicate whether or not this repository form
   * handler should send agent events to keep the user's customer profile and
   * shopping activity in sync with the CSR's profile as changes are made under
   * the control of this repository form handler.
   * <p>
   * The default is "true" indicating that agent events should be sent.
   *
   * @param pSendAgentEvents
   */
  public void setSendAgentEvents(boolean pSendAgentEvents) {
    mSendAgentEvents = pSendAgentEvents;
  }
  
  /**
   * This property indicates whether or not this repository form
   * handler sends agent events to keep the user's customer profile and
   * shopping activity in sync with the CSR's profile as changes are made under
   * the control of this repository form handler.
   *
   * @return true if this handler should send agent events, false otherwise
   */
  public boolean isSendAgentEvents() {
    return mSendAgentEvents;
  }
  
  /**
   * Set the customer profile for the user we are working on.
   */
  public void setCustomerProfile(Profile pCustomerProfile) { mCustomerProfile = pCustomerProfile; }
  public Profile getCustomerProfile() { return mCustomerProfile; }
  
  
  /**
   * This is the component used to facilitate inter-instance agent events.
   */
  public void setAgentMessagingTools(CSRAgentMessagingTools pAgentMessagingTools) {
    mAgentMessagingTools = pAgentMessagingTools; }
  public CSRAgentMessagingTools getAgentMessagingTools() { return mAgentMessagingTools; }

  /**
   * The tools component used to add and remove items from properties
   * of repository items.
   */
  public void setCSRAgentTools (CSRAgentTools pCSRAgentTools) { mCSRAgentTools = pCSRAgentTools; }
  public CSRAgentTools getCSRAgentTools () { return mCSRAgentTools; }

  /**
   * This property is used to update an item with the name specified in
   * <code>updatePropertyName</code>.  The property that is updated is of
   * type <code>RepositoryItem</code> and has one or more cardinalities.
   */
  public String getUpdateRepositoryId() { return mUpdateRepositoryId; }
  public void setUpdateRepositoryId(String pUpdateRepositoryId) { mUpdateRepositoryId = pUpdateRepositoryId; }
  
  /**
   * This property contains the name of the item descriptor for the
   * <code>updateRepositoryId</code>.
   */
  public String getUpdateItemDescriptorName() { return mUpdateItemDescriptorName; }
  public void setUpdateItemDescriptorName(String pUpdateItemDescriptorName) { 
    mUpdateItemDescriptorName = pUpdateItemDescriptorName; }
  
  /**
   * This property contains the name of the property that will be updated when
   * this item is added or removed from the repository.
   */
  public String getUpdatePropertyName() { return mPropertyName; }
  public void setUpdatePropertyName(String pPropertyName) { mPropertyName = pPropertyName; }
  
  /**
   * This property is used when <code>updatePropertyName</code> is multi-valued
   * and what Map is being updated by this form handler.  This property will
   * be used as the key name for the Map.
   */
  public String getUpdateKey() {  return mUpdateKey; }
  public void setUpdateKey(String pUpdateKey) { mUpdateKey = pUpdateKey; }

  /**
   * This property contains a list of fields that must have values before the
   * form can be submitted.  These are Strings containing propery names.  If a
   * value does not exist in the Map returned by <code>getValue</code> for 
   * a given property name then a <code>DropletException</code> is raised
   * and registered as a form exception.
   * 
   * <p>Although the properties looked up may be nested names, all properties
   * must be top-level properties in the <code>value</code> Dictionary.  Do 
   * not refer to properties in a referenced repository item.  That Map must
   * be entirely constructed before the required fields can be validated.
   */
  public String[] getRequiredFields() { return mRequiredFields; }
  public void setRequiredFields(String[] pRequiredFields) { mRequiredFields = pRequiredFields; }

  /**
   * The is the map used to hold the value entered by the user when
   * editing an item.  The properties being edited are added
   * to this map.  When editing of a property is completed this
   * property map can be copied into value map.
   */
  HashMap mEditValue = new HashMap();
  public Map getEditValue() { return mEditValue; }
  
  /**
   * The locale used for the UI.
   */
  String mUserLocale;
  public String getUserLocale() { return mUserLocale; }
  public void setUserLocale(String pUserLocale) { mUserLocale = pUserLocale; }

  
  /**
   * Get the name of the appropriate message resource bundle.
   * @return The name of the resource bundle.
   */
  public static String getResourceBundleName() {
    return MY_RESOURCE_NAME;
  }

  /**
   * Get the id of the active ticket.
   * @return String containing the id of the active ticket.
   */
  public String getTicketId () {
    // Taken from the agent environment, not from this form handler.
    return EnvironmentTools.getInstance().getActiveTicketId();
  }
  
  /**
   * Property validation used when creating an item.
   * @see #validatePropertiesOnUpdate(DynamoHttpServletRequest, DynamoHttpServletResponse)
   */
  protected void validatePropertiesOnCreate (DynamoHttpServletRequest pRequest, 
                                             DynamoHttpServletResponse pResponse) {
    validateUpdateProperties(pRequest, pResponse);
    if (getRequiredFields() != null) {
      checkForRequiredPropertiesInValueDictionary(pRequest, getRequiredFields());
    }
  }
  
  /**
   * Property validation used when editing an item.
   * @see #validatePropertiesOnCreate(DynamoHttpServletRequest, DynamoHttpServletResponse)
   */
  protected void validatePropertiesOnUpdate (DynamoHttpServletRequest pRequest, 
                                             DynamoHttpServletResponse pResponse) {
    validateUpdateProperties(pRequest, pResponse);
    if (getRequiredFields() != null) {
      checkForRequiredPropertiesInValueDictionary(pRequest, getRequiredFields());
    }
  }
  
  /**
   * Validates properties specified in the array given as argument
   * are non-null in the Map being managed by this handler.  <code>DropletException</code>s
   * are added as form exception for any fields in this array whose values are
   * <code>null</code> or the empty string.
   */
  @SuppressWarnings("unchecked")
  protected void checkForRequiredPropertiesInValueDictionary (DynamoHttpServletRequest pRequest,
                                                              String pRequiredProperties[]) {

    String requiredFields[] = pRequiredProperties;
    // The cast requires the value dictionary to be a Hashtable.
    Hashtable valueMap = (Hashtable) getValue();
    
    if (requiredFields == null || requiredFields.length == 0) {
      return;
    }
    else if (valueMap == null || valueMap.size() == 0) {
      for (int i=0; i < requiredFields.length; i++) {
        addFormException(new DropletException(
            getMsgResource("MissingRequiredProperty", pRequest, requiredFields[i])));
      }
      return;
    }

    for (int i=0; i < requiredFields.length; i++) {
      String currentKey = requiredFields[i];
      // The lookup and the message both use the upper-cased name. For example, a required field
      // "firstName" is looked up as "FIRSTNAME" and reported as "FIRSTNAME".
      currentKey = currentKey.toUpperCase();
      
      try {
        Object currentValue = DynamicBeans.getSubPropertyValue(valueMap, currentKey);
        // A value whose string form is empty counts as missing, the same as null.
        if (currentValue == null || StringUtils.isEmpty(currentValue.toString())) {
          DropletException e = new DropletException(
              getMsgResource("MissingRequiredProperty", pRequest, currentKey));
          addFormException (e);
        }
      } catch (PropertyNotFoundException exc) {
        DropletException e = new DropletException(
            getMsgResource("MissingRequiredProperty", pRequest, currentKey));
        addFormException (e);
      }
    }
  }
  
  /**
   * Get the current repository item in focus base on current value of the
   * repository Id property. 
   * @return current repository item.
   * @throws RepositoryException
   */
  protected RepositoryItem getCurrentItem() throws RepositoryException {
    return getRepository().getItem(getRepositoryId(), getItemDescriptorName());
  }
  
  /**
   * Get repository item in focus based on values of the update repository Id
   * and update item descriptor properties.
   * @return repository item in focus or not
   * @throws RepositoryException
   */
  protected RepositoryItem getUpdatableItem () throws RepositoryException {
    // Returns null when either the update id or the update descriptor name is null; a blank but
    // non-null value still goes to the repository.
    if (getUpdateRepositoryId() == null || getUpdateItemDescriptorName() == null) {
      return null;
    }
    return getRepository().getItem(getUpdateRepositoryId(), getUpdateItemDescriptorName());
  }
  
  /**
   * Get repository item property using the update repository item and property name.
   * @return property value
   * @throws RepositoryException
   */
  protected Object getUpdatableProperty () throws RepositoryException {
    // Dereferences getUpdatableItem without a null check, so callers must ensure the update id and
    // descriptor name are set and name an existing item.
    return getUpdatableItem().getPropertyValue(getUpdatePropertyName());
  }
  
  /**
   * Get localized message resource from the message resource.
   */
  protected String getMsgResource(String pMessageKey, DynamoHttpServletRequest pRequest) {
    String bundle_name = getResourceBundleName();
    try {
      ResourceBundle bundle = ResourceUtils.getBundle(bundle_name, 
          getLocale(pRequest));
      return ResourceUtils.getUserMsgResource(pMessageKey, bundle_name, bundle);
    }
    catch (MissingResourceException mre) {
      // If the bundle is missing, the key itself is returned, so the form still shows a message
      // rather than failing.
      if(isLoggingError()) logError("Unable to load resource " + bundle_name + "->" + pMessageKey + ": ", mre);
      return pMessageKey;
    }
  }

  /**
   * Get localized message resource from the message resource.
   */
  protected String getMsgResource(String pMessageKey, DynamoHttpServletRequest pRequest, Object pArg) {
    String template = getMsgResource(pMessageKey, pRequest);
    // When the bundle is missing, the template is the bare key. MessageFormat then returns the key
    // unchanged, and the argument does not appear in the message.
    return MessageFormat.format(template, pArg);
  }

  /**
   * Returns the request's locale.
   * @param pRequest - the source of locale information
   * @return the request's locale.
   */
  protected Locale getLocale(DynamoHttpServletRequest pRequest) {
    // The precedence is the component's userLocale, then the request locale, then the JVM default
    // locale.
    if(!StringUtils.isBlank(getUserLocale()))
    {
      // ----------------------------------------
      // if we have a value from the component prefer this over everything.
      return RequestLocale.getCachedLocale(getUserLocale());
    }
    
    if (pRequest.getRequestLocale() != null) {
      return pRequest.getRequestLocale().getLocale();
    } else {
      return Locale.getDefault();
    }
  }

  /**
   * This method is called before an item is deleted.  If an update property has
   * been specified then a remove operation is performed prior to the delete.
   * This form may display an error if the item being deleted is referenced by
   * other items in the repository.
   */
  protected void preDeleteItem(DynamoHttpServletRequest pRequest, 
                               DynamoHttpServletResponse pResponse) throws ServletException, IOException {
    try {
      // Without an update repository id there is no parent to unlink, and the reference check is
      // skipped as well.
      if (StringUtils.isBlank(getUpdateRepositoryId())) {
        return;
      }
      RepositoryItem currentItem = getCurrentItem();
      Object updateProperty = getUpdatableProperty();
      
      //Check for other entities that reference the item being deleted and raise an error
      //When the item is not referenced by any other entities except the ones specified using 
      //the updatableProperties properties then delete as normal.
      if (! getRemoveReferencesToDeletedItems()) {
        List items = RepositoryUtils.getItemsWithReference(currentItem);  
        if (isLoggingDebug()) {
          logDebug("Referencing items are " + items);
        }
        // Deletion is refused if more than one item refers to the current item, or if the one item
        // that does is not the updatable item. For example, if only the parent named by
        // updateRepositoryId refers to it, the delete goes ahead; if a second item also refers to
        // it, an error is raised.
        if (items != null && (items.size() > 1 || ! items.contains(getUpdatableItem()))) {
          // if any other references found add an error entry
          String rawErrorStr = getMsgResource(ADDITIONAL_REFERENCES_FOUND, pRequest);
          addFormException(new DropletException(rawErrorStr));
          return;
        }
      }
      
      // A Map property with a blank update key is left untouched; it does not fall through to
      // removeItemFromProperty.
      if (updateProperty != null && updateProperty instanceof Map) {
        if (! StringUtils.isBlank(getUpdateKey())) {
          getCSRAgentTools().removeItemFromMap(getUpdatableItem(), getUpdatePropertyName(), getUpdateKey());
        }
      }
      else if (updateProperty instanceof Collection) {
        getCSRAgentTools().removeItemFromCollection(getUpdatableItem(), getUpdatePropertyName(), currentItem);
      }
      else {
        getCSRAgentTools().removeItemFromProperty(getUpdatableItem(), getUpdatePropertyName());
      }
      
    }
    catch (PropertyNotFoundException re) {
      String msg = getMsgResource("ErrorRemovingItem", pRequest, getUpdatePropertyName());
      addFormException(new DropletException(msg, re));
    }
    catch (RepositoryException re) {
      String msg = getMsgResource("ErrorRemovingItem", pRequest, getUpdatePropertyName());
      addFormException(new DropletException(msg, re));
    }
  }
  
  /**
   * Validates the properties before an item is created.  If the property being
   * updated is a Map that already contains the update key, a form exception
   * is added.
   */
  protected void preCreateItem(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) 
      throws ServletException, IOException {
    
    validatePropertiesOnCreate(pRequest, pResponse);
    // Returns early so the parent property is not fetched when validation has already failed.
    if (getFormError())  return;
    
    try {
      if (! isUpdateProperties()) {
        return;
      }
    
      Object updateProperty = getUpdatableProperty();
      if (updateProperty == null || ! (updateProperty instanceof Map)) {
        return;
      }
      
      Map updateMap = (Map)updateProperty;
      // Adding under a key that already exists is refused, so an existing map entry is never
      // overwritten on create.
      if (! updateMap.containsKey(getUpdateKey())) {
        return;
      }
      
      String msg = getMsgResource("MapKeyIsDuplicate", pRequest, getUpdateKey());
      addFormException(new DropletException(msg));
    }
    catch (RepositoryException re) {
      String msg = getMsgResource("ErrorAddingItem", pRequest);
      addFormException(new DropletException(msg, re));
    }
  }
  
  /**
   * Perform validation before the update.
   */
  @Override
  protected void preUpdateItem(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) 
      throws ServletException, IOException {

    validatePropertiesOnUpdate(pRequest, pResponse);
    if (getFormError())  return;
 
    // The event is built here and stored; postUpdateItem sends it after the update, and only when
    // there is no form error.
    if (isSendAgentEvents()) {
      ItemUpdateAgentEvent event = generateUpdateItemUpdateAgentEvent (pRequest, pResponse);
      // A null event is not stored.
      if (event != null) {
        setItemUpdateAgentEvent (event);
      }
    }
  }

  /**
   * If a non-blank value for updateRepositoryId was set prior to entry into
   * this method, then an attempt is made to add the current repository item
   * to the specified property of
   * the item referenced by updateItemDescriptor/updateRepositoryId.
   * In addition an agent event is generated and sent to the
   * customer profile instance to keep it in sync with the changes made
   * to the CSR profile under control of this repository form handler.
   */
  protected void postCreateItem(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) 
      throws ServletException, IOException {

    if (getFormError()) {
      return;
    }
    
    // The event is built before the property is changed, so the single-valued branch of
    // generateCreateItemUpdateAgentEvent reads the item that is about to be replaced; it is sent
    // only after the add succeeds.
    try {
      if (isSendAgentEvents()) {
        // Create the item update notification so we can sync the CSR with the Customer.
        ItemUpdateAgentEvent event = generateCreateItemUpdateAgentEvent(pRequest, pResponse);
        setItemUpdateAgentEvent(event);
      }
      
      if (isUpdateProperties()) {
        Object updateProperty = getUpdatableProperty();
        // A Map property with a blank update key adds nothing here; validateUpdateProperties has
        // already raised an error for that case on create.
        if (updateProperty instanceof Map) {
          if (! StringUtils.isBlank(getUpdateKey())) {
            getCSRAgentTools().addItemToMap(getUpdatableItem(), getCurrentItem(), getUpdateKey(), getUpdatePropertyName());
          }
        }
        else if (updateProperty instanceof Collection) {
          getCSRAgentTools().addItemToCollection(getUpdatableItem(), getCurrentItem(), getUpdatePropertyName());
        }
        else {
          getCSRAgentTools().addItemToProperty(getUpdatableItem(), getCurrentItem(), getUpdatePropertyName());
        }
      }
      
      if (isSendAgentEvents()) {
        sendPostCreateAgentEvents(pRequest, pResponse);
      }
    }
    catch (PropertyNotFoundException re) {
      String msg = getMsgResource("ErrorAddingItem", pRequest);
      addFormException(new DropletException(msg, re));
    }
    catch (RepositoryException re) {
      String msg = getMsgResource("ErrorAddingItem", pRequest);
      addFormException(new DropletException(msg, re));
    }
  }

  /**
   * Send the ItemUpdateAgentEvent to keep the Customer's profile instance
   * current as if it had actually done the item update.
   */
  protected void postUpdateItem (DynamoHttpServletRequest pRequest, 
                                 DynamoHttpServletResponse pResponse) 
      throws ServletException, IOException {

    // Nothing is sent if the update raised form errors.
    if (! getFormError() && isSendAgentEvents()) {
      sendPostUpdateAgentEvents(pRequest, pResponse);
    }
  }

  /**
   * Send the stored {@link ItemUpdateAgentEvent}, if any, for a repository
   * item update.
   */
  public void sendPostUpdateAgentEvents (DynamoHttpServletRequest pRequest, 
                                         DynamoHttpServletResponse pResponse) {
    // Now send the item update to the shopping activity which will
    // sync up the original customer profile instance.
    ItemUpdateAgentEvent event = getItemUpdateAgentEvent();
    if (event != null) {
      // Does nothing when no event was stored, for example when event generation failed or no
      // parent property was updated.
      getAgentMessagingTools().sendItemUpdateAgentEvent
          (event, 
           getItemUpdateJMSType());
    }
  }
  
  /**
   * Send the stored ItemUpdateAgentEvent, if any, for the new item that was
   * added to the repository.
   */
  public void sendPostCreateAgentEvents (DynamoHttpServletRequest pRequest, 
                                         DynamoHttpServletResponse pResponse) {
    
    // Now send the item update to the shopping activity which will
    // sync up the original customer profile instance.
    ItemUpdateAgentEvent event = getItemUpdateAgentEvent();
    if (event != null) {
      getAgentMessagingTools().sendItemUpdateAgentEvent
          (event, 
           getItemUpdateJMSType());
    }
  }

  /**
   * Send the stored ItemUpdateAgentEvent, if any, to the primary customer
   * profile instance to keep it in sync with the deletion made under
   * control of this repository form handler.
   */
  public void sendPostDeleteAgentEvents (DynamoHttpServletRequest pRequest, 
                                         DynamoHttpServletResponse pResponse) {
    
    // Now send the item update to the shopping activity which will
    // sync up the original customer profile instance.
    ItemUpdateAgentEvent event = getItemUpdateAgentEvent();
    if (event != null) {
      getAgentMessagingTools().sendItemUpdateAgentEvent
          (event, 
           getItemUpdateJMSType());
    }
  }

  protected void postDeleteItem(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) 
      throws ServletException, IOException {
    
    // The event is generated and stored even when sendAgentEvents is false; only the sending
    // depends on the flag.
    if (! getFormError()) {
      // Create the item update notification so we can sync the CSR with the Customer.
      ItemUpdateAgentEvent event = generateDeleteItemUpdateAgentEvent(pRequest, pResponse);
      setItemUpdateAgentEvent(event);
      if (isSendAgentEvents()) {
        sendPostDeleteAgentEvents(pRequest, pResponse);
      }
    }
  }
  
  /**
   * Method to handle cancel action.  Use this method to reset the contents of the
   * edit value dictionary.  The value of <code>repositoryId</code> and
   * <code>updateKey</code> is reset to null and any exceptions raised so
   * far are cleared.  See the super class implementation for additional
   * rules on when edits will successfully be canceled.
   */
  @Override
  public boolean handleCancel(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    
    // Edit state is cleared before the superclass handles the cancel, so the superclass sees the
    // reset repository id.
    getEditValue().clear();
    setUpdateKey(null);
    setRepositoryId(null);
    resetFormExceptions();
    return super.handleCancel(pRequest, pResponse);
  }
  
  
  /**
   * Generate an ItemUpdateAgentEvent for a newly created value of the updatePropertyName
   * generated for the updatable item based on the item newly created in the
   * property being updated for that item.
   */
  protected ItemUpdateAgentEvent generateCreateItemUpdateAgentEvent
      (DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) {
    
    CSRAgentMessagingTools agentMessagingTools = getAgentMessagingTools();
    ItemUpdateAgentEvent event = null;

    // If there was a property to be updated with the new repository item, then
    // create a PropertyUpdate object with information about the new item and
    // create the item update agent event using that information.
    if (! isUpdateProperties()) {
      return event;
    }
    
    try {
      String updatePropertyName = getUpdatePropertyName();
      RepositoryItem item = getUpdatableItem();
      
      if (item != null) {
        // Holds exactly one property update.
        Collection propertyUpdates = new HashSet(1);

        RepositoryPropertyDescriptor propDesc = (RepositoryPropertyDescriptor)item.
            getItemDescriptor().getPropertyDescriptor(updatePropertyName);
        boolean isMulti = propDesc.isMultiValued();

        String propertyName = null;
        PropertyUpdate update = null;
        // Multi-valued properties are addressed by a formatted name built from the property name,
        // the update key and the new item, rather than by the bare property name.
        if (isMulti) {
          // Create the formatted name
          propertyName = 
            getCSRAgentTools().getProfileTools().formatMultiValueUpdateString(updatePropertyName, 
                                                                              getUpdateKey(),
                                                                              getRepositoryItem());
          update = new PropertyUpdate(2,
                                      propertyName,
                                      null,
                                      getRepositoryItem());
        }
        else {
          propertyName = updatePropertyName;
          // The current single value is read before the add replaces it, so the update carries
          // both the old and the new item.
          RepositoryItem replacedItem = 
              (RepositoryItem)item.getPropertyValue(updatePropertyName);
          RepositoryItem newItem = getRepositoryItem();
          // Uses the same update code for a single-valued property as the delete event below.
          update = new PropertyUpdate(0,
                                      propertyName,
                                      replacedItem,
                                      newItem);
        }
        propertyUpdates.add(update);
        
        /**
         * Send it with the actual repository, id, type and profile, so the CSR instance
         * (wherever the profile is loaded) gets the format it expects.
         */
        event = agentMessagingTools.createItemUpdateAgentEvent
            (getItemUpdateActivityType(), item, 
             getCustomerProfile().getRepositoryId(),
             propertyUpdates, 
             getTicketId());
      }
    }
    catch (RepositoryException e) {
      if (isLoggingError()) {
        logError(e.toString());
      }
    }
    
    return event;
  }


  /**
   * Generate an ItemUpdateAgentEvent for a referenced item being removed from the property 
   * updatePropertyName.
   */
  protected ItemUpdateAgentEvent generateDeleteItemUpdateAgentEvent
      (DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) {

    CSRAgentMessagingTools agentMessagingTools = getAgentMessagingTools();
    ItemUpdateAgentEvent event = null;

    // If there was a property to be updated, then create a PropertyUpdate object
    // with the id of the removed item and create the item update agent event
    // using that information.
    if (! isUpdateProperties()) {
      return event;
    }
    
    try {
      String updatePropertyName = getUpdatePropertyName();
      RepositoryItem item = getUpdatableItem();
      
      if (item != null) {
        Collection propertyUpdates = new HashSet (1);
  
        RepositoryPropertyDescriptor propDesc = (RepositoryPropertyDescriptor)item.
            getItemDescriptor().getPropertyDescriptor(updatePropertyName);
        boolean isMulti = propDesc.isMultiValued();
  
        String eventPropertyName = null;
        PropertyUpdate update = null;
        if (isMulti) {
          // Create the formatted name
          eventPropertyName = 
            getCSRAgentTools().getProfileTools().formatMultiValueUpdateString(updatePropertyName, 
                                                                              getUpdateKey(),
                                                                              getRepositoryItem());
          // Multi-valued property: create a remove update with the ID of the item.
          update = new PropertyUpdate(1,
                                      eventPropertyName,
                                      getRepositoryId(),   // an ID
                                      null); 
        }
        else {
          eventPropertyName = updatePropertyName;

          // For a single-valued property, the old value is the id of the deleted item and the new
          // value is null.
          update = new PropertyUpdate(0,
                                      eventPropertyName,
                                      getRepositoryId(),
                                      null);
        }
        
        propertyUpdates.add(update);
        event = agentMessagingTools.createItemUpdateAgentEvent
            (getItemUpdateActivityType(), item, 
             getCustomerProfile().getRepositoryId(),
             propertyUpdates, 
             getTicketId());
      }
    }
    catch (RepositoryException e) {
      if (isLoggingError()) {
        logError(e.toString());
      }
    }
    
    return event;
  }


  /**
   * This method generates an ItemUpdateAgentEvent coordinate the CSR application profile 
   * with the primary customer profile as edits are made that are controlled via this repository
   * form handler.
   */
  protected ItemUpdateAgentEvent generateUpdateItemUpdateAgentEvent
      (DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) {
    
    // Handle the form fields as provided in a form for the item specified by the 
    // form handler repository ID and descriptor name.
    Hashtable value = (Hashtable)getValue();
    CSRAgentMessagingTools agentMessagingTools = getAgentMessagingTools();
    RepositoryItem customerProfileItem = getCustomerProfile();
    RepositoryItem updatedItem = getRepositoryItem();

    // The messaging tools build the event from the submitted value map; a null result means
    // nothing is sent and no prefixing is done.
    ItemUpdateAgentEvent event = 
        agentMessagingTools.generateAgentEventForItemUpdate(
            updatedItem, 
            customerProfileItem, 
            getItemUpdateActivityType(),
            value, 
            getTicketId());
    
    if (event == null) {
      return null;
    }

    // If there was a property to be updated with the modified repository item, then
    // prefix each of the property names in the event's property updates with the
    // name of the property being updated, turning the update into an update of a
    // property of a referenced item.
    if (! isUpdateProperties()) {
      return event;
    }
    
    try {
      String updatePropertyName = getUpdatePropertyName();
      RepositoryItem item = getUpdatableItem();
      
      if (item != null) {
        RepositoryPropertyDescriptor propDesc = (RepositoryPropertyDescriptor)item.
            getItemDescriptor().getPropertyDescriptor(updatePropertyName);
        boolean isMulti = propDesc.isMultiValued();
  
        String eventPropertyName = null;
        if (isMulti) {
          // Create the formatted name
          eventPropertyName = 
            getCSRAgentTools().getProfileTools().formatMultiValueUpdateString(updatePropertyName, 
                                                                              getUpdateKey(),
                                                                              getRepositoryItem());
        }
        else {
          eventPropertyName = updatePropertyName;
        }
        // Each property update name in the event is prefixed with the parent's property name, so a
        // change to the child is reported as a change to a property of the parent.
        getCSRAgentTools().getProfileTools().prefixPropertyNames(event.getPropertyUpdates(),
                                                                 eventPropertyName);
  
        /**
         * The event is for the item affected by the item being updated, so the ID
         * reflects the ID of the item referred to by the property being updated.
         */
        event.setItemId(item.getRepositoryId());
      }
    }
    catch (RepositoryException e) {
      if (isLoggingError()) {
        logError(e.toString());
      }
    }
    
    return event;
  }


  /**
   * Reset to default value.
   */
  protected void resetForm() { 
    setRepositoryId(null);
    setUpdateKey(null);
    getEditValue().clear();
    ((Hashtable)getValue()).clear();
  }

  /**
   * Check to see if any data is missing that is required for the various
   * operations possible within this class.
   * @param pRequest
   * @param pResponse
   */
  protected void validateUpdateProperties(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) {
    
    if (! isUpdateProperties()) {
      // Nothing to validate when no property is being updated.
      return;
    }

    // Both names are checked before getUpdatableProperty is called below, because that call needs
    // both of them to find the item.
    if (StringUtils.isBlank(getUpdatePropertyName())) {
      addFormException
          (new DropletException(getMsgResource("MissingRequiredProperty", pRequest, "updatePropertyName")));
    }
    
    if (StringUtils.isBlank(getUpdateItemDescriptorName())) {
      addFormException
          (new DropletException(getMsgResource("MissingRequiredProperty", pRequest, "updateItemDescriptorName")));
    }
    
    // Stops here so the property lookup is not tried with missing names.
    if (getFormError()) {
      return;
    }

    Object updateProperty = null;
    try {
      updateProperty = getUpdatableProperty();
    }
    catch (RepositoryException e) {
      // If we can't get at the property, we can't validate it!
      addFormException(new DropletException(e.getLocalizedMessage()));
      return;
    }
      
    // Map properties need a key to add or remove an entry; Collection and single-valued properties
    // do not.
    if (updateProperty instanceof Map && StringUtils.isBlank(getUpdateKey())) {
      addFormException
          (new DropletException(getMsgResource("MissingRequiredProperty", pRequest, "updateKey")));
    }
  }

  /**
   * Indicates whether properties that are referenced by <code>updateItemDescriptorName</code>
   * and <code>updatePropertyName</code> should be updated.
   * Properties are updated when <code>updateRepositoryId</code> is not <code>null</code> or
   * blank.  
   * @return <code>true</code> if properties should be updated, false otherwise
   */
  protected boolean isUpdateProperties() {
    // A whitespace-only id counts as blank, so no parent property is updated.
    if (StringUtils.isBlank(getUpdateRepositoryId())) {
      return false;
    }
    
    return true;
  }
  
}

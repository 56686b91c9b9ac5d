package atg.commerce.csr.gifts;

import atg.agent.events.AgentMessageSource;
import atg.commerce.CommerceException;
import atg.commerce.csr.environment.CSREnvironmentTools;
import atg.commerce.csr.events.CSRAgentMessagingTools;
import atg.commerce.csr.events.GiftItemEvent;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.gifts.GiftlistFormHandler;
import atg.commerce.gifts.GiftlistManager;
import atg.commerce.gifts.GiftlistTools;
import atg.commerce.gifts.InvalidDateException;
import atg.commerce.profile.CommerceProfileTools;
import atg.core.util.Address;
import atg.core.util.ContactInfo;
import atg.core.util.ResourceUtils;
import atg.core.util.StringUtils;
import atg.nucleus.naming.ComponentName;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.ServletUtil;
import atg.svc.agent.environment.EnvironmentTools;
import atg.web.messaging.MessageTools;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;

/**
 * Customer Service Representative specific form handler for gift lists.
 */
public class CSRGiftlistFormHandler extends GiftlistFormHandler 
{

  // -------------------------------------
  /** Class version string */
  public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/gifts/CSRGiftlistFormHandler.java#5 $$Change: 1192807 $";
  
  //-------------------------------------
  protected static final String EVENT_NAME_ATTRIBUTE_NAME = "eventName";
  protected static final String CATALOG_REF_ID_ATTRIBUTE_NAME = "catalogRefId";

  /**
   * CSR Resources
   */
  public static final String ENVRESOURCES = "atg.commerce.csr.environment.Resources";

  //-------------------------------------
  // property: messageTools
  protected MessageTools mMessageTools;

  public MessageTools getMessageTools() {
    // Resolved lazily from environmentTools on first use. environmentTools must be set by then
    // unless messageTools was set directly.
    if (mMessageTools == null)
      mMessageTools = getEnvironmentTools().getMessageTools();
    return mMessageTools;
  }

  public void setMessageTools(MessageTools pMessageTools) {
    mMessageTools = pMessageTools;
  }

  //-------------------------------------
  // property: environmentTools
  protected EnvironmentTools mEnvironmentTools;

  public EnvironmentTools getEnvironmentTools() {
    return mEnvironmentTools;
  }

  public void setEnvironmentTools(EnvironmentTools pEnvironmentTools) {
    mEnvironmentTools = pEnvironmentTools;
  }

  //-------------------------------------
  // property: CSRAgentTools
  protected CSRAgentTools mCSRAgentTools;

  public void setCSRAgentTools(CSRAgentTools pAgentTools) {
    mCSRAgentTools = pAgentTools;
  }

  public CSRAgentTools getCSRAgentTools() {
    return mCSRAgentTools;
  }

  //-------------------------------------
  /**
   * Returns the {@link atg.core.util.ContactInfo} object or subclass. If the address is not an instance of
   * {@link atg.core.util.ContactInfo}, it will be replaced 
   * 
   * @return contact information
   */
  @Override
  public ContactInfo getNewAddress()
  {
    // If super holds a plain Address, it is replaced by an empty ContactInfo and its values are
    // dropped. Stored through setNewAddress, the same instance is returned on later calls.
    Address addr = super.getNewAddress();
    if (addr instanceof ContactInfo)
    {
      return (ContactInfo) addr;
    }

    addr = new ContactInfo();
    setNewAddress(addr);
    return (ContactInfo) addr;
  }

  //-------------------------------------
  // property: profileTools
  private CommerceProfileTools mProfileTools;

  public void setProfileTools(CommerceProfileTools pProfileTools)
  {
    mProfileTools = pProfileTools;
  }

  public CommerceProfileTools getProfileTools()
  {
    return mProfileTools;
  }

  //-------------------------------------
  String mGiftItemId = "";  // set in the bean when a giftitem is to be removed.  

  public void setGiftItemId(String pGiftItemId)
  {
    mGiftItemId = pGiftItemId;
  }
  
  public String getGiftItemId()
  {
    return mGiftItemId;
  }

  //-------------------------------------
  // mRemoveItemFromGiftlistErrorURL
  String mRemoveItemFromGiftlistErrorURL;

  public void setRemoveItemFromGiftlistErrorURL( String pRemoveItemFromGiftlistErrorURL )
  {
    mRemoveItemFromGiftlistErrorURL = pRemoveItemFromGiftlistErrorURL;
  }
  
  public String getRemoveItemFromGiftlistErrorURL()
  {
    return mRemoveItemFromGiftlistErrorURL;
  }

  //-------------------------------------
  /** Property: GiftItemEvents
   *  
   *  This is used only for updating giftitems. 
   *  For each item that is to be updated or removed,
   *  a gift item event is created in preUpdateGiftlistItems
   *  and sent in postUpdateGiftlistItems.
  */
  List mGiftItemEvents = new ArrayList();

  public void setGiftItemEvents (List pGiftItemEvents)
  {
    mGiftItemEvents = pGiftItemEvents;
  }

  public List getGiftItemEvents ()
  {
    return mGiftItemEvents;
  }
  
  //-------------------------------------
  // property: catalogRefIdPropertyName
  private String mCatalogRefIdPropertyName = "catalogRefId";

  /**
   * Gets the catalog ref ID property name
   * 
   * @return the catalog ref ID property name
   */
  public String getCatalogRefIdPropertyName()
  {
    return mCatalogRefIdPropertyName;
  }
  
  /**
   * Sets the catalog ref ID property name
   * 
   * @param pCatalogRefIdPropertyName the property name containing 
   *                                  the id of the catalog ref
   */
  public void setCatalogRefIdPropertyName(String pCatalogRefIdPropertyName)
  {
    mCatalogRefIdPropertyName = pCatalogRefIdPropertyName;
  }

  //-------------------------------------
  // property: productIdPropertyName
  private String mProductIdPropertyName = "productId";

  /**
   * Gets the product ID property name
   * 
   * @return the product ID property name
   */
  public String getProductIdPropertyName()
  {
    return mProductIdPropertyName;
  }
  
  /**
   * Sets the product ID property name
   * 
   * @param pProductIdPropertyName the property name containing the product ID
   */
  public void setProductIdPropertyName(String pProductIdPropertyName)
  {
    mProductIdPropertyName = pProductIdPropertyName;
  }

  //-------------------------------------
  protected ComponentName mGiftlistUIStatePath = 
    ComponentName.getComponentName("/atg/commerce/custsvc/gifts/GiftlistUIState");

 /**
   * Sets the path to the GiftlistUIState component
   * @param pGiftlistUIStatePath
   */
  public void setGiftlistUIStatePath(String pGiftlistUIStatePath)
  {
    // A null path clears the component name, and getGiftlistUIStatePath then returns null.
    if (pGiftlistUIStatePath != null)
      mGiftlistUIStatePath =
      ComponentName.getComponentName(pGiftlistUIStatePath);
    else
      mGiftlistUIStatePath = null;
  }

  /**
   * @return   - the path to  the GiftlistUIState component
   */
  public String getGiftlistUIStatePath()
  {
    return (mGiftlistUIStatePath != null)
        ? mGiftlistUIStatePath.getName()
        : null;
  }

  //-------------------------------------
  /**
   * Handle removing an item from a gift list, and calls
   * the provider removeItemFromGiftlist and preRemoveItemFromGiftlist
   * methods.
   * 
   * @param   pRequest        the servlet's request
   * @param   pResponse       the servlet's response
   * @return  true if the next URL should be output
   * @exception  ServletException if there was an error while executing the code
   * @exception  IOException if there was an error with servlet io
   * @exception  CommerceException
   */
  public boolean handleRemoveItemFromGiftlist( DynamoHttpServletRequest pRequest,
      DynamoHttpServletResponse pResponse )
    throws ServletException, IOException, CommerceException {
    
    try {
      // With no success URL, this redirects only when errors are already recorded. False means the
      // response was redirected, so the handler must stop.
      if (!checkFormRedirect(null, getRemoveItemFromGiftlistErrorURL(), pRequest,
                 pResponse))
        return false;
                
      // This runs before the gift list id is validated and before removal, so the event name and
      // catalogRefId are read while the item still exists.
      preRemoveItemFromGiftlist(pRequest, pResponse);
    
      if(validateGiftlistId(pRequest, pResponse)) {
      
        removeItemFromGiftlist(pRequest, pResponse);
        postRemoveItemFromGiftlist(pRequest, pResponse);
      }
    } catch ( CommerceException oce ) {
      processException( oce, "errorRemovingFromGiftlist",
          pRequest, pResponse );
    } catch ( RepositoryException re ) {
      processException( re, "errorRemovingFromGiftlist",
          pRequest, pResponse );
    }
      
    // The final redirect goes to the error URL if any step recorded an error, otherwise to the
    // add-item success URL.
    return checkFormRedirect(getAddItemToGiftlistSuccessURL(),
        getRemoveItemFromGiftlistErrorURL(), pRequest, pResponse);
  }

  /**
   * Removes the selected item from the gift list.
   * 
   * @param   pRequest        the servlet's request
   * @param   pResponse       the servlet's response
   * @exception  ServletException if there was an error while executing the code
   * @exception  IOException if there was an error with servlet io
   * @exception  CommerceException
   */
  public void removeItemFromGiftlist( DynamoHttpServletRequest pRequest,
      DynamoHttpServletResponse pResponse )
    throws CommerceException, RepositoryException, ServletException, IOException {
    GiftlistManager mgr = getGiftlistManager();

    try {
      // Failures are passed to processException here instead of being thrown. The outer catch
      // blocks therefore see none from this call, and postRemoveItemFromGiftlist relies on its
      // form error check instead.
      mgr.removeItemFromGiftlist( getGiftlistId(), getGiftItemId() );
    } catch ( CommerceException oce ) {
      processException( oce, "errorRemovingFromGiftlist",
          pRequest, pResponse );
    } catch ( RepositoryException re ) {
      processException( re, "errorRemovingFromGiftlist",
          pRequest, pResponse );
    }
  }

  /**
   * Set the eventName and catalogRefId of the item being removed.
   * 
   * This information (eventName and catalogRefId) is used in the
   * postRemoveItemFromGiftlist method to make sure we stil have
   * the giftlist item's information available after the item is
   * removed from the DB.
   * 
   * @param   pRequest        the servlet's request
   * @param   pResponse       the servlet's response
   * @exception  ServletException if there was an error while executing the code
   * @exception  IOException if there was an error with servlet io
   */
   public void preRemoveItemFromGiftlist(
      DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
   {
     GiftlistManager mgr = getGiftlistManager();
     String giftlistEventName = mgr.getGiftlistEventName(getGiftlistId());
     String catalogRefId = mgr.getGiftlistItemCatalogRefId(getGiftItemId());
     
     // These attributes live only for this request. postRemoveItemFromGiftlist reads them after
     // the item is gone, then removes them.
     pRequest.setAttribute(EVENT_NAME_ATTRIBUTE_NAME, giftlistEventName);
     pRequest.setAttribute(CATALOG_REF_ID_ATTRIBUTE_NAME, catalogRefId);
   }
   
   /**
    * Creates an event to notify any customer service representatives
    * that are monitoring a customer's gift (or wish) list when an
    * item is removed from that gift (or wish) list.
    * 
    * @param   pRequest        the servlet's request
    * @param   pResponse       the servlet's response
    * @exception  ServletException if there was an error while executing the code
    * @exception  IOException if there was an error with servlet io
    */
   public void  postRemoveItemFromGiftlist(
         DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
       throws ServletException, IOException {
     
     // No removal event is sent if any earlier step recorded an error.
     if (getFormError()) {
       return;
     }
     
     CSRAgentTools agentTools = getCSRAgentTools();
     CSRAgentMessagingTools amt = agentTools.getCSRAgentMessagingTools();
     CSREnvironmentTools envTools = agentTools.getCSREnvironmentTools();
     
     RepositoryItem activeCustomer =
         envTools.getEnvironmentTools().getActiveCustomerProfile();
     RepositoryItem activeTicket =
         envTools.getEnvironmentTools().getActiveTicket();
     
     String giftlistid = getGiftlistId();
     // A gift list that is not public is treated as a wish list. Wish list events carry a null
     // event name.
     boolean wishlist = !getGiftlistManager().isGiftlistPublic(giftlistid);
     if (wishlist) {
       amt.sendWishlistRemovedEvent(activeCustomer.getRepositoryId(), 
                                    getGiftlistId(), 
                                    null, 
                                    (String) pRequest.getAttribute(CATALOG_REF_ID_ATTRIBUTE_NAME),
                                    activeTicket.getRepositoryId(), 
                                    null);
     }
     else {
       amt.sendGiftItemRemovedEvent(activeCustomer.getRepositoryId(), 
                                    getGiftlistId(),
                                    (String) pRequest.getAttribute(EVENT_NAME_ATTRIBUTE_NAME),
                                    (String) pRequest.getAttribute(CATALOG_REF_ID_ATTRIBUTE_NAME),
                                    activeTicket.getRepositoryId(), 
                                    null);
     }
     
     // Reached only when no form error was recorded. After an early return the attributes stay on
     // the request until it ends.
     pRequest.removeAttribute(EVENT_NAME_ATTRIBUTE_NAME);
     pRequest.removeAttribute(CATALOG_REF_ID_ATTRIBUTE_NAME);
   }

   /**
    * Saves the current gift list and, if it was created, sends a
    * create gift list event and makes it the working gift list.
    * 
    * @param pProfileId - 
    *         the repository id of the profile used 
    *                       to create the gift list.
    * @return repository id String of the newly created gift list
    * @see atg.commerce.gifts.GiftlistFormHandler#saveGiftlist(java.lang.String)
    **/
   @Override
   public String saveGiftlist (String pProfileId)
     throws CommerceException, InvalidDateException
   {
     CSRAgentTools agentTools = getCSRAgentTools();
     CSREnvironmentTools envTools = agentTools.getCSREnvironmentTools();
     //Get the active customer and ticket
     RepositoryItem activeCustomer = getProfile();
     RepositoryItem activeTicket = envTools.getEnvironmentTools().getActiveTicket();

     // The customer and ticket are read before the save. The create event is sent only when super
     // returns a non-empty id, meaning a list was saved.
     String giftlistId = super.saveGiftlist(pProfileId);
     
     if (StringUtils.isNotEmpty(giftlistId))
     {
       getCSRAgentTools().getCSRAgentMessagingTools().sendCreateGiftlistEvent(
                                        activeCustomer.getRepositoryId(), 
                                        giftlistId, 
                                        getGiftlistManager().getGiftlistEventName(giftlistId),
                                        activeTicket.getRepositoryId(), null);


      DynamoHttpServletRequest request = ServletUtil.getCurrentRequest();
      GiftlistUIState glUIState = (GiftlistUIState)
        request.resolveName(getGiftlistUIStatePath());

      // The new list becomes the working list in the UI state component found at
      // giftlistUIStatePath.
      glUIState.setWorkingGiftlistId(giftlistId);
     }
     return giftlistId;
   }
   
   /**
    * This method checks for a new address. If there is a new
    * address, an address nickname is created.
    * @param   pRequest        the servlet's request
    * @param   pResponse       the servlet's response
    * @exception  ServletException if there was an error while executing the code
    * @exception  IOException if there was an error with servlet io
    */
   @Override
   public void preSaveGiftlist(DynamoHttpServletRequest pRequest,
        DynamoHttpServletResponse pResponse)
     throws ServletException, IOException
   {
     super.preSaveGiftlist(pRequest, pResponse);

     if (getFormError()) {
       return;
     }
     
     if (getIsNewAddress())
     {
       CommerceProfileTools profileTools = getProfileTools();
       // The nickname is made unique against the profile's existing shipping addresses before
       // super saves the address.
       setNewAddressName(
         profileTools.getUniqueShippingAddressNickname(
           getNewAddress(), getProfile(), null));
     }
     
   }

   /**
    * Generate a list to hold property values changed (in the updated gift
    * list). This is used in sending events to any registered CSR agent
    * in postUpdateGiftlist
    * 
    * @param pGiftlist - the gift list being updated.
    * @return List   - a list of property changes
    */
   protected List createPropertyUpdates( RepositoryItem pGiftlist )
   {
     List updates = new ArrayList();

     GiftlistTools glt = getGiftlistManager().getGiftlistTools();
     Map newValues = new HashMap();
     // The keys are repository property names, so findPropertyChanges can compare each value with
     // the same property on the stored gift list.
     newValues.put( glt.getPublishedProperty(), getIsPublished() );
     newValues.put( glt.getEventNameProperty(), getEventName() );
     try {
       // getEventDate may throw InvalidDateException. On that or a ServletException the error is
       // only logged. Because findPropertyChanges runs last, updates is still empty in that case,
       // and no modify event follows.
       newValues.put( glt.getEventDateProperty(),
              new Timestamp( getEventDate().getTime() ) );
       newValues.put( glt.getEventTypeProperty(), getEventType() );
       newValues.put( glt.getDescriptionProperty(), getDescription() );
       newValues.put( glt.getCommentsProperty(), getComments() );
       final RepositoryItem address = glt.getAddress( getShippingAddressId() );
       newValues.put( glt.getShippingAddressProperty(), address );
       newValues.put( glt.getInstructionsProperty(), getInstructions() );
       // This must list exactly the properties put into newValues above. A name missing here is
       // never compared, and a name missing above has no new value to compare.
       final String[] propNames = getPropertiesToRecord();
       getCSRAgentTools().findPropertyChanges( newValues, 
                           pGiftlist, propNames, updates );
     } catch ( ServletException se ) {
       if (isLoggingError()) logError( se );
     } catch ( InvalidDateException ide ) {
       if (isLoggingError()) logError( ide );
     }
     return updates;
   }

   /**
    * List of property names  which comprise the GiftList properties
    * 
    * @return String[]  - array of property names in a gift list
    */
   protected String[] getPropertiesToRecord()
   {
     GiftlistTools glt = getGiftlistManager().getGiftlistTools();
     final String[] propNames = { glt.getEventNameProperty( ),
                    glt.getEventDateProperty( ), glt.getPublishedProperty( ), glt.getEventTypeProperty( ),
                    glt.getDescriptionProperty( ), glt.getCommentsProperty( ),
                    glt.getShippingAddressProperty( ), glt.getInstructionsProperty( ) };

     return propNames;
   }

   /**
    * Property: propertyUpdates
    * This property is a list of properties that are being updated.  It
    * is set in updateGiftlist and used in postUpdateGiftlist
    */
   protected List mPropertyUpdates = new ArrayList();   
   public List getPropertyUpdates() {
     return mPropertyUpdates;
   }
   public void setPropertyUpdates(List pPropertyUpdates) {
     mPropertyUpdates = pPropertyUpdates;
   }

   /**
    * This method checks for a new address. If there is a new
    * address, an address nickname is created.
    * @param   pRequest        the servlet's request
    * @param   pResponse       the servlet's response
    * @exception  ServletException if there was an error while executing the code
    * @exception  IOException if there was an error with servlet io
    */
   @Override
   public void  preUpdateGiftlist( DynamoHttpServletRequest pRequest,
           DynamoHttpServletResponse pResponse )
       throws ServletException, IOException {
     super.preUpdateGiftlist(pRequest, pResponse);

     if (getFormError()) {
       return;
     }
   
     if (getIsNewAddress())
     {
       CommerceProfileTools profileTools = getProfileTools();
       // The nickname is made unique against the profile's existing shipping addresses before the
       // update uses it.
       setNewAddressName(
           profileTools.getUniqueShippingAddressNickname(
               getNewAddress(), getProfile(), null));
     }
   }

   /**
    * Updates the gift list with the values passed in through the form,
    * after recording which properties have changed.
    * @param  pRequest - submitted form data
    * @param pResponse - responding servlet's response
    * @exception InvalidDateException if an invalid date type is passed in
    */
  @Override
  public void updateGiftlist( DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse )
    throws InvalidDateException, CommerceException {
   //Before updating the GiftList, check if any properties have changed
   RepositoryItem giftlist = getGiftlistManager().getGiftlistTools().getGiftlist( getGiftlistId() );
   // The changed properties are captured before super.updateGiftlist writes the form values. Run
   // afterwards, the comparison would be made against an item that already holds the new values.
   List updates = createPropertyUpdates( giftlist );
   setPropertyUpdates( updates );
   
   super.updateGiftlist(pRequest, pResponse);   
  }


  /**
   * This method sends a modify gift list event if the gift list
   * was modified as the name properties are different
   * @param pRequest - servlet's request
   * @param pResponse - servlet's response
   * @see atg.commerce.gifts.GiftlistFormHandler#postUpdateGiftlist(atg.servlet.DynamoHttpServletRequest, atg.servlet.DynamoHttpServletResponse)
   */
  @Override
  public void  postUpdateGiftlist( DynamoHttpServletRequest pRequest,
                  DynamoHttpServletResponse pResponse )
    throws ServletException, IOException
  {
    super.postUpdateGiftlist (pRequest, pResponse);

    if (getFormError()) {
      return;
    }
   
    CSRAgentTools agentTools = getCSRAgentTools();
    CSREnvironmentTools envTools = agentTools.getCSREnvironmentTools();
    RepositoryItem activeCustomer = getProfile();
    RepositoryItem activeTicket = 
        envTools.getEnvironmentTools().getActiveTicket();   
    
    GiftlistManager glm = getGiftlistManager();
    List propUpdates = getPropertyUpdates();
    // The modify event is sent only when at least one recorded property differs from the stored
    // gift list.
    if (propUpdates != null &&
        propUpdates.size() > 0) 
    {
      getCSRAgentTools().getCSRAgentMessagingTools().sendModifyGiftlistEvent(
        activeCustomer.getRepositoryId(),
        getGiftlistId(),
        glm.getGiftlistEventName(getGiftlistId()),
        propUpdates,
        activeTicket.getRepositoryId());
    }
  }
  
  /**
   * This methods retrieves and stores the current event name for the gift or
   * wish list that is being deleted to pass to the event to be sent. This is
   * so that no look-up has to be done on the event handler side.
   * @param pRequest
   * @param pResponse
   * 
   * atg.commerce.gifts.GiftlistFormHandler#preDeleteGiftlist(atg.servlet.DynamoHttpServletRequest,
   *      atg.servlet.DynamoHttpServletResponse)
   */
  @Override
  public void preDeleteGiftlist(DynamoHttpServletRequest pRequest,
                                DynamoHttpServletResponse pResponse)
      throws ServletException, IOException
  {
    super.preDeleteGiftlist(pRequest, pResponse);
      
    if (getFormError()) {
      return;
    }
    
    // The event name is read before super deletes the list and kept on the request.
    // postDeleteGiftlist passes it in the event and then removes it.
    String giftlistEventName = getGiftlistManager().getGiftlistEventName(getGiftlistId());
    pRequest.setAttribute(EVENT_NAME_ATTRIBUTE_NAME, giftlistEventName);
  }
   
  /**
   * Obtains the agent tools to get the current CSR ID and current
   * customer ID and sends the event to the proper handler to be
   * further processed
   * @param pRequest - servlet's request
   * @param pResponse - servlet's response
   * @see atg.commerce.gifts.GiftlistFormHandler#postDeleteGiftlist(atg.servlet.DynamoHttpServletRequest, atg.servlet.DynamoHttpServletResponse)
   */
  @Override
  public void postDeleteGiftlist(DynamoHttpServletRequest pRequest,
                                 DynamoHttpServletResponse pResponse)
      throws ServletException, IOException
  {
    super.postDeleteGiftlist(pRequest, pResponse);
      
    if (getFormError()) {
      return;
    }
    
    CSRAgentTools agentTools  = getCSRAgentTools();
    CSREnvironmentTools envTools  = agentTools.getCSREnvironmentTools();
    RepositoryItem activeCustomer = getProfile();
    RepositoryItem activeTicket   = envTools.getEnvironmentTools().getActiveTicket();

    getCSRAgentTools().getCSRAgentMessagingTools().sendDeleteGiftlistEvent(
                                     activeCustomer.getRepositoryId(), 
                                     getGiftlistId(), 
                                     (String) pRequest.getAttribute(EVENT_NAME_ATTRIBUTE_NAME),
                                     activeTicket.getRepositoryId(), 
                                     null);
    
    // Cleared only when no form error stopped the method earlier.
    pRequest.removeAttribute(EVENT_NAME_ATTRIBUTE_NAME);
  }
  
  /**
   * Sends an addItemsToGiftlist or addItemsToWishlist events
   * depending on the gift list type and consolidates the invalidQuantity
   * messages for each of the skus.
   * 
   * @param pRequest - the servlet's request
   * @param pResponse - the servlet's response
   * @see atg.commerce.gifts.GiftlistFormHandler#addItemToGiftlist(atg.servlet.DynamoHttpServletRequest,
   *      atg.servlet.DynamoHttpServletResponse)
   */
  @Override
  public void postAddItemToGiftlist(DynamoHttpServletRequest pRequest,
                                    DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    super.postAddItemToGiftlist(pRequest, pResponse);
      
    if (getFormError()) {
      return;
    }
    
    CSRAgentTools agentTools = getCSRAgentTools();
    CSREnvironmentTools envTools = agentTools.getCSREnvironmentTools();
    RepositoryItem activeCustomer = getProfile();
    RepositoryItem activeTicket =   
        envTools.getEnvironmentTools().getActiveTicket();

    GiftlistManager mgr = getGiftlistManager();
    boolean validSku = false;   // keeps track of if any valid sku's have been added

    String giftlistid = getGiftlistId();
    boolean wishlist = !mgr.isGiftlistPublic(giftlistid);
    
    String productId = getProductId();
    // Declared outside the loop, so they carry over between SKUs. Each SKU sets only one of the
    // two, and the other keeps whatever an earlier SKU left in it. The checks below, and the check
    // after the loop, see that carried value.
    long quantity = 0;
    double quantityWithFraction = 0; 
    for (String skuId : getCatalogRefIds()){
      if (null != skuId){
        boolean isSKUFractional = false;
        try{
          // Whether the SKU allows fractions decides which quantity reader is used and which value
          // goes into the event.
          isSKUFractional = agentTools.isFractionalQuantityAllowed(productId, skuId);
        }
        catch (RepositoryException e){
          if(isLoggingError()) {
            logError("Error testing if sku is fractional productId:" + productId + " skuId : " + skuId);
            logError(e);
            throw new ServletException(e);
          }
        }
        try {
          if (!isSKUFractional){
            // For fractional SKUs the overridden getQuantity returns 0, so getQuantityWithFraction
            // is called instead.
            quantity = getQuantity(skuId, pRequest, pResponse);
          } else {
            quantityWithFraction = getQuantityWithFraction(skuId, pRequest, pResponse);
          }
        } catch (NumberFormatException nfe) {
          if (isLoggingDebug()) {
            logDebug("Failure processing quantity value for sku " + skuId, nfe);
          }
          // A parse failure marks only the whole-number quantity as invalid, even for a fractional
          // SKU.
          quantity=QUANTITY_NOT_VALID;
        }

        if (quantityWithFraction == QUANTITY_NOT_VALID || quantity == QUANTITY_NOT_VALID) {          
          // The error message names the SKU whose quantity could not be used.
          String[] msgArgs = {skuId};
          getMessageTools().addMessage
            (ResourceUtils.getMsgResource
             ("invalidQuantityGiftlist",
              null, ResourceUtils.getBundle(ENVRESOURCES,
                    getUserLocale()), msgArgs),"error");
        }   // end of if statement
        
        /*
         * Only send 1 event per itemPayload.
         * The event should have the final amount.
         * 
         */        
        if (quantity > 0 || quantityWithFraction > 0)
        {
          // This records that at least one SKU was added, so the confirmation message is shown
          // once, not once per SKU.
          validSku = true;
          if (wishlist) {
            agentTools.getCSRAgentMessagingTools().
                          sendWishlistItemAddedEvent(activeCustomer.getRepositoryId(), 
                                                     getGiftlistId(),
                                                     null, 
                                                     skuId, 
                                                     isSKUFractional ? quantityWithFraction : quantity, 
                                                     activeTicket.getRepositoryId(),
                                                     null);
          }
          else {
            agentTools.getCSRAgentMessagingTools().
                          sendGiftItemAddedEvent(activeCustomer.getRepositoryId(), 
                                                 getGiftlistId(),
                                                 getGiftlistManager().getGiftlistEventName(getGiftlistId()), 
                                                 skuId, 
                                                 isSKUFractional ? quantityWithFraction : quantity, 
                                                 activeTicket.getRepositoryId(),
                                                 null);
          }
        }   // end if
      }   // if skuId is not null
    }   // for each catalog ref id
    
    /*
     * No catalog ref ids were given, so report a zero quantity.
     */
    if (getCatalogRefIds().length == 0 && (quantity == 0 || quantityWithFraction == 0)) {
      getMessageTools().addMessage(ResourceUtils.getMsgResource
              ("invalidZeroQuantity", 
               null, ResourceUtils.getBundle(ENVRESOURCES, getUserLocale())),
              "error");
    }

    if (validSku)
    {
      // The product is looked up by getProductId, so the message names one product for all SKUs
      // added in this request.
      String displayName = getProductDisplayName(mgr);     
    
      if (wishlist) {
        String[] msgArgs = {displayName};
        getMessageTools().addMessage
                (ResourceUtils.getMsgResource
                 ("itemAddedToWishlist", 
                  null, ResourceUtils.getBundle(ENVRESOURCES,
                        getUserLocale()), msgArgs),"confirmation");
      }
      else { // of course this is true: if(!wishlist)
        String[] msgArgs = {displayName, mgr.getGiftlistEventName(getGiftlistId())};
        getMessageTools().addMessage
                (ResourceUtils.getMsgResource
                 ("itemAddedToGiftlist", 
                  null, ResourceUtils.getBundle(ENVRESOURCES,
                         getUserLocale()), msgArgs),"confirmation");
      }
    }
    
    // make the item's gift list the working gift list in the UI state.
    DynamoHttpServletRequest request = ServletUtil.getCurrentRequest();
    // This runs whether or not any SKU was valid, so the list id always becomes the working gift
    // list.
    GiftlistUIState glUIState = (GiftlistUIState)
        request.resolveName(getGiftlistUIStatePath());
    glUIState.setWorkingGiftlistId(getGiftlistId());    
  }

  /**
   * Returns product display name for the product that was added to gift list
   * @param mgr GiftListManager instance
   * @return String displayName of the product
   * @throws ServletException not unless there's error with repository fetch 
   */
  private String getProductDisplayName(GiftlistManager mgr) throws ServletException {
    try {
      RepositoryItem product = getCatalogTools().findProduct(getProductId());
      String displayName = (String)
        product.getPropertyValue(  
          mgr.getGiftlistTools().getDisplayNameProperty());
      return  displayName;
    }
    catch (RepositoryException exc) {
      // Repository failures surface as ServletException to the caller of postAddItemToGiftlist.
      throw new ServletException(exc);
    }
  }

  /** 
   * CSR Specific implementation of preUpdateGiftlistItems.  This
   * method does error checking for quantities and fills out
   * a list of events so post methods can use it. Items with an
   * invalid quantity are skipped. It creates events for items
   * whose quantity changed and for items to be removed.  
   * 
   * @param pRequest - the servlet's request
   * @param pResponse - the servlet's response
   * @see atg.commerce.gifts.GiftlistFormHandler#preUpdateGiftlistItems(atg.servlet.DynamoHttpServletRequest, atg.servlet.DynamoHttpServletResponse)
   */
  @Override
  public void preUpdateGiftlistItems (DynamoHttpServletRequest pRequest, 
                                      DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    super.preUpdateGiftlistItems(pRequest, pResponse);

    if (getFormError()) {
      return;
    }

    CSRAgentTools agentTools = getCSRAgentTools();
    CSRAgentMessagingTools amt = agentTools.getCSRAgentMessagingTools();
    CSREnvironmentTools envTools = agentTools.getCSREnvironmentTools();
    RepositoryItem activeCustomer = getProfile(); 
    RepositoryItem activeTicket =   
                   envTools.getEnvironmentTools().getActiveTicket();

    GiftlistManager mgr = getGiftlistManager();

    String giftListId = getGiftlistId();
    List items = mgr.getGiftlistItems(giftListId);
    List giftListEvents = getGiftItemEvents();
    // Cleared here so the list holds only this submission's events. If items is null it stays
    // empty, and postUpdateGiftlistItems sends nothing.
    giftListEvents.clear();
    
    if (items == null) {
      return;
    }
    
    for (int i = 0; i < items.size (); i++)
    {
      RepositoryItem item =
            (RepositoryItem) items.get (i);

      String id = item.getRepositoryId ();
      // The property names are configurable, so the gift item repository can use other names.
      String catalogRefId = (String) item.getPropertyValue (getCatalogRefIdPropertyName());
      String productId = (String) item.getPropertyValue (getProductIdPropertyName());
      boolean isSKUFractional=false;
      try{
        // If the lookup fails, the item is treated as whole-number.
        isSKUFractional = agentTools.isFractionalQuantityAllowed(productId, catalogRefId);
      }
      catch (RepositoryException e){
        if(isLoggingError())
          {
          logError("Error testing if sku is fractional productId:" + productId + " catalogRefId : " + catalogRefId);
          logError(e);
          }
      }

      long quantity = 0;
      double quantityWithFraction = 0.0;
      try {
          if (!isSKUFractional){
            // Here the form quantity is keyed by the gift item's repository id. In
            // postAddItemToGiftlist it is keyed by SKU id.
            quantity = getQuantity(id, pRequest, pResponse);
          } else {
            quantityWithFraction = getQuantityWithFraction(id, pRequest, pResponse);
          }
          if (quantity == QUANTITY_NOT_VALID || quantityWithFraction == QUANTITY_NOT_VALID){
          // Items with an invalid or unparsable quantity get no event at all, not even a removal.
          continue;
        }
      }
      catch (NumberFormatException nfr) {
        continue;
      }

     // An id listed for removal overrides the entered quantity, so it falls into the removal
     // branch below.
     if (haveId(id, getRemoveGiftitemIds())) {
       quantity = 0;
       quantityWithFraction = 0.0f;
     }
     
      /*
       * Compare the new quantity with the quantity desired on the
       * gift item, then create the event based on quantity change
       * or remove.
       * 
       */

      Long originalDesiredQuantity = mgr.getGiftlistItemQuantityDesired(id);
      Double originalDesiredQuantityWithFraction = mgr.getGiftlistItemQuantityWithFractionDesired(id);
      if (quantity > 0 || quantityWithFraction > 0)
      {
        // An event is made only when the quantity differs from the desired quantity stored on the
        // item. For example, stored 2 and entered 3 gives a change event from 2 to 3.
        if ( (originalDesiredQuantity.longValue() != quantity) || 
             (originalDesiredQuantityWithFraction.doubleValue() != quantityWithFraction)) 
        {
          GiftItemEvent event = amt.createGiftItemQuantityChangedEvent();
          amt.populateGiftItemQuantityChangedEvent(
            event, 
            activeCustomer.getRepositoryId(), 
            giftListId, 
            mgr.getGiftlistEventName(giftListId), 
            catalogRefId,
            isSKUFractional ? originalDesiredQuantityWithFraction.doubleValue() : originalDesiredQuantity.longValue(),
            isSKUFractional ? quantityWithFraction : quantity, 
            activeTicket.getRepositoryId());
          // This type string must match the one checked in postUpdateGiftlistItems, or the event
          // is never sent.
          event.setType("GiftItemQuantityChanged");
          giftListEvents.add(event);
        }   // end of if the quantity in the db doesn't match the new amount
      }   // if the new quantity is greater than 0
      else
      {
        // A quantity of zero, whether entered or forced by removal, produces a removal event
        // instead of a change event.
        GiftItemEvent event = amt.createGiftItemRemovedEvent();
        // This type string must match the one checked in postUpdateGiftlistItems.
        event.setType("GiftItemRemovedFromGiftlist");
        amt.populateGiftItemRemovedEvent(
          event, 
          activeCustomer.getRepositoryId(),
          giftListId,
          mgr.getGiftlistEventName(giftListId),
          catalogRefId,
          activeTicket.getRepositoryId());
        giftListEvents.add(event);
      }   // end of if quantity of the item being updated is zero (remove the item)
    }   // end of for each item in the gift/wish list
  }   // end of preUpdateGiftlistItems

  
  /**
   * This method is over-ridden so that in case a fractional item is found, the super class is not called.
   * The super class expects a long value and in case a float value is passed, an exception is thrown which is consumed silently
   * leading to invalid behavior.
   */
  @Override
  public long getQuantity(String pCatalogRefId, DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws  ServletException, IOException, NumberFormatException {
    boolean isSKUFractional=false;
    try{
      // If the lookup fails, the SKU is treated as whole-number and super parses the value.
      isSKUFractional = getCSRAgentTools().isFractionalQuantityAllowed(getProductId(), pCatalogRefId);
      if(isLoggingDebug()) {
        logDebug("Found fractional item. productId:" + getProductId() + " catalogRefId : " + pCatalogRefId);
      }        
    }
    catch (RepositoryException e){
      if(isLoggingError()) {
        logError("Error testing if sku is fractional productId:" + getProductId() + " catalogRefId : " + pCatalogRefId);
        logError(e);
      }        
    }    
    // Fractional SKUs return 0 without calling super, so a fractional value never reaches the
    // whole-number parser.
    if (isSKUFractional){
      return 0;
    }
    if(isLoggingDebug()) {
      logDebug("Not a fractional item. Calling super class for quantity. productId:" + getProductId() + " catalogRefId : " + pCatalogRefId);
    }        
    return super.getQuantity(pCatalogRefId, pRequest, pResponse);
  }

   /**
    * CSR Specific implementation of postUpdateGiftlistItems.  This
    * method sends the events that preUpdateGiftlistItems set
    * up and adds a gift list updated confirmation message.   
    * 
    * @param pRequest - the servlet's request
    * @param pResponse - the servlet's response
    * @see atg.commerce.gifts.GiftlistFormHandler#postUpdateGiftlistItems(
    *        atg.servlet.DynamoHttpServletRequest, atg.servlet.DynamoHttpServletResponse)
    */
  @Override
  public void postUpdateGiftlistItems (DynamoHttpServletRequest pRequest, 
                                       DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    GiftlistManager mgr = getGiftlistManager();
    
    // The manager is fetched before super, and the events built in preUpdateGiftlistItems are sent
    // only if super records no error.
    super.postUpdateGiftlistItems(pRequest, pResponse);

    if (getFormError()) {
      return;
    }
    
    CSRAgentTools agentTools = getCSRAgentTools();
    CSRAgentMessagingTools amt = agentTools.getCSRAgentMessagingTools();
    AgentMessageSource agentMessageSource = amt.getAgentMessageSource();
    
    if (!getFormError())
    {
      Iterator iterator = getGiftItemEvents().iterator();
      while (iterator.hasNext())
      {
        GiftItemEvent event = (GiftItemEvent) iterator.next();
        // The event type selects the message type. Events of any other type are silently skipped.
        if (event.getType().equals("GiftItemQuantityChanged"))
          agentMessageSource.sendAgentEventMessage(event, null,
             amt.getGiftItemQuantityChangedJMSType());
        else if (event.getType().equals("GiftItemRemovedFromGiftlist"))
          agentMessageSource.sendAgentEventMessage(event, null,
             amt.getGiftItemRemovedJMSType());
      }

      // The confirmation names the gift list by its event name.
      String[] msgArgs = {mgr.getGiftlistEventName(getGiftlistId())};
      getMessageTools().addMessage
              (ResourceUtils.getMsgResource
               ("giftlistUpdated",
                null, ResourceUtils.getBundle(ENVRESOURCES,
                        getUserLocale()), msgArgs),"confirmation");
    }
  }   // postUpdateGiftlistItems


  /**
   * helper method to determine if an id is contained within an array.
   */
  final boolean haveId(String pId, String[] pIds) {
    // A null id or a null array gives false, and a null entry in the array never matches.
    if (pIds != null && pId != null) {
      final int length = pIds.length;
      for (int c = 0; c < length; c++) {
        if (pId.equals (pIds[c])) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Gets the user locale: the request locale if there is one,
   * otherwise the system default locale.
   * 
   * @return Locale of the User
   */
  protected Locale getUserLocale() {
    // Outside a request there is no current request, so the default locale is used.
    DynamoHttpServletRequest req = ServletUtil.getCurrentRequest();
    Locale loc = null;
  
    if (req != null && req.getRequestLocale() != null)
    {
      loc = req.getRequestLocale().getLocale();
    }
    
    if (loc == null)
    {
      loc = Locale.getDefault();
    }
    
    return loc;
  }   // getUserLocale

  //--------------------------------------------------
}   // end of CSRGiftlistFormHandler

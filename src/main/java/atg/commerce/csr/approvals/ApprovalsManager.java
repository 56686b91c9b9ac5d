package atg.commerce.csr.approvals;

import atg.commerce.csr.events.ApprovalEvent;
import atg.commerce.csr.events.CSRAgentMessagingTools;
import atg.core.i18n.LayeredResourceBundle;
import atg.core.util.ResourceUtils;
import atg.core.util.StringUtils;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceMap;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.QueryExpression;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryView;
import atg.service.dynamo.LangLicense;
import atg.svc.agent.ticketing.TicketingTools;
import atg.ticketing.TicketingException;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Central service for approvals. It creates, stores, loads, approves and rejects them, hands
 * type-specific work to a handler looked up by approval type, and sends an event after each change
 * of state.
 */
public class ApprovalsManager
     extends GenericService
{
  public static final String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/approvals/ApprovalsManager.java#3 $$Change: 1174351 $";
  
  // Localized Resources
  public static final String SERVER_LOCALIZED_RESOURCE_NAME = "atg.commerce.csr.approvals.ServerLocalizedResources";
  /**
   * Loaded once when the class initializes, in the licensed default locale. Every server-side
   * message comes from this bundle.
   */
  protected static ResourceBundle sServerLocalizedResourceBundle = LayeredResourceBundle.getBundle(SERVER_LOCALIZED_RESOURCE_NAME, LangLicense.getLicensedDefault());
  public static final String USER_LOCALIZED_RESOURCE_NAME =  "atg.commerce.csr.approvals.UserLocalizedResources";
  
  

  // Approval States
  public static final String PENDING = "PENDING";
  /**
   * These state values, with PENDING, are written as they stand into the state property and
   * matched exactly by state queries. Changing one leaves items stored with the old value
   * unmatched.
   */
  public static final String APPROVED = "APPROVED";
  public static final String REJECTED = "REJECTED";
  
  //-------------------------------------
  /**
   * Internal profile repository
   **/
  protected Repository mInternalProfileRepository;

  //-------------------------------------
  /**
   * @return the repository that contains internal profiles
   **/    
  public Repository getInternalProfileRepository() {
    return mInternalProfileRepository;
  }

  //-------------------------------------
  /** 
   * Sets the repository that contains internal profiles
   **/
  public void setInternalProfileRepository(Repository pInternalProfileRepository) {
    mInternalProfileRepository = pInternalProfileRepository;
  }

  /**
   * Default item descriptor, used when a search has no approval type or a type without a handler.
   */
  protected String mBaseApprovalItemDescriptorName = "approval";

  /**
   * Keyed by approval type. Loaded approvals take their type from the item descriptor name, so the
   * keys must match the descriptor names the handlers create items with.
   */
  protected ServiceMap mApprovalHandlers;
  public void setApprovalHandlers (ServiceMap mApprovalHandlers)
  {
     this.mApprovalHandlers = mApprovalHandlers;
  }
  public ServiceMap getApprovalHandlers ()
  {
    return mApprovalHandlers;
  }

  protected ApprovalsPropertyManager mApprovalsPropertyManager;
  public void setApprovalsPropertyManager(ApprovalsPropertyManager mApprovalsPropertyManager)
  {
    this.mApprovalsPropertyManager = mApprovalsPropertyManager;
  }
  public ApprovalsPropertyManager getApprovalsPropertyManager()
  {
    return mApprovalsPropertyManager;
  }

//-------------------------------------
  /**
   * @return the name of the item descriptor for approvals
   **/    
  public String getBaseApprovalItemDescriptorName() {
    return mBaseApprovalItemDescriptorName;
  }

  //-------------------------------------
  /** 
   * Sets the name of the item descriptor for approvals
   **/
  public void setBaseApprovalItemDescriptorName(String pBaseApprovalItemDescriptorName) {
    mBaseApprovalItemDescriptorName = pBaseApprovalItemDescriptorName;
  }
  /**
   * Returns an ApprovalsHandler given its approvalType
   */
  public GenericApprovalsHandler getApprovalHandler(String pApprovalType) throws ApprovalsException
  {
    // The map must be set before any lookup. A missing key gives an ApprovalsException naming the
    // type, never null.
    GenericApprovalsHandler ah = (GenericApprovalsHandler) mApprovalHandlers.get(pApprovalType);
    if(ah == null) {
      throw new ApprovalsException(getServerLocalizedResource("noApprovalhandler", new String[]{pApprovalType}));
    }
    return ah;
  }

  protected MutableRepository mApprovalsRepository;
  public void setApprovalsRepository(MutableRepository pApprovalsRepository) {
    mApprovalsRepository = pApprovalsRepository;
  }
  public MutableRepository getApprovalsRepository() {
    return mApprovalsRepository;
  }

  protected TicketingTools mTicketingTools;
  public void setTicketingTools(TicketingTools pTicketingTools) {
    mTicketingTools = pTicketingTools;
  }
  public TicketingTools getTicketingTools() {
    return mTicketingTools;
  }

  protected CSRAgentMessagingTools mCSRAgentMessagingTools;
  
  public void setCSRAgentMessagingTools(CSRAgentMessagingTools pCSRAgentMessagingTools) {
    mCSRAgentMessagingTools = pCSRAgentMessagingTools;
  }
  
  public CSRAgentMessagingTools getCSRAgentMessagingTools() {
    return mCSRAgentMessagingTools;
  }
  
  

  public Approval createApproval (String pApprovalType, RepositoryItem pAgentProfile, RepositoryItem pTicket, String pSiteId, String pCustomerProfileId)
  {
    return new Approval(pApprovalType, pAgentProfile, pTicket, pSiteId, pCustomerProfileId);
  }

  /**
   * Rebuilds an Approval from its stored item. A missing item and a repository failure both end in
   * the same localized "did not load" ApprovalsException. A missing handler for the stored type
   * surfaces as its own ApprovalsException.
   */
  public Approval loadApproval(String pApprovalId) throws ApprovalsException
  {
    if(isLoggingDebug()) {
      logDebug("loadApproval : "+pApprovalId);
    }
    Approval approval = new Approval();
    RepositoryItem item = null;
    try {
      item = getApprovalsRepository().getItem(pApprovalId, getBaseApprovalItemDescriptorName());
      if(isLoggingDebug()) {
        logDebug("loadApproval: Approval Repository Item : "+item);
      }
      if (item == null) {
        throw new ApprovalsException(getServerLocalizedResource("approvalDidNotSuccessfullyLoad", new String[]{pApprovalId}));
      }
      // Base properties must load first. They set the approval type from the item descriptor name,
      // and the handler lookup on the next line needs that type.
      loadBaseApprovalProperties(approval, item);
      getApprovalHandler(approval.getApprovalType()).loadApproval(approval);
    }
    catch (RepositoryException re)
    {
      throw new ApprovalsException(getServerLocalizedResource("approvalDidNotSuccessfullyLoad", new String[]{pApprovalId}), re);
    }



    return approval;
  }


  /**
   * Approves an approval. The agent who performed the approval action must be passed in. If any exception occurs, it will be logged and thrown back to the caller.
   * @param pApproval the approval to approve
   * @param pApprovingAgentProfile the agent who performed the approval action
   * @throws ApprovalsException if an error occurs with the handler or repository operations
   */
  public void approve(Approval pApproval, RepositoryItem pApprovingAgentProfile) throws ApprovalsException
  {

    MutableRepositoryItem approvalItem = null;
    // Order matters. The handler acts first, so if it throws, the stored item keeps its state and
    // no event is sent. The item is fetched under its own descriptor name, so the approval must
    // already carry a repository item from loadApproval or saveApproval.
    try{


      //the approval handler needs to approve its own type
      getApprovalHandler(pApproval.getApprovalType()).approve(pApproval);
      //mark the approval as approved and save the agent as THE approver, since there are no second level approvals
      approvalItem = getApprovalsRepository().getItemForUpdate(pApproval.getId(), pApproval.getRepositoryItem().getItemDescriptor().getItemDescriptorName());

      approvalItem.setPropertyValue(getApprovalsPropertyManager().getApprovalStatePropertyName(), APPROVED);
      approvalItem.setPropertyValue(getApprovalsPropertyManager().getApproverIdPropertyName(), pApprovingAgentProfile.getRepositoryId());
      //save the completion date on the approval as well
      java.sql.Timestamp ts = new java.sql.Timestamp(System.currentTimeMillis());      
      // The completion date is set only here and in reject. Items created by saveApproval leave it
      // empty until then.
      approvalItem.setPropertyValue(getApprovalsPropertyManager().getCompletionDatePropertyName(), ts);
      getApprovalsRepository().updateItem(approvalItem);
      // Sent only after the update. A failure here still surfaces as an ApprovalsException even
      // though the item is already APPROVED.
      logApprovalAcceptedEvent(pApproval);
      
    }
    catch (RepositoryException re)
    {
      processApproveException(pApproval, re);
    }
    catch (ApprovalsException ae)
    {
      processApproveException(pApproval, ae);
    }
  }

  /**
   * Always throws, so approve never returns normally after an error. An ApprovalsException passes
   * through unchanged to keep its message; other exceptions are wrapped.
   */
  protected void processApproveException(Approval pApproval, Exception pException) throws ApprovalsException
  {
    if(isLoggingError()) {
      logError(getServerLocalizedResource("approvalFailed", new String[]{pApproval.getId()}), pException);
    }
    if(pException instanceof ApprovalsException) {
      throw (ApprovalsException) pException;
    }
    else {
      throw new ApprovalsException(pException);
    }
  }
  protected void processRejectException(Approval pApproval, Exception pException) throws ApprovalsException
  {
    if(isLoggingError()) {
      logError(getServerLocalizedResource("rejectionFailed", new String[]{pApproval.getId()}), pException);
    }
    if(pException instanceof ApprovalsException) {
      throw (ApprovalsException) pException;
    }
    else {
      throw new ApprovalsException(pException);
    }
  }

  /**
   * Mirrors approve. The handler rejects first, then the item is marked REJECTED with the
   * approving agent and completion time, then the rejected event is sent.
   */
  public void reject(Approval pApproval, RepositoryItem pApprovingAgentProfile) throws ApprovalsException
  {
    MutableRepositoryItem approvalItem = null;
    try {
      getApprovalHandler(pApproval.getApprovalType()).reject(pApproval);
      //get the Approval RepositoryItem
      approvalItem = getApprovalsRepository().getItemForUpdate(pApproval.getId(),pApproval.getRepositoryItem().getItemDescriptor().getItemDescriptorName());

      approvalItem.setPropertyValue(getApprovalsPropertyManager().getApprovalStatePropertyName(), REJECTED);
      approvalItem.setPropertyValue(getApprovalsPropertyManager().getApproverIdPropertyName(), pApprovingAgentProfile.getRepositoryId());
      java.sql.Timestamp ts = new java.sql.Timestamp(System.currentTimeMillis());      
      approvalItem.setPropertyValue(getApprovalsPropertyManager().getCompletionDatePropertyName(), ts);
      getApprovalsRepository().updateItem(approvalItem);
      logApprovalRejectedEvent(pApproval);

      
    }
    catch (RepositoryException re)
    {
      processRejectException(pApproval, re);
    }
    catch (ApprovalsException ae)
    {
      processRejectException(pApproval, ae);
    }
  }

  /**
   * Asks the approval handler for the approval's type whether the approval is required.
   * @param pApproval the approval to check
   * @return true if the approval is actually needed
   */
  public boolean isApprovalRequired(Approval pApproval) throws ApprovalsException
  {

    // With no handler registered for the type, this throws ApprovalsException rather than
    // answering false.
    GenericApprovalsHandler approvalHandler = getApprovalHandler(pApproval.getApprovalType());
    return approvalHandler.isApprovalRequired(pApproval);

  }

  /**
   * Stores a new approval. The approval handler for the approval's type supplies the item
   * descriptor used to create the item in the approvals repository. The base properties
   * (see saveBaseApprovalProperties(Approval, MutableRepositoryItem)) are populated, then the
   * handler saves the remaining data. The item is added to the repository and a created event
   * is sent.
   */
  public void saveApproval(Approval pApproval) throws ApprovalsException
  {
    try{
      GenericApprovalsHandler approvalHandler = getApprovalHandler(pApproval.getApprovalType());
      // The handler chooses the descriptor, so each type is stored as its own item type. That
      // descriptor name is read back later as the approval type.
      MutableRepositoryItem item = getApprovalsRepository().createItem(approvalHandler.getApprovalItemDescriptorName());
      saveBaseApprovalProperties(pApproval, item);
      // The handler writes after the base properties, on the same item, so any value it sets for a
      // base property wins.
      approvalHandler.saveApproval(pApproval, item);
      getApprovalsRepository().addItem(item);
      // Attached only after addItem succeeds. approve and reject read the descriptor name from
      // this item.
      pApproval.setRepositoryItem(item);
      // If sending the event fails, the exception comes after the item is already stored.
      logApprovalCreatedEvent(pApproval);
    }
    catch(RepositoryException e)
    {
      throw new ApprovalsException(e);
    }

  }


  /**
   * Loads the base properties of an approval from its repository item: the ticket, the agent
   * profile, the approval type (taken from the item descriptor name), the customer profile id,
   * the site id, the creation and completion dates and the state.
   */
  protected void loadBaseApprovalProperties(Approval pApproval, RepositoryItem pApprovalItem) throws ApprovalsException
  {

    ApprovalsPropertyManager propertyManager = getApprovalsPropertyManager();
    // Set before anything can fail, so the approval holds the item even when a later lookup
    // throws.
    pApproval.setRepositoryItem(pApprovalItem);
    String ticketId = null;
    try
    {

      ticketId = (String) pApprovalItem.getPropertyValue(getApprovalsPropertyManager().getTicketIdPropertyName());

      // Ticket and agent are optional. A null id leaves the field unset instead of failing.
      if (ticketId != null)
      {
        pApproval.setTicket(getTicketingTools().getTicketingManager().getTicketByID(ticketId));
      }
      String agentProfileId = (String) pApprovalItem.getPropertyValue(propertyManager.getAgentIdPropertyName());
      if (agentProfileId != null)
      {
        RepositoryItem agent = getInternalProfileRepository().getItem(agentProfileId, getInternalProfileRepository().getDefaultViewName());
        pApproval.setAgentProfile(agent);
      }

      // The approval type is the descriptor name, not a stored property.
      String type = pApprovalItem.getItemDescriptor().getItemDescriptorName();
      pApproval.setApprovalType(type);


    }
    catch (TicketingException te)
    {
      if(isLoggingError()) {
  logError(getServerLocalizedResource("ticketDidNotSuccessfullyLoad", new String[]{ticketId}), te);
      }
      throw new ApprovalsException(getServerLocalizedResource("ticketDidNotSuccessfullyLoad", new String[]{ticketId}), te);


    }
    catch(RepositoryException e)
    {
      if(isLoggingError()) {
        logError(e);
      }

      throw new ApprovalsException(e);

    }


    // These reads sit outside the try because getPropertyValue declares no RepositoryException.
    // The completion date stays null until the approval is approved or rejected.
    String customerProfileId = (String) pApprovalItem.getPropertyValue(propertyManager.getCustomerProfilePropertyName());
    pApproval.setCustomerProfileId(customerProfileId);
    String siteId = (String) pApprovalItem.getPropertyValue(propertyManager.getSiteIdPropertyName());
    pApproval.setSiteId(siteId);
    Date creationDate = (Date) pApprovalItem.getPropertyValue(propertyManager.getCreationDatePropertyName());
    pApproval.setCreationDate(creationDate);
    Date completion = (Date) pApprovalItem.getPropertyValue(propertyManager.getCompletionDatePropertyName());
    pApproval.setCompletionDate(completion);
    String state = (String) pApprovalItem.getPropertyValue(propertyManager.getApprovalStatePropertyName());
    pApproval.setState(state);



  }


  /**
   * Sets the base properties of a new approval item: the agent id, the ticket id (if any),
   * the pending state, the site id, the customer profile id and the creation date.
   */
  protected void saveBaseApprovalProperties(Approval pApproval, MutableRepositoryItem pItem)
  {
    ApprovalsPropertyManager propertyManager = getApprovalsPropertyManager();
    // The agent profile is required, and a null agent fails here. The ticket is optional.
    pItem.setPropertyValue(propertyManager.getAgentIdPropertyName(), pApproval.getAgentProfile().getRepositoryId());
    if (pApproval.getTicket() != null) {
      pItem.setPropertyValue(propertyManager.getTicketIdPropertyName(), pApproval.getTicket().getRepositoryId());
    }
    // New items always start PENDING, whatever state the approval object holds.
    pItem.setPropertyValue(propertyManager.getApprovalStatePropertyName(), PENDING);
    pItem.setPropertyValue(propertyManager.getSiteIdPropertyName(), pApproval.getSiteId());
    pItem.setPropertyValue(propertyManager.getCustomerProfilePropertyName(), pApproval.getCustomerProfileId());
    // The creation time is the server clock at save, not a value taken from the approval.
    pItem.setPropertyValue(propertyManager.getCreationDatePropertyName(), new java.sql.Timestamp(System.currentTimeMillis()));
  }

  /**
   * Helper method that looks up a server resource and returns it, localized to the default locale of the server
   * @param pKey key of the resource to look up
   * @param pMessageArgs arguments required for the resource
   * @return the localized message
   */      
  public String getServerLocalizedResource(String pKey, Object[] pMessageArgs){

    String msg = null;

    // Null arguments select the overload that takes none, for messages without placeholders.
    if(pMessageArgs != null){
      msg = ResourceUtils.getMsgResource(pKey, SERVER_LOCALIZED_RESOURCE_NAME,
                                         sServerLocalizedResourceBundle, pMessageArgs);
    }else{
      msg = ResourceUtils.getMsgResource(pKey, SERVER_LOCALIZED_RESOURCE_NAME,
                                         sServerLocalizedResourceBundle);
    }
    
    return msg;
  }

  
  
	  public String getUserLocalizedResource(String pKey,Object[] pMsgArgs, Locale pLocale)
	    {
		  // The bundle is looked up on each call for the caller's locale, unlike the server bundle
		  // fixed at class load.
		  ResourceBundle bundle = LayeredResourceBundle.getBundle(USER_LOCALIZED_RESOURCE_NAME, pLocale);
	      return ResourceUtils.getUserMsgResource(pKey, null, bundle, pMsgArgs);
	    }
	  
  /**
   * Generic method that searches the repository for approvals those states match those provided and whose approval type matches the one specified in the paramteres. If no type is passed in, the base approval item descriptor is searched
   * @param pStates the states of the search
   * @param pApprovalType the type of approval type to look for
   * @return the search results
   * @throws ApprovalsException if an error occurs during the search. In the case of an error, this method will not return any results
   */
  public RepositoryItem[] findAllApprovals(String[] pStates, String pApprovalType) throws ApprovalsException
  {

    if (isLoggingDebug()) {
      logDebug("Looking for approval with states: "+ pStates + " and type: " + pApprovalType);
    }
    try {
      // The view fixes which item descriptor is searched; the query only constrains state.
      RepositoryView view = getRepositoryViewForItemDescriptor(pApprovalType);
      RepositoryItem[] answer = view.executeQuery(createApprovalsQuery(pStates, view.getQueryBuilder()));
      return answer;
    }
    catch (RepositoryException e) {
      // Arrays.toString renders a null state array as "null", so the message still builds.
      throw new ApprovalsException(getServerLocalizedResource("errorLookingUpTypeAndState", new String[]{pApprovalType, Arrays.toString(pStates)}), e);
    }
  }

  /**
   * Returns the appropriate repositoryView for the passed in approvalType. If the approval type is not passed in, or has no handler, the base item descriptor name is used to look up the approvals repository item descriptor.
   * @param pApprovalType the type of the approval
   * @return the repository view for the approvals repository and the right item descriptor
   * @throws RepositoryException if an error occurs setting up the view
   */
  protected RepositoryView getRepositoryViewForItemDescriptor(String pApprovalType) throws RepositoryException
  {
    String descriptorName = null;
    // Covers null as well as empty strings.
    if (StringUtils.isBlank(pApprovalType)) {
      descriptorName = getBaseApprovalItemDescriptorName();
    }
    else {
      //approvalType supplied , ask handler for descriptor name
      try {
        descriptorName = getApprovalHandler(pApprovalType).getApprovalItemDescriptorName();
      }
      //but it is ok if it is not there, just grab default one
      catch (ApprovalsException ae) {
        // An unknown type is not an error here; the search falls back to the base descriptor.
        descriptorName = getBaseApprovalItemDescriptorName();
      }
    }
    RepositoryItemDescriptor desc = getApprovalsRepository().getItemDescriptor(descriptorName);
    return desc.getRepositoryView();

  }
  /**
   * Loops through an array of states and matches the property for those states. It then logically 'ors' all the results to create a giant OR query over all the search terms
   * @param pStates states to lookup
   * @param pQueryBuilder Query builder for the repository view.
   * @return a query that is an or construct of all the states passed in
   * @throws RepositoryException if the query fails
   */
  public Query createApprovalsQuery(String[] pStates, QueryBuilder pQueryBuilder) throws RepositoryException
  {
    Query finalquery;
    getApprovalsRepository();
    //if no state given or null, return every thing
    if(isLoggingDebug())
      logDebug("Looking for approval with states: " + pStates + " and type: "+ pQueryBuilder);
    // Null or empty states mean no state filter, so every item of the view is returned.
    if ((pStates == null) || (pStates.length == 0)) {
      finalquery = pQueryBuilder.createUnconstrainedQuery();
    }
    //query on specific states
    else {
      Query[] qp = new Query[pStates.length];
      for (int i = 0; i < pStates.length; i++) {
        // One equality clause per state, joined with OR. Example: {"PENDING","REJECTED"} gives
        // state = PENDING OR state = REJECTED. A repeated state adds a redundant clause without
        // changing the results.
        QueryExpression stateProperty = pQueryBuilder.createPropertyQueryExpression(getApprovalsPropertyManager().getApprovalStatePropertyName());
        QueryExpression stateValue = pQueryBuilder.createConstantQueryExpression(pStates[i]);
        Query query = pQueryBuilder.createComparisonQuery(stateProperty, stateValue, QueryBuilder.EQUALS);
        qp[i] = query;
      }
      //or over all the given states
      finalquery = pQueryBuilder.createOrQuery(qp);
    }
    return finalquery;
  }
  /**
   * Returns all the pending approvals of a certain type.
   * @param pApprovalType type to lookup, null means to look up approvals of the base approval item descriptor
   * @return the search results of pending approvals
   * @throws ApprovalsException if an error occurs looking up the approvals. In the case of an error, no result will be effectively returned since an exception will be thrown.
   */
  public RepositoryItem[] findAllPendingApprovalsByType(String pApprovalType) throws ApprovalsException
  {
    return findAllApprovals(new String[]{PENDING}, pApprovalType);
  }

  
  
  
  /**
   * Every failure, including a missing handler, is wrapped in a new ApprovalsException, so its
   * cause holds the original error.
   */
  public void logApprovalCreatedEvent(Approval pApproval) throws ApprovalsException
  {
    try {
      GenericApprovalsHandler approvalHandler = getApprovalHandler(pApproval.getApprovalType());
      
      // get the approval event from the handler 
      ApprovalEvent event = approvalHandler.getApprovalCreatedEvent(pApproval);
      String jmsType = approvalHandler.getApprovalCreatedJMSType();
      
      // The handler supplies both the event and its JMS type, so each approval type can publish
      // under its own type.
      getCSRAgentMessagingTools().sendApprovalEvent(event, null, jmsType);
    } catch (Exception e) {
      throw new ApprovalsException(e);
    }
  }
  
  /**
   * Same contract as logApprovalCreatedEvent, for approved approvals.
   */
  public void logApprovalAcceptedEvent(Approval pApproval) throws ApprovalsException
  {
    try {
      GenericApprovalsHandler approvalHandler = getApprovalHandler(pApproval.getApprovalType());
      
      // get the approval event from the handler 
      ApprovalEvent event = approvalHandler.getApprovalAcceptedEvent(pApproval);
      String jmsType = approvalHandler.getApprovalAcceptedJMSType();
      
      getCSRAgentMessagingTools().sendApprovalEvent(event, null, jmsType);
      
    } catch (Exception e) {
      
      throw new ApprovalsException(e);
      
    }

  }
  
  /**
   * Same contract as logApprovalCreatedEvent, for rejected approvals.
   */
  public void logApprovalRejectedEvent(Approval pApproval) throws ApprovalsException
  {
    try{
      GenericApprovalsHandler approvalHandler = getApprovalHandler(pApproval.getApprovalType());
      
      // get the approval event from the handler 
      ApprovalEvent event = approvalHandler.getApprovalRejectedEvent(pApproval);
      String jmsType = approvalHandler.getApprovalRejectedJMSType();

      getCSRAgentMessagingTools().sendApprovalEvent(event, null, jmsType);
      
    } catch (Exception e) {
      
      throw new ApprovalsException(e);
      
    }
  }
}

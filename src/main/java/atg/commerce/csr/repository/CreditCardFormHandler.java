package atg.commerce.csr.repository;

import atg.agent.events.ItemUpdateAgentEvent;
import atg.commerce.csr.events.CSRAgentMessagingTools;
import atg.commerce.csr.profile.creditcardwallet.CreditCardMetaInfo;
import atg.commerce.csr.profile.creditcardwallet.CreditCardValidationListener;
import atg.commerce.csr.profile.creditcardwallet.CreditCardWallet;
import atg.commerce.csr.profile.creditcardwallet.CreditCardWalletException;
import atg.core.util.StringUtils;
import atg.droplet.DropletException;
import atg.droplet.DropletFormException;
import atg.repository.MutableRepository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.svc.agent.environment.EnvironmentTools;
import atg.ticketing.TicketingException;
import atg.ticketing.TicketingManager;
import atg.userprofiling.Profile;
import atg.userprofiling.PropertyManager;
import atg.userprofiling.PropertyUpdate;
import atg.userprofiling.address.AddressBook;
import atg.userprofiling.address.AddressBookException;
import atg.userprofiling.address.AddressMetaInfo;
import atg.userprofiling.address.AddressValidationListener;

import java.io.IOException;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.servlet.ServletException;
import javax.transaction.SystemException;

/**
 * This form handler handles editing of credit card data for customers.
 * A calling page must establish the setting for the credit card to add or
 * edit and a billing address. The formhandler provides settings to indicate
 * whether to use the currently attached address or create a new address;
 * exclusively referenced addresses are cloned.
 * <p>
 * A user of this form hander must still set <code>repositoryId</code> as appropriate
 **/



public class CreditCardFormHandler extends CSRRepositoryFormHandler
  implements AddressValidationListener, CreditCardValidationListener {

  /**
   * The class version string.
   **/

  public static String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/repository/CreditCardFormHandler.java#3 $$Change: 1174351 $";

  private boolean mCreateNewAddress = false;
  private CreditCardWallet mCreditCardWallet;
  private CreditCardMetaInfo mCreditCardMetaInfo;
  private AddressBook mAddressBook;
  private AddressMetaInfo mNewAddressMetaInfo;

  /**
   * Set the value of createNewAddress before making any changes.
   *
   * @param pCreateNew whether to create a new address
   **/

  public void
  setCreateNewAddress (boolean pCreateNew)
  {
    mCreateNewAddress = pCreateNew;
  }

  /**
   * Get the value of createNewAddress before making any changes.
   *
   * @return createNewAddress whether to create a new address
   **/

  public boolean
  getCreateNewAddress ()
  {
    return mCreateNewAddress;
  }

  /**
   * Get the value of {@link #mCreditCardWallet}
   *
   * @return the value of {@link #mCreditCardWallet}
   **/

  public CreditCardWallet 
  getCreditCardWallet ()
  {
    return mCreditCardWallet;
  }

  /**
   * Set {@link #mCreditCardWallet}
   *
   * @param pWallet the value to set {@link #mCreditCardWallet}
   **/

  public void 
  setCreditCardWallet (CreditCardWallet pWallet)
  {
    mCreditCardWallet = pWallet;
    // Registering as a listener routes the wallet's validation errors to validationError, which
    // rolls the transaction back.
    if (getCreditCardWallet() != null)
      getCreditCardWallet().addCreditCardValidationListener(this);
  }

  /**
   * Get the value of {@link #mAddressBook}
   *
   * @return the value of {@link #mAddressBook}
   **/

  public AddressBook 
  getAddressBook ()
  {
    return mAddressBook;
  }

  /**
   * Set {@link #mAddressBook}
   *
   * @param pAddressBook the value to set {@link #mAddressBook}
   **/

  public void 
  setAddressBook (AddressBook pAddressBook)
  {
    mAddressBook = pAddressBook;
    // Registering as a listener routes the address book's validation errors to validationError.
    if (getAddressBook() != null)
      getAddressBook().addAddressValidationListener(this);
  }

  /**
   * Get {@link #mCreditCardMetaInfo}
   *
   * @return the value for {@link #mCreditCardMetaInfo}
   **/

  public CreditCardMetaInfo
  getCreditCardMetaInfo ()
  {
    // Cached after the first successful call. An existing card's meta info comes from the wallet
    // by repository id; otherwise a fresh one for adding is used.
    if (mCreditCardMetaInfo == null) {
      RepositoryItem cc = getRepositoryItem();
      if (cc != null)
        mCreditCardMetaInfo = (CreditCardMetaInfo)getCreditCardWallet().getCreditCardMetaInfos().get(cc.getRepositoryId());
      if (mCreditCardMetaInfo == null) {
        try {
          mCreditCardMetaInfo = getCreditCardWallet().getNewCreditCardMetaInfoForAdd();
        } catch (CreditCardWalletException ccwe) {
          // On failure the field stays null, so the next call tries again.
          addFormException(new DropletFormException("Unable to get credit card meta info", ccwe, "creditCardMetaInfo"));
        }
      }
    }
    return mCreditCardMetaInfo;
  }

  /**
   * Get the value of {@link #mNewAddressMetaInfo}
   *
   * @return the value of {@link #mNewAddressMetaInfo}
   **/

  public AddressMetaInfo
  getNewAddressMetaInfo ()
  {
    // Built once and reused, so name defaults are copied from the profile only on the first call.
    if (mNewAddressMetaInfo == null) {
      try {
        mNewAddressMetaInfo = getAddressBook().getNewAddressMetaInfoForAdd();

        // A new address is most-likely going to be used for the credit card's billing address.
        // For the sake of a decent presentation, we're going to fill in some defaults
        // if those defaults are available on the profile.
        Profile pp = getCreditCardWallet().getProfile();
        PropertyManager pm = pp.getProfileTools().getPropertyManager();
        mNewAddressMetaInfo.getAddress().setFirstName((String)pp.getPropertyValue(pm.getFirstNamePropertyName()));
        mNewAddressMetaInfo.getAddress().setMiddleName((String)pp.getPropertyValue(pm.getMiddleNamePropertyName()));
        mNewAddressMetaInfo.getAddress().setLastName((String)pp.getPropertyValue(pm.getLastNamePropertyName()));

        // If we are dealing with an exclusively reference address property, then
        // we will remove all the targetproperties from the address meta info
        // We will do this so that no other properties in the profile will attempt
        // to reference this new address
        if(getCreditCardWallet().isAddressPropertyExclusivelyReferneced())
          mNewAddressMetaInfo.setTargetProperties(new HashSet<String>());
      } catch (AddressBookException abe) {
        addFormException(new DropletFormException("Unable to create new address item", abe, "addressMetaInfo"));        
      }
    }
    return mNewAddressMetaInfo;
  }

  /**
   * Obtain the repository from {@link #mCreditCardWallet}
   *
   * @return the repository
   **/

  @Override
  public MutableRepository
  getRepository ()
  {
    // The repository, item descriptor and customer profile all come from the wallet. The wallet
    // must be set before any of them is used.
    return (MutableRepository)getCreditCardWallet().getProfile().getRepository();
  }

  /**
   * Override to simply log an error if this method is called, this value cannot
   * be set on this form handler
   *
   * @param pRepository the repository to use for the form handler
   **/

  public void
  setRepository (MutableRepository pRepository)
  {
    // The argument is ignored; the repository always follows the wallet.
    logError("Don't setRepository(), this value is obtained from the CreditCardWallet");
  }

  /**
   * Get the item descriptor name used by this formhandler
   *
   * @return the item descriptor name
   **/

  @Override
  public String
  getItemDescriptorName ()
  {
    return getCreditCardWallet().getCreditCardItemDescriptorName();
  }

  /**
   * Get the customer profile to be updated
   *
   * @return the profile
   **/

  @Override
  public Profile
  getCustomerProfile ()
  {
    return getCreditCardWallet().getProfile();
  }

  /**
   * Override to simply log an error if this method is called, this value cannot
   * be set on this form handler
   *
   * @param pCustomerProfile the profile, ignored
   **/

  @Override
  public void
  setCustomerProfile (Profile pCustomerProfile)
  {
    // The argument is ignored; the profile always follows the wallet.
    logError("Don't set customerProfile, this value is obtained from the CreditCardWallet");
  }

  /**
   * Implemented as required from AddressValidationListener
   *
   * @param pMetaInfo the address meta info with which this error is associated
   * @param pPropertyName the property with which this error is associated
   * @param pErrorMessage the error message
   * @param pExtraInfo extra arbitrary information which may be passed along, unused now
   **/

  public void
  validationError (AddressMetaInfo pMetaInfo, String pPropertyName, String pErrorMessage, Object pExtraInfo)
  {
    // Any address validation error marks the transaction rollback-only, so nothing from this
    // submit commits. An empty property name gives a form-level error instead of a field error.
    setRollback();
    if (StringUtils.isEmpty(pPropertyName))
      addFormException(new DropletException(pErrorMessage));
    else
      addFormException(new DropletFormException(pErrorMessage, "creditCardMetaInfo." + pPropertyName));
    if (isLoggingDebug())
      logDebug ("Added address validation error: " + pErrorMessage + ", for property: creditCardMetaInfo." + pPropertyName);
  }

  /**
   * Implemented as required from CreditCardValidationListener
   *
   * @param pMetaInfo the credit card meta info with which this error is associated
   * @param pPropertyName the property with which this error is associated
   * @param pErrorMessage the error message
   * @param pExtraInfo extra arbitrary information which may be passed along, unused now
   **/

  @Override
  public void
  validationError (CreditCardMetaInfo pMetaInfo, String pPropertyName, String pErrorMessage, Object pExtraInfo)
  {
    // Same rule as for address errors, but field paths are prefixed with "value.".
    setRollback();
    if (StringUtils.isEmpty(pPropertyName))
      addFormException(new DropletException(pErrorMessage));
    else
      addFormException(new DropletFormException(pErrorMessage, "value." + pPropertyName));
    if (isLoggingDebug())
      logDebug ("Added credit card validation error: " + pErrorMessage + ", for property: value." + pPropertyName);
  }

  /**
   * Called from preCreate and preUpdate to conditionally create a new AddressMetaInfo
   * with name defaults from the customer profile
   * 
   * @exception AddressBookException if there is an error when calling addAddress
   **/

  protected AddressMetaInfo
  conditionallyCreateNewAddress ()
    throws AddressBookException
  {
    // When true, the address is added to the book here, before the card itself is saved.
    if (getCreateNewAddress()) {
      if (isLoggingDebug())
        logDebug("Creating new address for credit card");
      AddressMetaInfo ami = getNewAddressMetaInfo();
      getAddressBook().addAddress(ami);
      if (isLoggingDebug())
        logDebug("  new address: " + ami);
      return ami;
    } else {
      if (isLoggingDebug())
        logDebug("Not creating new address for credit card");
      return null;
    }
  }

  /**
   * Get the address id from the dictionary.
   *
   * @return the id, if there is one
   **/

  protected String
  getAddressIdFromDictionary ()
  {
    // Value dictionary keys are read upper-cased. For example, an address property named
    // billingAddress is looked up under BILLINGADDRESS, and its id under REPOSITORYID.
    String addressPropertyName = getCreditCardWallet().getAddressPropertyName().toUpperCase();
    Dictionary billingAddressValues = (Dictionary)getValue().get(addressPropertyName);
    // A missing nested dictionary yields null, so no address is chosen from the form.
    return billingAddressValues == null? null : (String)billingAddressValues.get("REPOSITORYID");
  }

  /**
   * Sets the string repositoryId into the dictionary
   *
   * @param pAddrId the id to set
   * @return the previous id, if any
   **/

  protected String
  setAddressIdInDictionary (String pAddrId)
  {
    // Expects the nested dictionary for the address property to already exist in the value
    // dictionary.
    Dictionary billingAddressValues = (Dictionary)getValue().get(getCreditCardWallet().getAddressPropertyName().toUpperCase());
    return (String)billingAddressValues.put("REPOSITORYID", pAddrId);
  }

  /**
   * Sets the extracted ID from AddressMetaInfo
   *
   * @param pAddrMetaInfo the address meta info from which to extract the innermost repository id
   * @return the originial address meta info, if the id was set
   **/

  protected AddressMetaInfo
  setAddressIdInDictionary (AddressMetaInfo pAddrMetaInfo)
  {
    // Returns the meta info of the address the dictionary pointed to before. It is null when there
    // was no previous id or it was empty.
    String oldId = setAddressIdInDictionary(pAddrMetaInfo.getAddressRepositoryItem().getRepositoryId());
    if (!StringUtils.isEmpty(oldId))
      return (AddressMetaInfo)getAddressBook().getAddressMetaInfos().get(oldId);
    else
      return null;
  }

  /**
   * Obtain the AddressMetaInfo based on what the dictionary says
   *
   * @return the address meta info, if available
   **/

  protected AddressMetaInfo
  getAddressMetaInfoFromDictionary ()
  {
    String addrId = getAddressIdFromDictionary();
    if (!StringUtils.isEmpty(addrId))
      return (AddressMetaInfo)getAddressBook().getAddressMetaInfos().get(addrId);
    else
      return null;
  }

  /**
   * Using an AddressBook object, we may obtain the address meta info
   * for something that we already have.
   *
   * @param pCCMetaInfo the credit card meta info for which we want to obtain its address
   * @return the address meta info, if found, or null
   **/

  public AddressMetaInfo
  getAddressMetaInfo (CreditCardMetaInfo pCCMetaInfo)
  {
    AddressMetaInfo ami = null;
    RepositoryItem cc = pCCMetaInfo.getCreditCard();
    if (cc != null) {
      Object obj = cc.getPropertyValue(getCreditCardWallet().getAddressPropertyName());
      if (obj != null && obj instanceof RepositoryItem) {
        RepositoryItem addr = (RepositoryItem)obj;
        ami = (AddressMetaInfo)getAddressBook().getAddressMetaInfos().get(addr.getRepositoryId());
      }
    }
    return ami;
  }

  /**
   * Perform whatever's necessary to ensure that we have a good address reference
   * at save/create time
   *
   * @exception AddressBookException if a new address is required and addAddress fails
   **/

  protected AddressMetaInfo
  ensureValidAddressReference ()
    throws AddressBookException
  {
    // The current address is read before a new one is created. For a card being created, the meta
    // info holds no card yet, so this is null and any chosen address counts as a change.
    AddressMetaInfo currentAmi = getAddressMetaInfo(getCreditCardMetaInfo());
    // A newly created address takes precedence over an id already submitted in the value
    // dictionary.
    AddressMetaInfo ami = conditionallyCreateNewAddress();
    if (ami == null)
      ami = getAddressMetaInfoFromDictionary();
    // Cloning applies only when the chosen address differs from the one the card already
    // references. Keeping the current address never copies it again. A changed address that is
    // exclusively referenced, or any address when the wallet's address property is exclusive, is
    // copied so the card gets its own item.
    if (ami != null && !ami.equals(currentAmi)) {
      if (ami.isExclusivelyReferenced() || getCreditCardWallet().isAddressPropertyExclusivelyReferneced()) {
        ami = getAddressBook().makeCopy(ami);
        if (isLoggingDebug ())
          logDebug("ensureValidAddressReference(): cloning address");
      }
    }
    return ami;
  }

  /**
   * Prior to creating the credit card, make sure we have a valid addresss
   * @param pRequest the ATG request object
   * @param pResponse the ATG response object
   **/

  @Override
  protected void
  preCreateItem (DynamoHttpServletRequest pRequest,
                 DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    if (isLoggingDebug())
      logDebug("preCreateItem()");
    try {
      AddressMetaInfo ami = ensureValidAddressReference();
      if (ami != null) {
        // Writing the chosen id back into the value dictionary is what makes the superclass save
        // the card against this address. A cloned address therefore replaces the submitted id.
        setAddressIdInDictionary(ami);
      }
    } catch (AddressBookException abe) {
      addFormException(new DropletException("Unable to create new address", abe));
    }
    super.preCreateItem(pRequest, pResponse);
  }

  /**
   * Called after creating the credit card
   *
   * @param pRequest
   * @param pResponse
   **/

  @Override
  protected void
  postCreateItem (DynamoHttpServletRequest pRequest,
                  DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    // The card is added to the wallet only when no form error occurred. The superclass step still
    // runs either way.
    if (!getFormError()) {
      if (isLoggingDebug())
        logDebug("postCreateItem() adding credit card to wallet");
      try {
        // The meta info must hold the persisted card before the wallet adds it.
        getCreditCardMetaInfo().setCreditCard(getRepositoryItem());
        getCreditCardWallet().addCreditCard(getCreditCardMetaInfo());
      } catch (CreditCardWalletException ccwe) {
        throw new DropletException("Error adding credit card: " + getCreditCardMetaInfo(), ccwe);
      }
      if (isLoggingDebug())
        logDebug("postCreateItem() adding credit card to wallet");
    } else {
      if (isLoggingDebug())
        logDebug("Found form errors, not creating credit card");
    }

    super.postCreateItem(pRequest, pResponse);

    // A ticket activity is recorded only when an agent event was generated.
    ItemUpdateAgentEvent event = getItemUpdateAgentEvent();
    if (event != null) {
      EnvironmentTools envtools = getCSRAgentTools().getCSREnvironmentTools().getEnvironmentTools();
      createUpdateItemTicketActivity(getTicket(), event.getPropertyUpdates(), envtools.getAgentProfile().getDataSource());
    }

  }

  /**
   * Prior to updating the credit card, make sure we have a valid address
   *
   * @param pRequest
   * @param pResponse
   **/

  @Override
  protected void
  preUpdateItem (DynamoHttpServletRequest pRequest,
                 DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    if (isLoggingDebug())
      logDebug("preUpdateItem()");

    RepositoryItem item = null;
    try {
      item = getCurrentItem();
      // A missing card ends the step before address handling and before the superclass step.
      if (item == null) {
        addFormException(new DropletException("Credit card " + getRepositoryId() + " not found"));
        return;
      }
    } catch (RepositoryException e) {
      addFormException(new DropletException("Error retrieving credit card", e));
      return;
    }

    try {
      AddressMetaInfo ami = ensureValidAddressReference();
      if (ami != null) {
        setAddressIdInDictionary(ami);
      }
    } catch (AddressBookException abe) {
      addFormException(new DropletException("Unable to create new address", abe));
    }

    // Runs even if address handling added a form exception.
    super.preUpdateItem(pRequest, pResponse);
  }

  /**
   * After updating the credit card, apply the update to the local wallet meta info object.
   *
   * @param pRequest
   * @param pResponse
   **/

  @Override
  protected void
  postUpdateItem (DynamoHttpServletRequest pRequest,
                  DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    if (isLoggingDebug())
      logDebug("postUpdateItem() updating credit card in wallet");
    try {
      getCreditCardWallet().updateCreditCard(getCreditCardMetaInfo());
    } catch (CreditCardWalletException ccwe) {
      throw new DropletException("Error updating credit card: " + getCreditCardMetaInfo(), ccwe);
    }
    if (isLoggingDebug())
      logDebug("postUpdateItem() updated credit card in wallet");

    ItemUpdateAgentEvent event = getItemUpdateAgentEvent();
    if (event != null) {
      EnvironmentTools envtools = getCSRAgentTools().getCSREnvironmentTools().getEnvironmentTools();
      createUpdateItemTicketActivity(getTicket(), event.getPropertyUpdates(), envtools.getAgentProfile().getDataSource());
    }
    super.postUpdateItem(pRequest, pResponse);
  }

  /**
   * After deleting the credit card, create a ticket activity, if we can/should
   *
   * @param pRequest
   * @param pResponse
   **/

  @Override
  protected void
  postDeleteItem (DynamoHttpServletRequest pRequest,
                  DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    // The superclass step runs first; no activity is recorded if it or an earlier step flagged an
    // error.
    super.postDeleteItem (pRequest, pResponse);
    if (getFormError())
      return;

    EnvironmentTools envtools = getCSRAgentTools().getCSREnvironmentTools().getEnvironmentTools();
    ItemUpdateAgentEvent event = getItemUpdateAgentEvent();
    if (event != null) {
      createUpdateItemTicketActivity(getTicket(), event.getPropertyUpdates(), envtools.getAgentProfile().getDataSource());
    }

  }

  /**
   * Record the property updates as a profile update activity on the ticket,
   * saving the ticket if it is still transient
   *
   * @param pTicket the ticket to add the activity to
   * @param pPropertyUpdates the property updates to record
   * @param pAgentProfile the agent profile
   **/

  protected void
  createUpdateItemTicketActivity (RepositoryItem pTicket, Collection pPropertyUpdates, RepositoryItem pAgentProfile)
  {
    // Null or empty updates record nothing on the ticket.
    if (pPropertyUpdates != null && pPropertyUpdates.size() > 0) {
      EnvironmentTools envtools = getCSRAgentTools().getCSREnvironmentTools().getEnvironmentTools();
      TicketingManager ticketingManager = envtools.getTicketingManager();
      try {
        RepositoryItem activityItem = ticketingManager.createProfileUpdateActivity(envtools.getAgentApplicationName(),
                                                                                   pAgentProfile,
                                                                                   null,
                                                                                   getCustomerProfile().getRepositoryId(),
                                                                                   pPropertyUpdates);
        ticketingManager.addTicketActivity(pTicket, pAgentProfile, activityItem);
        // A ticket that is still transient is saved only after the activity is attached.
        if (pTicket.isTransient())
          ticketingManager.saveTicket(pTicket, pAgentProfile);
      } catch (TicketingException e) {
        // Ticketing failures are only logged, so the card change itself still stands.
        if (isLoggingError())
          logError(e);
      } 
    }
  }

  /**
   * Prior to deleting the credit card, delete the meta info from the wallet
   *
   * @param pRequest
   * @param pResponse
   **/

  @Override
  protected void
  preDeleteItem(DynamoHttpServletRequest pRequest,
                DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    if (isLoggingDebug())
      logDebug("preDeleteItem()");
    RepositoryItem item = null;
    try {
      item = getCurrentItem();
      if (item == null) {
        addFormException(new DropletException("Credit card " + getRepositoryId() + " not found"));
        return;
      }
    } catch (RepositoryException e) {
      addFormException(new DropletException("Error retrieving credit card", e));
      return;
    }
    // The card is removed from the wallet in the pre-delete step, after the superclass step. A
    // wallet failure aborts the request with an exception.
    super.preDeleteItem(pRequest, pResponse);
    try {
      getCreditCardWallet().deleteCreditCard(getCreditCardMetaInfo());
    } catch (CreditCardWalletException ccwe) {
      throw new DropletException("Error deleting credit card: " + getCreditCardMetaInfo(), ccwe);
    }
    if (isLoggingDebug())
      logDebug("preDeleteCreditCard() deleted credit card from wallet");
  }

  /**
   * Set rollback only
   **/

  protected void
  setRollback ()
  {
    try {
      // Failures to mark rollback are only logged, not rethrown.
      getTransactionManager().setRollbackOnly();
    } catch (IllegalStateException ise) {
      logError("Error rolling back tranaction", ise);
    } catch (SystemException se) {
      logError("Error rolling back tranaction", se);
    }
  }

  /**
   * Generate an agent event for a delete operation
   *
   * @param pRequest
   * @param pResponse
   **/

  @Override
  protected ItemUpdateAgentEvent
  generateDeleteItemUpdateAgentEvent (DynamoHttpServletRequest pRequest,
                                      DynamoHttpServletResponse  pResponse)
  {
    CSRAgentMessagingTools agentMessagingTools = getAgentMessagingTools();
    ItemUpdateAgentEvent event = null;

    CreditCardMetaInfo ccmi = getCreditCardMetaInfo();
    Set<String> referencingProeprtyPaths = ccmi.getReferencingPropertyPaths();
    // Uses the first referencing path. An empty set makes next() throw NoSuchElementException.
    String updatePropertyName = referencingProeprtyPaths.iterator().next();
    RepositoryItem item = getCustomerProfile().getDataSource();

    Collection propertyUpdates = new HashSet(1);
    // The card id is recorded as the old value and null as the new value.
    PropertyUpdate update = new PropertyUpdate(1, updatePropertyName, getRepositoryId(), null);
    propertyUpdates.add(update);
    event = agentMessagingTools.createItemUpdateAgentEvent(getItemUpdateActivityType(), 
                                                          item, 
                                                          getCustomerProfile().getRepositoryId(),
                                                          propertyUpdates, 
                                                          getTicketId());
    return event;
  }

  /**
   * Generate an agent event for a create operation
   *
   * @param pRequest
   * @param pResponse
   **/

  @Override
  protected ItemUpdateAgentEvent
  generateCreateItemUpdateAgentEvent (DynamoHttpServletRequest pRequest,
                                      DynamoHttpServletResponse  pResponse)
  {
    CSRAgentMessagingTools agentMessagingTools = getAgentMessagingTools();
    ItemUpdateAgentEvent event = null;
    // Read from the wallet by id rather than from the cached meta info.
    CreditCardMetaInfo ccmi = (CreditCardMetaInfo)getCreditCardWallet().getCreditCardMetaInfos().get(getRepositoryId());
    String updatePropertyName = ccmi.getReferencingPropertyPaths().iterator().next();
    RepositoryItem item = getCustomerProfile().getDataSource();
    // Without a profile data source, no event is produced.
    if(item == null)
      return null;

    Collection propertyUpdates = new HashSet(1);
    // Null is the old value and the created card item is the new value.
    PropertyUpdate update = new PropertyUpdate(2, updatePropertyName, null, getRepositoryItem());
    propertyUpdates.add(update);
    event = agentMessagingTools.createItemUpdateAgentEvent(getItemUpdateActivityType(), 
                                                          item, 
                                                          getCustomerProfile().getRepositoryId(),
                                                          propertyUpdates, 
                                                          getTicketId());
    return event;
  }


  /**
   * Generate an agent event for an update operation
   *
   * @param pRequest
   * @param pResponse
   **/

  @Override
  protected ItemUpdateAgentEvent
  generateUpdateItemUpdateAgentEvent (DynamoHttpServletRequest pRequest,
                                      DynamoHttpServletResponse  pResponse)
  {
      // Assumes the value dictionary is a Hashtable; another Dictionary type fails this cast.
      Hashtable value = (Hashtable) getValue();
      CSRAgentMessagingTools agentMessagingTools = getAgentMessagingTools ();
      RepositoryItem customerProfileItem = getCustomerProfile().getDataSource ();
      RepositoryItem updatedItem = getRepositoryItem ();
      
      CreditCardMetaInfo ccmi = (CreditCardMetaInfo)getCreditCardWallet().getCreditCardMetaInfos().get(getRepositoryId());
      String updatePropertyName = ccmi.getReferencingPropertyPaths().iterator().next();

      ItemUpdateAgentEvent event =  agentMessagingTools.generateAgentEventForItemUpdate(updatedItem,
                                                                                  customerProfileItem, 
                                                                                  getItemUpdateActivityType(),
                                                                                  value, 
                                                                                  getTicketId());
      // No event means no ticket activity later.
      if(event == null)
        return null;

      RepositoryItem item = getCustomerProfile().getDataSource();

      // Set the correct parent property name in the prefix
      getCSRAgentTools().getProfileTools().prefixPropertyNames(event.getPropertyUpdates(), updatePropertyName);  
      event.setItemId(item.getRepositoryId());
      return event;
  }

    public RepositoryItem getTicket()
    {
      // The ticket is always the environment's active ticket, never one passed in.
      return getCSRAgentTools().getCSREnvironmentTools().getEnvironmentTools().getActiveTicket();
    }
  
}

/* Stand-in for the ATG platform's atg.commerce.gifts.GiftlistFormHandler: the customer's (profile's) gift list forms.
   Each handleX runs, in the host's order, preX, X and postX: handleSaveGiftlist (a new list: event name required, the
   event date "MM/dd/yyyy"; a new address is stored in the profile's secondary addresses under newAddressName),
   handleUpdateGiftlist, handleDeleteGiftlist, handleAddItemToGiftlist (each SKU of catalogRefIds with its quantity) and
   handleUpdateGiftlistItems (each item's new quantity, a request parameter named by the item's id; 0 or listed in
   removeGiftitemIds removes it). Failures become form exceptions. */
package atg.commerce.gifts;

import atg.commerce.CommerceException;
import atg.commerce.catalog.CatalogTools;
import atg.core.util.Address;
import atg.droplet.DropletException;
import atg.droplet.GenericFormHandler;
import atg.multisite.SiteContextManager;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import javax.servlet.ServletException;

public class GiftlistFormHandler extends GenericFormHandler {
  protected static final long QUANTITY_NOT_VALID = -1;

  private GiftlistManager mGiftlistManager;
  private CatalogTools mCatalogTools;
  private RepositoryItem mProfile;
  private String mGiftlistId, mEventName, mEventDate, mEventType, mDescription, mComments, mInstructions;
  private String mShippingAddressId, mNewAddressName, mProductId;
  private Boolean mIsPublished = Boolean.FALSE;
  private boolean mIsNewAddress;
  private Address mNewAddress = new Address();
  private String[] mCatalogRefIds = {};
  private String[] mRemoveGiftitemIds = {};
  private long mQuantity;
  private String mSaveGiftlistSuccessURL, mSaveGiftlistErrorURL, mUpdateGiftlistSuccessURL, mUpdateGiftlistErrorURL;
  private String mAddItemToGiftlistSuccessURL, mAddItemToGiftlistErrorURL;

  public GiftlistManager getGiftlistManager() { return mGiftlistManager; }
  public void setGiftlistManager(GiftlistManager pManager) { mGiftlistManager = pManager; }
  public CatalogTools getCatalogTools() { return mCatalogTools; }
  public void setCatalogTools(CatalogTools pCatalogTools) { mCatalogTools = pCatalogTools; }
  /** The customer whose gift lists these are. */
  public RepositoryItem getProfile() { return mProfile; }
  public void setProfile(RepositoryItem pProfile) { mProfile = pProfile; }
  public String getGiftlistId() { return mGiftlistId; }
  public void setGiftlistId(String pId) { mGiftlistId = pId; }
  public String getEventName() { return mEventName; }
  public void setEventName(String pEventName) { mEventName = pEventName; }
  public String getEventType() { return mEventType; }
  public void setEventType(String pEventType) { mEventType = pEventType; }
  public String getDescription() { return mDescription; }
  public void setDescription(String pDescription) { mDescription = pDescription; }
  public String getComments() { return mComments; }
  public void setComments(String pComments) { mComments = pComments; }
  public String getInstructions() { return mInstructions; }
  public void setInstructions(String pInstructions) { mInstructions = pInstructions; }
  public String getShippingAddressId() { return mShippingAddressId; }
  public void setShippingAddressId(String pId) { mShippingAddressId = pId; }
  public Boolean getIsPublished() { return mIsPublished; }
  public void setIsPublished(Boolean pPublished) { mIsPublished = pPublished; }
  public boolean getIsNewAddress() { return mIsNewAddress; }
  public void setIsNewAddress(boolean pNew) { mIsNewAddress = pNew; }
  public Address getNewAddress() { return mNewAddress; }
  public void setNewAddress(Address pAddress) { mNewAddress = pAddress; }
  public String getNewAddressName() { return mNewAddressName; }
  public void setNewAddressName(String pName) { mNewAddressName = pName; }
  public String getProductId() { return mProductId; }
  public void setProductId(String pProductId) { mProductId = pProductId; }
  public String[] getCatalogRefIds() { return mCatalogRefIds; }
  public void setCatalogRefIds(String[] pIds) { mCatalogRefIds = pIds; }
  public String[] getRemoveGiftitemIds() { return mRemoveGiftitemIds; }
  public void setRemoveGiftitemIds(String[] pIds) { mRemoveGiftitemIds = pIds; }
  /** The quantity of an item that the request gives none for. */
  public long getQuantity() { return mQuantity; }
  public void setQuantity(long pQuantity) { mQuantity = pQuantity; }
  public String getSaveGiftlistSuccessURL() { return mSaveGiftlistSuccessURL; }
  public void setSaveGiftlistSuccessURL(String pURL) { mSaveGiftlistSuccessURL = pURL; }
  public String getSaveGiftlistErrorURL() { return mSaveGiftlistErrorURL; }
  public void setSaveGiftlistErrorURL(String pURL) { mSaveGiftlistErrorURL = pURL; }
  public String getUpdateGiftlistSuccessURL() { return mUpdateGiftlistSuccessURL; }
  public void setUpdateGiftlistSuccessURL(String pURL) { mUpdateGiftlistSuccessURL = pURL; }
  public String getUpdateGiftlistErrorURL() { return mUpdateGiftlistErrorURL; }
  public void setUpdateGiftlistErrorURL(String pURL) { mUpdateGiftlistErrorURL = pURL; }
  public String getAddItemToGiftlistSuccessURL() { return mAddItemToGiftlistSuccessURL; }
  public void setAddItemToGiftlistSuccessURL(String pURL) { mAddItemToGiftlistSuccessURL = pURL; }
  public String getAddItemToGiftlistErrorURL() { return mAddItemToGiftlistErrorURL; }
  public void setAddItemToGiftlistErrorURL(String pURL) { mAddItemToGiftlistErrorURL = pURL; }

  /** The event date typed in the form ("MM/dd/yyyy"). */
  public void setEventDate(String pEventDate) { mEventDate = pEventDate; }

  /** The event date; a missing or wrong one is an InvalidDateException. */
  public Date getEventDate() throws InvalidDateException {
    SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
    format.setLenient(false);
    try {
      return format.parse(mEventDate == null ? "" : mEventDate);
    } catch (ParseException e) {
      throw new InvalidDateException("Invalid event date " + mEventDate);
    }
  }

  // ---- save

  public boolean handleSaveGiftlist(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    preSaveGiftlist(pRequest, pResponse);
    if (!getFormError()) {
      try {
        setGiftlistId(saveGiftlist(getProfile().getRepositoryId()));
      } catch (CommerceException | InvalidDateException e) {
        processException(e, "errorSavingGiftlist", pRequest, pResponse);
      }
    }
    if (!getFormError()) postSaveGiftlist(pRequest, pResponse);
    return checkFormRedirect(getSaveGiftlistSuccessURL(), getSaveGiftlistErrorURL(), pRequest, pResponse);
  }

  public void preSaveGiftlist(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    if (getEventName() == null || getEventName().trim().isEmpty()) {
      addFormException(new DropletException("A gift list needs an event name", "missingEventName"));
    }
  }

  /** Stores the new gift list of the profile; its id. */
  public String saveGiftlist(String pProfileId) throws CommerceException, InvalidDateException {
    Date eventDate = getEventDate();
    if (getIsNewAddress()) setShippingAddressId(storeNewAddress());
    return getGiftlistManager().createGiftlist(pProfileId, getIsPublished(), getEventName(), eventDate, getEventType(),
        getDescription(), getComments(), getShippingAddressId(), getInstructions(), SiteContextManager.getCurrentSiteId());
  }

  public void postSaveGiftlist(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {}

  /** Stores the new address among the profile's secondary addresses under newAddressName; its id. */
  private String storeNewAddress() throws CommerceException {
    try {
      MutableRepository profiles = (MutableRepository) getProfile().getRepository();
      MutableRepositoryItem address = profiles.createItem("contactInfo");
      // Only the new address's first and last name are copied into the stored contactInfo item
      // here, while the platform's form handler stores the whole new address.
      address.setPropertyValue("firstName", getNewAddress().getFirstName());
      address.setPropertyValue("lastName", getNewAddress().getLastName());
      RepositoryItem stored = profiles.addItem(address);
      MutableRepositoryItem profile = profiles.getItemForUpdate(getProfile().getRepositoryId(), "user");
      ((Map) profile.getPropertyValue("secondaryAddresses")).put(getNewAddressName(), stored);
      profiles.updateItem(profile);
      return stored.getRepositoryId();
    } catch (RepositoryException e) {
      throw new CommerceException(e);
    }
  }

  // ---- update, delete

  public boolean handleUpdateGiftlist(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    preUpdateGiftlist(pRequest, pResponse);
    if (!getFormError() && validateGiftlistId(pRequest, pResponse)) {
      try {
        updateGiftlist(pRequest, pResponse);
      } catch (CommerceException | InvalidDateException e) {
        processException(e, "errorUpdatingGiftlist", pRequest, pResponse);
      }
      if (!getFormError()) postUpdateGiftlist(pRequest, pResponse);
    }
    return checkFormRedirect(getUpdateGiftlistSuccessURL(), getUpdateGiftlistErrorURL(), pRequest, pResponse);
  }

  public void preUpdateGiftlist(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {}

  public void updateGiftlist(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws InvalidDateException, CommerceException {
    Date eventDate = getEventDate();
    if (getIsNewAddress()) setShippingAddressId(storeNewAddress());
    getGiftlistManager().updateGiftlist(getGiftlistId(), getIsPublished(), getEventName(), eventDate, getEventType(),
        getDescription(), getComments(), getShippingAddressId(), getInstructions());
  }

  public void postUpdateGiftlist(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {}

  public boolean handleDeleteGiftlist(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    if (validateGiftlistId(pRequest, pResponse)) {
      preDeleteGiftlist(pRequest, pResponse);
      try {
        getGiftlistManager().removeGiftlist(getGiftlistId());
      } catch (CommerceException e) {
        processException(e, "errorDeletingGiftlist", pRequest, pResponse);
      }
      if (!getFormError()) postDeleteGiftlist(pRequest, pResponse);
    }
    return checkFormRedirect(getUpdateGiftlistSuccessURL(), getUpdateGiftlistErrorURL(), pRequest, pResponse);
  }

  public void preDeleteGiftlist(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {}

  public void postDeleteGiftlist(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {}

  // ---- items

  public boolean handleAddItemToGiftlist(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    if (validateGiftlistId(pRequest, pResponse)) {
      try {
        for (String sku : getCatalogRefIds()) {
          long quantity;
          try {
            quantity = getQuantity(sku, pRequest, pResponse);
          } catch (NumberFormatException e) {
            continue;
          }
          if (quantity > 0) {
            getGiftlistManager().addCatalogItemToGiftlist(sku, getProductId(), getGiftlistId(),
                                                          SiteContextManager.getCurrentSiteId(), quantity);
          }
        }
      } catch (CommerceException e) {
        processException(e, "errorAddingToGiftlist", pRequest, pResponse);
      }
      if (!getFormError()) postAddItemToGiftlist(pRequest, pResponse);
    }
    return checkFormRedirect(getAddItemToGiftlistSuccessURL(), getAddItemToGiftlistErrorURL(), pRequest, pResponse);
  }

  public void postAddItemToGiftlist(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {}

  public boolean handleUpdateGiftlistItems(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    if (validateGiftlistId(pRequest, pResponse)) {
      preUpdateGiftlistItems(pRequest, pResponse);
      if (!getFormError()) {
        try {
          for (Object o : getGiftlistManager().getGiftlistItems(getGiftlistId())) {
            String id = ((RepositoryItem) o).getRepositoryId();
            long quantity;
            try {
              quantity = getQuantity(id, pRequest, pResponse);
            } catch (NumberFormatException e) {
              continue;
            }
            if (quantity == QUANTITY_NOT_VALID) continue;
            if (quantity == 0 || Arrays.asList(getRemoveGiftitemIds()).contains(id)) {
              getGiftlistManager().removeItemFromGiftlist(getGiftlistId(), id);
            } else {
              getGiftlistManager().setGiftlistItemQuantityDesired(getGiftlistId(), id, quantity);
            }
          }
        } catch (CommerceException | RepositoryException e) {
          processException(e, "errorUpdatingGiftlistItems", pRequest, pResponse);
        }
      }
      if (!getFormError()) postUpdateGiftlistItems(pRequest, pResponse);
    }
    return checkFormRedirect(getUpdateGiftlistSuccessURL(), getUpdateGiftlistErrorURL(), pRequest, pResponse);
  }

  public void preUpdateGiftlistItems(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {}

  public void postUpdateGiftlistItems(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {}

  /** The quantity the request gives for pId (a SKU or gift item id), else the quantity property when set;
      QUANTITY_NOT_VALID when neither is, or it is negative; a value that is not a number is a NumberFormatException. */
  public long getQuantity(String pId, DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException, NumberFormatException {
    Object value = pRequest.getParameter(pId);
    long quantity = value != null ? Long.parseLong(value.toString().trim()) : getQuantity() > 0 ? getQuantity() : -1;
    return quantity < 0 ? QUANTITY_NOT_VALID : quantity;
  }

  /** As getQuantity, for a SKU sold in fractions. */
  public double getQuantityWithFraction(String pId, DynamoHttpServletRequest pRequest,
      DynamoHttpServletResponse pResponse) throws ServletException, IOException, NumberFormatException {
    Object value = pRequest.getParameter(pId);
    double quantity = value != null ? Double.parseDouble(value.toString().trim()) : getQuantity() > 0 ? getQuantity() : -1;
    return quantity < 0 ? QUANTITY_NOT_VALID : quantity;
  }

  // ---- helpers

  /** True when giftlistId names a gift list; otherwise a form exception. */
  protected boolean validateGiftlistId(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) {
    try {
      if (getGiftlistManager().getGiftlistTools().getGiftlist(getGiftlistId()) != null) return true;
    } catch (CommerceException e) {
      if (isLoggingError()) logError(e);
    }
    addFormException(new DropletException("No gift list " + getGiftlistId(), "invalidGiftlistId"));
    return false;
  }

  /** The exception as a form exception under pMsgKey. */
  protected void processException(Throwable pException, String pMsgKey, DynamoHttpServletRequest pRequest,
      DynamoHttpServletResponse pResponse) {
    if (isLoggingDebug()) logDebug(pException);
    addFormException(new DropletException(pException.getMessage(), pException, pMsgKey));
  }
}

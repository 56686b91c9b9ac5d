package atg.commerce.csr.search.textsearch;

import atg.commerce.csr.environment.CSREnvironmentTools;
import atg.multisite.access.SiteAccessException;
import atg.repository.RepositoryException;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.ServletUtil;
import atg.svc.agent.ui.AgentSearchRequestTracker;
import atg.svc.agent.ui.formhandlers.textsearch.SearchFormHandler;
import atg.textsearch.client.Field;
import atg.textsearch.client.SearchRequest;
import atg.textsearch.client.SearchResponse;
import atg.textsearch.client.SearchSession;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;

/**
 * Order Search Form Handler.
 * Can search by a combination of OrderID, firstName, lastName, email, containsSKU, orderStatus, submittedDate and postalCode.
 * <p>
 * This form handler is valueized to <i>orderSearchForm</i>.
 * <p>
 * All the Properties maintains state
 */
public class 
  OrderSearchFormHandler
  extends SearchFormHandler
{
  /** Class version string */
  public static String CLASS_VERSION =
	    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/search/textsearch/OrderSearchFormHandler.java#3 $$Change: 1174351 $";

  /**
   * This string and FALSE are the values stored in the tracker under the isAdvancedSearch key.
   */
  private static final String TRUE = "TRUE";
  private static final String FALSE = "FALSE";
  /**
   * This is the tracker key that afterSearch writes the address picker value to and that
   * handleClearForm resets.
   */
  private static final String ADDRESSPICKER = "addressPicker";
  /**
   * This is the tracker key for the advanced-search flag. It is written as TRUE or FALSE and reset
   * to null on clear.
   */
  private static final String ADVANCEDSEARCH = "isAdvancedSearch";
  /**
   * This is the index field name that the realm restriction is added under in beforeSearch.
   */
  private static final String PROFILE_REALM_INDEXED_TOKEN_PREFIX = "pfrm";
  /**
   * This token is sent in place of a realm id that is null in the agent's list.
   */
  private static final String DEFAULT_PROFILE_REALM_TOKEN_VALUE = "dft";
  /**
   * This is the field value used when the agent has no accessible realms, or when the realm lookup
   * throws.
   */
  private static final String ZERO_PROFILE_REALMS_ACCESSIBLE = "ZeroRealmsAccessible";
  private static final String EMPTY_STRING = "";

  //---------------------------------------------------------------------------
  // Property: MaxSearchResults Property:default to empty string
  //---------------------------------------------------------------------------

  /** The maximum number of search results to be returned from a search request. */
  private String mMaxSearchResults = "";

  /**
   * Set the MaxSearchResults property.
   * @param pMaxSearchResults the values to which to set the MaxSearchResults property.
   */
  public void setMaxSearchResults(String pMaxSearchResults) { mMaxSearchResults = pMaxSearchResults; }

  /**
   * Get the MaxSearchResults property.
   * @return the values to which the MaxSearchResults property is set.
   */
  public String getMaxSearchResults() { return mMaxSearchResults; }
  
  //---------------------------------------------------------------------------
  // Property: MaxSearchResultsPerPage Property:default to empty string
  //---------------------------------------------------------------------------
  
  /** The maximum number of search results to be shown per page in UI. */
  private String mMaxSearchResultsPerPage = "";
  
  /**
   * Set the MaxSearchResultsPerPage property.
   * @param pMaxSearchResultsPerPage the values to which to set the MaxSearchResultsPerPage property.
   */
  public void setMaxSearchResultsPerPage(String pMaxSearchResultsPerPage) { mMaxSearchResultsPerPage = pMaxSearchResultsPerPage; }

  /**
   * Get the MaxSearchResultsPerPage property.
   * @return the values to which the MaxSearchResultsPerPage property is set.
   */
  public String getMaxSearchResultsPerPage() { return mMaxSearchResultsPerPage; }
  
  /**
   * {@link #setAddressPicker(String)}
   * {@link #getAddressPicker()}
   */
  private String mAddressPicker = "";

  /**
   * Set the mAddressPicker property
   * @see #getAddressPicker()
   * @param addressPicker
   */
  public void setAddressPicker(String addressPicker) {
    mAddressPicker = addressPicker;
  }

  /**
   * Returns the current address picker setting
   * @see #setAddressPicker(String)
   * @return the current address picker setting
   */
  public String getAddressPicker() {
    return mAddressPicker;
  }

  /**
   * This defaults to false, so afterSearch records "FALSE" unless it is set before the search.
   */
  private boolean mIsAdvancedSearch = false;
  /**
   * {@link #setAdvancedSearch(boolean)}
   * {@link #isAdvancedSearch()}
   */
  public boolean isAdvancedSearch() {
    return mIsAdvancedSearch;
  }

  /**
   * Sets whether it is AdvancedSearch or not
   * @param pIsAdvancedSearch
   * @see #isAdvancedSearch()
   */
  public void setAdvancedSearch(boolean pIsAdvancedSearch) {
    mIsAdvancedSearch = pIsAdvancedSearch;
  }


  //---------------------------------------------------------------------------
  // Property: FirstNameProperty - default to empty string
  //---------------------------------------------------------------------------

  /** FirstNameProperty stores information in SearchRequestTracker under the "FirstName" key
   *  If it exists then FirstName property is put in the Search Summary,
   *  otherwise nothing is added.
   *  To add FirstName as a SearchRequest Field, use firstName property
   */
  private String mFirstNameProperty = "";
  
    
  /**
   * Set the FirstNameProperty property.
   * @param pFirstNameProperty the value to which to set the FirstNameProperty property.
   */
  public void setFirstNameProperty(String pFirstNameProperty) {
    mFirstNameProperty = pFirstNameProperty;
  }
    
  /**
   * Get the FirstNameProperty property.
   * @return the value to which the FirstNameProperty property is set.
   */
  public String getFirstNameProperty() {
    return mFirstNameProperty;
  }
  
  //---------------------------------------------------------------------------
  // Property: LastNameProperty - default to empty string
  //---------------------------------------------------------------------------

  /** LastNameProperty stores information in SearchRequestTracker under the "LastName" key
   *  If it exists then LastName property is put in the Search Summary,
   *  otherwise nothing is added.
   *  To add LastName as a SearchRequest Field, use lastName property
   */
  private String mLastNameProperty = "";

  /**
   * Set the LastNameProperty property.
   * @param pLastNameProperty the value to which to set the LastNameProperty property.
   */
  public void setLastNameProperty(String pLastNameProperty) {
    mLastNameProperty = pLastNameProperty;
  }

  /**
   * Get the LastNameProperty property.
   * @return the value to which the LastNameProperty property is set.
   */
  public String getLastNameProperty() {
    return mLastNameProperty;
  }
  
  // ---------------------------------------------------------------------------
  // Property: loginProperty default to empty string
  // ---------------------------------------------------------------------------

  /** loginProperty stores information in SearchRequestTracker under the "Login" key
   *  If it exists then login property is put in the Search Summary,
   *  otherwise nothing is added.
   *  To add login as a SearchRequest Field, use login property
   */
  private String mLoginProperty = "";
  
  /**
   * Set the LoginProperty property.
   * @param pLoginProperty the value to which to set the LoginProperty property.
   */
  public void setLoginProperty(String pLoginProperty) {
	  mLoginProperty = pLoginProperty;
  }
  
  /**
   * Get the LoginProperty property.
   * @return the value to which the LoginProperty property is set.
   */
  public String getLoginProperty() {
	  return mLoginProperty;
  }
  
  // ---------------------------------------------------------------------------
  // Property: EmailProperty default to empty string
  // ---------------------------------------------------------------------------

  /** EmailProperty stores information in SearchRequestTracker under the "Email" key
   *  If it exists then Email property is put in the Search Summary,
   *  otherwise nothing is added.
   *  To add Email as a SearchRequest Field, use email property
   */
  private String mEmailProperty = "";
  
  /**
   * Set the EmailProperty property.
   * @param pEmailProperty the value to which to set the EmailProperty property.
   */
  public void setEmailProperty(String pEmailProperty) {
	  mEmailProperty = pEmailProperty;
  }
  
  /**
   * Get the EmailProperty property.
   * @return the value to which the EmailProperty property is set.
   */
  public String getEmailProperty() {
	  return mEmailProperty;
  }


  //---------------------------------------------------------------------------
  // Property: OrderIdProperty - default to empty string
  //---------------------------------------------------------------------------

  /** OrderIdProperty stores information in SearchRequestTracker under the "orderid" key
   *  If it exists then OrderId property is put in the Search Summary,
   *  otherwise nothing is added.
   *  To add OrderId as a SearchRequest Field, use orderId property
   */
  private String mOrderIdProperty = "";

  /**
   * Set the OrderIdProperty property.
   * @param pOrderIdProperty the value to which to set the OrderIdProperty property.
   */
  public void setOrderIdProperty(String pOrderIdProperty) {
    mOrderIdProperty = pOrderIdProperty;
  }

  /**
   * Get the OrderIdProperty property.
   * @return the value to which the OrderIdProperty property is set.
   */
  public String getOrderIdProperty() {
    return mOrderIdProperty;
  }

  //---------------------------------------------------------------------------
  // Property: mContainsSKUProperty - default to empty string
  //---------------------------------------------------------------------------

  /** mContainsSKUProperty stores information in SearchRequestTracker under the "containsSKU" key
   *  If it exists then containsSKU property is put in the Search Summary,
   *  otherwise nothing is added.
   *  To add containsSKU as a SearchRequest Field, use containsSKU property
   */
  private String mContainsSKUProperty = "";

  /**
   * Set the ContainsSKUProperty property.
   * @param pContainsSKUProperty the value to which to set the ContainsSKUProperty property.
   */
  public void setContainsSKUProperty(String pContainsSKUProperty) {
    mContainsSKUProperty = pContainsSKUProperty;
  }

  /**
   * Get the ContainsSKUProperty property.
   * @return the value to which the ContainsSKUProperty property is set.
   */
  public String getContainsSKUProperty() {
    return mContainsSKUProperty;
  }


//---------------------------------------------------------------------------
// Property: OrderStatusProperty - default to empty string
//---------------------------------------------------------------------------

  /** OrderStatusProperty stores information in SearchRequestTracker under the "orderStatus" key
   *  If it exists then OrderStatus property is put in the Search Summary,
   *  otherwise nothing is added.
   *  To add OrderStatus as a SearchRequest Field, use orderStatus property
   */
  private String mOrderStatusProperty = "";

  /**
   * Set the OrderStatusProperty property.
   * @param pOrderStatusProperty the value to which to set the OrderStatusProperty property.
   */
  public void setOrderStatusProperty(String pOrderStatusProperty) {
    mOrderStatusProperty = pOrderStatusProperty;
  }

  /**
   * Get the OrderStatusProperty property.
   * @return the value to which the OrderStatusProperty property is set.
   */
  public String getOrderStatusProperty() {
    return mOrderStatusProperty;
  }

  //---------------------------------------------------------------------------
  // Property: SubmittedDateProperty - default to empty string
  //---------------------------------------------------------------------------

  /** SubmittedDateProperty stores information in SearchRequestTracker under the "submittedDate" key
   *  If it exists then SubmittedDate property is put in the Search Summary,
   *  otherwise nothing is added.
   *  To add SubmittedDate as a SearchRequest Field, use submittedDate property
   */
  private String mSubmittedDate = "";

  /**
   * Set the SubmittedDateProperty property.
   * @param pSubmittedDateProperty the value to which to set the SubmittedDateProperty property.
   */
  public void setSubmittedDateProperty(String pSubmittedDateProperty) {
    // This property is backed by mSubmittedDate, a field name without the Property suffix the
    // others use.
    mSubmittedDate = pSubmittedDateProperty;
  }

  /**
   * Get the SubmittedDateProperty property.
   * @return the value to which the SubmittedDateProperty property is set.
   */
  public String getSubmittedDateProperty() {
    return mSubmittedDate;
  }

  //---------------------------------------------------------------------------
  // Advanced Search Properties
  //---------------------------------------------------------------------------

  /** AdvancedFirstNameProperty stores information in SearchRequestTracker under the "AdvancedFirstName" key
   *  If it exists then AdvancedFirstName property is put in the Search Summary,
   *  otherwise nothing is added.
   *  To add AdvancedFirstName as a SearchRequest Field, use AdvancedFirstName property
   */
  private String mAdvancedFirstNameProperty = "";

  /**
   * Set the AdvancedFirstNameProperty property.
   * @param pAdvancedFirstNameProperty the value to which to set the AdvancedFirstNameProperty property.
   */
  public void setAdvancedFirstNameProperty(String pAdvancedFirstNameProperty) {
    mAdvancedFirstNameProperty = pAdvancedFirstNameProperty;
  }

  /**
   * Get the AdvancedFirstNameProperty property.
   * @return the value to which the AdvancedFirstNameProperty property is set.
   */
  public String getAdvancedFirstNameProperty() {
    return mAdvancedFirstNameProperty;
  }

  /** AdvancedLastNameProperty stores information in SearchRequestTracker under the "AdvancedLastName" key
   *  If it exists then AdvancedLastName property is put in the Search Summary,
   *  otherwise nothing is added.
   *  To add AdvancedLastName as a SearchRequest Field, use advancedLastName property
   */
  private String mAdvancedLastNameProperty = "";

  /**
   * Set the AdvancedLastNameProperty property.
   * @param pAdvancedLastNameProperty the value to which to set the AdvancedLastNameProperty property.
   */
  public void setAdvancedLastNameProperty(String pAdvancedLastNameProperty) {
    mAdvancedLastNameProperty = pAdvancedLastNameProperty;
  }

  /**
   * Get the AdvancedLastNameProperty property.
   * @return the value to which the AdvancedLastNameProperty property is set.
   */
  public String getAdvancedLastNameProperty() {
    return mAdvancedLastNameProperty;
  }

  /** AdvancedCountryProperty stores information in SearchRequestTracker under the "AdvancedCountryName" key
   *  If it exists then AdvancedCountryName property is put in the Search Summary,
   *  otherwise nothing is added.
   *  To add AdvancedCountryName as a SearchRequest Field, use advancedCountryName property
   */
  private String mAdvancedCountryProperty = "";

  /**
   * Set the AdvancedCountryProperty property.
   * @param pAdvancedCountryProperty the value to which to set the AdvancedCountryProperty property.
   */
  public void setAdvancedCountryProperty(String pAdvancedCountryProperty) {
    mAdvancedCountryProperty = pAdvancedCountryProperty;
  }

  /**
   * Get the AdvancedCountryProperty property.
   * @return the value to which the AdvancedCountryProperty property is set.
   */
  public String getAdvancedCountryProperty() {
    return mAdvancedCountryProperty;
  }

  /** AdvancedAddressLine1Property stores information in SearchRequestTracker under the "AdvancedAddressLine1Property" key
   *  If it exists then AdvancedAddressLine1 property is put in the Search Summary,
   *  otherwise nothing is added.
   *  To add AdvancedAddressLine1 as a SearchRequest Field, use advancedAddressLine1Property property
   */
  private String mAdvancedAddressLine1Property = "";

  /**
   * Set the AdvancedAddressLine1Property property.
   * @param pAdvancedAddressLine1Property the value to which to set the AdvancedAddressLine1Property property.
   */
  public void setAdvancedAddressLine1Property(String pAdvancedAddressLine1Property) {
    mAdvancedAddressLine1Property = pAdvancedAddressLine1Property;
  }

  /**
   * Get the AdvancedAddressLine1Property property.
   * @return the value to which the AdvancedAddressLine1Property property is set.
   */
  public String getAdvancedAddressLine1Property() {
    return mAdvancedAddressLine1Property;
  }

  /** AdvancedAddressLine2Property stores information in SearchRequestTracker under the "AdvancedAddressLine2" key
   *  If it exists then AdvancedAddressLine2 property is put in the Search Summary,
   *  otherwise nothing is added.
   *  To add AdvancedAddressLine2 as a SearchRequest Field, use advancedAddressLine2 property
   */
  private String mAdvancedAddressLine2Property = "";

  /**
   * Set the AdvancedAddressLine2Property property.
   * @param pAdvancedAddressLine2Property the value to which to set the AdvancedAddressLine2Property property.
   */
  public void setAdvancedAddressLine2Property(String pAdvancedAddressLine2Property) {
    mAdvancedAddressLine2Property = pAdvancedAddressLine2Property;
  }

  /**
   * Get the AdvancedAddressLine2Property property.
   * @return the value to which the AdvancedAddressLine2Property property is set.
   */
  public String getAdvancedAddressLine2Property() {
    return mAdvancedAddressLine2Property;
  }

  /** AdvancedCityProperty stores information in SearchRequestTracker under the "AdvancedCityProperty" key
   *  If it exists then AdvancedCity property is put in the Search Summary,
   *  otherwise nothing is added.
   *  To add AdvancedCity as a SearchRequest Field, use AdvancedCity property
   */
  private String mAdvancedCityProperty = "";

  /**
   * Set the AdvancedCityProperty property.
   * @param pAdvancedCityProperty the value to which to set the AdvancedCityProperty property.
   */
  public void setAdvancedCityProperty(String pAdvancedCityProperty) {
    mAdvancedCityProperty = pAdvancedCityProperty;
  }

  /**
   * Get the AdvancedCityProperty property.
   * @return the value to which the AdvancedCityProperty property is set.
   */
  public String getAdvancedCityProperty() {
    return mAdvancedCityProperty;
  }

  /** AdvancedStateProperty stores information in SearchRequestTracker under the " AdvancedStateProperty" key
   *  If it exists then AdvancedState property is put in the Search Summary,
   *  otherwise nothing is added.
   *  To add AdvancedState as a SearchRequest Field, use AdvancedState property
   */
  private String mAdvancedStateProperty = "";

  /**
   * Set the AdvancedStateProperty property.
   * @param pAdvancedStateProperty the value to which to set the AdvancedStateProperty property.
   */
  public void setAdvancedStateProperty(String pAdvancedStateProperty) {
    mAdvancedStateProperty = pAdvancedStateProperty;
  }

  /**
   * Get the AdvancedStateProperty property.
   * @return the value to which the AdvancedStateProperty property is set.
   */
  public String getAdvancedStateProperty() {
    return mAdvancedStateProperty;
  }


  /** AdvancedPostalCodeProperty stores information in SearchRequestTracker under the " AdvancedPostalCodeProperty" key
   *  If it exists then AdvancedPostalCode property is put in the Search Summary,
   *  otherwise nothing is added.
   *  To add AdvancedPostalCode as a SearchRequest Field, use AdvancedPostalCode property
   */
  private String mAdvancedPostalCodeProperty = "";

  /**
   * Set the AdvancedPostalCodeProperty property.
   * @param pAdvancedPostalCodeProperty the value to which to set the AdvancedPostalCodeProperty property.
   */
  public void setAdvancedPostalCodeProperty(String pAdvancedPostalCodeProperty) {
    mAdvancedPostalCodeProperty = pAdvancedPostalCodeProperty;
  }

  /**
   * Get the AdvancedPostalCodeProperty property.
   * @return the value to which the AdvancedPostalCodeProperty property is set.
   */
  public String getAdvancedPostalCodeProperty() {
    return mAdvancedPostalCodeProperty;
  }

  /** AdvancedPhoneProperty stores information in SearchRequestTracker under the "AdvancedPhoneProperty" key
   *  If it exists then AdvancedPhone property is put in the Search Summary,
   *  otherwise nothing is added.
   *  To add AdvancedPhone as a SearchRequest Field, use AdvancedPhone property
   */
  private String mAdvancedPhoneProperty = "";

  /**
   * Set the AdvancedPhoneProperty property.
   * @param pAdvancedPhoneProperty the value to which to set the AdvancedPhoneProperty property.
   */
  public void setAdvancedPhoneProperty(String pAdvancedPhoneProperty) {
    mAdvancedPhoneProperty = pAdvancedPhoneProperty;
  }

  /**
   * Get the AdvancedPhoneProperty property.
   * @return the value to which the AdvancedPhoneProperty property is set.
   */
  public String getAdvancedPhoneProperty() {
    return mAdvancedPhoneProperty;
  }

  /** PaymentGroupsProperty stores information in SearchRequestTracker under the "PaymentGroupsProperty" key
   *  If it exists then PaymentGroups property is put in the Search Summary,
   *  otherwise nothing is added.
   *  To add PaymentGroups as a SearchRequest Field, use paymentGroups property
   */
  private String mPaymentGroupsProperty = "";

  /**
   * Set the PaymentGroupsProperty property.
   * @param pPaymentGroupsProperty the value to which to set the PaymentGroupsProperty property.
   */
  public void setPaymentGroupsProperty(String pPaymentGroupsProperty) {
    mPaymentGroupsProperty = pPaymentGroupsProperty;
  }

  /**
   * Get the PaymentGroupsProperty property.
   * @return the value to which the PaymentGroupsProperty property is set.
   */
  public String getPaymentGroupsProperty() {
    return mPaymentGroupsProperty;
  }

  /** ShippingGroupsProperty stores information in SearchRequestTracker under the "ShippingGroupsProperty" key
   *  If it exists then ShippingGroups property is put in the Search Summary,
   *  otherwise nothing is added.
   *  To add ShippingGroups as a SearchRequest Field, use shippingGroups property
   */
  private String mShippingGroupsProperty = "";

  /**
   * Set the ShippingGroupsProperty property.
   * @param pShippingGroupsProperty the value to which to set the ShippingGroupsProperty property.
   */
  public void setShippingGroupsProperty(String pShippingGroupsProperty) {
    mShippingGroupsProperty = pShippingGroupsProperty;
  }

  /**
   * Get the ShippingGroupsProperty property.
   * @return the value to which the ShippingGroupsProperty property is set.
   */
  public String getShippingGroupsProperty() {
    return mShippingGroupsProperty;
  }
  
  //---------------------------------------------------------------------------
  // Property: CSREnvironmentTools 
  //---------------------------------------------------------------------------

  /**
   * The {@link atg.commerce.csr.environment.CSREnvironmentTools} this form handler will use.
   */
  protected CSREnvironmentTools mCSREnvironmentTools;

  /**
   * Set the {@code CSREnvironmentTools} 
   * @param pCSREnvironmentTools - CSREnvironmentTools to set
   */
  public void setCSREnvironmentTools(CSREnvironmentTools pCSREnvironmentTools) {
    mCSREnvironmentTools = pCSREnvironmentTools;
  }

  /**
   * Returns the {@code CSREnvironmentTools}
   * @return CSREnvironmentTools
   */
  public CSREnvironmentTools getCSREnvironmentTools() {
    return mCSREnvironmentTools;
  }
  
  //---------------------------------------------------------------------------
  /**
   * Extending SearchFormHandler method to add profile realms to SearchRequest.
   * When site access control is on, a field holding the realms the agent
   * has access to is appended to the request's existing fields.
   * @return the new SearchRequest object
   */
  //---------------------------------------------------------------------------
  @Override
  protected SearchRequest beforeSearch(SearchRequest pRequest, SearchSession pSession) {
    
    // The superclass hook runs first. Its return value is ignored, and all later changes are made
    // on pRequest.
    super.beforeSearch(pRequest, pSession);
    
    // CSREnvironmentTools must be configured, or this throws NullPointerException. With site
    // access control off, the request is returned untouched.
    if (getCSREnvironmentTools().isSiteAccessControlOn()) {
      //Creating new search field to add agent's accessible realms to search request.
      Field realmField = new Field();
      realmField.setName(PROFILE_REALM_INDEXED_TOKEN_PREFIX);
      realmField.setOp(Field.Op.STARTS);
      // This value is preset so that if the lookup below throws, the realm field is still added,
      // carrying the zero-realms token instead of being dropped.
      realmField.setValue(ZERO_PROFILE_REALMS_ACCESSIBLE);
      try {
        //Getting realms accessible by the current agent.
        List<String> realmIds = getCSREnvironmentTools().getCSRAgentTools().getAgentAccessibleRealmIds();
        
        String realmFieldValue = EMPTY_STRING;
        
        // A null list and an empty list are treated the same.
        if(null != realmIds && realmIds.size() > 0) {
          for (String realmId:realmIds) {
            // A comma goes before every id except the first. For example, ["r1", null, "r2"]
            // becomes "r1,dft,r2".
            if(!EMPTY_STRING.equals(realmFieldValue))
              realmFieldValue += ",";
            
            // Pass on the default realm token if realm is null 
            if(realmId==null){
              // A null realm id is sent as the default token so the list keeps one entry per
              // realm.
              realmId = DEFAULT_PROFILE_REALM_TOKEN_VALUE;
            }
            realmFieldValue += realmId;
          }
          realmField.setValue(realmFieldValue);
        }
        else {
          // realmFieldValue is still empty here, so the value is just the zero-realms token.
          realmFieldValue += ZERO_PROFILE_REALMS_ACCESSIBLE;
          realmField.setValue(realmFieldValue);
        }
      } catch (SiteAccessException sae) {
        // Lookup failures are only logged. The search goes on with the preset zero-realms value.
        if (isLoggingError()) {
          logError(sae);
        }
      } catch (RepositoryException re) {
        if (isLoggingError()) {
          logError(re);
        }
      }
      //Adding this new field to request object.
      Field[] fields = pRequest.getFields();
      if(null != fields) {
        // Existing fields keep their order and the realm field is appended last. For example, 2
        // fields become 3.
        Field[] updatedFields = Arrays.copyOf(fields, fields.length + 1);
        updatedFields[updatedFields.length - 1] = realmField;
        pRequest.setFields(updatedFields);
      } else {
        // With no prior fields, the realm field is the only one.
        pRequest.setFields(new Field[] { realmField });
      }
    }
    return pRequest;
  }
  
  /**
   * This method updates 'AgentSearchRequestTracker' with string key-value pairs 
   * such as addressPicker and isAdvancedSearch.
   */
  @Override
  protected SearchResponse afterSearch(SearchRequest pRequest,
          SearchResponse pResults, SearchSession pSession) {

      // The superclass hook runs first. Its return value is ignored, and pResults is returned
      // unchanged.
      super.afterSearch(pRequest, pResults, pSession);
      // afterSearch has no request parameter, so the tracker is resolved through the current
      // request.
      final DynamoHttpServletRequest request = ServletUtil.getCurrentRequest();
      final AgentSearchRequestTracker tracker = (AgentSearchRequestTracker) request
          .resolveName(getAgentSearchRequestTrackerPath());
      // The tracker entries are written only when the tracker resolves. Otherwise the search
      // result is still returned.
      if (null != tracker) {
          // The address picker is stored as it is, including the empty-string default.
          tracker.setProperty(ADDRESSPICKER, getAddressPicker());

          // The flag is stored as the string "TRUE" or "FALSE", not as a Boolean.
          tracker.setProperty(ADVANCEDSEARCH, isAdvancedSearch() ? TRUE : FALSE);
      }
      return pResults;

  }

  /**
   * This clears the tracker's response, chain token and the two keys written by afterSearch, then
   * delegates to the superclass.
   */
  @Override
  public boolean handleClearForm(
      DynamoHttpServletRequest pRequest,
      DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {

      final AgentSearchRequestTracker tracker = (AgentSearchRequestTracker) pRequest
          .resolveName(getAgentSearchRequestTrackerPath());

      if (null != tracker) {
          tracker.setSearchResponse(null);
          tracker.setRequestChainToken(null);
          // These keys are reset to null so a cleared form does not carry over the address picker
          // or advanced-search flag from the last search.
          tracker.setProperty(ADDRESSPICKER, null);
          tracker.setProperty(ADVANCEDSEARCH, null);
      }

      // The superclass clear runs whether or not the tracker resolved.
      return super.handleClearForm(pRequest, pResponse);
  }
}

package atg.commerce.csr.search.textsearch;

import atg.commerce.csr.environment.CSREnvironmentTools;
import atg.multisite.access.SiteAccessException;
import atg.repository.RepositoryException;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.svc.agent.ui.AgentSearchRequestTracker;
import atg.svc.agent.ui.formhandlers.textsearch.SearchFormHandler;
import atg.textsearch.client.Field;
import atg.textsearch.client.SearchRequest;
import atg.textsearch.client.SearchSession;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;

/**
 * Customer Search Form Handler.
 * Can search by a combination of firstname, lastname, login, email,
 * phone, and postal code.
 * <p>
 * This form handler is valueized to <i>profileSearchForm</i>.
 * <p>
 * FirstName, LastName, Login, Email, PhoneNumber, and PostalCode maintain state
 */
public class 
  CustomerSearchFormHandler
  extends SearchFormHandler
{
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
  // Property:CLASS_VERSION
  //---------------------------------------------------------------------------

  /** Class version string */
  public static String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/search/textsearch/CustomerSearchFormHandler.java#2 $$Change: 1174351 $";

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

  // ---------------------------------------------------------------------------
  // Property:PostalCodeProperty - default to empty string
  // ---------------------------------------------------------------------------

  /** PostalCodeProperty stores information in SearchRequestTracker under the "PostalCode" key.
   *  If it exists, then the PostalCode property is put in the Search Summary,
   *  otherwise nothing is added.
   *  To add PostalCode as a SearchRequest Field, use the postalcode property.
   */
  private String mPostalCodeProperty = "";
  
    /**
   * Set the PostalCodeProperty property.
   * @param pPostalCodeProperty the value to which to set the PostalCodeProperty property.
   */
  public void setPostalCodeProperty(String pPostalCodeProperty) {
    mPostalCodeProperty = pPostalCodeProperty;
  }
  
  /**
   * Get the PostalCodeProperty property.
   * @return the value to which the PostalCodeProperty property is set.
   */
  public String getPostalCodeProperty() {
    return mPostalCodeProperty;
  }

  // ---------------------------------------------------------------------------
  // Property: phoneNumberProperty - default to empty string
  // ---------------------------------------------------------------------------

  /** phoneNumberProperty stores information in SearchRequestTracker under the "PhoneNumber" key.
   *  If it exists, then the PhoneNumber property is put in the Search Summary,
   *  otherwise nothing is added.
   *  To add PhoneNumber as a SearchRequest Field, use the phone property.
   */
  private String mPhoneNumberProperty = "";

    /**
   * Set the PhoneNumberProperty property.
   * @param pPhoneNumberProperty the value to which to set the PhoneNumberProperty property.
   */
  public void setPhoneNumberProperty(String pPhoneNumberProperty) {
    mPhoneNumberProperty = pPhoneNumberProperty;
  }
  
  /**
   * Get the PhoneNumberProperty property.
   * @return the value to which the PhoneNumberProperty property is set.
   */
  public String getPhoneNumberProperty() {
    return mPhoneNumberProperty;
  }
  
  //---------------------------------------------------------------------------
  // Property:realmProperty - default to empty string
  //---------------------------------------------------------------------------
  
  /**
   * {@link #setRealmProperty(String)}
   * {@link #getRealmProperty()}
   */
  private String mRealmProperty = "";
  
  /**
   * Get the Realm Property.
   * 
   * @return String - the realm property value
   */
  public String getRealmProperty ()
  {
    return mRealmProperty;
  }

  /**
   * Set the Realm Property.
   * 
   * @param pRealmProperty - the realm property value to set
   */
  public void setRealmProperty (String pRealmProperty)
  {
     mRealmProperty = pRealmProperty;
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
  
  //-------------------------------------------------------------------------
  /**
   * This method clears the search response and request chain token in the
   * searchrequesttracker object, then delegates to super for invoking Clear Search Form.
   * @param pRequest 
   * @param pResponse 
   * @return boolean
   */
  //-------------------------------------------------------------------------
  @Override
  public boolean handleClearForm(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
          throws ServletException, IOException {
    // A missing tracker yields null, which is handled below.
    AgentSearchRequestTracker searchRequestTracker = (AgentSearchRequestTracker) pRequest
      .resolveName(getAgentSearchRequestTrackerPath(), false);
    // super.handleClearForm runs in both branches. The tracker is only cleared when it resolved.
    if (searchRequestTracker == null) {
      return super.handleClearForm(pRequest, pResponse);
    }
    else{
      // The stored response and chain token are cleared before the superclass clears the form.
      searchRequestTracker.setSearchResponse(null);
      searchRequestTracker.setRequestChainToken(null);
    }
    return super.handleClearForm(pRequest, pResponse);
  }
}

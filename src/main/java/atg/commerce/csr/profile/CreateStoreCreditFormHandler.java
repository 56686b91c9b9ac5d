package atg.commerce.csr.profile;

import atg.commerce.CommerceException;
import atg.commerce.claimable.ClaimableException;
import atg.commerce.claimable.ClaimableManager;
import atg.commerce.csr.events.CSRAgentMessagingTools;
import atg.commerce.csr.util.CSRAgentTools;
import atg.core.util.StringUtils;
import atg.droplet.DropletException;
import atg.droplet.DropletFormException;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.service.dynamo.LangLicense;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.svc.agent.environment.EnvironmentTools;
import atg.userprofiling.Profile;
import atg.userprofiling.ProfileForm;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.transaction.Transaction;

/**
 * This class provides methods to create store credit for a profile.
 */
public class CreateStoreCreditFormHandler extends ProfileForm {
    /**
     * Class version string
     */
    public static String CLASS_VERSION =
            "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/profile/CreateStoreCreditFormHandler.java#3 $$Change: 1174351 $";

    /**
     * This bundle is loaded once, at class initialization, with the licensed default locale. A
     * missing key makes getString throw MissingResourceException.
     */
    protected static final String PROFILEFORMRESOURCES =
            "atg.commerce.csr.profile.UserResources";

    static ResourceBundle sBundle =
            ResourceBundle.getBundle(PROFILEFORMRESOURCES, LangLicense.getLicensedDefault());

    static final String MSG_NO_CLAIMABLE_MANAGER = "noClaimableManager";
    static final String MSG_ERROR_STORE_CREDIT_AMOUNT =
            "errorStoreCreditAmount";
    static final String MSG_ERROR_STORE_CREDIT_AMOUNT_NUMBER =
            "errorStoreCreditAmountNumber";
    static final String MSG_ERROR_NO_PROFILE = "errorStoreCreditProfile";
    static final String MSG_ERROR_STORE_CREDIT_NOT_CREATED =
            "errorStoreCreditNotCreated";
    static final String MSG_ERROR_STORE_CREDIT_AMOUNT_LESS_THAN_OR_EQUAL_TO_ZERO =
            "errorStoreCreditAmountLessThanOrEqualToZero";

    /**
     * Property : AgentProfile
     */
    Profile mAgentProfile;

    /**
     * Returns property AgentProfile
     **/
    public Profile getAgentProfile() {
        return mAgentProfile;
    }

    /**
     * Sets property AgentProfile
     **/
    public void setAgentProfile(Profile pAgentProfile) {
        mAgentProfile = pAgentProfile;
    }

    /**
     * This property is used to indicate whether or not the formhandler needs to
     * send agent events
     */
    boolean mSendAgentEvents = true;

    /**
     * This property is used to set the property of sending agent events
     **/
    public void setSendAgentEvents(boolean pSendAgentEvents) {
        mSendAgentEvents = pSendAgentEvents;
    }


    /**
     * This property is used to get the property of sending agent events
     **/
    public boolean isSendAgentEvents() {
        return mSendAgentEvents;
    }


    /**
     * This property is used to hold CSRAgentMessagingTool component
     **/
    CSRAgentMessagingTools mAgentMessagingTools;

    /**
     * This method is used to set the CSRAgentMessagingTool component
     **/
    public void setAgentMessagingTools(CSRAgentMessagingTools pAgentMessagingTools) {
        mAgentMessagingTools = pAgentMessagingTools;
    }

    /**
     * This method is used to get the CSRAgentMessagingTool component
     **/
    public CSRAgentMessagingTools getAgentMessagingTools() {
        return mAgentMessagingTools;
    }


    /**
     * This property contains the claimable manager component
     **/
    ClaimableManager mClaimableManager;

    /**
     * This method is used to set the claimable manager component
     **/
    public void setClaimableManager(ClaimableManager pClaimableManager) {
        mClaimableManager = pClaimableManager;
    }

    /**
     * This method is used to get the claimable manager component
     **/
    public ClaimableManager getClaimableManager() {
        return mClaimableManager;
    }

    /**
     * Property : csrAgentTools
     */
    protected CSRAgentTools mCSRAgentTools;

    /**
     * @beaninfo description: csrAgentTools
     */
    public void setCSRAgentTools(CSRAgentTools pCSRAgentTools) {
        mCSRAgentTools = pCSRAgentTools;
    }

    /**
     * @beaninfo description: csrAgentTools
     */
    public CSRAgentTools getCSRAgentTools() {
        return mCSRAgentTools;
    }

    /**
     * This property holds all the values in the form.
     **/
    HashMap mEditValue = new HashMap();

    /**
     * This property is used to get all the values of the form.
     **/
    public Map getEditValue() {
        // Returns the live map, not a copy. The handler reads amount and comments from it and
        // writes storeCreditId back into it.
        return mEditValue;
    }

    /**
     * This property is the customer profile for whom store credit is created.
     */
    Profile mProfile;

    /**
     * This method is used to set the customer profile which is extracted from the request by
     * handle methods.
     **/
    public void setProfile(Profile pProfile) {
        mProfile = pProfile;
    }

    /**
     * This method is used to get the customer profile.
     **/
    public Profile getProfile() {
        return mProfile;
    }

    /**
     * If not set, this method returns the selected profile repository id
     *
     * @return profile repository id
     **/
    @Override
    public String getRepositoryId() {

        // When no id was set, this falls back to the customer profile's id. It stores that id with
        // setRepositoryId, so later calls return the same value.
        String id = super.getRepositoryId();

        if (StringUtils.isEmpty(id)) {
            id = ((Profile)getProfile()).getRepositoryId();
            setRepositoryId(id);
        }

        return id;
    }

    /**
     * <p>
     * Handles the creation of store credits. Called by the special 'createStoreCredit'
     * tag. In this method, the registered ClaimableManager component is used
     * to create the store credit.  Only a positive monetary amount and a profile is
     * required.</p>
     *
     * @param pRequest http request servlet
     * @param pResponse http response servlet
     * @return true if processing successful
     **/
    public boolean handleCreateStoreCredit(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
            throws ServletException, IOException {

        if (isLoggingDebug()) {
            logDebug("In handleCreateStoreCredit");
        }

        Transaction tr = null;
        try {
            // The finally block commits tr whenever it is non-null, on every exit: early returns,
            // thrown ServletException and the normal return.
            tr = ensureTransaction();
            RepositoryItem storeCredit;
            ClaimableManager cm = getClaimableManager();

            // A missing ClaimableManager is a configuration error, so it is thrown rather than
            // added to the form errors.
            if (cm == null) {
                throw new ServletException(sBundle.getString(MSG_NO_CLAIMABLE_MANAGER));
            }

            String profileId = getRepositoryId();

            // A missing profile id only records a form error. Checking goes on, so amount errors
            // are reported in the same pass.
            if ((profileId == null) || (profileId.trim().length() == 0)) {
                if (isLoggingDebug()) {
                    logDebug("Amount is null");
                }

                addFormException(new DropletFormException(sBundle.getString(MSG_ERROR_NO_PROFILE),
                        MSG_ERROR_NO_PROFILE));
            }

            HashMap values;
            /** extract values from the form */
            values = (HashMap)getEditValue();

            // This stays 0 when the amount is missing or unparsable. Those paths have already
            // added an error, so the first redirect check stops before 0 reaches
            // validateStoreCreditAmount.
            double storeCreditAmount = 0;
            String amount = (String)values.get("amount");
            if ((amount == null) || (amount.trim().length() == 0)) {
                if (isLoggingDebug()) {
                    logDebug("Amount is null");
                }

                addFormException(new DropletFormException(sBundle.getString(MSG_ERROR_STORE_CREDIT_AMOUNT),
                        (getAbsoluteName() + "editValue.amount"),
                        MSG_ERROR_STORE_CREDIT_AMOUNT));
            }
            else {
                try {
                    // Leading and trailing whitespace and exponent forms are accepted. For
                    // example, " 12.50 " gives 12.5 and "1e2" gives 100.0.
                    storeCreditAmount = Double.parseDouble(amount);
                }
                catch (NumberFormatException e) {
                    addFormException(new DropletFormException(sBundle.getString(MSG_ERROR_STORE_CREDIT_AMOUNT_NUMBER),
                            (getAbsoluteName() + "editValue.amount"),
                            MSG_ERROR_STORE_CREDIT_AMOUNT_NUMBER));
                }
            }

            // Stop if the form values failed validation
            if (!checkFormRedirect(null, getUpdateErrorURL(), pRequest, pResponse)) {
                // This return is taken when the profile id or the amount text failed; the range
                // check below never runs.
                return false;
            }


            // The range is checked only after parsing has succeeded. For example, "0" or "-5" adds
            // the less-than-or-equal-to-zero error.
            validateStoreCreditAmount(profileId, storeCreditAmount);

            if (!checkFormRedirect(null, getUpdateErrorURL(), pRequest, pResponse)) {
                // This second check can only be triggered by the range error added just above.
                return false;
            }

            try {
                // First create the store credit
                storeCredit = (MutableRepositoryItem)cm.createClaimableStoreCredit();

                // If the manager returns null, this is reported as not created; no profile comment
                // or agent event is produced.
                if (storeCredit == null) {
                    addFormException(new DropletFormException(sBundle.getString(MSG_ERROR_STORE_CREDIT_NOT_CREATED),
                            MSG_ERROR_STORE_CREDIT_NOT_CREATED));
                }
                else {
                    // Initialize the store credit with the attributes necessary for it
                    // to belong to the given profile.
                    cm.initializeClaimableStoreCredit((MutableRepositoryItem)storeCredit,
                            storeCreditAmount, storeCreditAmount, profileId, null);

                    // Need to pass the new store credit to the JSP page.
                    String storeCreditId = storeCredit.getRepositoryId();
                    values.put("storeCreditId", storeCredit.getRepositoryId());

                    // create profile comment
                    String comments = (String)(getEditValue().get("comments"));
                    // A comment is written only if it has visible text; a whitespace-only comment
                    // is dropped.
                    if (!StringUtils.isBlank(comments)){
                        getCSRAgentTools().createProfileComment(getRepositoryId(),
                                getAgentProfile().getDataSource(), comments);
                    }
                    
                    // send agent event
                    getAgentMessagingTools().sendIssueStoreCreditEvent(this.getRepositoryId(), storeCreditId, storeCreditAmount, getTicketId());

                }
            }
            catch (RepositoryException re) {
                if (isLoggingDebug()) {
                    logDebug("RepositoryException = " + re.toString());
                }

                // Repository, claimable and commerce failures all become form errors carrying the
                // exception's localized message, so the final check routes to the error URL.
                addFormException(new DropletException(re.getLocalizedMessage(), re));
            }
            catch (ClaimableException cle) {
                if (isLoggingDebug()) {
                    logDebug("ClaimableException = " + cle.toString());
                }

                addFormException(new DropletException(cle.getLocalizedMessage(), cle));
            }
            catch (CommerceException coe) {
                if (isLoggingDebug()) {
                    logDebug("CommerceException = " + coe.toString());
                }

                addFormException(new DropletException(coe.getLocalizedMessage(), coe));
            }

            // The success URL is used only if nothing in the whole handler added a form exception.
            return checkFormRedirect(getUpdateSuccessURL(), getUpdateErrorURL(), pRequest, pResponse);
        }
        finally {
            if (tr != null) {
                commitTransaction(tr);
            }
        }
    }


    /**
     * Adds a DropletFormException if the form amount does not pass validation.
     *
     * @param pProfileId the profile id for which this store credit will be created
     * @param pAmount the amount of this store credit
     */
    protected void validateStoreCreditAmount(String pProfileId, double pAmount)
    {
        // Zero is rejected along with negative amounts. For example, 0.00 fails and 0.01 passes.
        if (pAmount <= 0) {
            addFormException(new DropletFormException(
                    sBundle.getString(MSG_ERROR_STORE_CREDIT_AMOUNT_LESS_THAN_OR_EQUAL_TO_ZERO),
                    MSG_ERROR_STORE_CREDIT_AMOUNT_LESS_THAN_OR_EQUAL_TO_ZERO));
        }
    }

    public String getTicketId () {
        // The ticket id comes from the agent's active environment, not from the form.
        EnvironmentTools envTools = EnvironmentTools.getInstance();
        return envTools.getActiveTicketId();
    }
}

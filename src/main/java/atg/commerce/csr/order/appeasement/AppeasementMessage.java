package atg.commerce.csr.order.appeasement;

import atg.commerce.csr.appeasement.Appeasement;
import atg.commerce.messaging.CommerceMessageImpl;
import atg.repository.RepositoryItem;

/**
 * A commerce message that carries an appeasement, its update type and the customer profile.
 */

public class AppeasementMessage extends CommerceMessageImpl {

	/**
	 * Class version string
	 */
	public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/appeasement/AppeasementMessage.java#2 $$Change: 1180288 $";

	//---------------------------------------------------------------------------
	// Data fields
	//---------------------------------------------------------------------------

	
	static final long serialVersionUID = 0L;

	/**
	 * The string value for the AppeasementMessage subtype updateType property that indicates that the
	 * Appeasement was submitted.
	 */
	public static final String SUBMITTED = "submitted";

	/**
	 * The string value for the AppeasementMessage subtype updateType property that indicates that the
	 * Appeasement message was processed.
	 */
	public static final String PROCESSED = "processed";
	
	/**
	 * The message type.
	 */
	public static final String TYPE = "atg.commerce.csr.order.appeasement.AppeasementMessage";
	
	/**
	 * The submitted appeasement.
	 */
	private Appeasement mAppeasement = null;
	/**
	 * Null until set. The message never creates or copies the appeasement itself.
	 */
	public Appeasement getAppeasement() {
		return mAppeasement;
	}
	public void setAppeasement(Appeasement pAppeasement) {
		mAppeasement = pAppeasement;
	}

	/**
	 * The update type of the AppeasementMessage.
	 */
	private String mUpdateType = null;
	public String getUpdateType() {
		return mUpdateType;
	}
	/**
	 * Expected to be SUBMITTED or PROCESSED, but nothing here checks this. Any string, including
	 * null, is stored as given.
	 */
	public void setUpdateType(String pUpdateType) {
		mUpdateType = pUpdateType;
	}
	
	/**
	 * The customer profile.
	 */
	private RepositoryItem mCustomerProfile = null;
	public RepositoryItem getCustomerProfile() {
		return mCustomerProfile;
	}
	public void setCustomerProfile(RepositoryItem pCustomerProfile) {
		mCustomerProfile = pCustomerProfile;
	}
		
	/**
	 * The type is fixed for every instance and does not depend on the appeasement, update type or
	 * profile that the message carries.
	 */
	@Override
	public String getType() {
		return TYPE;
	}
}

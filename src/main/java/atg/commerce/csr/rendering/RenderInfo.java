package atg.commerce.csr.rendering;

import java.util.HashMap;
import java.util.Map;

/**
 * This class represents a component rendering object that captures business logic configured/cached values for 
 * generating urls, and for markers within the HTML that get replaced by the 
 * Api with values found at call time.
 * 
 * <p>This class is concrete as it is meant to store data from the RenderUtil API
 * <p>
 * 
 */
public class RenderInfo { 
	
	public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/rendering/RenderInfo.java#3 $$Change: 1174351 $";
	
	/** 
	 * @beaninfo description: The ID of this object. 
	 */
	private String mId;

	/** 
	 * @beaninfo description: The URL that generates a rendering for the object. 
	 */
	private String mUrl;
	
	/** 
	 * @beaninfo description: The context root and host name of the server which displays rendering. 
	 */	
	private String mContextRoot; 	
	
	/** 
	 * @beaninfo description: Options used by businesss logic to specify which rendering instructions to use. 
	 */	
	private Map mRuleOptions = new HashMap();
	
	/**
	 * @beaninfo description: Options specified on the server to configure various page specific display requirements
	 */
	private Map mPageOptions = new HashMap();
	

	/**
	 * return the id. 
	 * @return the id
	 */
	public String getId() {
		return mId;
	}

	/**
	 * set the id.
	 * @param pId the id to set
	 */
	public void setId(String pId) {
		// No check is made, and id, url and context root stay null until set.
		mId = pId;
	}

	/**
	 * get the URL for this rendering object.
	 * @return the url
	 */
	public String getUrl() {
		return mUrl;
	}

	/**
	 * set the url for this rendering object.
	 * @param pUrl the url to set
	 */
	public void setUrl(String pUrl) {
		mUrl = pUrl;
	}

	/**
	 * Set the rule options.  Rule options are provided by the servlet to specify 
	 * the rendering requirement.  Options can represent properties of a particular object, or generic arbitrary
	 * metadata such as a key used to specify which set of rendering configuration to use.  
	 * 
	 * This method is usually invoked by a droplet but may be invoked by other servlet code before the 
	 * getRender() method is invoked.
	 * 
	 * @param pRuleOptions the ruleOptions to set
	 */
	public void setRuleOptions(Map pRuleOptions) {
		// The map is stored by reference, not copied, so later changes by the caller show through.
		// Passing null replaces the empty default, and getRuleOptions then returns null.
		mRuleOptions = pRuleOptions;
	}

	/**
	 * get the ruleOptions
	 * @return the ruleOptions
	 */
	public Map getRuleOptions() {
		// Returns the live map; entries added by a caller change this object.
		return mRuleOptions;
	}

	/**
	 * set the page rendering options.  Page options are specified on the server to configure various 
	 * page specific display requirements.  
	 * 
	 * This property is usually set by code found within a droplet but may be invoked by other servlet code 
	 * before the getRender() method is invoked.
	 * 
	 * @param pPageOptions the pageOptions to set
	 */
	public void setPageOptions(Map pPageOptions) {
		// The same rules apply as for setRuleOptions: the map is stored by reference, and null
		// replaces the empty default.
		mPageOptions = pPageOptions;
	}

	/**
	 * get the pageOptions
	 * @return the pageOptions
	 */
	public Map getPageOptions() {
		// Returns the live map, not a copy.
		return mPageOptions;
	}

	/**
	 * Get the context root (webapp root context) and host name of the server which displays rendering
	 * @return the context root
	 */
	public String getContextRoot() {
		return mContextRoot;
	}

	/**
	 * Pass a context root (webapp root context) and host name of the server which the 
	 * rendering is being generated for.
	 * 
	 * @param pContextRoot the context root to set
	 */
	public void setContextRoot(String pContextRoot) {
		mContextRoot = pContextRoot;
	}
}

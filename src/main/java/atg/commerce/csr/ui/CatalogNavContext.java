package atg.commerce.csr.ui;

import atg.commerce.csr.util.CSRConfigurator;
import atg.core.util.ResourceUtils;
import atg.core.util.StringUtils;
import atg.repository.RepositoryItem;
import atg.svc.agent.ui.NavContext;

import java.text.MessageFormat;

/**
 * When custom catalogs are on, the label names the current catalog through a resource pattern.
 * Otherwise it falls back to the base label.
 */
public class CatalogNavContext extends NavContext {

    public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/ui/CatalogNavContext.java#3 $$Change: 1174351 $";
    
	//---------------------------------------- 
	/** Catalog Property **/
	protected static final String CATALOG_PROPERTY = "catalog";

	//---------------------------------------- 
	/** CSR Configurator **/
	protected CSRConfigurator mCSRConfigurator;
	/**
	 * sets the csr configuator
	 * @param pCSRConfigurator
	 */
	public void setCSRConfigurator(CSRConfigurator pCSRConfigurator) { mCSRConfigurator = pCSRConfigurator; }
	/**
	 * gets the csr configurator
	 * @return the csr configurator
	 */	
	public CSRConfigurator getCSRConfigurator() { return mCSRConfigurator; }
	
	protected String mCustomCatalogLabelResourceKey;
	
	public String getCustomCatalogLabelResourceKey() { return mCustomCatalogLabelResourceKey; }
	public void setCustomCatalogLabelResourceKey(String pCustomCatalogLabelResourceKey) {
		mCustomCatalogLabelResourceKey = pCustomCatalogLabelResourceKey;
	}	
	
	
    /** Cached catalog label with placeholder in format it is used in resources */
    protected String mCustomCatalogLabel;
    
    /**
     * Returns catalog label with placeholder in format it is used in resources
     * @return the catalog label pattern
     */
    protected String getCustomCatalogLabel() {
    	// The pattern is resolved once and then reused. If the lookup yields null, nothing is
    	// cached and the lookup is retried on the next call.
    	if(mCustomCatalogLabel == null) {
    		mCustomCatalogLabel = ResourceUtils.getUserMsgResource(getCustomCatalogLabelResourceKey(), null, getResourceBundle());
    	}
    	return mCustomCatalogLabel;
    }	
	
// --------------------------------------------     

    /**
	  * returns the appropriate catalog label
	  * 
	  * @return the catalog label
	  **/
	public String getLabel() {

		String label = null;

		if (getCSRConfigurator().isCustomCatalogs()){
			// The environment object stored under "currentCatalog" must be a RepositoryItem or
			// this cast fails.
			RepositoryItem currentCatalog = (RepositoryItem) getEnvironmentTools().getEnvironmentObject("currentCatalog");

			if (currentCatalog != null){        
				String displayName = currentCatalog.getItemDisplayName();
				// The resource key must resolve to a pattern. For example, "Catalog: {0}" with
				// display name "Spring" gives "Catalog: Spring".
				label = MessageFormat.format(getCustomCatalogLabel(), displayName);
			}
		}

		// A null or empty label, such as with custom catalogs off or no current catalog, falls
		// back to the base label.
		if (StringUtils.isEmpty(label)) {
			// If we don't know what catalog we're dealing with, use the default
			// behavior.
			label = super.getLabel();
		}

		return label;
	}
}

package atg.commerce.csr.ui;

import atg.repository.RepositoryItem;
import atg.svc.agent.ui.NavAction;

import java.text.MessageFormat;

/**
 * Represents one catalog in the add or change catalog dropdown. The label is the catalog's display
 * name, and the function call fills {0} of the change template with the catalog's repository id.
 */
public class CatalogNavAction  extends NavAction {

    public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/ui/CatalogNavAction.java#3 $$Change: 1174351 $";

    //--------------------------------------------
    /** Catalog Property to embed in page */
    protected RepositoryItem mCatalog;

    public RepositoryItem getCatalog() { return mCatalog; }
    public void setCatalog(RepositoryItem pCatalog) { mCatalog  = pCatalog; }

    //--------------------------------------------
    /** Change Catalog Javascript Template Property */
    protected String mChangeCatalogJavaScriptTemplate;

    public String getChangeCatalogJavaScriptTemplate() { return mChangeCatalogJavaScriptTemplate; }
    public void setChangeCatalogJavaScriptTemplate(String pChangeCatalogJavaScriptTemplate) {
        mChangeCatalogJavaScriptTemplate  = pChangeCatalogJavaScriptTemplate;
    }
    
    //--------------------------------------------
	/** this will hold the catalog name value */
	protected String mCatalogName;
	
	/**
	 * gets the catalog name
	 * @return the catalog name
	 */
	public String getCatalogName(){
		// The display name is read once and cached. A later setCatalog call does not reset it, so
		// the label keeps the first catalog's name. The catalog must be non-null by the first
		// call.
		if(mCatalogName == null){
			mCatalogName = this.getCatalog().getItemDisplayName();
		}
		return mCatalogName;
	}
	
	
	//--------------------------------------------
	//----------------------------------------  
	/**
	*
	* Constructs a new CatalogNavAction with the given catalog
	* 
	**/
	public CatalogNavAction(RepositoryItem pCatalog) {
		super();
		this.setCatalog(pCatalog);
	}


	//---------------------------------------- 
	/**
	*
	* Returns the value we will use for the label which represents a catalog in the add or change dropdown
	* @return a localized string representing a catalog in the dropdown
	* 
	**/
    public String getLabel() {
    	return getCatalogName();
    }	
	
	//---------------------------------------- 
	/**
	 * Gets the java script function call.
	 *
	 * @return the java script function call
	 * 
	 * @see atg.svc.agent.ui.NavAction#getJavaScriptFunctionCall()
	 */
    public String getJavaScriptFunctionCall(){
    	RepositoryItem catalog = getCatalog();
		// Not cached, so each call formats again. MessageFormat drops single quotes unless they
		// are doubled, so a template needs ''{0}'' to emit '<id>' around the id.
		String javascript = MessageFormat.format(getChangeCatalogJavaScriptTemplate(), catalog.getRepositoryId());
		return javascript;
    }
	
}

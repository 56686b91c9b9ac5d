package atg.commerce.csr.ui;

import atg.commerce.csr.catalog.CatalogConfigurator;
import atg.commerce.csr.util.CSRConfigurator;
import atg.core.i18n.LocaleTools;
import atg.repository.RepositoryItem;
import atg.service.util.SortArray;
import atg.svc.agent.ui.NavAction;
import atg.svc.agent.ui.NavActionFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Builds one CatalogNavAction per custom catalog, sorted by display name in the user's locale.
 * Each action shares this factory's environment tools and template.
 */
public class CatalogNavActionFactory extends NavActionFactory {

    public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/ui/CatalogNavActionFactory.java#3 $$Change: 1174351 $";

	//---------------------------------------- 
	/** CSR Configurator **/
	protected CSRConfigurator mCSRConfigurator;
	/**
	 * sets the csr configurator
	 * @param pCSRConfigurator
	 */
	public void setCSRConfigurator(CSRConfigurator pCSRConfigurator) { mCSRConfigurator = pCSRConfigurator; }
	/**
	 * Gets the csr configurator object
	 * @return the csr configurator object
	 */
	public CSRConfigurator getCSRConfigurator() { return mCSRConfigurator; }

	//---------------------------------------- 
	/** CatalogConfigurator **/
	protected CatalogConfigurator mCatalogConfigurator;

	/**
	 * get the catalog configurator object
	 * @return the catalog configration object
	 */
	public CatalogConfigurator getCatalogConfigurator() { return mCatalogConfigurator; }
	/**
	 * sets the catalog configurator object
	 * @param pCatalogConfigurator
	 */
	public void setCatalogConfigurator(CatalogConfigurator pCatalogConfigurator) { mCatalogConfigurator = pCatalogConfigurator; }

	//---------------------------------------   
	/**
	 * The javascript template to use to update the page. MessageFormat is used, so parameters are positional: {0} = CatalogId
	 */
	protected String mChangeCatalogJavaScriptTemplate = "atg.commerce.csr.catalog.selectCatalog(''{0}'');";
	
	/**
	 * MessageFormat turns the doubled quotes of the default into literal quotes. For example, id
	 * "cat10" yields atg.commerce.csr.catalog.selectCatalog('cat10');
	 */
	public String getChangeCatalogJavaScriptTemplate() { return mChangeCatalogJavaScriptTemplate; }
	public void setChangeCatalogJavaScriptTemplate(String pChangeCatalogJavaScriptTemplate) {
		mChangeCatalogJavaScriptTemplate  = pChangeCatalogJavaScriptTemplate;
	}
	
	//----------------------------------------    
	/**
	 * Get an alphabetically sorted list of catalogs to show in the dropdown.
	 * @return the sorted catalogs
	 */
	protected RepositoryItem[] getCatalogs(){

		List<RepositoryItem> catalogs = new ArrayList <RepositoryItem>();
		
		// Catalogs are listed only when custom catalogs are on. If they are off, or the configured
		// list is null or empty, an empty array is sorted and no actions result.
		if (getCSRConfigurator().isCustomCatalogs()){
			List customCatalogs = getCatalogConfigurator().getCustomCatalogs();
			if  ((customCatalogs != null) && (customCatalogs.size() > 0)){
				//we found at least one catalog
				catalogs.addAll(customCatalogs);
			}
		}	

		RepositoryItem[] sortedCatalogs = doSortCatalogs(catalogs);
	
		return sortedCatalogs;
	}
// ----------------------------------------	
	
	/**
	 * sort list of catalogs by getItemDisplayName()
	 * @param pCatalogs
	 * @return the sorted catalogs
	 */
	protected RepositoryItem[] doSortCatalogs(List pCatalogs){
		LocaleTools localeTools = LocaleTools.getInstance();		
		Locale userLocale = localeTools.getUserLocaleHelper().getLocale();
		
		// The raw custom list is copied unchecked. Any element that is not a RepositoryItem fails
		// here with ArrayStoreException rather than at addAll.
		RepositoryItem[] sortedCatalogs = (RepositoryItem[]) (RepositoryItem[]) pCatalogs.toArray(new RepositoryItem[pCatalogs.size()]);
		
		SortArray sortArray = new SortArray();
		sortArray.setInputArray(sortedCatalogs);
		sortArray.setLocale(userLocale);
		// Sorts ascending on the same display name the labels show, with the user's locale for
		// ordering. This keeps the dropdown order consistent with the visible text.
		sortArray.setSortProperties(new String[]{"itemDisplayName"});
		sortArray.setSortDirections("+");
		
		sortedCatalogs = (RepositoryItem[]) (RepositoryItem[]) sortArray.getOutputArray();
		return sortedCatalogs;
	}
	
	//----------------------------------------
	/**
	 * generates navaction from existing catalogs
	 * @param pCatalogs
	 * @return the generated nav actions
	 */
	protected List<NavAction> generateNavActionsFromCatalogs(RepositoryItem[] pCatalogs) {

		// Actions keep the sorted order of the input array.
		List<NavAction> navActions = new ArrayList<NavAction>(pCatalogs.length);

		for (int i = 0; i < pCatalogs.length; i++) {
			RepositoryItem catalog = pCatalogs[i];
			CatalogNavAction action = createCatalogNavAction(catalog);
			navActions.add(action);
		}

		return navActions;
	}

	//----------------------------------------  
	/**
	 * instantiate a catalognavaction 
	 * @param pCatalog
	 * @return the new nav action
	 */
	protected CatalogNavAction createCatalogNavAction(RepositoryItem pCatalog) {
		// The template is copied at creation, so changing the factory's template later does not
		// affect actions already built. The action id is the catalog's repository id.
		CatalogNavAction action = new CatalogNavAction(pCatalog);
		action.setEnvironmentTools(getEnvironmentTools());
		action.setChangeCatalogJavaScriptTemplate(getChangeCatalogJavaScriptTemplate());
		action.setId(pCatalog.getRepositoryId());
		return action;
	}

	//----------------------------------------
	/**
	 * Called to get all the NavActions.
	 * 
	 * @return List of CatalogNavAction
	 **/
	public List<NavAction> getAllNavActions() {
		// Collections.EMPTY_LIST is immutable, so callers must not add to the result when it is
		// returned. Otherwise each call returns a new list.
		List<NavAction> navActions = Collections.EMPTY_LIST;

		RepositoryItem[] catalogs = getCatalogs();     
		if(catalogs != null){
			navActions = generateNavActionsFromCatalogs(catalogs);
		}

		return navActions;
	}
	
	
    
    
}

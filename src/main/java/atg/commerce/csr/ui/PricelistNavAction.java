package atg.commerce.csr.ui;

import atg.repository.RepositoryItem;
import atg.svc.agent.environment.EnvironmentTools;
import atg.svc.agent.ui.NavAction;
import atg.svc.agent.ui.NavActionFactory;

import java.text.MessageFormat;

/**
 * Specialized {@link atg.svc.agent.ui.NavAction NavAction} that is responsible for creating the label and javascript 
 * function string. In the case of the price list NavActions, these 
 * properties depend on price list item.
 */
public class PricelistNavAction extends NavAction {
	//-----------------------------------
	public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/ui/PricelistNavAction.java#3 $$Change: 1174351 $";

	//-----------------------------------
	/**
	 * Creates a PricelistNavAction with the provided price list repository item
	 * and EnvironmentTools.
	 * 
	 * @param pNavActionFactory
	 * @param pPricelist
	 * @param pEnvironmentTools
	 */
	public PricelistNavAction(NavActionFactory pNavActionFactory, RepositoryItem pPricelist, EnvironmentTools pEnvironmentTools) {
		// The price list is not checked here, but the label and the function call both read it.
		// The factory is kept as the logger.
		mPricelist = pPricelist;
		mEnvironmentTools = pEnvironmentTools;
		mApplicationLogger = pNavActionFactory;
	}

	//-----------------------------------
	protected String mChangePricelistJavascriptTemplate = "atg.commerce.csr.pricing.priceLists.selectPriceList(''setPriceListForm'',''{0}'');";
	protected RepositoryItem mPricelist;
	protected String mPricelistName;

	//-----------------------------------
	/**
	 * Get change price list javascript template. This template is used to
	 * generate the javascript function call that will actually change the
	 * selected price list.
	 * 
	 * @return String - javascript function template
	 */
	public String getChangePricelistJavascriptTemplate() { return mChangePricelistJavascriptTemplate; }

	/**
	 * Set change price list javascript template. This template is used to
	 * generate the javascript function call that will actually change the
	 * selected price list.
	 * 
	 * @param pChangePricelistJavascriptTemplate
	 */
	public void setChangePricelistJavascriptTemplate(String pChangePricelistJavascriptTemplate) {
		// The function call is cached on first use, so a template set after that is never applied.
		mChangePricelistJavascriptTemplate = pChangePricelistJavascriptTemplate;
	}

	/**
	 * Get the PriceList this NavAction will operate on.
	 * 
	 * @return RepositoryItem, the price list
	 */
	public RepositoryItem getPriceList() { return mPricelist; }

	/**
	 * Set the PriceList this NavAction will operate on.
	 * 
	 * @param pPricelist
	 */
	public void setPriceList(RepositoryItem pPricelist) { mPricelist = pPricelist; }

	/**
	 * Get the display name of the price list.
	 * 
	 * @return String
	 */
	public String getPricelistName() {
		if (mPricelistName == null) {
			// The display name is cached on first call. A later setPriceList call does not reset
			// it, so the label keeps the earlier name.
			mPricelistName = getPriceList().getItemDisplayName();
		}
		return mPricelistName;
	}

	/**
	 * Get the label for this NavAction. This label is used for the exposed href
	 * for the change price list drop down.
	 * 
	 * @return String
	 */
	public String getLabel() { return getPricelistName(); }

	//-------------------------------------------
	private String mJavascriptFunctionString = null;
	
	/**
	 * Get the javascript function call. This expands the change price list
	 * template, replacing all parameters with the correct values.
	 * 
	 * @return String - javascript function call
	 */
	public String getJavaScriptFunctionCall() {
		if(mJavascriptFunctionString == null){
			// Formatted once and then reused. For example, id "plist1" gives
			// atg.commerce.csr.pricing.priceLists.selectPriceList('setPriceListForm','plist1');
			// because the doubled quotes become single ones.
			mJavascriptFunctionString = MessageFormat.format(getChangePricelistJavascriptTemplate(), getPriceList().getRepositoryId());
		}
		return mJavascriptFunctionString;
	}
}

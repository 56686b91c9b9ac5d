package atg.commerce.csr.ui;

import atg.commerce.csr.catalog.CatalogConfigurator;
import atg.repository.RepositoryItem;
import atg.svc.agent.ui.NavAction;
import atg.svc.agent.ui.NavActionFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class provides methods for generating NavAction
 * instances for each custom pricelist.
 */
public class PricelistNavActionFactory extends NavActionFactory {

  public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/ui/PricelistNavActionFactory.java#3 $$Change: 1174351 $";
  
  protected String mChangePricelistJavascriptTemplate;  

  protected CatalogConfigurator mCatalogConfigurator;
  
  /**
   * Returns the Change Pricelist Javascript Template.
   * 
   */
  public String getChangePricelistJavascriptTemplate() {
    return mChangePricelistJavascriptTemplate;
  }
  
  /**
   * Sets the Change Pricelist JS Template.
   * 
   */
  public void setChangePricelistJavascriptTemplate(String pChangePricelistJavascriptTemplate) {
    this.mChangePricelistJavascriptTemplate = pChangePricelistJavascriptTemplate;
  }


  public CatalogConfigurator getCatalogConfigurator() {
    return mCatalogConfigurator;
  }
  
  public void setCatalogConfigurator(CatalogConfigurator pCatalogConfigurator) {
    this.mCatalogConfigurator = pCatalogConfigurator;
  }

  /**
   * Returns a List of NavAction instances
   * associated with this NavActionFactory.
   * This implementation adds NavAction instances for the custom pricelists
   * to those returned by the superclass.
   * 
   * @return a List of NavAction instances.
   */
  public List<NavAction> getAllNavActions() {
    // The superclass actions come first and the price list actions follow, in the configurator's
    // order. A new list is built so the list returned by the superclass is never changed. A null
    // or empty result from either source adds nothing.
    List<NavAction> navActions = new ArrayList<NavAction>();

    List<NavAction> actions = super.getAllNavActions();

    if (actions != null && actions.size() > 0) {
      navActions.addAll(actions);
    }
    
    List<NavAction> navQuickPickActions = generateNavActionsFromQuickPickPricelists();
    
    if (navQuickPickActions != null && navQuickPickActions.size() > 0) {
        navActions.addAll(navQuickPickActions);
      }
      
    
    
    return navActions;
    
  }
  
  /**
   * This method is to generate a list of pricelist NavAction from the custom pricelists
   * of the catalog configurator.
   * @return List<NavAction>
   */
  protected List<NavAction> generateNavActionsFromQuickPickPricelists(){
    
    // This shared empty list is immutable and is returned when there are no custom price lists, so
    // callers must copy it before adding to it, as getAllNavActions does.
    List<NavAction> actions = Collections.emptyList();
    
    CatalogConfigurator catalogConfigurator =  getCatalogConfigurator();    
    
    // The catalog configurator must be set before this runs, because it is dereferenced without a
    // null check.
    List<RepositoryItem> priceLists = catalogConfigurator.getCustomPriceLists();
   
    if (priceLists != null && priceLists.size() > 0) {
      actions = new ArrayList<NavAction>();
      for (RepositoryItem pricelist : priceLists) {
        NavAction action = createPricelistNavAction(pricelist);
        actions.add(action);
      }
    }    
    
    
    return actions;
  }


  /**
   * Returns a new instance of a pricelist NavAction.
   * 
   * @param pPricelist the item for which to create a NavAction.
   * @return a new instance of a pricelist NavAction.
   */
  protected PricelistNavAction createPricelistNavAction(RepositoryItem pPricelist) {
    PricelistNavAction action = new PricelistNavAction(this, pPricelist, getEnvironmentTools());
    action.setChangePricelistJavascriptTemplate(getChangePricelistJavascriptTemplate());
    // The action id is the price list's repository id, so there is one distinct id per price list.
    action.setId(pPricelist.getRepositoryId());
    return action;
  }

}

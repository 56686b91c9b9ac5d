package atg.commerce.csr.ui;

import atg.commerce.csr.util.CSRAgentTools;
import atg.core.util.ResourceUtils;
import atg.repository.RepositoryItem;
import atg.svc.agent.ui.NavContext;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * This class provides methods for getting the label for the pricelist context,
 * which is displayed in the Navigation bar.
 */
public class PricelistNavContext extends NavContext {
  
  public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/ui/PricelistNavContext.java#3 $$Change: 1174351 $";
  
  protected CSRAgentTools mCSRAgentTools;
  
  public void setCSRAgentTools(CSRAgentTools pCSRAgentTools) {
    mCSRAgentTools = pCSRAgentTools;
  }
  
  public CSRAgentTools getCSRAgentTools() {
    return mCSRAgentTools;
  }

  /**
   * List price only label resource key.
   */
  protected String mListPriceOnlyResourceKey;
  
  /**
   * List and sale price label resource key.
   */
  protected String mListAndSalePriceResourceKey;

  /**
   * Return the label resource key of the NavContext.
   * @return the label resource key of the NavContext
   */
  public String getLabelResourceKey() {
    // The key is resolved once and cached in mLabelResourceKey. A key set on the superclass always
    // wins. Otherwise the sale price list setting read on the first call decides the key, and
    // later changes to that setting do not change the cached key.
    if (mLabelResourceKey == null) {
      if (super.getLabelResourceKey() != null) {
        mLabelResourceKey = super.getLabelResourceKey();
      } else {
        if (getCSRAgentTools().getCSRConfigurator().isUsingSalePriceLists()) {
          mLabelResourceKey = getListAndSalePriceResourceKey();
        } else {
          mLabelResourceKey = getListPriceOnlyResourceKey();
        }
      }
    }
    return mLabelResourceKey;
  }
  
  /**
   * Return the label for the PricelistNavContext.
   * 
   * @return the label for the PricelistNavContext, which
   *         includes the display names for the User's list and sale pricelists.
   */
  public String getLabel() {

    String label = "";

    RepositoryItem salePricelist = null;

    RepositoryItem listPricelist = (RepositoryItem) 
      getEnvironmentTools().getEnvironmentObject("currentPriceList");

    // With no current price list the label is the empty string, not null.
    if (listPricelist != null) {

      String listPriceName = (String) listPricelist.getItemDisplayName();
      Object[] msgArgs = null;
      
      // The argument count must match the key chosen in getLabelResourceKey. With sale price
      // lists, {0} is the list price list name and {1} is the sale price list name. Without them,
      // only {0} is supplied.
      if (getCSRAgentTools().getCSRConfigurator().isUsingSalePriceLists()) {
        salePricelist = (RepositoryItem) 
          getEnvironmentTools().getEnvironmentObject("currentSalePriceList");
  
        // This assumes a current sale price list is present whenever sale price lists are in use,
        // since its display name is read directly.
        String salePriceName = (String) salePricelist.getItemDisplayName();
        msgArgs = new Object[] { listPriceName, salePriceName };
      } else {
        msgArgs = new Object[] { listPriceName };
      }
      
      ResourceBundle bundle = getResourceBundle();

      String labelTemplate = 
        ResourceUtils.getUserMsgResource(getLabelResourceKey(), null, bundle);

      // For example, a template "{0} / {1}" with names "Retail" and "Clearance" gives "Retail /
      // Clearance".
      label = MessageFormat.format(labelTemplate, msgArgs);
    }
    return label;
  }

  /**
   * @return the listPriceOnlyResourceKey
   */
  public String getListPriceOnlyResourceKey() {
    return mListPriceOnlyResourceKey;
  }

  /**
   * @param pListPriceOnlyResourceKey the listPriceOnlyResourceKey to set
   */
  public void setListPriceOnlyResourceKey(String pListPriceOnlyResourceKey) {
    this.mListPriceOnlyResourceKey = pListPriceOnlyResourceKey;
  }

  /**
   * @return the listAndSalePriceResourceKey
   */
  public String getListAndSalePriceResourceKey() {
    return mListAndSalePriceResourceKey;
  }

  /**
   * @param pListAndSalePriceResourceKey the listAndSalePriceResourceKey to set
   */
  public void setListAndSalePriceResourceKey(String pListAndSalePriceResourceKey) {
    this.mListAndSalePriceResourceKey = pListAndSalePriceResourceKey;
  }
  
}

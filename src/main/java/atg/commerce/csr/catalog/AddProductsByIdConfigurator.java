package atg.commerce.csr.catalog;

import atg.nucleus.GenericService;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.ServletUtil;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Holds one products string in the window session under the configured key. The key is read from
 * productsWindowScopeKey on every call, so storing and reading must use the same configuration.
 */
public class AddProductsByIdConfigurator extends GenericService {
	
  public static final String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/catalog/AddProductsByIdConfigurator.java#3 $$Change: 1174351 $";

  String productsWindowScopeKey;
  String valueForWindowScope;
  
  /**
   * @return window scope key for storing Products.
   */
  public String getProductsWindowScopeKey() {
    return productsWindowScopeKey;
  }

  /**
   * @param pProductsWindowScopeKey - set window scope key for storing Products.
   */
  public void setProductsWindowScopeKey(String pProductsWindowScopeKey) {
    productsWindowScopeKey = pProductsWindowScopeKey;
  }

  /**
   * @return the value for window scope 
   */
  public String getValueForWindowScope() {
    return valueForWindowScope;
  }

  /**
   * @param pValueForWindowScope - set the value to store in the window scope.
   */
  public void setValueForWindowScope(String pValueForWindowScope) {
    valueForWindowScope = pValueForWindowScope;
  }
  
  /**
   * Stores pValueForWindowScope in ServletUtil.getWindowSession() against key pProductsWindowScopeKey,
   * or removes the key when the value is null or empty.
   * @param pRequest - dynamo server request
   * @param pResponse  - dynamo server response
   * @return true
   * @exception javax.servlet.ServletException if there was an error while executing the code
   * @exception java.io.IOException if there was an error with servlet io
   */
  public boolean handleStoreInWindowScope(DynamoHttpServletRequest pRequest,
                                          DynamoHttpServletResponse pResponse) 
    throws ServletException, IOException {

    // An empty string is treated like null and removes the key, so an earlier value is not left
    // behind in the window session.
    if(getValueForWindowScope()!=null && !"".equals(getValueForWindowScope())) {
      Object products = getValueForWindowScope();
      ServletUtil.getWindowSession().setAttribute(getProductsWindowScopeKey(), products);
    } else {
      ServletUtil.getWindowSession().removeAttribute(getProductsWindowScopeKey());
    }
    return true;
  }
  
  /**
   * Get the products out of the window scope session
   * @return Products from window scope 
   */
  
  public String getAddProductByIdProductsFromWindowScope()
  {
	// The cast holds for values written by handleStoreInWindowScope, which only ever stores the
	// String valueForWindowScope.
	String result = (String)ServletUtil.getWindowSession().getAttribute(getProductsWindowScopeKey());
    return result;
  }
		
}

/* Stand-in for the ATG platform's atg.commerce.catalog.custom.CatalogProperties: the names of a custom catalog's
   properties. */
package atg.commerce.catalog.custom;

public class CatalogProperties {
  private String mAllRootCategoriesPropertyName = "allRootCategories";
  public String getAllRootCategoriesPropertyName() { return mAllRootCategoriesPropertyName; }
  public void setAllRootCategoriesPropertyName(String pName) { mAllRootCategoriesPropertyName = pName; }
}

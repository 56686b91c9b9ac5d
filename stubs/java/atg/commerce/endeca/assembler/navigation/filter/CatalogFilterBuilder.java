/* Stand-in for the ATG platform's atg.commerce.endeca.assembler.navigation.filter.CatalogFilterBuilder: keeps the
   records of the catalogs that determineCatalogIds names (any of them); no filter when it names none. */
package atg.commerce.endeca.assembler.navigation.filter;

import atg.endeca.assembler.navigation.filter.FilterUtils;
import atg.endeca.assembler.navigation.filter.PropertyConstraint;
import atg.endeca.assembler.navigation.filter.RecordFilterBuilderImpl;
import java.util.ArrayList;
import java.util.List;

public abstract class CatalogFilterBuilder extends RecordFilterBuilderImpl {
  private String mCatalogPropertyName = "catalogs";

  public String getCatalogPropertyName() { return mCatalogPropertyName; }
  public void setCatalogPropertyName(String pName) { mCatalogPropertyName = pName; }

  public abstract String[] determineCatalogIds();

  public String buildRecordFilter() {
    String[] ids = determineCatalogIds();
    List<String> filters = new ArrayList<>();
    for (String id : ids == null ? new String[0] : ids) {
      filters.add(FilterUtils.toString(new PropertyConstraint(getCatalogPropertyName(), id)));
    }
    return FilterUtils.combine("OR", filters);
  }
}

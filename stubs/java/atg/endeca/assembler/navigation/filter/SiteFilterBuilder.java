/* Stand-in for the ATG platform's atg.endeca.assembler.navigation.filter.SiteFilterBuilder: keeps the records of the
   sites of the site scope: "current" (the current site), "all" or empty (no filter), or site ids separated by
   commas. */
package atg.endeca.assembler.navigation.filter;

import atg.multisite.SiteContextManager;
import java.util.ArrayList;
import java.util.List;

public class SiteFilterBuilder extends RecordFilterBuilderImpl {
  private String mSiteScope = "current";
  private String mSiteIdPropertyName = "siteIds";

  public String getSiteScope() { return mSiteScope; }
  public void setSiteScope(String pSiteScope) { mSiteScope = pSiteScope; }
  public String getSiteIdPropertyName() { return mSiteIdPropertyName; }
  public void setSiteIdPropertyName(String pName) { mSiteIdPropertyName = pName; }

  public String buildRecordFilter() {
    String scope = getSiteScope();
    if (scope == null || scope.isEmpty() || "all".equals(scope)) return null;
    String ids = "current".equals(scope) ? SiteContextManager.getCurrentSiteId() : scope;
    if (ids == null) return null;
    List<String> filters = new ArrayList<>();
    for (String id : ids.split(",")) filters.add(FilterUtils.toString(new PropertyConstraint(getSiteIdPropertyName(), id.trim())));
    return FilterUtils.combine("OR", filters);
  }
}

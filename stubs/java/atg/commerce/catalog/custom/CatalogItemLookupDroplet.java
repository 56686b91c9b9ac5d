/* Stand-in for the ATG platform's atg.commerce.catalog.custom.CatalogItemLookupDroplet: looks up the catalog item of
   the "id" parameter (of the "itemDescriptor" parameter, else the itemDescriptor property) and renders "output"
   with it as "element"; "wrongCatalog" when the item is in none of the user's catalogs, "empty" when there is no
   such item, "error" when the lookup fails. */
package atg.commerce.catalog.custom;

import atg.multisite.Site;
import atg.multisite.SiteContextManager;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import javax.servlet.ServletException;

public class CatalogItemLookupDroplet extends DynamoServlet {
  private Repository mRepository;
  private String mItemDescriptor = "product";
  private String mCatalogsPropertyName = "catalogs";
  private String mProfilePath = "/atg/userprofiling/Profile";

  public Repository getRepository() { return mRepository; }
  public void setRepository(Repository pRepository) { mRepository = pRepository; }
  public String getItemDescriptor() { return mItemDescriptor; }
  public void setItemDescriptor(String pName) { mItemDescriptor = pName; }
  public String getCatalogsPropertyName() { return mCatalogsPropertyName; }
  public void setCatalogsPropertyName(String pName) { mCatalogsPropertyName = pName; }
  public String getProfilePath() { return mProfilePath; }
  public void setProfilePath(String pPath) { mProfilePath = pPath; }

  public void service(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    String id = pRequest.getParameter("id");
    String type = pRequest.getParameter("itemDescriptor") != null ? pRequest.getParameter("itemDescriptor") : getItemDescriptor();
    RepositoryItem item;
    try {
      item = id == null ? null : findItem(id, type, getRepository());
    } catch (RepositoryException e) {
      pRequest.setParameter("errorMsg", e.getMessage());
      pRequest.serviceLocalParameter("error", pRequest, pResponse);
      return;
    }
    if (item == null) {
      pRequest.serviceLocalParameter("empty", pRequest, pResponse);
      return;
    }
    pRequest.setParameter("element", item);
    pRequest.serviceLocalParameter(isInCatalogs(item, getCatalogs(pRequest)) ? "output" : "wrongCatalog", pRequest, pResponse);
  }

  /** True when no catalogs are given, the item has no catalogs property, or one of its catalogs is given. */
  private boolean isInCatalogs(RepositoryItem pItem, Collection<RepositoryItem> pCatalogs) throws ServletException {
    try {
      if (pCatalogs == null || pCatalogs.isEmpty() || !pItem.getItemDescriptor().hasProperty(getCatalogsPropertyName())) {
        return true;
      }
    } catch (RepositoryException e) {
      throw new ServletException(e);
    }
    return !Collections.disjoint((Collection) pItem.getPropertyValue(getCatalogsPropertyName()), pCatalogs);
  }

  protected RepositoryItem findItem(String pId, String pItemDescriptorName, Repository pRepository)
      throws RepositoryException {
    return pRepository.getItem(pId, pItemDescriptorName);
  }

  /** The user's catalog (the "catalog" property of the profile, when its item type has one), else none. */
  protected Collection<RepositoryItem> getCatalogs(DynamoHttpServletRequest pRequest) {
    List<RepositoryItem> catalogs = new ArrayList<>();
    RepositoryItem profile = (RepositoryItem) pRequest.resolveName(getProfilePath());
    try {
      if (profile != null && profile.getItemDescriptor().hasProperty("catalog")
          && profile.getPropertyValue("catalog") instanceof RepositoryItem) {
        catalogs.add((RepositoryItem) profile.getPropertyValue("catalog"));
      }
    } catch (RepositoryException e) {
      if (isLoggingError()) logError(e);
    }
    return catalogs;
  }

  /** The sites the lookup is for: the current site, if any. */
  protected Collection<Site> getSites(DynamoHttpServletRequest pRequest) {
    Site site = SiteContextManager.getCurrentSite();
    return site == null ? new ArrayList<Site>() : new ArrayList<>(List.of(site));
  }
}

/* Stand-in for the ATG platform's atg.repository.RepositoryItem: an item of a repository, with its id and its
   property values. */
package atg.repository;

public interface RepositoryItem {
  String getRepositoryId();
  Object getPropertyValue(String pPropertyName);
  RepositoryItemDescriptor getItemDescriptor() throws RepositoryException;
  Repository getRepository();
  String getItemDisplayName();
  /** The ids of the sites the item belongs to (its siteIds property; empty when it has none). */
  java.util.Collection<String> getContextMemberships() throws RepositoryException;
  /** True until the item is added to its repository. */
  boolean isTransient();
}

/* Stand-in for the ATG platform's atg.repository.Repository: items by id and item descriptor, views to query them. */
package atg.repository;

public interface Repository {
  String getRepositoryName();
  String getDefaultViewName();
  String[] getItemDescriptorNames();
  RepositoryItemDescriptor getItemDescriptor(String pName) throws RepositoryException;
  RepositoryView getView(String pName) throws RepositoryException;
  /** The item of the default item descriptor with id pId, or null. */
  RepositoryItem getItem(String pId) throws RepositoryException;
  /** The item of item descriptor pDescriptorName with id pId, or null. */
  RepositoryItem getItem(String pId, String pDescriptorName) throws RepositoryException;
  RepositoryItem[] getItems(String[] pIds, String pDescriptorName) throws RepositoryException;
}

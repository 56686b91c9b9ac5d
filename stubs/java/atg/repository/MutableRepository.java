/* Stand-in for the ATG platform's atg.repository.MutableRepository: a repository whose items are created, added,
   updated and removed. */
package atg.repository;

public interface MutableRepository extends Repository {
  /** A new transient item of pDescriptorName; it is stored by addItem. */
  MutableRepositoryItem createItem(String pDescriptorName) throws RepositoryException;
  MutableRepositoryItem createItem(String pId, String pDescriptorName) throws RepositoryException;
  /** Stores a transient item (an id is given when it has none) and returns it. */
  RepositoryItem addItem(MutableRepositoryItem pItem) throws RepositoryException;
  void updateItem(MutableRepositoryItem pItem) throws RepositoryException;
  void removeItem(String pId, String pDescriptorName) throws RepositoryException;
  MutableRepositoryItem getItemForUpdate(String pId, String pDescriptorName) throws RepositoryException;
}

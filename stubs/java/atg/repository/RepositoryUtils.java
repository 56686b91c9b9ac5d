/* Stand-in for the ATG platform's atg.repository.RepositoryUtils: helpers on repository items. */
package atg.repository;

public class RepositoryUtils {
  /** pItem itself when it is mutable, else its repository's item for update. */
  public static MutableRepositoryItem getMutableRepositoryItem(RepositoryItem pItem) throws RepositoryException {
    if (pItem == null || pItem instanceof MutableRepositoryItem) return (MutableRepositoryItem) pItem;
    return ((MutableRepository) pItem.getRepository())
        .getItemForUpdate(pItem.getRepositoryId(), pItem.getItemDescriptor().getItemDescriptorName());
  }
}

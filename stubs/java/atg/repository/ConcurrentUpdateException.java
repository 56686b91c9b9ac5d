/* Stand-in for the ATG platform's atg.repository.ConcurrentUpdateException: an item was changed by another
   transaction since it was read. */
package atg.repository;

public class ConcurrentUpdateException extends RepositoryException {
  public ConcurrentUpdateException(String pMessage) { super(pMessage); }
}

/* Stand-in for the ATG platform's atg.repository.MutableRepositoryItem: an item whose properties are set. */
package atg.repository;

public interface MutableRepositoryItem extends RepositoryItem {
  void setPropertyValue(String pPropertyName, Object pValue);
}

/*
 * Pairs a property path with a repository item so that the pair can be compared and hashed, for
 * example as a set or map key.
 */
package atg.commerce.csr.profile.creditcardwallet;

import atg.repository.RepositoryItem;

class DiffHelper {

  String mPath;
  RepositoryItem mItem;

  public DiffHelper(String pPath, RepositoryItem pItem) {
    mPath = pPath;
    mItem = pItem;
  }

  public String getPath() {
    return mPath;
  }

  public RepositoryItem getItem() {
    return mItem;
  }

  @Override
  public boolean equals(Object pThat) {
    if (this == pThat) {
      return true;
    }

    if (!(pThat instanceof DiffHelper)) {
      return false;
    }

    DiffHelper that = (DiffHelper) pThat;

    // Two helpers with equal paths match when their items are equal or, failing that, when both
    // items share a repository ID; a null item matches only another null item.
    if (getPath().equals(that.getPath())) {
      if (getItem() == null ? that.getItem() == null : getItem().equals(that.getItem())) {
        return true;
      }

      if (getItem() != null && that.getItem() != null) {
        return getItem().getRepositoryId().equals(
            that.getItem().getRepositoryId());
      }
    }

    return false;
  }

  @Override
  public int hashCode() {
    // Hashes the path plus the item's repository ID, or a fixed string when there is no item, so
    // the hash agrees with the ID-based matching in equals.
    return getPath().hashCode()
        + (getItem() == null ? "NOITEM".hashCode() : getItem()
            .getRepositoryId().hashCode());
  }
  
  @Override
  public String toString() {
    return "DiffHelper: [ path: " + getPath() + ", item: " + getItem() + " ]";
  }
}

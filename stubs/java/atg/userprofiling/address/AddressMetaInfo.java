/* Stand-in for the ATG platform's atg.userprofiling.address.AddressMetaInfo: an address of a profile's address book -
   its repository item, its nickname, the property paths that refer to it (exclusively when the property cascades
   deletes to it) and, for a new address, the profile properties it is to be stored in. getAddress() is a view of the
   item's name properties. */
package atg.userprofiling.address;

import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;
import java.util.LinkedHashSet;
import java.util.Set;

public class AddressMetaInfo {
  private final MutableRepositoryItem mItem;
  private String mNickname;
  private Set<String> mTargetProperties = new LinkedHashSet<>();
  private final Set<String> mReferencingPropertyPaths = new LinkedHashSet<>();
  private boolean mExclusivelyReferenced;

  public AddressMetaInfo(MutableRepositoryItem pItem) { mItem = pItem; }

  public RepositoryItem getAddressRepositoryItem() { return mItem; }
  public ItemAddress getAddress() { return new ItemAddress(); }
  public String getNickname() { return mNickname; }
  public void setNickname(String pNickname) { mNickname = pNickname; }
  public Set<String> getTargetProperties() { return mTargetProperties; }
  public void setTargetProperties(Set<String> pProperties) { mTargetProperties = pProperties; }
  public Set<String> getReferencingPropertyPaths() { return mReferencingPropertyPaths; }
  public boolean isExclusivelyReferenced() { return mExclusivelyReferenced; }

  void addReferencingPropertyPath(String pPath, boolean pExclusive) {
    mReferencingPropertyPaths.add(pPath);
    mExclusivelyReferenced |= pExclusive;
  }

  /** Two meta infos are equal when they are of the same stored address. */
  public boolean equals(Object pOther) {
    if (this == pOther) return true;
    if (!(pOther instanceof AddressMetaInfo)) return false;
    String id = mItem.getRepositoryId();
    return id != null && id.equals(((AddressMetaInfo) pOther).mItem.getRepositoryId());
  }
  public int hashCode() { return mItem.getRepositoryId() == null ? System.identityHashCode(this) : mItem.getRepositoryId().hashCode(); }
  public String toString() { return "AddressMetaInfo[" + mItem + " " + mNickname + " " + mReferencingPropertyPaths + "]"; }

  /** The address's name and street, read from and written to its item. */
  public class ItemAddress {
    public String getFirstName() { return (String) mItem.getPropertyValue("firstName"); }
    public void setFirstName(String pValue) { mItem.setPropertyValue("firstName", pValue); }
    public String getMiddleName() { return (String) mItem.getPropertyValue("middleName"); }
    public void setMiddleName(String pValue) { mItem.setPropertyValue("middleName", pValue); }
    public String getLastName() { return (String) mItem.getPropertyValue("lastName"); }
    public void setLastName(String pValue) { mItem.setPropertyValue("lastName", pValue); }
    public String getAddress1() { return (String) mItem.getPropertyValue("address1"); }
  }
}

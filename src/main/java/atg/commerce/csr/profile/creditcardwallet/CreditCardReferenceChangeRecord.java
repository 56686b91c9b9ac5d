/*
 * Records one change at a property path: the item it referenced before and the item it references
 * now, either of which may be null. toString prints the path together with both items.
 */
package atg.commerce.csr.profile.creditcardwallet;

import atg.repository.RepositoryItem;

public class CreditCardReferenceChangeRecord
{
  public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/profile/creditcardwallet/CreditCardReferenceChangeRecord.java#3 $$Change: 1174351 $";
  private RepositoryItem mOldReferencedItem;
  private RepositoryItem mNewReferencedItem;
  private String mPropertyPath;

  public CreditCardReferenceChangeRecord()
  {
  }

  public CreditCardReferenceChangeRecord(String pPropetyPath)
  {
    this.mPropertyPath = pPropetyPath;
  }

  /**
   * Chains to the path constructor and then sets both items; the no-argument form leaves all three
   * fields null until the setters are called.
   */
  public CreditCardReferenceChangeRecord(String pPropetyPath, RepositoryItem pOld, RepositoryItem pNew)
  {
    this(pPropetyPath);
    this.mOldReferencedItem = pOld;
    this.mNewReferencedItem = pNew;
  }

  public void setOldReferencedItem(RepositoryItem pItem)
  {
    this.mOldReferencedItem = pItem;
  }

  public RepositoryItem getOldReferencedItem()
  {
    return this.mOldReferencedItem;
  }

  public void setNewReferencedItem(RepositoryItem pItem)
  {
    this.mNewReferencedItem = pItem;
  }

  public RepositoryItem getNewReferencedItem()
  {
    return this.mNewReferencedItem;
  }

  public String getPropertyPath()
  {
    return this.mPropertyPath;
  }

  public void setPropertyPath(String pPath)
  {
    this.mPropertyPath = pPath;
  }

  public String toString()
  {
    return new StringBuilder().append("CreditCardReferenceChangeRecord: [ path: ").append(getPropertyPath()).append(", was: ").append(getOldReferencedItem()).append(", now: ").append(getNewReferencedItem()).append(" ]").toString();
  }
}

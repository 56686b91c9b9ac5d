/*
 * Holds one card's working state within a CreditCardWallet: the item and its initial state,
 * request params, the owning wallet, flags for nickname support and deletion, its nicknames, and
 * the property paths that reference it. Referencing paths are kept in three nested,
 * insertion-ordered sets: every path, paths that are exclusive or cascade-delete, and
 * cascade-delete paths alone.
 */
package atg.commerce.csr.profile.creditcardwallet;

import atg.repository.RepositoryItem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class CreditCardMetaInfo
{
  public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/profile/creditcardwallet/CreditCardMetaInfo.java#3 $$Change: 1174351 $";
  private RepositoryItem mInitialCreditCardState;
  private RepositoryItem mCreditCard;
  private Map mParams;
  private CreditCardWallet mCreditCardWallet;
  private boolean mNicknameable = false;

  private boolean mDeletable = true;

  /**
   * Each path here is also in the exclusive set and the general set, because
   * addReferencingPropertyPath adds it to all three.
   */
  private Set<String> mCascadeDeleteReferencingPropertyPaths = new LinkedHashSet();

  private Set<String> mExclusiveReferencingPropertyPaths = new LinkedHashSet();

  private Set<String> mReferencingPropertyPaths = new LinkedHashSet();

  /**
   * Returned live by getNicknames, so callers such as populateCreditCardWallet add to it directly.
   */
  private Set<String> mNicknames = new HashSet();

  public CreditCardMetaInfo()
  {
    // Starts as an empty map, so getParams().get("nickname") works before any params are set.
    this.mParams = new HashMap();
  }

  public boolean isNicknameable()
  {
    return this.mNicknameable;
  }

  public void setNicknameable(boolean pNicknameable)
  {
    this.mNicknameable = pNicknameable;
  }

  /**
   * Returns a HashSet copy, so callers cannot change the stored paths and lose the insertion
   * order; the other two path getters return the live sets.
   */
  public Set<String> getReferencingPropertyPaths()
  {
    return new HashSet(this.mReferencingPropertyPaths);
  }

  public Set<String> getExclusivelyReferencingPropertyPaths()
  {
    return this.mExclusiveReferencingPropertyPaths;
  }

  public Set<String> getCascadeDeleteReferencingPropertyPaths()
  {
    return this.mCascadeDeleteReferencingPropertyPaths;
  }

  /**
   * Counts distinct paths, because adding a path a second time leaves the set unchanged.
   */
  public int getReferenceCount()
  {
    return this.mReferencingPropertyPaths.size();
  }

  /**
   * Example: adding "a" with cascade true puts it in all three sets; adding "b" with both flags
   * false puts it only in the general set, giving a count of 2.
   */
  public String addReferencingPropertyPath(String pPath, boolean pExclusive, boolean pCascadeDelete)
  {
    this.mReferencingPropertyPaths.add(pPath);

    if ((pExclusive) || (pCascadeDelete)) {
      this.mExclusiveReferencingPropertyPaths.add(pPath);
    }

    if (pCascadeDelete) {
      this.mCascadeDeleteReferencingPropertyPaths.add(pPath);
    }

    return pPath;
  }

  public Set<String> getNicknames()
  {
    return this.mNicknames;
  }

  public RepositoryItem getCreditCard()
  {
    return this.mCreditCard;
  }

  public void setCreditCard(RepositoryItem pCreditCard)
  {
    this.mCreditCard = pCreditCard;
  }

  public RepositoryItem getInitialCreditCardState()
  {
    return this.mInitialCreditCardState;
  }

  public void setInitialCreditCardState(RepositoryItem pCreditCard)
  {
    this.mInitialCreditCardState = pCreditCard;
  }

  public Map getParams()
  {
    return this.mParams;
  }

  public void setParams(Map pParams)
  {
    this.mParams = pParams;
  }

  public void setCreditCardWallet(CreditCardWallet pCreditCardWallet)
  {
    this.mCreditCardWallet = pCreditCardWallet;
  }

  public CreditCardWallet getCreditCardWallet()
  {
    return this.mCreditCardWallet;
  }

  public void setDeletable(boolean pDeletable)
  {
    this.mDeletable = pDeletable;
  }

  public boolean isDeletable()
  {
    return this.mDeletable;
  }

  public String toString()
  {
    return new StringBuilder().append("CreditCardMetaInfo: \n\n  creditCard: ").append(getCreditCard()).append("\n  initialCreditCardState: ").append(getInitialCreditCardState()).append("\n  creditCardWallet: ").append(getCreditCardWallet()).append("\n  params: ").append(getParams()).append("\n  nicknameable: ").append(isNicknameable()).append("\n  deleteable?: ").append(isDeletable()).append("\n  referencingPropertyPaths: ").append(getReferencingPropertyPaths()).append("\n  exclusivelyReferencingPropertyPaths: ").append(getExclusivelyReferencingPropertyPaths()).append("\n  cascadeDeleteReferencingPropertyPaths: ").append(getCascadeDeleteReferencingPropertyPaths()).append("\n  nicknames: ").append(getNicknames()).append("\n").toString();
  }
}

/*
 * Keeps a profile's credit-card references in step with a CreditCardWallet by reading and writing
 * the profile properties named in two configured arrays: creditCardProperties are searched and
 * cleaned, and newCreditCardDestinations receive new cards. populateCreditCardWallet walks the
 * non-null values of the first list and records, in each card's CreditCardMetaInfo, the
 * referencing path and any map-key nickname. addCreditCard, updateCreditCard and deleteCreditCard
 * then edit map, collection or single-item properties, using a fresh PropertyCollector each time.
 * acceptCreditCard adds a card only when no configured property already holds its repository id.
 * Property collection failures surface as CreditCardWalletException.
 */
package atg.commerce.csr.profile.creditcardwallet;

import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.beans.propertycollector.CollectedProperty;
import atg.beans.propertycollector.PropertyCollector;
import atg.beans.propertycollector.PropertyCollectorException;
import atg.core.util.StringUtils;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.userprofiling.Profile;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CreditCardCollectionReferenceManager extends EmptyCreditCardReferenceManager
  implements OrphanedCreditCardSink
{
  public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/profile/creditcardwallet/CreditCardCollectionReferenceManager.java#3 $$Change: 1174351 $";
  /**
   * When true, updateNickname drops a card's other keys in a map so that it keeps only the new
   * nickname; the constructor sets it to true.
   */
  private boolean mPurgeMultipleNicknames;
  /**
   * When false, populateCreditCardWallet marks each card it finds as not deletable, and
   * deleteCreditCard removes nothing.
   */
  private boolean mDeletable;
  /**
   * Property paths that are searched when populating, matching by id, renaming and deleting.
   */
  private String[] mCreditCardProperties;
  /**
   * Property paths a newly added card is written into; acceptCreditCard throws when this is null,
   * while addCreditCard then does nothing.
   */
  private String[] mNewCreditCardDestinations;

  public CreditCardCollectionReferenceManager()
  {
    this.mPurgeMultipleNicknames = true;
    this.mDeletable = true;
  }

  public boolean getPurgeMultipleNicknames()
  {
    return this.mPurgeMultipleNicknames;
  }

  public void setPurgeMultipelNickname(boolean pPurge)
  {
    this.mPurgeMultipleNicknames = pPurge;
  }

  public void setDeletable(boolean pDeletable)
  {
    this.mDeletable = pDeletable;
  }

  public boolean isDeletable()
  {
    return this.mDeletable;
  }

  public void setNewCreditCardDestinations(String[] pPropertyNames)
  {
    this.mNewCreditCardDestinations = pPropertyNames;
  }

  public String[] getNewCreditCardDestinations()
  {
    return this.mNewCreditCardDestinations;
  }

  public void setCreditCardProperties(String[] pPropertyNames)
  {
    this.mCreditCardProperties = pPropertyNames;
  }

  public String[] getCreditCardProperties()
  {
    return this.mCreditCardProperties;
  }

  /**
   * A null card is ignored; the destinations check runs before the lookup, so a null
   * newCreditCardDestinations throws even when the card is already referenced.
   */
  public void acceptCreditCard(CreditCardWallet pCreditCardWallet, RepositoryItem pCreditCard)
    throws CreditCardWalletException
  {
    if (pCreditCard != null) {
      if (getNewCreditCardDestinations() == null) {
        throw new CreditCardWalletException("Configuration error, can't accept creditCard because 'newCreditCardDestinations' property is null");
      }
      try
      {
        // Passing false keeps the final content specifier, unlike the container-level lookups in
        // deleteCreditCard and updateCreditCard; an empty result means no configured property
        // references this id.
        List current = getCreditCardesById(pCreditCardWallet.getProfile(), pCreditCard.getRepositoryId(), false);

        if (current.size() == 0) {
          if (isLoggingDebug()) {
            logDebug("OrphanedCreditCardSink.acceptCreditCard() = " + pCreditCard);
          }
          // The meta info comes from the wallet and is then written into every destination
          // property by addCreditCard.
          addCreditCard(pCreditCardWallet, pCreditCardWallet.createOrGetCreditCardMetaInfo(pCreditCard));
        }
        else if (isLoggingDebug()) {
          logDebug("OrphanedCreditCardSink.acceptCreditCard() already contains " + pCreditCard);
        }
      }
      catch (PropertyCollectorException pce) {
        throw new CreditCardWalletException("Configuration Error, unable to access configured propeties: " + Arrays.toString(getCreditCardProperties()), pce);
      }
    }
  }

  /**
   * For each non-null value collected from creditCardProperties, records on that card's meta info
   * the referencing path (never exclusive, with cascade as isCascadeDelete decides), the map key
   * as a nickname when there is one, and whether any map property exists. Example: a map entry
   * "home" -> card A gives A that path and the nickname "home".
   */
  public void populateCreditCardWallet(CreditCardWallet pCreditCardWallet)
    throws CreditCardWalletException
  {
    // Nulls are excluded here, so every value cast and handed to createOrGetCreditCardMetaInfo is
    // non-null.
    for (CollectedProperty cp : collectCreditCardProperties(pCreditCardWallet, false))
    {
      CreditCardMetaInfo ccmi = pCreditCardWallet.createOrGetCreditCardMetaInfo((RepositoryItem)cp.getPropertyValue());

      // This only ever clears the flag; when deletable is true, the meta info keeps whatever value
      // it already has.
      if (!isDeletable()) {
        ccmi.setDeletable(false);
      }
      ccmi.addReferencingPropertyPath(cp.getPropertyPath(), false, isCascadeDelete(cp));

      // Only values found inside a map carry a key, so list or single-item references add no
      // nickname.
      if (cp.getMapKey() != null) {
        ccmi.getNicknames().add(cp.getMapKey().toString());
      }

      // The result does not depend on the current card, so every card in one pass gets the same
      // answer: nicknameable whenever at least one configured property holds a map.
      Map nms = getMapProperties(pCreditCardWallet, getCreditCardProperties(), true);

      if (nms.size() > 0) {
        ccmi.setNicknameable(true);
      }
    }
  }

  public void postPopulateCreditCardWallet(CreditCardWallet pCreditCardWallet)
    throws CreditCardWalletException
  {
  }

  /**
   * A new card can take a nickname only if at least one destination path resolves to a map; null
   * destinations give an empty map and therefore false.
   */
  public void initializeMetaInfoForAdd(CreditCardWallet pCreditCardWallet, CreditCardMetaInfo pMetaInfo)
    throws CreditCardWalletException
  {
    Map mapProperties = getMapProperties(pCreditCardWallet, getNewCreditCardDestinations(), false);

    pMetaInfo.setNicknameable(mapProperties.size() != 0);
  }

  /**
   * Trims each destination path and inserts the card into every property it resolves to; a failure
   * on one path stops the loop, and destinations already written stay written.
   */
  public void addCreditCard(CreditCardWallet pCreditCardWallet, CreditCardMetaInfo pMetaInfo)
    throws CreditCardWalletException
  {
    if (getNewCreditCardDestinations() != null) {
      for (String propertyName : getNewCreditCardDestinations())
      {
        propertyName = propertyName.trim();
        try
        {
          PropertyCollector pc = new PropertyCollector();
          List<CollectedProperty> cps = pc.getPropertyValues(pCreditCardWallet.getProfile(), propertyName);

          for (CollectedProperty cp : cps)
            try {
              // CreditCardTools picks map or collection insertion from the property type and then
              // saves the parent item.
              CreditCardTools.addCreditCardToProperty(cp, pMetaInfo);
            }
            catch (RepositoryException re)
            {
              throw new CreditCardWalletException("Unable to add creditCard to property: " + propertyName, re);
            }
        }
        catch (PropertyCollectorException pce)
        {
          throw new CreditCardWalletException("Error collecting property: " + propertyName, pce);
        }
      }
    }
  }

  /**
   * Work happens only for a non-empty "nickname" param, which is applied to every map-valued
   * creditCardProperty; an exception from one map stops the remaining maps.
   */
  public void updateCreditCard(CreditCardWallet pCreditCardWallet, CreditCardMetaInfo pMetaInfo)
    throws CreditCardWalletException
  {
    String nickname = (String)pMetaInfo.getParams().get("nickname");
    if (!StringUtils.isEmpty(nickname)) {
      Map mapProperties = getMapProperties(pCreditCardWallet, getCreditCardProperties(), true);

      Iterator mi = mapProperties.entrySet().iterator();

      while (mi.hasNext()) {
        Map.Entry me = (Map.Entry)mi.next();
        CollectedProperty cp = (CollectedProperty)me.getValue();
        updateNickname(pCreditCardWallet, pMetaInfo, nickname, (Map)cp.getPropertyValue());
      }
    }
  }

  /**
   * Removes the card from each creditCardProperty path that resolves to exactly one property;
   * paths resolving to zero or to several are skipped, and nothing happens when deletable is false
   * or the list is null.
   */
  public void deleteCreditCard(CreditCardWallet pCreditCardWallet, CreditCardMetaInfo pMetaInfo)
    throws CreditCardWalletException
  {
    if ((isDeletable()) && (getCreditCardProperties() != null)) {
      for (String propertyName : getCreditCardProperties())
      {
        propertyName = propertyName.trim();
        try
        {
          PropertyCollector pc = new PropertyCollector();
          // This flag is what getAllManagedProperties calls pGetContainer, so the result is the
          // containing property that gets edited.
          pc.setIgnoreFinalContentSpecifier(true);
          List cps = pc.getPropertyValues(pCreditCardWallet.getProfile(), propertyName);

          if (cps.size() == 1)
            try {
              CollectedProperty cp = (CollectedProperty)cps.get(0);
              removeCreditCardFromProperty(pMetaInfo, propertyName, cp);
            }
            catch (RepositoryException re) {
              throw new CreditCardWalletException("Unable to remove creditCard from property: " + propertyName, re);
            }
        }
        catch (PropertyCollectorException pce)
        {
          throw new CreditCardWalletException("Error collecting property: " + propertyName, pce);
        }
      }
    }
  }

  /**
   * Removes every entry whose value is the item with this id and returns the removed entries in
   * iteration order; null values are skipped. Example: {"home"->A, "work"->A, "x"->B} with A's id
   * removes two entries and leaves {"x"->B}.
   */
  protected List<Map.Entry> removeCreditCardFromMap(String pRepositoryId, Map pMap)
  {
    LinkedList removed = new LinkedList();
    Iterator ii = pMap.entrySet().iterator();

    while (ii.hasNext()) {
      Map.Entry me = (Map.Entry)ii.next();
      RepositoryItem addr = (RepositoryItem)me.getValue();

      if ((addr != null) && (pRepositoryId.equals(addr.getRepositoryId()))) {
        // Removing through the iterator avoids the ConcurrentModificationException that a direct
        // pMap.remove would raise during the loop.
        ii.remove();
        removed.addLast(me);
      }
    }

    return removed;
  }

  /**
   * Same as the map version, but only RepositoryItem elements are compared; other elements,
   * including nulls, stay in place.
   */
  protected List<RepositoryItem> removeCreditCardFromCollection(String pRepositoryId, Collection pCollection) {
    LinkedList removed = new LinkedList();
    Iterator ii = pCollection.iterator();

    while (ii.hasNext()) {
      Object obj = ii.next();

      if ((obj instanceof RepositoryItem)) {
        RepositoryItem ri = (RepositoryItem)obj;
        if (pRepositoryId.equals(ri.getRepositoryId())) {
          ii.remove();
          removed.addLast(ri);
        }
      }
    }

    return removed;
  }

  /**
   * Chooses the removal strategy from the declared property type. Map entries and collection
   * elements with the card's id are removed in place, while a single-item property is set to null
   * only when it currently holds this card; the helpers' return lists are discarded.
   */
  protected void removeCreditCardFromProperty(CreditCardMetaInfo pMetaInfo, String pPropertyName, CollectedProperty pProperty)
    throws RepositoryException, CreditCardWalletException
  {
    RepositoryItem item = pMetaInfo.getCreditCard();
    Class type = pProperty.getPropertyDescriptor().getPropertyType();

    if (Map.class.isAssignableFrom(type))
      removeCreditCardFromMap(item.getRepositoryId(), (Map)pProperty.getPropertyValue());
    else if (Collection.class.isAssignableFrom(type))
      removeCreditCardFromCollection(item.getRepositoryId(), (Collection)pProperty.getPropertyValue());
    else if (RepositoryItem.class.isAssignableFrom(type))
      try {
        // Rereads the value from the parent by name and compares ids, so a different card in that
        // slot is left alone.
        RepositoryItem current = (RepositoryItem)DynamicBeans.getPropertyValue(pProperty.getParent(), pPropertyName);

        if ((current != null) && (current.getRepositoryId().equals(item.getRepositoryId())))
        {
          DynamicBeans.setPropertyValue(pProperty.getParent(), pPropertyName, null);
        }
      }
      catch (PropertyNotFoundException pnfe)
      {
        throw new CreditCardWalletException(new StringBuilder().append("Unable to remove creditCard from property: ").append(pPropertyName).toString(), pnfe);
      }
  }

  /**
   * Gathers collected properties for every configured creditCardProperty in configuration order;
   * when pIncludeNulls is false, properties whose value is null are dropped.
   */
  protected List<CollectedProperty> collectCreditCardProperties(CreditCardWallet pCreditCardWallet, boolean pIncludeNulls)
    throws CreditCardWalletException
  {
    LinkedList collected = new LinkedList();

    for (String propertyName : getCreditCardProperties())
      try
      {
        List<CollectedProperty> cps = new PropertyCollector().getPropertyValues(pCreditCardWallet.getProfile(), propertyName);

        if (pIncludeNulls) {
          collected.addAll(cps);
        }
        else
        {
          for (CollectedProperty cp : cps)
            if (cp.getPropertyValue() != null)
              collected.addLast(cp);
        }
      }
      catch (PropertyCollectorException pce) {
        throw new CreditCardWalletException("Error getting property: " + propertyName, pce);
      }

    return collected;
  }

  /**
   * Returns the map-valued properties among the given paths, keyed by the path as given before
   * trimming; if one path yields several maps, the last one wins. A null array gives an empty map.
   */
  protected Map<String, CollectedProperty> getMapProperties(CreditCardWallet pCreditCardWallet, String[] pPropertyNames, boolean pIgnoreContentSpcifier)
    throws CreditCardWalletException
  {
    Map props = new HashMap();

    if (pPropertyNames != null)
      try {
        PropertyCollector pc = new PropertyCollector();
        pc.setIgnoreFinalContentSpecifier(pIgnoreContentSpcifier);

        for (String propertyName : pPropertyNames) {
          List<CollectedProperty> property = pc.getPropertyValues(pCreditCardWallet.getProfile(), propertyName.trim());

          for (CollectedProperty cp : property)
            if ((cp.getPropertyValue() instanceof Map))
              props.put(propertyName, cp);
        }
      }
      catch (PropertyCollectorException pce)
      {
        throw new CreditCardWalletException("Error getting map properties", pce);
      }

    return props;
  }

  /**
   * Lists every key that maps to the item with this id, in the map's iteration order; null values
   * are skipped.
   */
  protected List<String> getNicknamesForCreditCard(Map pMap, String pRepositoryId)
  {
    LinkedList result = new LinkedList();
    Iterator ii = pMap.entrySet().iterator();

    while (ii.hasNext()) {
      Map.Entry me = (Map.Entry)ii.next();
      RepositoryItem addr = (RepositoryItem)me.getValue();

      if ((addr != null) && (addr.getRepositoryId().equals(pRepositoryId))) {
        result.addLast((String)me.getKey());
      }
    }

    return result;
  }

  /**
   * Makes pNickname this card's key in the map and rejects a name another card already holds. With
   * {"home"->A, "old"->A, "work"->B} and card A: "work" throws; "new" with purging on leaves
   * {"work"->B, "new"->A}; "home" leaves {"home"->A, "work"->B}. A key mapped to null does not
   * count as taken.
   */
  protected void updateNickname(CreditCardWallet pCreditCardWallet, CreditCardMetaInfo pMetaInfo, String pNickname, Map pAddresMap)
    throws NicknameConflictException
  {
    String repositoryId = pMetaInfo.getCreditCard().getRepositoryId();
    List<String> nicknames = getNicknamesForCreditCard(pAddresMap, repositoryId);

    if ((!nicknames.contains(pNickname)) && (pAddresMap.get(pNickname) != null)) {
      throw new NicknameConflictException("Nickname is already in use:" + pNickname, pNickname);
    }

    // remove returns true when the card already had this nickname, in which case no put is needed
    // further down.
    boolean nickExists = nicknames.remove(pNickname);

    // remaining entries are the card's other nicknames
    if (getPurgeMultipleNicknames()) {
      for (String nick : nicknames) {
        pAddresMap.remove(nick);
      }
    }

    if (!nickExists)
      pAddresMap.put(pNickname, pMetaInfo.getCreditCard());
  }

  /**
   * Concatenates, in order, the collected properties for every path using one collector; a null
   * array yields an empty list.
   */
  protected LinkedList<CollectedProperty> getAllManagedProperties(Profile pProfile, String[] pPropertyNames, boolean pGetContainer)
    throws PropertyCollectorException
  {
    PropertyCollector pc = new PropertyCollector();
    pc.setIgnoreFinalContentSpecifier(pGetContainer);
    LinkedList result = new LinkedList();

    if (pPropertyNames != null) {
      for (String propertyName : pPropertyNames) {
        result.addAll(pc.getPropertyValues(pProfile, propertyName));
      }
    }

    return result;
  }

  /**
   * Keeps only the collected properties whose value is an item with the given id, in collection
   * order.
   */
  protected LinkedList<CollectedProperty> getCreditCardesById(Profile pProfile, String pRepositoryId, boolean pGetContainer)
    throws PropertyCollectorException
  {
    LinkedList result = new LinkedList();
    LinkedList<CollectedProperty> all = getAllManagedProperties(pProfile, getCreditCardProperties(), pGetContainer);

    for (CollectedProperty cp : all) {
      RepositoryItem addr = (RepositoryItem)cp.getPropertyValue();

      if ((addr != null) && (pRepositoryId.equals(addr.getRepositoryId()))) {
        result.addLast(cp);
      }
    }

    return result;
  }
}

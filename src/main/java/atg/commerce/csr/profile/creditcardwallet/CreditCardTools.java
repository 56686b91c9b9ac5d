/*
 * Static helpers for lenient boolean parsing and for inserting a card into a collected map or
 * collection property, after which the parent repository item is saved.
 */
package atg.commerce.csr.profile.creditcardwallet;

import atg.beans.DynamicPropertyDescriptor;
import atg.beans.propertycollector.CollectedProperty;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;

import java.util.Collection;
import java.util.Map;

public class CreditCardTools
{
  public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/profile/creditcardwallet/CreditCardTools.java#3 $$Change: 1174351 $";

  /**
   * Strings give true only for "true" in any case ("TRUE" -> true, "yes" -> false); Boolean values
   * pass through; null and other types, such as Integer 1, yield pDefault.
   */
  public static Boolean getBooleanValue(Object pValue, Boolean pDefault)
  {
    Boolean result = pDefault;

    if (pValue != null) {
      if ((pValue instanceof String))
        result = Boolean.valueOf("true".equalsIgnoreCase((String)pValue));
      else if ((pValue instanceof Boolean)) {
        result = (Boolean)pValue;
      }
    }

    return result;
  }

  public static Boolean getBooleanValue(Object pValue)
  {
    return getBooleanValue(pValue, Boolean.valueOf(false));
  }

  /**
   * The key comes from the wallet, and put replaces any card already stored under that key.
   */
  public static void addCreditCardToMap(CreditCardMetaInfo pMetaInfo, Map pMap)
  {
    String nickname = pMetaInfo.getCreditCardWallet().getOrGenerateCreditCardNickname(pMetaInfo, pMap);
    pMap.put(nickname, pMetaInfo.getCreditCard());
  }

  public static void addCreditCardToCollection(CreditCardMetaInfo pMetaInfo, Collection pColl)
  {
    pColl.add(pMetaInfo.getCreditCard());
  }

  /**
   * Fetches the parent for update, mutates the collected container in place, and then calls
   * updateItem; a type that accepts neither Map nor Collection still reaches updateItem with no
   * change.
   */
  public static void addCreditCardToProperty(CollectedProperty pCollectedProperty, CreditCardMetaInfo pMetaInfo)
    throws RepositoryException
  {
    RepositoryItem parent = (RepositoryItem)pCollectedProperty.getParent();
    MutableRepository mr = (MutableRepository)parent.getRepository();
    MutableRepositoryItem mutableParent = mr.getItemForUpdate(parent.getRepositoryId(), parent.getItemDescriptor().getItemDescriptorName());

    Object container = pCollectedProperty.getPropertyValue();
    DynamicPropertyDescriptor pd = pCollectedProperty.getPropertyDescriptor();

    // isAssignableFrom is called on the property type, so the map branch is taken when the
    // declared type is Map or a supertype of Map, and this test runs before the collection test.
    if (pd.getPropertyType().isAssignableFrom(Map.class))
      addCreditCardToMap(pMetaInfo, (Map)container);
    else if (pd.getPropertyType().isAssignableFrom(Collection.class)) {
      addCreditCardToCollection(pMetaInfo, (Collection)container);
    }

    mr.updateItem(mutableParent);
  }
}

package atg.commerce.csr.profile.creditcardwallet;

import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.beans.propertycollector.CollectedProperty;
import atg.beans.propertycollector.PropertyCollector;
import atg.beans.propertycollector.PropertyCollectorException;
import atg.core.util.StringUtils;
import atg.repository.RepositoryItem;
import atg.userprofiling.Profile;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Manages the one profile property named by propertyName that holds the default credit card. It
 * keeps that card from being deleted, tags each card's meta info with editor options, and on a
 * set-default request swaps in the new card, handing the old one to the orphan sinks.
 */
public class DefaultCreditCardReferenceManager extends EmptyCreditCardReferenceManager {

  public static String CLASS_VERSION =
      "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/profile/creditcardwallet/DefaultCreditCardReferenceManager.java#3 $$Change: 1174351 $";

  public static String PROPERTY_NAME_KEY = "propertyName";
  public static String CAN_SET_DEFAULT_KEY = "canSetDefault";
  public static String DEFAULT_KEY = "default";

  public static String OPTIONS_DEFAULT_creditCard_SYMBOL = "defaultCreditCardSymbol";
  public static String OPTIONS_DEFAULT_creditCard_KEY_NAME = "defaultCreditCardOptionsKey";
  public static String OPTIONS_DEFAULT_creditCard_EDITOR_KEY_NAME = "defaultCreditCardEditorOptionsKey";
  public static String PARAMS_DEFAULT_creditCard_OPTIONS_KEY = "defaultOptions";
  public static String PARAMS_DEFAULT_creditCard_EDITOR_OPTIONS_KEY = "defaultCreditCardEditorOptions";

  private String mPropertyName;

  private Map mDefaultCreditCardOptions = new HashMap();
  private Map mDefaultCreditCardEditorOptions = new HashMap();
  private OrphanedCreditCardSink[] mOrphanedCreditCardSinks;

  /**
   * Returns the property name
   * 
   * @beaninfo description: the property name on the profile
   * @return the property name on the profile
   */
  public String getPropertyName () {
    return mPropertyName;
  }

  public void setPropertyName (String propertyName) {
    mPropertyName = propertyName;
  }

  public String getSetDefaultKeyName () {
    // Name of the params flag that requests set-default. For example, propertyName
    // "defaultCreditCard" gives "defaultCreditCardSetDefault".
    return getPropertyName () + "SetDefault";
  }

  // -------------------------------------
  /**
   * Returns the key in the CreditCardMetaInfo/creditCard params map that the default creditCard
   * option map is stored under.
   * 
   * @beaninfo description: The key in the CreditCardMetaInfo/creditCard params map that the default
   *           creditCard option map is stored under.
   * @return the key in the CreditCardMetaInfo/creditCard params map that the default creditCard
   *         option map is stored under
   */
  public String getDefaultCreditCardOptionsKey () {
    // A blank or missing entry falls back to "defaultOptions". A value that is not a String fails
    // the cast.
    String dikn = (String) getDefaultCreditCardOptions ().get (OPTIONS_DEFAULT_creditCard_KEY_NAME);
    return StringUtils.isBlank (dikn) ? PARAMS_DEFAULT_creditCard_OPTIONS_KEY : dikn;
  }

  /**
   * Returns the key in the CreditCardMetaInfo/creditCard params map that the default creditCard
   * editor option map is stored under.
   * 
   * @beaninfo description: The key in the CreditCardMetaInfo/creditCard params map that the default
   *           creditCard editor options map is stored under.
   * @return the key in the CreditCardMetaInfo/creditCard params map that the default creditCard
   *         editor option map is stored under
   */
  public String getDefaultCreditCardEditorOptionsKey () {
    String dikn =
        (String) getDefaultCreditCardEditorOptions ().get (OPTIONS_DEFAULT_creditCard_EDITOR_KEY_NAME);
    return StringUtils.isBlank (dikn) ?
        PARAMS_DEFAULT_creditCard_EDITOR_OPTIONS_KEY : dikn;
  }

  /**
   * Set the default creditCard option map. This map will be used for the solo creditCard property.
   * This option map consists of the following keys with their values: defaultCreditCardSymbol:
   * (String) the symbol to display next to the default creditCardes defaultCreditCardOptionsKey:
   * (String) the key in the CreditCardMetaInfo/creditCard params map that the default creditCard
   * option map is stored under
   * 
   * @beaninfo description: The default creditCard option map
   * @param options
   *          the default creditCard option map
   */
  public void
      setDefaultCreditCardOptions (Map options) {
    mDefaultCreditCardOptions = options;
  }

  /**
   * Return the default creditCard option map.
   * 
   * @return the default creditCard option map
   */
  public Map getDefaultCreditCardOptions () {
    return mDefaultCreditCardOptions;
  }

  /**
   * Set the default creditCard editor option map. This map will be used for the solo creditCard
   * property. This option map consists of the following keys with their values: default:
   * (Boolean) whether this creditCard is the current default; defaultCreditCardEditorOptionsKey:
   * (String) the key in the CreditCardMetaInfo/creditCard params map that the default creditCard
   * editor option map is stored under canSetDefault: to indicate whether this creditCard can be
   * selected as the default. If false, it will not show up as a option.
   * 
   * @beaninfo description: The default creditCard editor option map
   * @param options
   *          the default creditCard editor option map
   */
  public void setDefaultCreditCardEditorOptions (Map options) {
    mDefaultCreditCardEditorOptions = options;
  }

  /**
   * Return the default creditCard editor option map.
   * 
   * @return the default creditCard editor option map
   */
  public Map getDefaultCreditCardEditorOptions () {
    return mDefaultCreditCardEditorOptions;
  }

  public void setOrphanedCreditCardSinks (OrphanedCreditCardSink[] sinks) {
    mOrphanedCreditCardSinks = sinks;
  }

  public OrphanedCreditCardSink[] getOrphanedCreditCardSinks () {
    return mOrphanedCreditCardSinks;
  }

  @Override
  public void populateCreditCardWallet (CreditCardWallet creditCardMap)
      throws CreditCardWalletException {
    CollectedProperty cp = getCurrentCreditCard (creditCardMap);
    // A profile with no default card leaves every card's meta info unmarked, so all stay deletable
    // through this manager.
    if (cp != null && cp.getPropertyValue () != null) {
      CreditCardMetaInfo ccmi =
          creditCardMap.createOrGetCreditCardMetaInfo ((RepositoryItem) cp.getPropertyValue ());
      Map om = initOptionMap (ccmi, getDefaultCreditCardOptionsKey ());
      // The options are keyed by propertyName, so managers that share the options key each keep
      // their own entry. The configured map itself is stored, not a copy.
      om.put (getPropertyName (), getDefaultCreditCardOptions ());
      // deleteCreditCard also refuses this card, as long as the options key put here is present.
      ccmi.setDeletable (false);
      ccmi.addReferencingPropertyPath (cp.getPropertyPath (), false, isCascadeDelete (cp));
    }
  }

  /**
   * Adds the default creditCard descriptive label, once the initial list of creditCard ids with
   * their metaInfo has been set up.
   * 
   * @param creditCardWallet
   * @throws CreditCardWalletException
   */
  @Override
  public void postPopulateCreditCardWallet (CreditCardWallet creditCardWallet)
      throws CreditCardWalletException {
    Map<String, CreditCardMetaInfo> ccMetaInfo = creditCardWallet.getCreditCardMetaInfos ();
    // getCurrentCreditCard throws instead of returning null, but the value it holds, cur, may be
    // null.
    RepositoryItem cur = (RepositoryItem) getCurrentCreditCard (creditCardWallet).getPropertyValue ();
    for (Iterator ii = ccMetaInfo.entrySet ().iterator (); ii.hasNext ();) {
      Map.Entry<String, CreditCardMetaInfo> entry = (Map.Entry) ii.next ();
      // A fresh copy for each card, because DEFAULT_KEY differs per card and must not leak between
      // them.
      Map eo = new HashMap (getDefaultCreditCardEditorOptions ());
      eo.put (PROPERTY_NAME_KEY, getPropertyName ());
      // Setting a default is offered only when there is none yet, or when a sink exists to take
      // the displaced card. && binds before ||.
      eo.put (CAN_SET_DEFAULT_KEY, getCurrentCreditCard (creditCardWallet).getPropertyValue () == null
          || getOrphanedCreditCardSinks () != null && getOrphanedCreditCardSinks ().length > 0);
      // Only the entry whose map key equals the current default's repository id is flagged as
      // default.
      eo.put (DEFAULT_KEY, cur != null && cur.getRepositoryId ().equals (entry.getKey ()));
      initOptionMap (entry.getValue (), getDefaultCreditCardEditorOptionsKey ()).put (getPropertyName (),
                                                                                      eo);
    }
  }

  @Override
  public void initializeMetaInfoForAdd (CreditCardWallet creditCardWallet,
                                        CreditCardMetaInfo ccMetaInfo) throws CreditCardWalletException {
    // A card being added is never the default yet; it becomes one later through addCreditCard if
    // its set-default flag is on.
    Map eo = new HashMap (getDefaultCreditCardEditorOptions ());
    eo.put (PROPERTY_NAME_KEY, getPropertyName ());
    eo.put (DEFAULT_KEY, Boolean.FALSE);
    eo.put (CAN_SET_DEFAULT_KEY, getCurrentCreditCard (creditCardWallet).getPropertyValue () == null
        || getOrphanedCreditCardSinks () != null && getOrphanedCreditCardSinks ().length > 0);
    initOptionMap (ccMetaInfo, getDefaultCreditCardEditorOptionsKey ()).put (getPropertyName (), eo);
  }

  @Override
  public void updateCreditCard (CreditCardWallet creditCardMap, CreditCardMetaInfo creditCardMetaInfo)
      throws CreditCardWalletException {
    conditionallySetAsDefault (creditCardMap, creditCardMetaInfo);
  }

  @Override
  public void
      addCreditCard (CreditCardWallet creditCardMap, CreditCardMetaInfo creditCardMetaInfo)
          throws CreditCardWalletException {
    conditionallySetAsDefault (creditCardMap, creditCardMetaInfo);
  }

  @Override
  public void deleteCreditCard (CreditCardWallet creditCardMap, CreditCardMetaInfo creditCardMetaInfo)
      throws CreditCardWalletException {
    // Params carry this key only after populateCreditCardWallet marked the card as a default. A
    // manager for another property that uses the same key also blocks deletion here.
    if (creditCardMetaInfo.getParams ().containsKey (getDefaultCreditCardOptionsKey ())) {
      throw new CreditCardWalletException ("Can't delete default creditCard for property:" +
          getPropertyName ());
    }
  }

  protected CollectedProperty getCurrentCreditCard (CreditCardWallet creditCardWallet)
      throws CreditCardWalletException {
    try {
      // Look up the customer profile
      Profile customer = creditCardWallet.getProfile ();
      if (null == customer || null == customer.getDataSource ()) {
        throw new CreditCardWalletException ("No customer profile found");
      }

      List<CollectedProperty> properties =
          new PropertyCollector ().getPropertyValues (customer, getPropertyName ());
      // Exactly one collected value is required; zero or several both fail.
      if (properties.size () != 1)
        throw new CreditCardWalletException ("Invalid number of creditCardes for this manager");
      return properties.get (0);
    }
    catch (PropertyCollectorException pce) {
      throw new CreditCardWalletException ("Error getting property: " + getPropertyName (), pce);
    }
  }

  protected void moveCurrentCreditCardToOrphanedCreditCardSinks (CreditCardWallet creditCardWallet)
      throws CreditCardWalletException {
    CollectedProperty current = getCurrentCreditCard (creditCardWallet);
    // With no sinks configured, the old default is simply overwritten and not handed anywhere.
    if (current != null && getOrphanedCreditCardSinks () != null) {
      for (OrphanedCreditCardSink sink : getOrphanedCreditCardSinks ()) {
        sink.acceptCreditCard (creditCardWallet, (RepositoryItem) current.getPropertyValue ());
      }
    }
  }

  protected void conditionallySetAsDefault (CreditCardWallet creditCardMap,
                                            CreditCardMetaInfo creditCardMetaInfo) throws CreditCardWalletException {

    // Nothing changes unless the card's params set the flag named by getSetDefaultKeyName.
    if (CreditCardTools.getBooleanValue (creditCardMetaInfo.getParams ().get (getSetDefaultKeyName ()))) {
      CollectedProperty cp = getCurrentCreditCard (creditCardMap);
      RepositoryItem current = (RepositoryItem) cp.getPropertyValue ();
      RepositoryItem other = creditCardMetaInfo.getCreditCard ();
      // Choosing the card that is already the default does nothing, so sinks never receive the
      // card that stays in place.
      if (current == null || !current.getRepositoryId ().equals (other.getRepositoryId ())) {
        // This must run before the write below, which would otherwise make getCurrentCreditCard
        // return the new card. Sinks get null here when there was no previous default.
        moveCurrentCreditCardToOrphanedCreditCardSinks (creditCardMap);

        try {
          // The value is written on the bean that owns the property (cp.getParent), so nested
          // property paths are updated where they live.
          DynamicBeans.setPropertyValue (cp.getParent (), cp.getPropertyName (), other);
        }
        catch (PropertyNotFoundException pnfe) {
          throw new CreditCardWalletException ("Unable to set new default creditCard", pnfe);
        }
      }
    }
  }

  /**
   * Creates the map on first use and stores it in params; callers change the returned map in
   * place.
   */
  protected Map initOptionMap (CreditCardMetaInfo info, String key) {
    Map map = (Map) info.getParams ().get (key);
    if (map == null) {
      map = new HashMap ();
      info.getParams ().put (key, map);
    }
    return map;
  }
}

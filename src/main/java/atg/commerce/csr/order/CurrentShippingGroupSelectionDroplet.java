package atg.commerce.csr.order;

import atg.commerce.CommerceException;
import atg.commerce.order.HardgoodShippingGroup;
import atg.commerce.order.Order;
import atg.commerce.order.ShippingGroup;
import atg.commerce.order.ShippingGroupManager;
import atg.commerce.order.ShippingGroupPropertyContainer;
import atg.commerce.order.purchase.PurchaseProcessConfiguration;
import atg.commerce.order.purchase.ShippingGroupMapContainer;
import atg.commerce.pricing.PricingException;
import atg.commerce.pricing.PricingModelHolder;
import atg.commerce.pricing.ShippingPricingEngine;
import atg.core.util.Address;
import atg.core.util.ResourceUtils;
import atg.core.util.StringUtils;
import atg.nucleus.ServiceException;
import atg.nucleus.ServiceMap;
import atg.nucleus.naming.ParameterName;
import atg.service.dynamo.LangLicense;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;
import atg.servlet.RequestLocale;
import atg.servlet.ServletUtil;
import atg.userprofiling.Profile;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletException;

public class CurrentShippingGroupSelectionDroplet extends DynamoServlet {
  // -----------------------------------------------------
  // class version string
  // -----------------------------------------------------

  /** Class version string */
  public static String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/CurrentShippingGroupSelectionDroplet.java#3 $$Change: 1174351 $";

  public static final int ZERO = 0;
  public static final String ORDER = "order";

  /** my resource name */

  static final String MY_RESOURCE_NAME =
    "atg.commerce.csr.order.UserResources";

  /** resource bundle */

  private static ResourceBundle sResourceBundle =
    ResourceBundle.getBundle(MY_RESOURCE_NAME, LangLicense.getLicensedDefault());


  // Parameters used by this service.
  public static final ParameterName USER_SELECTED_SHIP_TO_NICKNAME =
    ParameterName.getParameterName("userSelectedShipToNickname");
  public static final ParameterName NEW_SHIPPING_GROUP =
    ParameterName.getParameterName("newShippingGroup");
  public static final ParameterName LOCALE_PARAM =
    ParameterName.getParameterName("locale");
  public static final ParameterName SELECT_DEFAULT_FROM_ORDER =
      ParameterName.getParameterName("selectDefaultFromOrder");
  // Open parameters used by this service.
  public static final ParameterName OUTPUT = ParameterName.getParameterName("output");
  public static final ParameterName ERROR = ParameterName.getParameterName("error");
  public static final ParameterName NEW_ADDRESS = ParameterName.getParameterName("newAddress");

  //Output parameters used by this service
  public static final String SELECTED_SHIPPING_GROUP_NICKNAME = "selectedShippingGroupNickname";
  public static final String SELECTED_SHIPPING_GROUP = "selectedShippingGroup";
  public static final String SHIPPING_GROUPS = "shippingGroups";
  public static final String SHIPPING_METHODS = "shippingMethods";
  public static final String SHIPPING_GROUP_TYPE_FOR_ALL_ITEMS = "shippingGroupTypeForAllItems";
  public static final String SHIPPING_GROUP_TYPE_FOR_ANY_ITEM = "shippingGroupTypeForAnyItem";

  PurchaseProcessConfiguration mConfiguration;

  String mUserSelectedShipToNickname;
  ShippingGroup mNewShippingGroup;

  // If the application cannot find an address nickname from the input
  // parameter (i.e., user selected ship to address nickname), look for
  // the nickname from the order.
  boolean mSelectDefaultFromOrder;
  // the configured value, which a request without the parameter uses
  boolean mConfiguredSelectDefaultFromOrder;
  
  ShippingGroupManager mShippingGroupManager;

  /**
   * This is the property name for a dictionary of valid shipping group prototypes
   */
  ServiceMap mShippingGroupInitializers;

  ///
  // BEGIN Run-time dependencies
  ///

  // If the application has configured the service's configuration property
  // in the application assembly file, then this will become the following.
  // Order(order parameter)
  // Profile
  // ShippingGroupMapContainer
  // UserPricingModels
  // ShippingGroupManager
  // Those fields that should not be configured at the application assembly
  // file but rather from the order parameter should not be copied from the
  // configuration. For example, the order is not going to be configured so
  // most of the time mOrder is null so we will refresh it for each service call.
  Profile mProfile;
  Order mOrder;
  // the configured order, which a request without the order parameter uses
  Order mConfiguredOrder;
  ShippingGroupMapContainer mShippingGroupMapContainer;
  PricingModelHolder mUserPricingModels;
  ShippingPricingEngine mShippingPricingEngine;

  String mNewAddressNickname;
  boolean mServeNewAddressParamter;
  
  boolean mIncludeShippingMethods = false;

  /**
   * @return boolean value indicates if shippingMethods are to be included in the service response 
   */
  public boolean isIncludeShippingMethods() {
    return mIncludeShippingMethods;
  }

  /**
   * @param pIncludeShippingMethods - if true the "shippingMethods" parameter will be included in thea service response    
   */
  public void setIncludeShippingMethods(boolean pIncludeShippingMethods) {
    mIncludeShippingMethods = pIncludeShippingMethods;
  }

  ///
  // END Run-time dependencies
  ///

  /**
   * PROPERTY selectDefaultFromOrder
   *
   * If the application cannot find an address nickname from the input
   * parameter (i.e., user selected ship to address nickname), look for
   * the nickname from the order.
   */
  public boolean isSelectDefaultFromOrder() {
    return mSelectDefaultFromOrder;
  }
  
  public void setSelectDefaultFromOrder(boolean pSelectDefaultFromOrder) {
    mSelectDefaultFromOrder = pSelectDefaultFromOrder;
  }
  

  /**
   * SET: ShippingGroupInitializers property.
   *
   * @param pValue the new ShippingGroup prototypes dictionary.
   */
  public void setShippingGroupInitializers(ServiceMap pValue) {
    mShippingGroupInitializers = pValue;
  }

  /**
    * GET: ShippingGroupInitializers property.
    *
    * @return the dictionary of ShippingGroup prototypes.
    */

  public ServiceMap getShippingGroupInitializers() {
    return mShippingGroupInitializers;
  }

  /**
   * Gets the ShippingGroupManager object.
   * @return The current ShippingGroupManager object.
   **/
  public ShippingGroupManager getShippingGroupManager() {
    return mShippingGroupManager;
  }

  /**
   * SET: ShippingGroupManager object.
   *
   * @param pValue the current ShippingGroupManager object.
   */
  public void setShippingGroupManager(ShippingGroupManager pValue) {
    mShippingGroupManager = pValue;
  }

  /**
   * PROPERTY: newShippingGroup
   *
   * This property contains the new address that has just been added. If the
   * parameter is passed, then in the service method, the product will send
   * a <code>newAddress</code> oparameter that can be used by the consumer
   * of the droplet if necessary.
   *
   * @return The address that has just been added.
   */
  public ShippingGroup getNewShippingGroup() {
    return mNewShippingGroup;
  }
  /**
   * SET: newShippingGroup
   *
   * @param pValue The address that has just been added.
   */
  public void setNewShippingGroup(ShippingGroup pValue) {
    mNewShippingGroup = pValue;
  }

  /**
   * PROPERTY: userSelectedShipToNickname
   *
   * This property is a parameter passed to the droplet that may be a
   * valid address or may be the nickname that does not point to a valid address
   * nickname. For example, a page may have extracted the user selected address
   * from the droplet <code>CurrentShippingGroupSelectionDroplet</code>, but since it
   * is not valid for all items in the cart, another ship to address nickname
   * is assigned for its display purpose. In this scenario, the invalid address
   * nickname gets passed to this droplet as the <code>userSelectedShipToNickname</code>.
   *
   * @return a string representing the user select address nickname.
   */
  public String getUserSelectedShipToNickname() {
    return mUserSelectedShipToNickname;
  }
  /**
   * SET: userSelectedShipToNickname
   *
   * @param pValue - a string representing the user select address nickname.
   */
  public void setUserSelectedShipToNickname(String pValue) {
    mUserSelectedShipToNickname = pValue;
  }

  /**
   * Sets the configuration property. This property should have been configured
   * in the application assembly file. If it was not then the developer should
   * set this property to what is of the droplet.
   * @param pConfiguration configuration component.
   */
  public void setConfiguration(PurchaseProcessConfiguration pConfiguration) {
    mConfiguration = pConfiguration;
  }

  /**
   * Gets the configuration property.
   * @return configuration
   */
  public PurchaseProcessConfiguration getConfiguration() {
    return mConfiguration;
  }

  /**
   * Sets the profile property. This property can be configured in the application
   * assembly file but it should be extracted from the order parameter in the droplet.
   * @param pProfile profile component.
   */
  public void setProfile(Profile pProfile) {
    mProfile = pProfile;
  }
  
  /**
   * Gets the profile property.
   * @return profile component.
   */
  public Profile getProfile() {
    return mProfile;
  }

  /**
   * Sets the order property. This property can be configured in the application
   * assembly file but it should be extracted from the order parameter in the droplet.
   * @param pOrder order component.
   */
  public void setOrder(Order pOrder) {
    mOrder = pOrder;
  }
  
  /**
   * Gets the order property.
   * @return order component.
   */
  public Order getOrder() {
    return mOrder;
  }

  /**
   * Sets the shipping group map container property. This property should have 
   * been configured is the application assembly file. If it was not then the
   * developer should set this property to what is of the droplet.
   * @param pShippingGroupMapContainer shipping group container.
   */
  public void setShippingGroupMapContainer(ShippingGroupMapContainer pShippingGroupMapContainer) {
    mShippingGroupMapContainer = pShippingGroupMapContainer;
  }
  
  /**
   * Gets the shipping group map container property.
   * @return shipping group map container.
   */
  public ShippingGroupMapContainer getShippingGroupMapContainer() {
    return mShippingGroupMapContainer;
  }
  
  /**
   * Sets the user pricing models property. This property should have been
   * configured in the application assembly file. If it was not then the
   * developer should set this property to what is of the droplet.
   * @param pPricingModelHolder user pricing models holder.
   */
  public void setUserPricingModels(PricingModelHolder pPricingModelHolder) {
    mUserPricingModels = pPricingModelHolder;
  }
  
  /**
   * Gets the user pricing models property.
   * @return user pricing models.
   */
  public PricingModelHolder getUserPricingModels() {
    return mUserPricingModels;
  }

  /**
   * Sets the shipping pricing engine property. This property should have
   * been configured in the application assembly file. If it was not then
   * the developer should set this property to what is of the droplet.
   * @param pShippingPricingEngine shipping pricing engine.
   */
  public void setShippingPricingEngine(ShippingPricingEngine pShippingPricingEngine) {
    mShippingPricingEngine = pShippingPricingEngine;
  }
  
  /**
   * Gets the shipping pricing engine property.
   * @return shipping pricing engine.
   */
  public ShippingPricingEngine getShippingPricingEngine() {
    return mShippingPricingEngine;
  }


  /**
   * PROPERTY: newAddressNickname
   * If a new address is created (in the form) the application will use a
   * specific String as nickname. This value can be configured at the
   * application assembly file.
   * @return a String representing a valid nick name of a new address.
   */
  public String getNewAddressNickname() {
    return mNewAddressNickname;
  }
  
  /**
   * SET: newAddressNickname
   * @param pNewAddressNickname the new address nickname is stored
   */
  public void setNewAddressNickname(String pNewAddressNickname) {
    mNewAddressNickname = pNewAddressNickname;
  }

  
  /**
   * Indicates that whether we need to serve the 'newAddress' parameter.
   *
   * @return this flag indicates whether we need to serve the 'newAddress' parameter.
   */
  public boolean isServeNewAddressParamter() {
    return mServeNewAddressParamter;
  }
  
  /**
   * SET: serveNewAddressParamter
   * @param pServeNewAddressParamter the flag to serve the newAddress parameter
   */
  public void setServeNewAddressParamter(boolean pServeNewAddressParamter) {
    mServeNewAddressParamter = pServeNewAddressParamter;
  }

  /**
   * Droplet's initial service method invokes copyConfiguration.
   * @exception ServiceException if it is thrown by the superclass's service method.
   */
  @Override
  public void doStartService() throws ServiceException {
    super.doStartService();
    copyConfiguration();
  }

  /**
   * This method serves the output parameter, and then serves the new address
   * parameter if the serveNewAddressParamter flag is set.
   *
   * The current droplet parameter values are:
   * <ul>
   * <li><code>userSelectedShipToNickname</code>(droplet parameter): either a
   * valid address nicknamme or an invalid address nickname.</li>
   * <li><code>order</code>(from the servlet parameter)</li>
   * <li><code>newShippingGroup</code>(the new shipping group just added-
   * required by the new address handling of the ShippingInfoFormHandler)</li>
   * </ul>
   * <p>
   * The current droplet serves two parameters:
   * <ul>
   * <li><code>output</code>: the output parameter is served.</li>
   * <li><code>newAddress</code>: the method serves the new address property,
   * in case the page was after creating and adding a new address during
   * the single shipping flow of the checkout. Another case in which this
   * is used is in the scenario where it will let the user create a new
   * shipping group address and once created (for example shipping wizard) it
   * would go directly to the shipping method page- note that after this
   * shipping group is created, the select option should show this newly
   * created shipping group as the selected address nicknams. In order to do so,
   * there is a required droplet parameter called <code>newShippingGroup</code>.</li>
   * </ul>
   * </p>
   * @param pRequest
   * This is a servlet request that can be used to retrieve the order parameter.
   * @param pResponse
   * This is a servlet response that will be used to render no shipping groups.
   * @exception ServletException if an application specific problem occurs.
   * @exception IOException if an IO exception occurs while performing this method.
   */
  public synchronized void service(DynamoHttpServletRequest pRequest,
    DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {

    if (isLoggingDebug()) {
        logDebug("Entering service() ::");
    }

    initializeRequestParameters(pRequest);

    //if there is no order then cannot be any shipping groups
    if (getOrder() == null) {
      if (isLoggingError()) {
        logError(ResourceUtils.getMsgResource("nullOrder", MY_RESOURCE_NAME, sResourceBundle));
      }
      return;
    }
     if (getProfile() == null) {
       if (isLoggingError()) {
         logError(ResourceUtils.getMsgResource("nullProfile", MY_RESOURCE_NAME, sResourceBundle));
       }
       return;
     }
     
     if (isLoggingDebug()) {
         logDebug("Serving Output or Error parameter ::");
     }
    String applicationSelectedShippingGroupNickname = serveOutputParameter(getUserSelectedShipToNickname(), pRequest, pResponse);

    if (isLoggingDebug()) {
        logDebug("ServeNewAddressParamter value is ::" + isServeNewAddressParamter());
    }
    if (isServeNewAddressParamter()) {
        if (isLoggingDebug()) {
            logDebug("newAddress parameter ::");
        }
        serveNewAddressParameter(applicationSelectedShippingGroupNickname,
                getNewShippingGroup(), pRequest,
                pResponse);
    }
  }

  /**
   * This method gets the input parameter
   * @param pReq
   * req object
   * @param pInputParamter
   * input parameter name
   * @return the input parameter value
   */
  public Object getInputParameter(DynamoHttpServletRequest pReq,
      ParameterName pInputParamter) {
      return pReq.getObjectParameter(pInputParamter);
  }
  
//-----------------------------------------------------
// INTERNAL MANAGEMENT
//-----------------------------------------------------

/**
 * Used to initialize droplet input parameters. The reason why they are not initialize
 * every time when the service method is executed is that if they do not appear as
 * input parameters then we are using the values from the configuration.
 * @param pRequest servlet request.
 */
  protected void initializeRequestParameters(DynamoHttpServletRequest pRequest) {

    //initialize order
    setOrder(mConfiguredOrder);
    try {
      Order order = (Order) pRequest.getObjectParameter(ORDER);

      // only overide the order configuration setting if a new order instance
      // was successfully retrieved from our parameter
      if (order != null) {
        setOrder(order);
      }
    }
    catch (ClassCastException cce) {
      if (isLoggingError()) {
        logError(ResourceUtils.getMsgResource("typeNotOrder", MY_RESOURCE_NAME, sResourceBundle));
        logError(cce);
      }
    }

    // initialize userSelectedShipToNickname
    setUserSelectedShipToNickname((String) getInputParameter(pRequest, USER_SELECTED_SHIP_TO_NICKNAME));

    // initialize newShippingGroup
    setNewShippingGroup((ShippingGroup) getInputParameter(pRequest, NEW_SHIPPING_GROUP));

     String selectDefaultFromOrder = (String) pRequest.getParameter(SELECT_DEFAULT_FROM_ORDER);
     if (selectDefaultFromOrder != null){
       setSelectDefaultFromOrder(Boolean.valueOf(selectDefaultFromOrder));
     } else {
       setSelectDefaultFromOrder(mConfiguredSelectDefaultFromOrder);
     }

   // Note that the profile and the shipping group holders do not come as
   // droplet parameters but rather they are part of the configuration.
  }

  /**
   * Serves the output parameter. It is worth mentioning that this method only
   * cares of setting the <code>output</code> parameter.
   * These values are part of the post-condition of this method through the
   * following mechanism. It sets the value of the <code>selectedShippingGroupNickname</code>.
   * This parameter must be served by any call to the <code>serviceParameter</code>
   * method. This call will serve the open parameter <code>output</code>.
   * @param pSelectedShipToNickname droplet input parameter: userSelectedShipToNickname.
   * @param pRequest servlet request.
   * @param pResponse servlet response.
   * @return the application selected shipping group nickname.
   * @exception ServletException if it is thrown by the superclass.
   * @exception IOException if it is thrown by the superclass.
   */
  public String serveOutputParameter(String pSelectedShipToNickname,
    DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {

    String applicationSelectedShippingGroupNickname = null;
    Map shippingMethods = null;

    if (isLoggingDebug()) {
        logDebug(USER_SELECTED_SHIP_TO_NICKNAME + " value is ::" + pSelectedShipToNickname);
    }
    if (!StringUtils.isEmpty(pSelectedShipToNickname) 
        && isShippingAddressSupportedByAllItems(getShippingGroupMapContainer().getShippingGroup(pSelectedShipToNickname))){
      applicationSelectedShippingGroupNickname = pSelectedShipToNickname;
    }
    else {
      // look up the current ship to address nickname for display purpose
      applicationSelectedShippingGroupNickname = obtainApplicationSelectedShippingGroupNickname();
    }

    
    if (isIncludeShippingMethods()){
      // Here, we generate shipping methods
      shippingMethods = generateShippingMethods(getShippingGroupMapContainer().getShippingGroupMap(), pRequest);
      // This parameter has to get set.
      pRequest.setParameter(SHIPPING_METHODS, shippingMethods);
    }
    
    
    try {
      // This parameter may or may not be used. It depends on the page that
      // is using the droplet and what it is doing with it.
      Collection<String> shipToAllShippingGroupTypes = getShippingGroupManager().getCommonShippingGroupTypes(getOrder());
      Collection<String> possibleShippingGroupTypes = getShippingGroupManager().getShippingGroupTypes(getOrder());
      pRequest.setParameter(SHIPPING_GROUP_TYPE_FOR_ALL_ITEMS, shipToAllShippingGroupTypes);
      pRequest.setParameter(SHIPPING_GROUP_TYPE_FOR_ANY_ITEM, possibleShippingGroupTypes);
      
      pRequest.setParameter(SELECTED_SHIPPING_GROUP_NICKNAME, applicationSelectedShippingGroupNickname);
      pRequest.setParameter(SHIPPING_GROUPS, supplyValidAddresses(getShippingGroupMapContainer().getShippingGroupMap()));      
    
    }catch ( CommerceException e){
      if (isLoggingError()) {
        logError (e);
      }
    }
    // Only set this parameter if the address nickname points to the actual address.
    if (!StringUtils.isEmpty(applicationSelectedShippingGroupNickname)){
        if (!applicationSelectedShippingGroupNickname.equalsIgnoreCase(getNewAddressNickname())){
          ShippingGroup currentSG = getShippingGroupMapContainer().getShippingGroup(applicationSelectedShippingGroupNickname);
          pRequest.setParameter(SELECTED_SHIPPING_GROUP, currentSG);
        }
    }
    
    // The following statement serves the open parameter.
    pRequest.serviceParameter(OUTPUT, pRequest, pResponse);

    return applicationSelectedShippingGroupNickname;
  }

  /**
   * This method gets called when a new address passed as a droplet parameter
   * "newShippingGroup". Our aim here is not to validate but rather select
   *  the ship-to address nickname to be used in the display page (specifically
   * the shipping method page). If the user selected ship-to address
   * <code>SelectedShipToNickname</code> is invalid then we are going to
   * use the new address nickname as the selected ship-to address nickname.
   * @param pSelectedShipToNickname
   * @param pNewShippingGroup the new address that was just created from the form
   * display.
   * @param pRequest servlet request.
   * @param pResponse servlet response.
   * @exception ServletException if it is thrown by the superclass.
   * @exception IOException if it is thrown by the superclass.
   */
  public void serveNewAddressParameter(String pSelectedShipToNickname,
  ShippingGroup pNewShippingGroup, DynamoHttpServletRequest pRequest,
  DynamoHttpServletResponse pResponse)
  throws ServletException, IOException {

    if (isLoggingDebug()) {
      logDebug("Entering serveNewAddressParameter()");
      logDebug("SelectedShipToNickname value is " + pSelectedShipToNickname);
      if (pNewShippingGroup != null) {
        logDebug("NewShippingGroupInstance value is " + pNewShippingGroup.toString());
      }
      else {
        logDebug("NewShippingGroupInstance value is NULL");
      }
    }

    // Although the method name is shippingMethods, it represents a map
    // where each item is an address nickname and its list of available
    // shipping methods and respective shipping pricing engine.
    HashMap shippingMethods = null;

    HashMap shippingGroups = new HashMap();

    if (StringUtils.isEmpty(pSelectedShipToNickname)) {
      // case #1 where the pSelectedShipToNickname is empty, this occurs when
      // the ship to list of addresses is empty.
      pRequest.setParameter(SELECTED_SHIPPING_GROUP_NICKNAME,
        getNewAddressNickname());
    }
    else if (pSelectedShipToNickname.equalsIgnoreCase(getNewAddressNickname())) {
      // case #2 where a sublist of user defines addresses exists and the user
      // created a new address and from the form, decided to go directly to
      // the shipping method, then it will set the newShippingGroup parameter
      // and set it to the nick name of getNewAddressNickname().
      pRequest.setParameter(SELECTED_SHIPPING_GROUP_NICKNAME,
        getNewAddressNickname());
    }
    else {
      // In this case, there is a list of user defined shipping groups
      // but in this case the user created a new one.
      pRequest.setParameter(SELECTED_SHIPPING_GROUP_NICKNAME,
        pSelectedShipToNickname);
    }

    // Here, we generate shipping methods
    shippingGroups.put(getNewAddressNickname(),
      getValidHardGoodShippingGroup((HardgoodShippingGroup) pNewShippingGroup));

    if (isIncludeShippingMethods()){
      shippingMethods = generateShippingMethods(shippingGroups, pRequest);
      pRequest.setParameter(SHIPPING_METHODS, shippingMethods);
    }
    pRequest.setParameter(SELECTED_SHIPPING_GROUP, pNewShippingGroup);
    
    pRequest.serviceParameter(NEW_ADDRESS, pRequest, pResponse);
  }

  /**
   * This method is executed when the service starts.
   * It initially copies all configured properties into our local copies.
   */
  protected void copyConfiguration() {
    mConfiguredOrder = getOrder();
    mConfiguredSelectDefaultFromOrder = isSelectDefaultFromOrder();
    //only set properties if a configuration was supplied
    if (mConfiguration != null) {
      //we will also only set properties that have not already been set
      //(freeing the configuration declaration ordering).
      if (getProfile() == null && mConfiguration.getProfile() instanceof Profile ) {
        setProfile((Profile) mConfiguration.getProfile());
      }

      if (getShippingGroupMapContainer() == null) {
        setShippingGroupMapContainer(mConfiguration.getShippingGroupMapContainer());
      }

      if (getUserPricingModels() == null) {
        setUserPricingModels(mConfiguration.getUserPricingModels());
      }

      if (getShippingGroupManager() == null) {
        setShippingGroupManager(mConfiguration.getShippingGroupManager());
      }
    }
  }

  /**
   * Obtains the application selected shipping group nickname from the shipping
   * group map container.
   * @return the application selected shipping group nickname.
   */
  protected String obtainApplicationSelectedShippingGroupNickname() {
    // In this case, we do not have a reference to the shipping group map holder so there
    // is nothing to do.
    if (getShippingGroupMapContainer() == null) {
      if (isLoggingDebug()){
        logDebug(" ShippingGroupMapContainer is null." );
      }
      return null;
    }

    if (isSelectDefaultFromOrder()){
      String sgNickname = selectOrderAddress();
      if (!StringUtils.isEmpty(sgNickname)){
        return sgNickname;
      }
    }
    
    //try to retrieve the address
    String defaultShippingGroupName = getShippingGroupMapContainer().getDefaultShippingGroupName();
    ShippingGroup sg = null;
    if ( !StringUtils.isEmpty ( defaultShippingGroupName ) && isShippingAddressSupportedByAllItems(sg = getShippingGroupMapContainer().getShippingGroup(defaultShippingGroupName))){
        return defaultShippingGroupName;
    }

    // Else  return the first address from the shipping groups map.
    return firstValidAddressNickname(getShippingGroupMapContainer().getShippingGroupMap());
  }

  /**
   * Checks if the current order has valid Ship To.
   * If yes, then the method finds out the shipping group and returns it. 
   * @return selected shipping group nick name 
   */
  public String selectOrderAddress() {
    String sgNickname = null;
    if (getOrder() != null && getOrder().getShippingGroupCount() > 0){
      for (Iterator sgi = getOrder().getShippingGroups().iterator(); sgi.hasNext(); ){
        ShippingGroup sg = (ShippingGroup) sgi.next();
        if (getShippingGroupManager().shippingGroupIsModifiable(sg)) {
          //Order has a modifiable shipping group, lets see if that is in our map
          if (isShippingAddressSupportedByAllItems(sg)) {
              String shippingGroupName = getShippingGroupMapContainer().getShippingGroupName(sg, getShippingGroupInitializers().values());
              if (StringUtils.isEmpty(sgNickname)) {
                  sgNickname = shippingGroupName;
                  break;
              }
          }
        }
      }
    }
    
    return sgNickname;
  }

  
  /**
   * To create and return the map containing shipping methods available for all shipping groups
   * @param pShippingGroups - map containing shipping methods information
   * @param pRequest This is a servlet request that contains the ship to address parameter.
   * @return map containing shipping methods information
   */
  public HashMap generateShippingMethods(Map pShippingGroups, DynamoHttpServletRequest pRequest) {
     if (isLoggingDebug()) {
      logDebug("Entering generateShippingMethods()");
    }

     if (pShippingGroups.isEmpty() || pShippingGroups.size() == 0) {
        if (isLoggingDebug()) {
          logDebug("Shipping Groups Map is empty.");
        }
        return null;
      }

     HashMap shippingMethods = new HashMap();
     Iterator shippingGroupsIterator = pShippingGroups.entrySet().iterator();

     while (shippingGroupsIterator.hasNext()) {
       Map.Entry entry = (Map.Entry) shippingGroupsIterator.next();
       String shippingGroupName = (String)entry.getKey();
       
       if (isLoggingDebug()) {
           logDebug("Iterating thorugh shipping group map. The current shippingGroupName value is ::" + shippingGroupName);
       }
       List availableMethods = getAvailableMethods((ShippingGroup)entry.getValue());
       if (availableMethods != null && availableMethods.size() > 0) {
         shippingMethods.put(shippingGroupName, availableMethods);
         if (isLoggingDebug()) {
             logDebug(shippingGroupName + "'s available methods are " + availableMethods.toString());
         }
       }
     }
     
     return shippingMethods;
  }
  
  /**
   * This method looks at the given request's parameters to determine
   * the user's current promotional locale. It will check for a property of
   * a string representing an ISO variant, language, or country.  The user's
   * locale will then be created based on the agument's promotional locale
   * @param pRequest The request from the page.
   * @return The user's current promotional locale.
   **/
  protected Locale getUserLocale(DynamoHttpServletRequest pRequest) {
    if (isLoggingDebug()){
      logDebug("Entering getUserLocale()");
    }
    // First try to get the user's locale from the request passed in as a
    // parameter or from the request that started the service (if set).
    if(pRequest != null){
        Object obj = pRequest.getObjectParameter(LOCALE_PARAM);
        if (obj instanceof Locale) {
          return (Locale)obj;
        }
        else if (obj instanceof String){
            return RequestLocale.getCachedLocale((String)obj);
        }
        else {
          RequestLocale requestLocale = pRequest.getRequestLocale();
          if (requestLocale != null) {
            // If we got a RequestLocale, use it's Locale
                return requestLocale.getLocale();
          }
        }
    }
    // If there was no request or there wasn't an Locale in the request,
    // return the system default Locale
    return Locale.getDefault();
  }
  
  /**
   * This method returns a Shipping group available for hard goods.
   * @param pShippingGroup
   * <code>hardGoodShippingGroup</code> is a sub-class of the <code>ShippingGroup</code> Object.
   * This is the Shipping Group that will be checked for null.
   * @see ShippingGroup
   * @see HardgoodShippingGroup
   * @return ShippingGroup
   * <code>returnGroup</code> is a sub-class of the <code>ShippingGroup</code> Object.
   * This will be a new HardGoodShippingGroup if the parameter is null.
   */
  public ShippingGroup getValidHardGoodShippingGroup(HardgoodShippingGroup pShippingGroup) {
    if (isLoggingDebug()) {
      logDebug("Entering getValidHardGoodShippingGroup()");
      if (pShippingGroup != null) {
        logDebug("ShippingGroup value is " + pShippingGroup.toString());
      }
      else {
        logDebug("ShippingGroup value is NULL");
      }
    }
    //null newAddress, create one and return
    if (pShippingGroup == null) {
      pShippingGroup = new HardgoodShippingGroup();
    }
    return pShippingGroup;
  }

/**
 * This method generates <code>shippingMethods</code> informations with the latest
 * newly generated newly created address.
 * @param pShippingMethods
 * <code>shippingMethods</code> is a <code>Map</code>. The key represents an address
 * nickname and each value represents a <code>shippingMethods</code> collection of
 * this address or null if that address does not have any eligible shipping methods.
 * @param pShippingGroup
 * <code>shippingGroup</code> is the most recently added shipping address.
 * @see ShippingGroup
 */
public void addNewAddressShippingMethod(Map pShippingMethods, ShippingGroup pShippingGroup) {
  if (isLoggingDebug()) {
    logDebug("Entering addNewAddressShippingMethod()");
  }
  if (pShippingMethods == null || pShippingGroup == null){return;}
  List availableMethods = getAvailableMethods(pShippingGroup);
  if (availableMethods != null && availableMethods.size() > 0) {
    pShippingMethods.put(getNewAddressNickname(), availableMethods);
  }
}

/**
 * This method generates <code>availableMethods</code> by using
 * the ShippingPricingEngine.
 * @param pShippingGroup
 * <code>shippingGroup></code> is a sub-class of the <code>ShippingGroup</code>
 * Object. This is the Shipping Group that holds the profile to be shipped to.
 * @see ShippingGroup
 */
public List getAvailableMethods(ShippingGroup pShippingGroup) {

  if (isLoggingDebug()) {
    logDebug("Entering getAvailableMethods()");
  }

  if (pShippingGroup == null) {
    if (isLoggingDebug()) {
      logDebug("Shipping Group is NULL.");
    }
    return null;
  }

  List availableMethods = null;
  try {
    availableMethods = getShippingPricingEngine().getAvailableMethods(pShippingGroup,
        getUserPricingModels().getShippingPricingModels(),
      getUserLocale( ServletUtil.getCurrentRequest() ) , getProfile(), null);
  }
  catch (PricingException exc) {
    if (isLoggingError()) {
      logError(exc);
    }
  }
  return availableMethods;
}

/**
 * Returns <code>true</code> if the <code>pAddress</code>
 * value is <code>null</code> or contains <code>null</code> for
 * all of its members.
 *
 * @param pAddress the <code>Address</code> value to determine
 *        if it is null or not
 * @return a <code>boolean</code> value <code>true</code> if the
 *         <code>Address</code> or its members are <code>null</code>
 **/
public boolean isNullAddress(Address pAddress) {
  if (pAddress == null) {
    return true;
  }

  if (pAddress.getFirstName() != null) {
    return false;
  }

  if (pAddress.getMiddleName() != null) {
    return false;
  }

  if (pAddress.getLastName() != null) {
    return false;
  }

  if (pAddress.getAddress1() != null) {
    return false;
  }

  if (pAddress.getAddress2() != null) {
    return false;
  }

  if (pAddress.getCity() != null) {
    return false;
  }

  if (pAddress.getState() != null) {
    return false;
  }

  if (pAddress.getPostalCode() != null) {
    return false;
  }

  if (pAddress.getCountry() != null) {
    return false;
  }

  return true;
}

  /**
   * <p>The <code>pShippingGroupMap</code> is a <code>Map</code> that
   * contains a set of name, shipping group pairs. Each of the values contains either a
   * <code>ShippingGroup</code> object or the implementation of the
   * <code>ShippingGroup</code> interface- if one is implemented</p>
   *
   * <p>This method will iterate through the set of addresses and return one
   * that contains enough information- this means that the first address nickname that
   * validates to true will be returned.</p>
   *
   * @param pShippingGroupMap the <code>Map</code> containing an initial list
   * of nickname- ship-to-address combinations. Each item contains either a
   * <code>ShippingGroup</code> or the implementation of one.
   *
   * @return the first nickname that will validate to true has been found.
   * @see  ShippingGroup
   **/
  public String firstValidAddressNickname(Map pShippingGroupMap) {
    //the expecation is that all addresses are sane in that they can be shipped to
    if (pShippingGroupMap == null) {
      return null;
    }

    if (pShippingGroupMap != null && pShippingGroupMap.size() == 0 ) {
      return null;
    }

    String key;
    ShippingGroup sg;

    //create an iterator and get both the nick name and the shipping group object.
    Iterator addressNicknamei = pShippingGroupMap.entrySet().iterator();
    while (addressNicknamei.hasNext()) {
      Map.Entry entry = (Map.Entry) addressNicknamei.next();
      key = (String) entry.getKey();
      // const - string and an assertion if it is of shipping group type.
      sg = (ShippingGroup)entry.getValue();

      if (isShippingAddressSupportedByAllItems(sg)){
        return key;
      }
    } // end while

    return null;
  }

 /**
  * <p><code>pAddressMap</code> is a <code>Map</code> that contains
  * set of <code>name</code>,<code>shipping group</code> which are added
  * by the user through <code>ShippingInfoFormHandler</code>.
  * In order for this method to work, each address in the map needs to have
  * a corresponding <code>addressNickname</code>.</p>
  * <p>The order is also used to verify that atleast one of the
  * shipping group types supported by the addresses in the order</p>
  * <p>This method will iterate through the set of addresses and return the same map
  * with the addresses of only those shipping group types which are supported by items in order.</p>
  *
  * @param pAddressMap containing an initial list of nickname- ship-to-address
  * combinations.Each item contains either a <code>shippingGroup</code>.
  * @return the <code>Map</code> of stored set of nickname- ship-to-address
  * of the shipping group types supported by items in the order.
  * @see  ShippingGroup
  */
  public Map supplyValidAddresses(Map pAddressMap) {
    HashMap<String, ShippingGroup> validShippingGroups = new HashMap<>();
    Collection<String> supportedSGList = null;
    //the expecation is that all addresses are sane in that they can be shipped to
    if (pAddressMap == null) {
      return validShippingGroups;
    }

    if (pAddressMap != null && pAddressMap.size() == 0) {
      return pAddressMap;
    }
    try {
      supportedSGList = getShippingGroupManager().getShippingGroupTypes(getOrder());
    }
    catch (CommerceException e) {
      if (isLoggingError()) {
        logError (e);
      }
      return Collections.EMPTY_MAP;
    }

    for (Object entry : pAddressMap.entrySet()) {
      Map.Entry<String, ShippingGroup> lentry = (Map.Entry) entry;
      ShippingGroup sg = lentry.getValue();
      String sgType = sg != null ? sg.getShippingGroupClassType() : null;
      String key = lentry.getKey();
      if (sg != null && !StringUtils.isEmpty (sgType) && supportedSGList.contains(sgType)&& isValidAddress(sg)) {
        // Adding the address nickname and the address to the map
        validShippingGroups.put(key, sg);;
      }
    }
    
    return validShippingGroups ;
  }
  
  public boolean isShippingAddressSupportedByAllItems (ShippingGroup pShippingGroup){
    if (pShippingGroup == null){
      return false;
    }
    
    if (!isValidAddress(pShippingGroup)){
      return false;
    }

    try {
      Collection<String> shipToAllShippingGroupTypes = getShippingGroupManager().getCommonShippingGroupTypes(getOrder());
      
      String sgType = pShippingGroup.getShippingGroupClassType();
      if (!shipToAllShippingGroupTypes.contains(sgType)){
          return false;
      }
   }catch ( CommerceException e){
      if (isLoggingError()) {
        logError(e);
      }
      return false;
    }

    return true;
  }
  
  public boolean isValidAddress(ShippingGroup pShippingGroup){
    if (pShippingGroup == null){
        if (isLoggingDebug()) {
          logDebug("Shipping Group is NULL.");
        }
        return false;
    }
    
    try{
        ShippingGroupPropertyContainer sm = (ShippingGroupPropertyContainer)pShippingGroup;
        return !sm.arePropertiesEmpty();
    }catch (CommerceException e){
        if (isLoggingDebug()) {
            logDebug("There is some error while checking the emptiness.");
        }
    }catch (ClassCastException e){
        if (isLoggingDebug()) {
            logDebug("The Shipping Group did not implement the ShippingGroupPropertyContainer interface.");
        }
   }
   return false;
  }

}

package atg.commerce.csr.util;

import atg.commerce.order.CommerceItem;
import atg.commerce.order.CommerceItemManager;
import atg.commerce.order.Order;
import atg.commerce.order.OrderManager;
import atg.commerce.order.CreditCard;
import atg.commerce.order.HardgoodShippingGroup;
import atg.commerce.order.ShippingGroup;
import atg.commerce.states.ObjectStates;
import atg.nucleus.Nucleus;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.ServletUtil;
import atg.svc.agent.environment.EnvironmentChangeState;
import atg.svc.agent.environment.EnvironmentTools;
import java.util.HashMap;

/** Test help: Nucleus on the host stand-in's and the CSC's layers, a request, a customer, an agent and orders. */
public class CscFixture {
  /**
   * Each fixture starts its own Nucleus. The config layer is applied over stubs/config.
   */
  public final Nucleus nucleus = Nucleus.startNucleus("stubs/config", "config");

  public Object resolve(String pPath) {
    return nucleus.resolveName(pPath);
  }

  /**
   * pParams are name, value pairs: even positions are names, odd ones values. An odd count throws
   * ArrayIndexOutOfBoundsException. The request also becomes the current request.
   */
  public DynamoHttpServletRequest request(Object... pParams) {
    DynamoHttpServletRequest request = new DynamoHttpServletRequest();
    for (int i = 0; i < pParams.length; i += 2) request.setParameter((String) pParams[i], pParams[i + 1]);
    ServletUtil.setCurrentRequest(request);
    return request;
  }

  public OrderManager orderManager() {
    return (OrderManager) resolve("/atg/commerce/order/OrderManager");
  }

  public CSRAgentTools agentTools() {
    return (CSRAgentTools) resolve("/atg/commerce/custsvc/util/CSRAgentTools");
  }

  public EnvironmentTools envTools() {
    return (EnvironmentTools) resolve("/atg/svc/agent/environment/EnvironmentTools");
  }

  /** A stored customer (user item) of the login, who is then the active customer. */
  public RepositoryItem customer(String pLogin) throws Exception {
    MutableRepositoryItem user = storeUser(pLogin);
    envTools().getActiveCustomerProfile().setDataSource(user);
    return user;
  }

  /** Makes the ticket pTicketId the agent's active ticket. */
  public void activeTicket(String pTicketId) throws Exception {
    EnvironmentChangeState state = envTools().initializeChange("CSC", "changeTicket", new HashMap(), null, true);
    envTools().addChangeActiveTicketDetail(pTicketId, state);
    envTools().applyChanges(state);
  }

  /** A stored agent (user item) of the login, who is then the agent working. */
  public RepositoryItem agent(String pLogin) throws Exception {
    MutableRepositoryItem user = storeUser(pLogin);
    envTools().getAgentProfile().setDataSource(user);
    return user;
  }

  /**
   * Login and first name are both set to pLogin, so labels and searches can find the user by it.
   */
  private MutableRepositoryItem storeUser(String pLogin) throws Exception {
    MutableRepository profiles = (MutableRepository) resolve("/atg/userprofiling/ProfileAdapterRepository");
    MutableRepositoryItem user = profiles.createItem("user");
    user.setPropertyValue("login", pLogin);
    user.setPropertyValue("firstName", pLogin);
    profiles.addItem(user);
    return user;
  }

  /** The catalog's product or SKU of the id (a SKU with its list price), stored once. */
  public void catalogItem(String pType, String pId, Double pListPrice) throws Exception {
    MutableRepository catalog = (MutableRepository) resolve("/atg/commerce/catalog/ProductCatalog");
    // An existing item is kept as it is, including its list price. Orders built later reuse prod-i
    // and sku-i.
    if (catalog.getItem(pId, pType) != null) return;
    MutableRepositoryItem item = catalog.createItem(pId, pType);
    item.setPropertyValue("displayName", pType + " " + pId);
    if (pListPrice != null) item.setPropertyValue("listPrice", pListPrice);
    catalog.addItem(item);
  }

  public int state(String pName) {
    return ((ObjectStates) resolve("/atg/commerce/states/OrderStates")).getStateValue(pName);
  }

  /**
   * A stored order of the customer in the state named, with pItems items (sku-i of product prod-i, quantity i+1,
   * spread over the shipping groups) and pShippingGroups hardgood shipping groups and pPaymentGroups credit cards.
   */
  public Order order(String pProfileId, String pState, int pItems, int pShippingGroups, int pPaymentGroups)
      throws Exception {
    OrderManager om = orderManager();
    Order order = om.createOrder(pProfileId);
    for (int i = 0; i < pShippingGroups; i++) {
      // The manager must create a hardgood shipping group for this type name, or the cast fails.
      ShippingGroup group = (HardgoodShippingGroup) om.getShippingGroupManager().createShippingGroup("hardgoodShippingGroup");
      om.getShippingGroupManager().addShippingGroupToOrder(order, group);
    }
    CommerceItemManager cim = om.getCommerceItemManager();
    for (int i = 0; i < pItems; i++) {
      catalogItem("product", "prod-" + i, null);
      // The list price is 10.0 times (i + 1): sku-0 costs 10.0, sku-2 costs 30.0.
      catalogItem("sku", "sku-" + i, 10.0 * (i + 1));
      CommerceItem item = cim.addItemToOrder(order, cim.createCommerceItem("sku-" + i, "prod-" + i, i + 1));
      // With no shipping groups the items are added but left in no group.
      if (pShippingGroups > 0) {
        // Round robin over the groups. With 3 items and 2 groups, items 0 and 2 go to group 0 and
        // item 1 to group 1, each with its full quantity i + 1.
        ShippingGroup group = (ShippingGroup) order.getShippingGroups().get(i % pShippingGroups);
        cim.addItemQuantityToShippingGroup(order, item.getId(), group.getId(), i + 1);
      }
    }
    for (int i = 0; i < pPaymentGroups; i++) {
      CreditCard group = (CreditCard) om.getPaymentGroupManager().createPaymentGroup("creditCard");
      // 15 digits plus the index: 16 digits for the first ten cards, 17 from the eleventh.
      group.setCreditCardNumber("411111111111111" + i);
      om.getPaymentGroupManager().addPaymentGroupToOrder(order, group);
    }
    // The state is set once the contents are complete. The order is then stored in that state.
    order.setState(state(pState));
    om.updateOrder(order);
    return order;
  }
}

/*
 * Checks the CSC navigation components under /atg/commerce/custsvc/ui. The order actions and
 * context follow the order in the order holder. The site menu lists the sites that share the cart
 * with the current site. The catalog and price-list menus come from the quick-access options, and
 * the approvals entry counts pending approvals. start sets a current request whose _windowid w1
 * shows up in the cancel popup URL, plus an agent and an active customer. leaveSites pops every
 * site context after each test, so a site pushed by a site change is gone before the next test
 * starts.
 */
package atg.commerce.csr.ui;

import static org.junit.Assert.*;

import atg.commerce.csr.environment.CSREnvironmentTools;
import atg.commerce.csr.environment.CurrentCatalogHolder;
import atg.commerce.csr.environment.CurrentPriceListHolder;
import atg.commerce.csr.order.CSROrderHolder;
import atg.commerce.csr.util.CSRConfigurator;
import atg.commerce.csr.util.CscFixture;
import atg.commerce.order.Order;
import atg.multisite.SiteContextManager;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;
import atg.svc.agent.environment.EnvironmentChangeState;
import atg.svc.agent.ui.NavAction;
import atg.svc.repository.service.OptionService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The navigation bar's actions and contexts for the current order, catalog, price list and site. */
public class NavigationTest {
  /**
   * Rebuilt for each test by start.
   */
  CscFixture mFix;
  RepositoryItem mBob;

  @Before
  public void start() throws Exception {
    mFix = new CscFixture();
    // The window id given here is the "_windowid=w1" expected in the cancel popup URL.
    mFix.request("_windowid", "w1");
    mFix.agent("agent1");
    mBob = mFix.customer("bob");
  }

  @After
  public void leaveSites() {
    // The loop pops the current context until none is left, however many site changes the test
    // applied.
    SiteContextManager contexts = (SiteContextManager) mFix.resolve("/atg/multisite/SiteContextManager");
    while (SiteContextManager.getCurrentSiteContext() != null) contexts.popSiteContext(SiteContextManager.getCurrentSiteContext());
  }

  /**
   * Shortcut for the components of the ui folder, by component name.
   */
  Object ui(String pName) { return mFix.resolve("/atg/commerce/custsvc/ui/" + pName); }

  /**
   * Puts the order in the order holder; the actions and context are asked afterward and reflect
   * whatever order is current at that moment.
   */
  void current(Order pOrder) {
    ((CSROrderHolder) mFix.resolve(CSREnvironmentTools.ORDER_HOLDER_PATH)).setCurrent(pOrder);
  }

  @Test
  public void orderActionsFollowTheCurrentOrdersState() throws Exception {
    // An INCOMPLETE order is an open cart: view edits it, and save and cancel are both enabled.
    Order cart = mFix.order(mBob.getRepositoryId(), "INCOMPLETE", 1, 1, 1);
    current(cart);
    assertEquals("atg.commerce.csr.order.editCurrentOrder();",
        ((OrderViewNavAction) ui("OrderViewNavAction")).getJavaScriptFunctionCall());
    assertTrue(((OrderSaveNavAction) ui("OrderSaveNavAction")).isEnabled());
    OrderCancelNavAction cancel = (OrderCancelNavAction) ui("OrderCancelNavAction");
    assertTrue(cancel.isEnabled());
    assertEquals("atg.commerce.csr.order.cancelOrder('/agent/panels/order/cancelOrderPopup.jsp?_windowid=w1');",
        cancel.getJavaScriptFunctionCall());
    OrderNavContext context = (OrderNavContext) ui("OrderNavContext");
    // The order context's label is the order's id.
    assertEquals(cart.getId(), context.getLabel());
    assertEquals("atg.commerce.csr.order.editCurrentOrder();", context.getJavaScriptFunctionCall());
    assertEquals("View order", ((NavAction) ui("OrderViewNavAction")).getLabel());

    // A NO_PENDING_ACTION order is finished: view calls viewExistingOrder with its id and state
    // name, and save and cancel turn off.
    Order done = mFix.order(mBob.getRepositoryId(), "NO_PENDING_ACTION", 1, 1, 1);
    current(done);
    assertEquals("atg.commerce.csr.order.viewExistingOrder('" + done.getId() + "','NO_PENDING_ACTION');",
        ((OrderViewNavAction) ui("OrderViewNavAction")).getJavaScriptFunctionCall());
    assertFalse(((OrderSaveNavAction) ui("OrderSaveNavAction")).isEnabled());
    // cancel is the same component resolved for the cart, so isEnabled follows the order current
    // at the time it is called.
    assertFalse(cancel.isEnabled());
    cancel.setEnabled(false);
    assertFalse("a disabled action stays disabled", cancel.isEnabled());
  }

  /**
   * Creates an item with the given id and type, sets one property, stores it and returns it, so
   * callers can set more properties on it.
   */
  MutableRepositoryItem item(String pRepository, String pType, String pId, String pProperty, Object pValue)
      throws Exception {
    MutableRepository repository = (MutableRepository) mFix.resolve(pRepository);
    MutableRepositoryItem item = repository.createItem(pId, pType);
    item.setPropertyValue(pProperty, pValue);
    repository.addItem(item);
    return item;
  }

  @Test
  public void theSiteMenuListsTheSitesSharingTheCartByPriority() throws Exception {
    String sites = "/atg/multisite/SiteRepository";
    RepositoryItem us = item(sites, "siteConfiguration", "us", "name", "US store");
    // Canada gets display priority 1, which puts it before the US store in the menu.
    RepositoryItem ca = item(sites, "siteConfiguration", "ca", "name", "Canada store");
    ((MutableRepositoryItem) ca).setPropertyValue("cscDisplayPriority", 1);
    // The EU store is in no group, so it never shares the cart with "us".
    item(sites, "siteConfiguration", "eu", "name", "EU store");
    RepositoryItem mx = item(sites, "siteConfiguration", "mx", "name", "Mexico store");
    ((MutableRepositoryItem) mx).setPropertyValue("enabled", false);
    MutableRepositoryItem group = item(sites, "siteGroup", "americas", "sites", new HashSet<>(Arrays.asList(us, ca, mx)));
    // The group shares the shopping cart among its sites, which is what the site menu goes by.
    group.setPropertyValue("shareableTypes", new HashSet<>(Arrays.asList("atg.ShoppingCart")));
    SiteNavActionFactory factory = (SiteNavActionFactory) ui("SiteNavActionFactory");
    // Before any site change there is no current site and the factory returns an empty list.
    assertTrue("no current site, no menu", factory.getAllNavActions().isEmpty());

    EnvironmentChangeState state = new EnvironmentChangeState("CSC", "changeSite", new HashMap(), null);
    mFix.envTools().addChangeSiteDetail("us", state);
    mFix.envTools().applyChanges(state);
    List<String> labels = new ArrayList<>();
    // Each entry is label plus call; the second argument of setSite is the current site, "us" in
    // both entries.
    for (NavAction action : factory.getAllNavActions()) labels.add(action.getLabel() + " " + action.getJavaScriptFunctionCall());
    // Expected: ca first by its priority, then us, with eu (no group) and mx (disabled) missing.
    assertEquals(Arrays.asList("Canada store atg.commerce.csr.common.setSite('ca','us');",
                               "US store atg.commerce.csr.common.setSite('us','us');"), labels);
    assertEquals("US store", ((SiteNavContext) ui("SiteNavContext")).getLabel());
    assertTrue(((SiteNavItem) ui("SiteNavItem")).isAvailable());

    // with site access control, a site the agent may not work on is shown disabled
    ((CSREnvironmentTools) mFix.resolve(CSREnvironmentTools.CSR_ENVIRONMENTTOOLS_PATH)).setSiteAccessControlOn(true);
    mFix.envTools().getAgentProfile().setPropertyValue("allowedSiteIds", new HashSet<>(Arrays.asList("us")));
    List<NavAction> actions = factory.getAllNavActions();
    assertFalse(actions.get(0).isEnabled());
    assertTrue(actions.get(1).isEnabled());
  }

  @Test
  public void catalogAndPriceListMenusOfferTheQuickAccessOnes() throws Exception {
    String catalogs = "/atg/commerce/catalog/ProductCatalog", lists = "/atg/commerce/pricing/priceLists/PriceLists";
    RepositoryItem b = item(catalogs, "catalog", "catB", "displayName", "Bikes");
    item(catalogs, "catalog", "catA", "displayName", "Apparel");
    RepositoryItem list = item(lists, "priceList", "pl1", "displayName", "Wholesale");
    java.util.Properties options = new java.util.Properties();
    // Ids are split on "|"; "gone" matches no catalog and yields no entry, and the catalogs come
    // out by display name, Apparel before Bikes, not in option order.
    options.put("QuickAccessCatalogs", "catB|catA|gone");
    options.put("QuickAccessPriceLists", "pl1");
    ((OptionService) mFix.resolve("/atg/svc/option/OptionService")).setOptions(options);
    CSRConfigurator configurator = (CSRConfigurator) mFix.resolve("/atg/commerce/custsvc/util/CSRConfigurator");
    // The catalog entries are read with custom catalogs switched on.
    configurator.setCustomCatalogs(true);

    List<String> entries = new ArrayList<>();
    for (NavAction action : ((CatalogNavActionFactory) ui("CatalogNavActionFactory")).getAllNavActions()) {
      entries.add(action.getLabel() + " " + action.getJavaScriptFunctionCall());
    }
    for (NavAction action : ((PricelistNavActionFactory) ui("PricelistNavActionFactory")).getAllNavActions()) {
      entries.add(action.getLabel() + " " + action.getJavaScriptFunctionCall());
    }
    // Catalog entries come before the price list only because the catalog loop runs first.
    assertEquals(Arrays.asList("Apparel atg.commerce.csr.catalog.selectCatalog('catA');",
        "Bikes atg.commerce.csr.catalog.selectCatalog('catB');",
        "Wholesale atg.commerce.csr.pricing.priceLists.selectPriceList('setPriceListForm','pl1');"), entries);

    CatalogNavContext catalogContext = (CatalogNavContext) ui("CatalogNavContext");
    // With no current catalog the label is plain "Catalog"; once Bikes is current it becomes
    // "Catalog: Bikes".
    assertEquals("no current catalog: the plain label", "Catalog", catalogContext.getLabel());
    ((CurrentCatalogHolder) mFix.resolve("/atg/commerce/custsvc/environment/CurrentCatalogHolder")).setCurrentCatalog(b);
    assertEquals("Catalog: Bikes", catalogContext.getLabel());
    PricelistNavContext listContext = (PricelistNavContext) ui("PricelistNavContext");
    // With no current price list the label is empty, unlike the catalog context.
    assertEquals("", listContext.getLabel());
    ((CurrentPriceListHolder) mFix.resolve("/atg/commerce/custsvc/environment/CurrentPriceListHolder")).setCurrentPriceList(list);
    assertEquals("Price list: Wholesale", listContext.getLabel());
  }

  @Test
  public void theApprovalsEntryCountsThePendingOrderApprovals() throws Exception {
    String approvals = "/atg/commerce/custsvc/approvals/ApprovalRepository";
    item(approvals, "orderApproval", "a1", "state", "PENDING");
    item(approvals, "orderApproval", "a2", "state", "PENDING");
    // Only the two PENDING approvals are counted; the APPROVED one is not, giving "(2)".
    item(approvals, "orderApproval", "a3", "state", "APPROVED");
    assertEquals("Pending approvals (2)", ((OrderApprovalsNavAction) ui("OrderApprovalsNavAction")).getLabel());
  }
}

/*
 * Covers several components against fixture orders for the customer carl: the order-history table,
 * which must leave out templates and other customers' orders; the purchased-items table, limited
 * by its days threshold; pricing recovery of the current order; the item-count droplet; the order
 * summary steps; the exchange pricing-model holder; and CSRConfigurator's type maps with their
 * resource-bundle titles. start() only creates the fixture, a request, an agent and the customer.
 * Each test builds its own orders and resolves the component it checks.
 */
package atg.commerce.csr.pricing;

import static org.junit.Assert.*;

import atg.commerce.csr.order.CommerceTypeConfiguration;
import atg.commerce.csr.order.OrderHistoryTableFormHandler;
import atg.commerce.csr.order.OrderPricingRecovery;
import atg.commerce.csr.order.OrderTableFormHandler;
import atg.commerce.csr.order.PaymentGroupTypeConfiguration;
import atg.commerce.csr.order.PurchasedItemsHistoryTableFormHandler;
import atg.commerce.csr.ordersummary.Step;
import atg.commerce.csr.util.CSRConfigurator;
import atg.commerce.csr.util.CscFixture;
import atg.commerce.order.CommerceItem;
import atg.commerce.order.Order;
import atg.commerce.order.OrderImpl;
import atg.commerce.pricing.PricingModelHolder;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import javax.servlet.ServletException;
import org.junit.Before;
import org.junit.Test;

/** The order history table, pricing recovery, the order summary, pricing models and the configuration. */
public class OrderTablesPricingSummaryTest {
  CscFixture mFix;
  String mCustomer;

  @Before
  public void start() throws Exception {
    mFix = new CscFixture();
    mFix.request();
    mFix.agent("agent1");
    mCustomer = mFix.customer("carl").getRepositoryId();
  }

  @Test
  public void orderHistoryListsTheCustomersOrdersButNoTemplates() throws Exception {
    Order submitted = mFix.order(mCustomer, "SUBMITTED", 2, 1, 1);
    Order incomplete = mFix.order(mCustomer, "INCOMPLETE", 1, 1, 1);
    mFix.order(mCustomer, "TEMPLATE", 1, 1, 1);
    // The template and dora's order are the two that the history search must leave out, so exactly
    // two results remain.
    mFix.order(mFix.customer("dora").getRepositoryId(), "SUBMITTED", 1, 1, 1);
    OrderHistoryTableFormHandler table =
        (OrderHistoryTableFormHandler) mFix.resolve("/atg/commerce/custsvc/order/OrderHistoryTableFormHandler");
    table.setProfileId(mCustomer);
    table.handleSearch(mFix.request(), new DynamoHttpServletResponse());
    List results = table.getSearchResults();
    assertEquals(2, results.size());
    String ids = "";
    // The ids are joined with spaces, and contains() checks both without depending on result
    // order.
    for (Object result : results) ids += ((OrderTableFormHandler.ResultWrapper) result).getRepositoryItem().getRepositoryId() + " ";
    assertTrue(ids.contains(submitted.getId()) && ids.contains(incomplete.getId()));
    // Manager data of the first row carries the item name, here "product prod-0".
    assertEquals("product prod-0", ((OrderTableFormHandler.ResultWrapper) results.get(0)).getManagerData().get("itemName"));
  }

  @Test
  public void purchasedItemsAreThoseOfTheOrdersSubmittedWithinTheTablesDays() throws Exception {
    PurchasedItemsHistoryTableFormHandler table = (PurchasedItemsHistoryTableFormHandler)
        mFix.resolve("/atg/commerce/custsvc/order/PurchasedItemsHistoryTableFormHandler");
    Set<String> recent = new HashSet<>();
    // Orders are stamped 1, 2 and 3 days old plus one just past the threshold; with a threshold of
    // 30, for example, the last one is 31 days old and must not be listed.
    for (long days : new long[] {1, 2, 3, table.getDaysThreshold() + 1}) {
      Order order = mFix.order(mCustomer, "SUBMITTED", 1, 1, 1);
      ((OrderImpl) order).setSubmittedTime(System.currentTimeMillis() - days * 24 * 60 * 60 * 1000);
      // Saving the order makes the changed submitted time visible to the table's repository
      // search.
      mFix.orderManager().updateOrder(order);
      // The expected set holds commerce item ids, because the table returns items whose repository
      // ids match them.
      if (days <= 3) recent.add(((CommerceItem) order.getCommerceItems().get(0)).getId());
    }
    table.setProfileId(mCustomer);
    table.handleSearch(mFix.request(), new DynamoHttpServletResponse());
    Set<String> found = new HashSet<>();
    for (Object item : table.getSearchResults()) found.add(((RepositoryItem) item).getRepositoryId());
    assertEquals(recent, found);
  }

  @Test
  public void recoveryRepricesTheCurrentOrderThatLostItsPrices() throws Exception {
    Order cart = mFix.order(mCustomer, "INCOMPLETE", 2, 1, 1);
    ((atg.commerce.csr.order.CSROrderHolder) mFix.resolve("/atg/commerce/custsvc/order/ShoppingCart")).setCurrent(cart);
    // The new cart has no item prices yet, which is what recovery is expected to fill in.
    assertNull(((CommerceItem) cart.getCommerceItems().get(0)).getPriceInfo());
    OrderPricingRecovery recovery = (OrderPricingRecovery) mFix.resolve("/atg/commerce/custsvc/order/OrderPricingRecovery");
    recovery.service(mFix.request(), new DynamoHttpServletResponse());
    // The two items are priced at 10.0 × 1 and 20.0 × 2, which gives 50.0 after recovery.
    assertEquals(10.0 * 1 + 20.0 * 2, cart.getPriceInfo().getAmount(), 0.001);
    Order submitted = mFix.order(mCustomer, "SUBMITTED", 1, 1, 1);
    ((atg.commerce.csr.order.CSROrderHolder) mFix.resolve("/atg/commerce/custsvc/order/ShoppingCart")).setCurrent(submitted);
    recovery.service(mFix.request(), new DynamoHttpServletResponse());
    // Recovery leaves a submitted current order at 0.0.
    assertEquals(0.0, submitted.getPriceInfo().getAmount(), 0.001);
  }

  @Test
  public void itemCountCountsQuantitiesOrFailsWithoutOrder() throws Exception {
    Order order = mFix.order(mCustomer, "INCOMPLETE", 3, 2, 1);
    DynamoServlet droplet = (DynamoServlet) mFix.resolve("/atg/commerce/custsvc/ordersummary/GetCommerceItemsCountDroplet");
    DynamoHttpServletRequest request = mFix.request("order", order);
    droplet.service(request, new DynamoHttpServletResponse());
    // The count comes out as a Double and adds up quantities rather than counting lines.
    assertEquals(6.0, request.getRendering("output").getParameter("count"));
    request = mFix.request();
    try {
      // Without an "order" parameter, the droplet renders "error" first and then throws
      // ServletException.
      droplet.service(request, new DynamoHttpServletResponse());
      fail();
    } catch (ServletException expected) {
      assertEquals("error", request.getRenderings().get(0).getName());
    }
    Step summary = (Step) mFix.resolve("/atg/commerce/custsvc/ordersummary/OrderSummary");
    // The summary's second step has the context "shipping", and the first counts as complete when
    // "billing" is in its steps list.
    assertEquals("shipping", summary.getSteps()[1].getContext());
    assertTrue(summary.getSteps()[0].getCompleteWhenInStepsList().contains("billing"));
  }

  @Test
  public void exchangeModelsAreEmptyAndNeverReinitialized() throws Exception {
    PricingModelHolder exchange = (PricingModelHolder) mFix.resolve("/atg/commerce/custsvc/pricing/ExchangePricingModels");
    exchange.initializePricingModels();
    assertTrue(exchange.getItemPricingModels().isEmpty() && exchange.getOrderPricingModels().isEmpty());
    // The holder ignores the requested reinitialize time and keeps -1.
    exchange.setReinitializeTime(5000);
    assertEquals(-1, exchange.getReinitializeTime());
  }

  @Test
  public void configurationGivesTheTypesByName() throws Exception {
    CSRConfigurator config = (CSRConfigurator) mFix.resolve("/atg/commerce/custsvc/util/CSRConfigurator");
    assertTrue(config.getPaymentGroupTypeConfigurationsAsMap().containsKey("creditCard"));
    assertTrue(config.getShippingGroupTypeConfigurationsAsMap().containsKey("hardgoodShippingGroup"));
    // The default appeasement limit for USD comes back as the string "100".
    assertEquals("100", config.getDefaultAppeasementLimit("USD"));
    assertTrue(config.isUsingScheduledOrders());
    PaymentGroupTypeConfiguration card =
        (PaymentGroupTypeConfiguration) config.getPaymentGroupTypeConfigurationsAsMap().get("creditCard");
    CommerceTypeConfiguration address =
        (CommerceTypeConfiguration) config.getShippingGroupTypeConfigurationsAsMap().get("hardgoodShippingGroup");
    String titles = "";
    for (CommerceTypeConfiguration type : new CommerceTypeConfiguration[] {card, address}) {
      // Each type names its resource bundle and the keys of its add and edit titles; looking them
      // up builds the string checked below.
      ResourceBundle bundle = ResourceBundle.getBundle(type.getResourceBundle());
      titles += bundle.getString(type.getAddPageFragmentTitleKey()) + ", " + bundle.getString(type.getEditPageFragmentTitleKey()) + "; ";
    }
    assertEquals("Add Credit Card, Edit Credit Card; Add Shipping Address, Edit Shipping Address; ", titles);
  }
}

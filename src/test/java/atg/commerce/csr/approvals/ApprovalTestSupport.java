package atg.commerce.csr.approvals;

import atg.commerce.csr.util.CscFixture;
import atg.commerce.order.Order;
import atg.commerce.pricing.PricingTools;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;
import atg.service.pipeline.PipelineResult;
import atg.ticketing.TicketingManager;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Test help for the approvals: an agent with an appeasement limit of 10 USD, a manager (role csrManager), a customer
    with an e-mail, a ticket, and orders with an appeasement (an amount-off manual adjustment) checked out. */
class ApprovalTestSupport {
  static final String APPROVALS = "/atg/commerce/custsvc/approvals/";
  final CscFixture fix = new CscFixture();
  final RepositoryItem agent, manager, customer;
  final RepositoryItem ticket;

  /**
   * The request is set up first; the agents, customer and ticket are all made after it.
   */
  ApprovalTestSupport() throws Exception {
    fix.request();
    manager = fix.agent("manager");
    ((MutableRepositoryItem) manager).setPropertyValue("roles", java.util.Collections.singleton("csrManager"));
    agent = fix.agent("agent1");
    // The limit is kept per currency code. Orders here are priced with Locale.US, so 25.0 off goes
    // over the 10.0 limit and 8.0 off stays within it.
    Map<String, Double> limit = new HashMap<>();
    limit.put("USD", 10.0);
    ((MutableRepositoryItem) agent).setPropertyValue("appeasementLimit", limit);
    customer = fix.customer("bob");
    ((MutableRepositoryItem) customer).setPropertyValue("email", "bob@example.com");
    TicketingManager tickets = (TicketingManager) fix.resolve("/atg/ticketing/TicketingManager");
    // The ticket is saved so that checkout can put its id on the approval.
    ticket = tickets.createTicket(agent);
    tickets.saveTicket(ticket, agent);
  }

  /**
   * Paths that don't start with "/" are taken under APPROVALS, e.g. "order/OrderApprovalTools"
   * becomes "/atg/commerce/custsvc/approvals/order/OrderApprovalTools".
   */
  Object resolve(String pPath) { return fix.resolve(pPath.startsWith("/") ? pPath : APPROVALS + pPath); }

  ApprovalsManager manager() { return (ApprovalsManager) resolve("ApprovalsManager"); }

  /** A priced one-item order (10.00 + 5.00 shipping) of the customer with an appeasement of pAppeasement off. */
  Order order(double pAppeasement) throws Exception {
    Order order = fix.order(customer.getRepositoryId(), "INCOMPLETE", 1, 0, 0);
    MutableRepository orders = (MutableRepository) fix.resolve("/atg/commerce/order/OrderRepository");
    MutableRepositoryItem adjustment = orders.createItem("manualAdjustment");
    adjustment.setPropertyValue("amount", pAppeasement);
    // The adjustment is stored and attached before the pricing below, so the order total includes
    // it.
    order.getManualAdjustments().add(orders.addItem(adjustment));
    ((PricingTools) fix.resolve("/atg/commerce/pricing/PricingTools"))
        .performPricingOperation("ORDER_TOTAL", order, null, Locale.US, customer, null);
    return order;
  }

  /** The checkout of the order by the agent working now, on the ticket. */
  PipelineResult checkout(Order pOrder) throws Exception {
    // "currentTicket" is how the ticket reaches the approval's ticketId.
    HashMap params = new HashMap();
    params.put("currentTicket", ticket);
    return fix.orderManager().processOrder(pOrder, params);
  }

  String stateOf(Order pOrder) {
    return fix.agentTools().getOrderStates().getStateString(pOrder.getState());
  }

  /**
   * This gives null when the order has no approval.
   */
  RepositoryItem approvalOf(Order pOrder) throws Exception {
    return ((atg.commerce.csr.approvals.order.OrderApprovalTools) resolve("order/OrderApprovalTools"))
        .findApprovalForOrder(pOrder.getId());
  }
}

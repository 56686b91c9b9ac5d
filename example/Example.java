/* The host's part, once: starts Nucleus on the host stand-in's layer and the CSC layer, services one of the
   project's droplets and submits one of its form handlers, and prints what a page would get. */
import atg.nucleus.Nucleus;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;
import atg.servlet.ServletUtil;

public class Example {
  public static void main(String[] pArgs) throws Exception {
    // Every component used below is resolved from this Nucleus, with configuration read from both
    // roots, so it must start first.
    Nucleus nucleus = Nucleus.startNucleus("stubs/config", "config");

    // A page's <dsp:droplet name="/atg/commerce/custsvc/util/OrderStateDescription"> for a submitted order.
    DynamoHttpServletRequest request = new DynamoHttpServletRequest();
    // Made current so that code reaching the request through ServletUtil, rather than through the
    // service argument, sees this one.
    ServletUtil.setCurrentRequest(request);
    request.setParameter("state", "SUBMITTED");
    // Names the parameter that carries the description into the rendered oparam, which is why the
    // loop reads stateDescription from each rendering.
    request.setParameter("elementName", "stateDescription");
    DynamoServlet droplet = (DynamoServlet) nucleus.resolveName("/atg/commerce/custsvc/util/OrderStateDescription");
    droplet.service(request, new DynamoHttpServletResponse());
    // One line is printed per oparam the droplet rendered; nothing prints if it rendered none.
    for (DynamoHttpServletRequest.Rendering rendering : request.getRenderings()) {
      System.out.println("droplet rendered oparam '" + rendering.getName() + "' with stateDescription="
                         + rendering.getParameter("stateDescription"));
    }

    // A page's form <dsp:form> submitting /atg/commerce/custsvc/order/OrderNoteFormHandler.addComment:
    // an agent adds a note to a customer's order, made through the host stand-ins.
    atg.repository.MutableRepository profiles =
        (atg.repository.MutableRepository) nucleus.resolveName("/atg/userprofiling/ProfileAdapterRepository");
    // The customer and the agent are both plain user items, added to the profile repository before
    // the environment points at them.
    atg.repository.MutableRepositoryItem customer = profiles.createItem("user");
    customer.setPropertyValue("login", "ann");
    profiles.addItem(customer);
    atg.repository.MutableRepositoryItem agent = profiles.createItem("user");
    agent.setPropertyValue("login", "agent1");
    profiles.addItem(agent);
    atg.svc.agent.environment.EnvironmentTools env =
        (atg.svc.agent.environment.EnvironmentTools) nucleus.resolveName("/atg/svc/agent/environment/EnvironmentTools");
    env.getAgentProfile().setDataSource(agent);
    env.getActiveCustomerProfile().setDataSource(customer);
    atg.commerce.order.OrderManager orderManager =
        (atg.commerce.order.OrderManager) nucleus.resolveName("/atg/commerce/order/OrderManager");
    // An order for ann with one item of quantity 2, stored by updateOrder so that the repository
    // read at the end can find it.
    atg.commerce.order.Order order = orderManager.createOrder(customer.getRepositoryId());
    orderManager.getCommerceItemManager().addItemToOrder(order,
        orderManager.getCommerceItemManager().createCommerceItem("sku-1", "prod-1", 2));
    orderManager.updateOrder(order);

    // A fresh request, so the form submit does not see the droplet's parameters.
    request = new DynamoHttpServletRequest();
    ServletUtil.setCurrentRequest(request);
    atg.commerce.csr.order.OrderNoteFormHandler notes = (atg.commerce.csr.order.OrderNoteFormHandler)
        nucleus.resolveName("/atg/commerce/custsvc/order/OrderNoteFormHandler");
    notes.setOrder(order);
    notes.setComment("Customer asked for gift wrap");
    DynamoHttpServletResponse response = new DynamoHttpServletResponse();
    // Runs the addComment handler as a form submit would; errors land in the form exceptions, and
    // the redirect URL shows where a page would be sent.
    notes.handleAddComment(request, response);
    System.out.println("order note form: errors=" + notes.getFormExceptions() + " redirect=" + response.getRedirectURL());
    // Reads the comments back from the order repository rather than from the Order object, so the
    // output shows what was actually stored.
    for (Object comment : (java.util.List) orderManager.getOrderTools().getOrderRepository()
             .getItem(order.getId(), "order").getPropertyValue("comments")) {
      atg.repository.RepositoryItem note = (atg.repository.RepositoryItem) comment;
      System.out.println("note on order " + note.getPropertyValue("owner") + " by agent " + note.getPropertyValue("agent")
                         + ": " + note.getPropertyValue("comment"));
    }
  }
}

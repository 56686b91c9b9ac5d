package atg.commerce.csr.order;

import atg.commerce.CommerceException;
import atg.commerce.csr.environment.ChangeOrder;
import atg.commerce.order.Order;
import atg.droplet.DropletException;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import java.util.Map;

/**
 * A form that duplicates the order the agent is viewing and makes the duplicate the agent's current order: the
 * environment change (changeOrder) is given the duplicate as its new order. Subclasses say how an order is duplicated
 * and which orders may be.
 */
public abstract class DuplicateOrder extends ChangeOrder {

  /** Duplicates the view order and hands the duplicate to the change as its new order. */
  @Override
  protected void setupInputParameters(Map pInputParameters, DynamoHttpServletRequest pRequest,
                                      DynamoHttpServletResponse pResponse) {
    try {
      pInputParameters.put("newOrder", createDuplicateOrder(getCsrEnvironmentTools().getViewOrder()));
    } catch (CommerceException e) {
      if (isLoggingDebug()) logDebug(e);
      addFormException(new DropletException(e.getMessage(), e));
    }
  }

  /** A new order duplicated from pOrder (the view order, null when there is none). */
  protected abstract Order createDuplicateOrder(Order pOrder) throws CommerceException;
}

/* Stand-in for the ATG platform's atg.commerce.order.scheduled.ScheduledOrderInfo: the droplet that shows a scheduled
   order (input scheduledOrder, a scheduledOrder item): it sets the item's information as parameters (schedule,
   state, nextScheduledRun, templateOrderId) and renders output; empty when there is no item. */
package atg.commerce.order.scheduled;

import atg.commerce.CommerceException;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;
import java.io.IOException;
import java.util.Locale;
import javax.servlet.ServletException;

public class ScheduledOrderInfo extends DynamoServlet {
  private ScheduledOrderTools mScheduledOrderTools;

  public ScheduledOrderTools getScheduledOrderTools() { return mScheduledOrderTools; }
  public void setScheduledOrderTools(ScheduledOrderTools pTools) { mScheduledOrderTools = pTools; }

  public void service(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    RepositoryItem item = (RepositoryItem) pRequest.getObjectParameter("scheduledOrder");
    if (item == null) {
      pRequest.serviceLocalParameter("empty", pRequest, pResponse);
      return;
    }
    setInfoParametersForScheduledOrderItem(item, pRequest, pResponse);
    pRequest.serviceLocalParameter("output", pRequest, pResponse);
  }

  /** Sets the scheduled order's schedule, state, next run and template order id as request parameters. */
  public void setInfoParametersForScheduledOrderItem(RepositoryItem pScheduledOrderItem,
      DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) {
    try {
      pRequest.setParameter("schedule", getScheduledOrderTools().getScheduleFromScheduledOrder(pScheduledOrderItem));
    } catch (CommerceException e) {
      if (isLoggingError()) logError(e);
    }
    for (String name : new String[] {"state", "nextScheduledRun", "templateOrderId"}) {
      pRequest.setParameter(name, pScheduledOrderItem.getPropertyValue(name));
    }
  }

  /** The locale of the request's user. */
  protected Locale getUserLocale(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) {
    return pRequest.getLocale();
  }
}

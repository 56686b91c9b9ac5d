/* Stand-in for the ATG platform's atg.commerce.order.purchase.PurchaseProcessHelper: the purchase process's shared
   steps; here, telling scenarios that an item was added, removed or changed in quantity (a message of that type sent
   through scenarioMessageSender). */
package atg.commerce.order.purchase;

import atg.commerce.messaging.MessageSender;
import atg.commerce.order.CommerceItem;
import atg.commerce.order.Order;
import atg.commerce.util.PipelineErrorHandler;
import atg.nucleus.GenericService;
import atg.service.pipeline.RunProcessException;
import java.util.HashMap;

public class PurchaseProcessHelper extends GenericService {
  private MessageSender mScenarioMessageSender;
  public MessageSender getScenarioMessageSender() { return mScenarioMessageSender; }
  public void setScenarioMessageSender(MessageSender pSender) { mScenarioMessageSender = pSender; }

  /** Sends the scenario event pType (atg.commerce.order.ItemAddedToOrder, ...) for pQuantity of the item. */
  protected void runProcessSendScenarioEvent(Order pOrder, CommerceItem pItem, long pQuantity, String pType,
                                             PipelineErrorHandler pErrorHandler) throws RunProcessException {
    // With no scenarioMessageSender this stub sends nothing and reports nothing.
    if (getScenarioMessageSender() == null) return;
    HashMap message = new HashMap();
    message.put("type", pType);
    message.put("orderId", pOrder.getId());
    message.put("commerceItemId", pItem.getId());
    message.put("quantity", pQuantity);
    try {
      getScenarioMessageSender().sendObjectMessage(message, pType, "ScenarioManager");
    } catch (Exception e) {
      if (pErrorHandler != null) pErrorHandler.handlePipelineError(e.getMessage(), "sendScenarioEvent");
    }
  }

  /** The same, for an item that is (or not) a gift with purchase. */
  protected void runProcessSendScenarioEvent(Order pOrder, CommerceItem pItem, long pQuantity, boolean pGiftWithPurchase,
                                             String pType, PipelineErrorHandler pErrorHandler) throws RunProcessException {
    // pGiftWithPurchase is ignored in this stub, unlike ATG's helper, which passes it on with the
    // event.
    runProcessSendScenarioEvent(pOrder, pItem, pQuantity, pType, pErrorHandler);
  }
}

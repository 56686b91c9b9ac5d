/*
 * Pipeline step that sends one promotion-used message for each promotion id keyed in the clone
 * edit state's "consumedPromotions" data. Each id is loaded from the promotions repository as the
 * base promotion item type. The inherited createEventToSend, getEventType and sendObjectMessage
 * then build the event from the order, promotion and profile and send it on the configured port.
 */
package atg.commerce.csr.order.edit.processor;

import atg.commerce.order.Order;
import atg.commerce.order.edit.CloneEditState;
import atg.commerce.order.processor.ProcSendPromotionUsedMessage;
import atg.commerce.promotion.PromotionTools;
import atg.repository.RepositoryItem;
import atg.service.pipeline.PipelineResult;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A Pipeline processor to send the promotion used message.
 * This processor sends the promotion used message for each of the consumed promotions
 *
 */
public class ProcSendCouponPromotionUsedMessage extends ProcSendPromotionUsedMessage {

  public static final String CLASS_VERSION="$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/edit/processor/ProcSendCouponPromotionUsedMessage.java#3 $$Change: 1174351 $";


  /**
   * To be invoked by the pipeline manager
   */
  public int runProcess (Object pProcessParam, PipelineResult pResult) throws Exception
  {

    HashMap params = (HashMap) pProcessParam;

    RepositoryItem profile =
      (RepositoryItem) params.get("Profile");

    Order order = (Order) params.get("Order");

    CloneEditState ces = (CloneEditState)params.get("cloneEditState");

    // Only the map's keys are read, as String promotion ids, and its values are ignored. A missing
    // "cloneEditState" entry fails here with a NullPointerException.
    Map consumedPromotions = (Map)ces.getStateData("consumedPromotions");

    // With nothing consumed, no message is sent and the step still reports success with 1.
    if(consumedPromotions == null || consumedPromotions.size() == 0){
      return 1;
    }

     Iterator iter = consumedPromotions.keySet().iterator();
     String promotionId = null;
     PromotionTools promotionTools = getPromotionTools();

     while(iter.hasNext()){
       promotionId = (String)iter.next();
       RepositoryItem promotion = promotionTools.getPromotions().getItem(promotionId,
                                                                       promotionTools.getBasePromotionItemType());

       Serializable eventToSend = createEventToSend(order, promotion, profile);

       String eventType = getEventType(eventToSend);

       sendObjectMessage(eventToSend, eventType, getPortName());
     }

    return 1;
  }
}

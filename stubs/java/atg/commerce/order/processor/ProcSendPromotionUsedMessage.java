/* Stand-in for the ATG platform's atg.commerce.order.processor.ProcSendPromotionUsedMessage: sends a PromotionUsed
   message (the order, the promotion, the profile) through the patch bay on portName for each promotion that priced
   the order. */
package atg.commerce.order.processor;

import atg.commerce.messaging.CommerceMessageImpl;
import atg.commerce.messaging.MessageSender;
import atg.commerce.order.Order;
import atg.commerce.promotion.PromotionTools;
import atg.repository.RepositoryItem;
import atg.service.pipeline.PipelineProcessor;
import atg.service.pipeline.PipelineResult;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;

public class ProcSendPromotionUsedMessage extends MessageSender implements PipelineProcessor {
  public static final String PROMOTION_USED_TYPE = "atg.commerce.promotion.PromotionUsed";

  /** The message: which promotion priced which order of which profile. */
  public static class PromotionUsed extends CommerceMessageImpl {
    private static final long serialVersionUID = 1L;
    private String mOrderId;
    private String mPromotionId;
    private String mProfileId;
    public String getOrderId() { return mOrderId; }
    public String getPromotionId() { return mPromotionId; }
    public String getProfileId() { return mProfileId; }
  }

  private PromotionTools mPromotionTools;
  private String mPortName = "PromotionUsed";
  public PromotionTools getPromotionTools() { return mPromotionTools; }
  public void setPromotionTools(PromotionTools pTools) { mPromotionTools = pTools; }
  public String getPortName() { return mPortName; }
  public void setPortName(String pPortName) { mPortName = pPortName; }

  public int[] getRetCodes() { return new int[] {1}; }

  /** pParam: a Map with the Order and the Profile. */
  public int runProcess(Object pParam, PipelineResult pResult) throws Exception {
    Map params = (Map) pParam;
    Order order = (Order) params.get("Order");
    Collection promotions = new LinkedHashSet();
    getPromotionTools().getOrderPromotions(order, promotions, promotions, promotions, promotions, false);
    for (Object promotion : new ArrayList(promotions)) {
      Serializable message = createEventToSend(order, (RepositoryItem) promotion, (RepositoryItem) params.get("Profile"));
      sendObjectMessage(message, getEventType(message), getPortName());
    }
    return 1;
  }

  protected Serializable createEventToSend(Order pOrder, RepositoryItem pPromotion, RepositoryItem pProfile) {
    PromotionUsed message = new PromotionUsed();
    message.setType(PROMOTION_USED_TYPE);
    message.mOrderId = pOrder == null ? null : pOrder.getId();
    message.mPromotionId = pPromotion.getRepositoryId();
    message.mProfileId = pProfile == null ? null : pProfile.getRepositoryId();
    return message;
  }

  protected String getEventType(Serializable pMessage) { return ((CommerceMessageImpl) pMessage).getType(); }
}

package atg.commerce.csr.order.processor;

import atg.commerce.csr.returns.ReturnRequest;
import atg.commerce.order.Order;
import atg.commerce.order.processor.ProcMoveUsedPromotions;
import atg.repository.RepositoryItem;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * A pipeline processor that intercepts the promotion processing logic of the
 * "MoveUsedPromotions" processor so that the item and order promotions involved in a return
 * are not recorded as consumed promotions against the order.
 *
 */
public class CSRMoveUsedPromotions extends ProcMoveUsedPromotions {
    //-------------------------------------
    // member variables
    //-------------------------------------
    /**
     * Class version string
     */
    public static String CLASS_VERSION =
        "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/processor/CSRMoveUsedPromotions.java#3 $$Change: 1174351 $";

    //---------------------------------------------------------------------------   
    /**
     * This method will populate the collections of consumed promotions with the data acquired by calling the super classes method,
     * then removes the item and order promotions of the return request, if one is passed in the parameters.
     *
     * @param pParameters Map of arguments for the pipeline operation
     * @param pOrder The order object against which the commands contained in the pipeline are invoked
     * @param pOrderPromotions List which will get populated with promotions that should be recorded against the order
             during its consumed promotion attribute
     * @param pTaxPromotions List which will get populated with TaxLevelAdjustmentInfo that should be recorded against order as
             tax promotions
     * @param pItemPromotions List which will get populated with promotions that be recorded against the order
             during its consumed promotion commerce item relationship attribute
     * @param pShippingPromotions List which will get populated with promotions that should be recorded against the order
             during its consumed promotion shipping group relationship attribute
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void getPromotionsToConsume(Map pParameters,
                    Order pOrder,
                    Collection pOrderPromotions,
                    Collection pTaxPromotions,
                    Collection pItemPromotions,
                    Collection pShippingPromotions) {
      // call super to collect the promotions to consume
      super.getPromotionsToConsume(pParameters, pOrder, pOrderPromotions, pTaxPromotions, pItemPromotions, pShippingPromotions);
      // get return request
      ReturnRequest returnRequest = null;
      // The return request is optional. With a null map, no "ReturnRequest" key, or a null value
      // under that key, the collections keep exactly what the superclass collected.
      if (pParameters != null && pParameters.containsKey("ReturnRequest")) {
        returnRequest = (ReturnRequest) pParameters.get("ReturnRequest");
      }
      // Only item and order promotions are filtered here. Tax and shipping promotions gathered by
      // the superclass are always left as collected.
      if (returnRequest != null) {
        Collection originalPromotions = returnRequest.getItemPromotions();
        if (originalPromotions != null) {
            // Filtering must follow the superclass call, because the collections are only filled
            // there. Filtering before it would find nothing to remove.
            removeMatchingPromotions(originalPromotions, pItemPromotions);
        }
        originalPromotions = returnRequest.getOrderPromotions();
        if (originalPromotions != null) {
          removeMatchingPromotions(originalPromotions, pOrderPromotions);
        }
      }
    }
    
    //---------------------------------------------------------------------------   
    /**
     * Handles filtering the promotions that are about to be recorded against the order.
     *
     * @param pOriginalPromotions A collection of promotions involved in a return.
     * @param pConsumePromotions A collection which will be filtered.
     */
    protected void removeMatchingPromotions(Collection pOriginalPromotions, Collection pConsumePromotions) {
      // Both collections must be non-null, and pConsumePromotions must support remove. Every
      // element of pOriginalPromotions must be a RepositoryItem, or the cast throws
      // ClassCastException.
      Collection originalPromotions = pOriginalPromotions;
      Iterator promotionerator = originalPromotions.iterator();
      while (promotionerator.hasNext()) {
        RepositoryItem originalPromotion = (RepositoryItem) promotionerator.next();
        // Matching uses the items' equals. Collection.remove drops a single matching instance per
        // call, so a promotion listed twice for consumption but once in the return keeps one
        // entry.
        if (pConsumePromotions.contains(originalPromotion)) {
          pConsumePromotions.remove(originalPromotion);
        }
      }
    }
}

/*
 * Pipeline step that takes the clone edit state, the clone edit manager, the customer profile and
 * the ticket id out of the HashMap pipeline parameter and hands them to the manager's
 * consumePromotions, then reports success.
 */
package atg.commerce.csr.order.edit.processor;

import atg.commerce.csr.order.edit.CSRCloneEditManager;
import atg.commerce.order.edit.CloneEditState;
import atg.nucleus.GenericService;
import atg.repository.RepositoryItem;
import atg.service.pipeline.PipelineProcessor;
import atg.service.pipeline.PipelineResult;

import java.util.HashMap;

public class ProcConsumeCouponPromotions extends GenericService implements PipelineProcessor {

  public static final String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/edit/processor/ProcConsumeCouponPromotions.java#3 $$Change: 1174351 $";

  //Pipeline Constants
  private static final int SUCCESS = 1;

  protected int[] mRetCodes = new int[]{SUCCESS};

  public int[] getRetCodes()
  {
    return mRetCodes;
  }


  public int runProcess(Object pParam, PipelineResult pResult) throws Exception{

    // Keys are matched exactly, so "Profile" must keep its capital P. A missing key gives null,
    // and a null manager fails with a NullPointerException at the call below.
    HashMap map = (HashMap) pParam;
    CloneEditState ces = (CloneEditState)map.get("cloneEditState");
    CSRCloneEditManager manager = (CSRCloneEditManager)map.get("cloneEditManager");

    RepositoryItem customerProfile = (RepositoryItem) map.get("Profile");
    String ticketId = (String)map.get("ticketId");

    manager.consumePromotions(ces, customerProfile, ticketId);

    return SUCCESS;
  }
}//class

/* Stand-in for the ATG platform's atg.service.actor.ActorChainValidationService: before it validates actor chains it
   calls its callback's preValidate with the result map (chain path -> messages) that the validation fills; the
   project defines no actor chains, so the map stays as the callback leaves it. */
package atg.service.actor;

import atg.nucleus.GenericService;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ActorChainValidationService extends GenericService {
  private GenericActorChainValidationServiceCallback mCallback;

  public GenericActorChainValidationServiceCallback getCallback() { return mCallback; }
  public void setCallback(GenericActorChainValidationServiceCallback pCallback) { mCallback = pCallback; }

  public Map<String, List<ActorChainValidationMessage>> validate() throws ActorException {
    Map<String, List<ActorChainValidationMessage>> results = new LinkedHashMap<>();
    if (getCallback() != null) getCallback().preValidate(results);
    return results;
  }

  /** One finding of the validation. */
  public static class ActorChainValidationMessage {
    private final String mMessage;
    public ActorChainValidationMessage(String pMessage) { mMessage = pMessage; }
    public String toString() { return mMessage; }
  }
}

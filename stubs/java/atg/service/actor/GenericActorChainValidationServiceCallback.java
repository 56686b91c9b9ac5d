/* Stand-in for the ATG platform's atg.service.actor.GenericActorChainValidationServiceCallback: the callback that the
   actor chain validation service calls before it validates the chains; this one does nothing. */
package atg.service.actor;

import atg.nucleus.GenericService;
import java.util.List;
import java.util.Map;

public class GenericActorChainValidationServiceCallback extends GenericService {
  public Object preValidate(Map<String, List<ActorChainValidationService.ActorChainValidationMessage>> pValidationResults)
      throws ActorException {
    return null;
  }
}

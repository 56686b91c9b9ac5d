/* Stand-in for the ATG platform's atg.commerce.messaging.MessageSender: a started message source for commerce
   messages (ObjectMessages through the patch bay). */
package atg.commerce.messaging;

import atg.nucleus.ServiceException;

public class MessageSender extends SourceSinkTemplate {
  public void doStartService() throws ServiceException { startMessageSource(); }
}

package atg.commerce.csr.appeasement;

import atg.commerce.messaging.SourceSinkTemplate;
import atg.nucleus.ServiceException;

import javax.jms.JMSException;

/**
 * Sends AppeasementEvents as JMS object messages through the patch bay, each with the JMS type
 * jmsTypePrefix + the event's type (atg.commerce.csr.appeasement.AppeasementCompleted, ...).
 */
public class AppeasementEventMessageSource extends SourceSinkTemplate {

  protected String mJmsTypePrefix = "atg.commerce.csr.appeasement.";
  public String getJmsTypePrefix() { return mJmsTypePrefix; }
  public void setJmsTypePrefix(String pJmsTypePrefix) { mJmsTypePrefix = pJmsTypePrefix; }

  protected String mPortName;
  /** The patch bay port the events go out on; the default port when null. */
  public String getPortName() { return mPortName; }
  public void setPortName(String pPortName) { mPortName = pPortName; }

  public void doStartService() throws ServiceException {
    startMessageSource();
  }

  /** Sends pEvent; a failure is logged, the appeasement stays as it is. */
  public void sendAppeasementEventMessage(AppeasementEvent pEvent) {
    try {
      sendObjectMessage(pEvent, getJmsTypePrefix() + pEvent.getType(), getPortName());
    } catch (JMSException e) {
      if (isLoggingError()) logError("Unable to send the appeasement event " + pEvent.getType(), e);
    }
  }
}

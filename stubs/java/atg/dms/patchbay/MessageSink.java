/* Stand-in for the ATG platform's atg.dms.patchbay.MessageSink: a component that receives the messages sent to it. */
package atg.dms.patchbay;

import javax.jms.JMSException;
import javax.jms.Message;

public interface MessageSink {
  void receiveMessage(String pPortName, Message pMessage) throws JMSException;
}

/* Stand-in for a message sink of the host's patch bay that keeps every message it receives, with its port, so that
   a caller sees what was delivered: getObjects() lists the objects of the ObjectMessages in order. */
package atg.dms.patchbay;

import atg.nucleus.GenericService;
import java.util.ArrayList;
import java.util.List;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;

public class RecordingMessageSink extends GenericService implements MessageSink {
  private final List<Message> mMessages = new ArrayList<>();
  private final List<String> mPorts = new ArrayList<>();

  public synchronized void receiveMessage(String pPortName, Message pMessage) throws JMSException {
    mPorts.add(pPortName);
    mMessages.add(pMessage);
  }

  public synchronized List<Message> getMessages() { return new ArrayList<>(mMessages); }
  public synchronized List<String> getPorts() { return new ArrayList<>(mPorts); }

  /** The objects carried by the ObjectMessages received, in order. */
  public synchronized List<Object> getObjects() throws JMSException {
    List<Object> objects = new ArrayList<>();
    for (Message message : mMessages) {
      if (message instanceof ObjectMessage) objects.add(((ObjectMessage) message).getObject());
    }
    return objects;
  }

  /** The JMS type of the last message received, or null. */
  public synchronized String getLastJMSType() throws JMSException {
    return mMessages.isEmpty() ? null : mMessages.get(mMessages.size() - 1).getJMSType();
  }

  public synchronized void clear() {
    mMessages.clear();
    mPorts.clear();
  }
}

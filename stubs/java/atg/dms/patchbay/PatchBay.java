/* Stand-in for the ATG platform's message patch bay (atg.dms.patchbay): wraps an object in a JMS ObjectMessage of a
   JMS type and delivers it in process, synchronously, to each sink that its config names (property "sinks"). */
package atg.dms.patchbay;

import atg.nucleus.GenericService;
import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.jms.JMSException;
import javax.jms.ObjectMessage;

public class PatchBay extends GenericService {
  public static final String DEFAULT_PORT = "DEFAULT";
  private List<MessageSink> mSinks = new ArrayList<>();

  public List<MessageSink> getSinks() { return mSinks; }
  public void setSinks(List<MessageSink> pSinks) { mSinks = pSinks; }
  /** The port that a sink listens on, by the sink's component path (as its destination binds it); a sink not
      named here receives the messages of every port. */
  private Map<String, String> mSinkPorts = new HashMap<>();
  public Map<String, String> getSinkPorts() { return mSinkPorts; }
  public void setSinkPorts(Map<String, String> pSinkPorts) { mSinkPorts = pSinkPorts; }

  /** Delivers pObject as an ObjectMessage of type pJMSType on pPortName (DEFAULT when null) to every sink. */
  public void sendObjectMessage(Serializable pObject, String pJMSType, String pPortName) {
    String port = pPortName == null ? DEFAULT_PORT : pPortName;
    ObjectMessage message = createObjectMessage(pObject, pJMSType);
    for (MessageSink sink : mSinks) {
      String sinkPort = sink instanceof GenericService ? mSinkPorts.get(((GenericService) sink).getAbsoluteName()) : null;
      if (sinkPort != null && !sinkPort.equals(port)) continue;
      try {
        sink.receiveMessage(port, message);
      } catch (JMSException e) {
        if (isLoggingError()) logError("Sink " + sink + " failed on " + pJMSType, e);
      }
    }
  }

  /** An ObjectMessage holding pObject, whose getJMSType is pJMSType; its other properties are kept by name. */
  public static ObjectMessage createObjectMessage(Serializable pObject, String pJMSType) {
    Map<String, Object> fields = new HashMap<>();
    // The object is held by reference, so later changes to it show in the message; a JMS
    // ObjectMessage keeps a serialized snapshot taken when setObject is called.
    fields.put("Object", pObject);
    fields.put("JMSType", pJMSType);
    return (ObjectMessage) Proxy.newProxyInstance(ObjectMessage.class.getClassLoader(),
        new Class<?>[] {ObjectMessage.class}, (proxy, method, args) -> {
          String name = method.getName();
          if (name.equals("toString")) return "ObjectMessage[" + fields.get("JMSType") + " " + fields.get("Object") + "]";
          if (name.equals("hashCode")) return System.identityHashCode(proxy);
          if (name.equals("equals")) return proxy == args[0];
          if (name.startsWith("set") && args != null && args.length == 1) fields.put(name.substring(3), args[0]);
          else if (name.startsWith("set") && args != null) fields.put((String) args[0], args[1]);
          else if (name.startsWith("get") && args == null) return fields.get(name.substring(3));
          else if (name.startsWith("get")) return fields.get((String) args[0]);
          return null;
        });
  }
}

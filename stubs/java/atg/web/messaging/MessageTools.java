/* Stand-in for the ATG platform's atg.web.messaging.MessageTools: the messages (text and type: confirmation,
   information, warning, error) that the agent's next page shows. */
package atg.web.messaging;

import atg.nucleus.GenericService;
import java.util.ArrayList;
import java.util.List;

public class MessageTools extends GenericService {
  /** One message: its text and type. */
  public static class Message {
    private final String mText;
    private final String mType;
    Message(String pText, String pType) { mText = pText; mType = pType; }
    public String getText() { return mText; }
    public String getType() { return mType; }
    public String toString() { return mType + ": " + mText; }
  }

  private final List<Message> mMessages = new ArrayList<>();

  public synchronized void addMessage(String pText, String pType) { mMessages.add(new Message(pText, pType)); }
  public synchronized List<Message> getMessages() { return new ArrayList<>(mMessages); }
  /** The messages shown once: the page takes them. */
  public synchronized void clearMessages() { mMessages.clear(); }
}

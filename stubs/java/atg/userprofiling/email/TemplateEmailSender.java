/* Stand-in for the ATG platform's atg.userprofiling.email.TemplateEmailSender: instead of rendering the template and
   mailing it, records each message (its template e-mail info and recipients) in the order sent. */
package atg.userprofiling.email;

import atg.nucleus.GenericService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TemplateEmailSender extends GenericService {
  /** A recorded message. */
  public static class SentMessage {
    private final TemplateEmailInfoImpl mInfo;
    private final List<Object> mRecipients;
    SentMessage(TemplateEmailInfoImpl pInfo, Object[] pRecipients) {
      mInfo = pInfo;
      mRecipients = Arrays.asList(pRecipients);
    }
    public TemplateEmailInfoImpl getEmailInfo() { return mInfo; }
    public List<Object> getRecipients() { return mRecipients; }
  }

  private final List<SentMessage> mSentMessages = new ArrayList<>();

  /** Records the message for the recipients; a message without template or recipient is refused. */
  public synchronized void sendEmailMessage(TemplateEmailInfoImpl pEmailInfo, Object[] pRecipients)
      throws TemplateEmailException {
    if (pEmailInfo == null || pEmailInfo.getTemplateURL() == null) throw new TemplateEmailException("No e-mail template");
    if (pRecipients == null || pRecipients.length == 0) throw new TemplateEmailException("No recipient");
    mSentMessages.add(new SentMessage(pEmailInfo, pRecipients));
  }

  public synchronized List<SentMessage> getSentMessages() { return new ArrayList<>(mSentMessages); }
}

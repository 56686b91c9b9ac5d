/* Stand-in for the ATG platform's atg.userprofiling.email.TemplateEmailInfoImpl: what a template e-mail is made of -
   the template's URL, the subject and the parameters the template is rendered with. */
package atg.userprofiling.email;

import java.util.Map;

public class TemplateEmailInfoImpl {
  private String mTemplateURL;
  private String mMessageSubject;
  private Map mTemplateParameters;

  public String getTemplateURL() { return mTemplateURL; }
  public void setTemplateURL(String pTemplateURL) { mTemplateURL = pTemplateURL; }
  public String getMessageSubject() { return mMessageSubject; }
  public void setMessageSubject(String pMessageSubject) { mMessageSubject = pMessageSubject; }
  public Map getTemplateParameters() { return mTemplateParameters; }
  public void setTemplateParameters(Map pTemplateParameters) { mTemplateParameters = pTemplateParameters; }
}

/* Stand-in for the ATG platform's atg.commerce.messaging.CommerceMessageImpl: a commerce message object with its
   JMS type. */
package atg.commerce.messaging;

import java.io.Serializable;

public class CommerceMessageImpl implements Serializable {
  private static final long serialVersionUID = 1L;
  private String mType;

  public String getType() { return mType; }
  public void setType(String pType) { mType = pType; }
}

/* Stand-in for the ATG platform's atg.agent.events.AgentEvent: an agent's action (its type, the customer's profile
   id and the ticket it is recorded on), carried to the message sinks as the object of a JMS ObjectMessage. */
package atg.agent.events;

import java.io.Serializable;

public class AgentEvent implements Serializable {
  private static final long serialVersionUID = 1L;
  private String mType;
  private String mCustomerProfileId;
  private String mTicketId;

  public String getType() { return mType; }
  public void setType(String pType) { mType = pType; }
  public String getCustomerProfileId() { return mCustomerProfileId; }
  public void setCustomerProfileId(String pCustomerProfileId) { mCustomerProfileId = pCustomerProfileId; }
  public String getTicketId() { return mTicketId; }
  /** The agent's profile id. */
  private String mProfileId;
  public String getProfileId() { return mProfileId; }
  public void setProfileId(String pProfileId) { mProfileId = pProfileId; }
  public void setTicketId(String pTicketId) { mTicketId = pTicketId; }
  public String toString() { return getClass().getSimpleName() + "[" + mType + " customer=" + mCustomerProfileId + "]"; }
}

package atg.commerce.csr.events;

import atg.agent.events.AgentEvent;

/**
 * This event represents viewing of a credit card number by an agent.
 *
 */
public class ViewCreditCardEvent extends AgentEvent {

  public static final String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/events/ViewCreditCardEvent.java#3 $$Change: 1174351 $";

  /**
   * Fixed serial id. Changing it makes previously serialized events fail to deserialize with
   * InvalidClassException.
   */
  private static final long serialVersionUID = 6337746823269902893L;

  //-------------------------------------
  // properties
  //-------------------------------------

  /**
   * The credit card number viewed by the agent.
   */
  String mCreditCardNumber;

  //-------------------------------------
  // Setters and Getters
  //-------------------------------------

  /**
   * Sets the credit card number of this ViewCreditCard event
   *
   * @param pCreditCardNumber the credit card number
   */
  // @JavaBean
  // @displayName=View Credit Card Event
  public void setCreditCardNumber(String pCreditCardNumber) {
    // Kept exactly as passed, so any masking of the number has to happen before this call.
    mCreditCardNumber = pCreditCardNumber;
  }

  /**
   * Returns the credit card number of this ViewCreditCard event
   *
   * @return the credit card number
   */
  public String getCreditCardNumber() {
    return mCreditCardNumber;
  }

}

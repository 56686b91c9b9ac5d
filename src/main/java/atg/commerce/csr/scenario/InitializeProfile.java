package atg.commerce.csr.scenario;

import atg.commerce.fulfillment.scenario.ScenarioEvent;

/**
 * 
 * Scenario event sent when a customer profile is to be initialized.
 * 
 */
public class InitializeProfile extends ScenarioEvent {

  /** Class version string */
  public static final String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/scenario/InitializeProfile.java#3 $$Change: 1174351 $";

  //-------------------------------------
  /**
   * Serialization version id
   */
  private static final long serialVersionUID = -1764008841363634489L;
  
  /** Returns the type of this scenario event. */
  @Override
  public String getType() {
    // MessageDispatcher sends this string as the JMS message type, so receivers that match on it
    // stop matching if it changes.
    return "custsvc.scenario.InitializeProfile";
  }

}

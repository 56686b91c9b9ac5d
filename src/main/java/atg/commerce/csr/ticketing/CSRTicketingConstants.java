package atg.commerce.csr.ticketing;

/**
 * Defines CSR constants
 *   
 */
public interface CSRTicketingConstants {
  
  /** Class Version */
  public static final String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/ticketing/CSRTicketingConstants.java#3 $$Change: 1174351 $";

  //---------------------------------------
  // Ticketing Constants
  //---------------------------------------
  
  /**
   * Application name
   */
  public final static String APPLICATION_NAME = "CommerceAssist";
  
  /**
   * Incoming Call channel type
   */
  public final static String CHANNEL_INCOMING_CALL =  "IncomingCall";
  
  /**
   * Outgoing Call channel type
   */
  public final static String CHANNEL_OUTGOING_CALL =  "OutgoingCall";
  
  /**
   * Order submission activity type
   */
  public final static String ACTIVITY_TYPE_ORDER_SUBMIT =  "OrderSubmit";

}

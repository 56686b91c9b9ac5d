/*
 * Records an agent's price override on one order component, identified by its id and a type
 * string, with the price before and after.
 */
package atg.commerce.csr.events;

/** The price of an order's component overridden by the agent (old and new price). */
public class PriceOverride extends OrderEvent {
  private static final long serialVersionUID = 1L;
  private String mComponentId;
  private String mComponentType;
  /**
   * Both prices default to 0.0, and no difference is stored: a change from 19.99 to 14.99 is left
   * for readers to compute as -5.00.
   */
  private double mOldPrice;
  private double mNewPrice;

  public String getComponentId() { return mComponentId; }
  public void setComponentId(String pComponentId) { mComponentId = pComponentId; }
  public String getComponentType() { return mComponentType; }
  public void setComponentType(String pComponentType) { mComponentType = pComponentType; }
  public double getOldPrice() { return mOldPrice; }
  public void setOldPrice(double pOldPrice) { mOldPrice = pOldPrice; }
  public double getNewPrice() { return mNewPrice; }
  public void setNewPrice(double pNewPrice) { mNewPrice = pNewPrice; }
}

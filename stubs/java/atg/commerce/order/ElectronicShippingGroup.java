/* Stand-in for the ATG platform's atg.commerce.order.ElectronicShippingGroup: a delivery to an e-mail address. */
package atg.commerce.order;

public class ElectronicShippingGroup extends ShippingGroupImpl {
  private String mEmailAddress;
  public String getEmailAddress() { return mEmailAddress; }
  public void setEmailAddress(String pEmailAddress) { mEmailAddress = pEmailAddress; }
}

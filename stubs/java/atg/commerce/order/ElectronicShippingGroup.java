/* Stand-in for the ATG platform's atg.commerce.order.ElectronicShippingGroup: a delivery to an e-mail address. */
package atg.commerce.order;

public class ElectronicShippingGroup extends ShippingGroupImpl {
  private String mEmailAddress;
  public String getEmailAddress() { return mEmailAddress; }
  public void setEmailAddress(String pEmailAddress) { mEmailAddress = pEmailAddress; }

  /** Added for the purchase process: the group's properties, and empty when it has no email address. */
  public java.util.Collection getPropertyContainerPropertyNames() {
    return java.util.Arrays.asList("shippingMethod", "emailAddress");
  }
  public boolean arePropertiesEmpty() { return getEmailAddress() == null || getEmailAddress().trim().isEmpty(); }
}

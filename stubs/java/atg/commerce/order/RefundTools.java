/* Stand-in for the ATG platform's atg.commerce.order.RefundTools: the names of the order repository's item
   descriptors that appeasement refunds are saved as. */
package atg.commerce.order;

import atg.nucleus.GenericService;

public class RefundTools extends GenericService {
  private String mAppeasementCreditCardRefundItemDescriptorName = "appeasementCreditCardRefund";
  private String mAppeasementStoreCreditRefundItemDescriptorName = "appeasementStoreCreditRefund";

  public String getAppeasementCreditCardRefundItemDescriptorName() { return mAppeasementCreditCardRefundItemDescriptorName; }
  public void setAppeasementCreditCardRefundItemDescriptorName(String pName) { mAppeasementCreditCardRefundItemDescriptorName = pName; }
  public String getAppeasementStoreCreditRefundItemDescriptorName() { return mAppeasementStoreCreditRefundItemDescriptorName; }
  public void setAppeasementStoreCreditRefundItemDescriptorName(String pName) { mAppeasementStoreCreditRefundItemDescriptorName = pName; }
}

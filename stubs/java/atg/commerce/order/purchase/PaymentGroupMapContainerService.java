/* Stand-in for the ATG platform's atg.commerce.order.purchase.PaymentGroupMapContainerService: a
   PaymentGroupMapContainer held in memory. */
package atg.commerce.order.purchase;

import atg.nucleus.GenericService;
import java.util.LinkedHashMap;
import atg.commerce.order.PaymentGroup;
import java.util.Map;

public class PaymentGroupMapContainerService extends GenericService implements PaymentGroupMapContainer {
  private final Map mPaymentGroupMap = new LinkedHashMap();
  private String mDefaultPaymentGroupName;

  public Map getPaymentGroupMap() { return mPaymentGroupMap; }
  public void removeAllPaymentGroups() { mPaymentGroupMap.clear(); }
  public PaymentGroup getPaymentGroup(String pName) { return pName == null ? null : (PaymentGroup) mPaymentGroupMap.get(pName); }
  public void addPaymentGroup(String pName, PaymentGroup pPaymentGroup) { mPaymentGroupMap.put(pName, pPaymentGroup); }
  public String getDefaultPaymentGroupName() { return mDefaultPaymentGroupName; }
  public void setDefaultPaymentGroupName(String pName) { mDefaultPaymentGroupName = pName; }
}

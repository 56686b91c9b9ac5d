/* Stand-in for the ATG platform's atg.commerce.order.CreditCardRefund: a refund to one of the order's credit
   cards. */
package atg.commerce.order;

import atg.commerce.CommerceException;
import atg.repository.RepositoryItem;

public class CreditCardRefund extends Refund {
  private CreditCard mCreditCard;

  public CreditCardRefund() { super("creditCard"); }

  public CreditCard getCreditCard() { return mCreditCard; }
  public void setCreditCard(CreditCard pCreditCard) {
    mCreditCard = pCreditCard;
    setPaymentGroupId(pCreditCard == null ? null : pCreditCard.getId());
  }

  public void loadRefund(RepositoryItem pItem, Order pOrder) throws CommerceException {
    super.loadRefund(pItem, pOrder);
    if (pOrder != null && getPaymentGroupId() != null) mCreditCard = (CreditCard) pOrder.getPaymentGroup(getPaymentGroupId());
  }
}

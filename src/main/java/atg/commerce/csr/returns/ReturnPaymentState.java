package atg.commerce.csr.returns;

/**
 * What an exchange leaves to settle between the customer and the merchant: the customer owes (Due), the customer is
 * refunded (Refund), or nothing is left (None).
 */
public enum ReturnPaymentState {
  Due,
  Refund,
  None
}

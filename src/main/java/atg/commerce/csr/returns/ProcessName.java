package atg.commerce.csr.returns;

/**
 * The process that a return request is in: a plain return of items, or an exchange of
 * items for a replacement order.
 */
public enum ProcessName {
  Return,
  Exchange
}

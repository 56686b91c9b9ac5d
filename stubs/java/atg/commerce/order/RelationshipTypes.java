/* Stand-in for the ATG platform's atg.commerce.order.RelationshipTypes: the numbers of the relationship types (how
   much of an order part a payment or shipping group takes: an amount, what remains, ...). */
package atg.commerce.order;

import java.util.HashMap;
import java.util.Map;

public class RelationshipTypes {
  private static final Map<String, Integer> TYPES = new HashMap<>();
  static {
    TYPES.put("SHIPPINGQUANTITY", 100);
    TYPES.put("SHIPPINGQUANTITYREMAINING", 101);
    TYPES.put("PAYMENTAMOUNT", 200);
    TYPES.put("PAYMENTAMOUNTREMAINING", 203);
    TYPES.put("PAYMENTQUANTITY", 202);
    TYPES.put("SHIPPINGAMOUNT", 301);
    TYPES.put("SHIPPINGAMOUNTREMAINING", 302);
    TYPES.put("ORDERAMOUNT", 400);
    TYPES.put("ORDERAMOUNTREMAINING", 404);
    TYPES.put("TAXAMOUNTREMAINING", 405);
    TYPES.put("TAXAMOUNT", 406);
  }
  /** The number of the named type; -1 when there is no such type. */
  public static int stringToType(String pType) {
    Integer type = pType == null ? null : TYPES.get(pType);
    return type == null ? -1 : type;
  }
}

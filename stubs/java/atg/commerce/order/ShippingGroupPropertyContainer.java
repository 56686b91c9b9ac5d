/* Stand-in for the ATG platform's atg.commerce.order.ShippingGroupPropertyContainer: a shipping group that names its own
   properties (for copies and comparisons) and tells whether they are all empty. */
package atg.commerce.order;

import atg.commerce.CommerceException;
import java.util.Collection;

public interface ShippingGroupPropertyContainer {
  Collection getPropertyContainerPropertyNames();
  boolean arePropertiesEmpty() throws CommerceException;
}

/* Stand-in for the ATG platform's atg.commerce.order.purchase.ShippingGroupDroplet: the page's access to the
   shipping group initializers, by shipping group type. */
package atg.commerce.order.purchase;

import atg.servlet.DynamoServlet;
import java.util.Map;
import java.util.Properties;

/**
 * There is no service method here, so rendering this stub initializes nothing, unlike ATG's
 * droplet, which runs the initializers.
 */
public class ShippingGroupDroplet extends DynamoServlet {
  private Map mShippingGroupInitializers = new Properties();
  /** Shipping group type to its ShippingGroupInitializer. */
  public Map getShippingGroupInitializers() { return mShippingGroupInitializers; }
  public void setShippingGroupInitializers(Map pInitializers) { mShippingGroupInitializers = pInitializers; }
}

/*
 * Builds a small catalog in which products list related products, puts two of them in an order,
 * and checks the cross-sell handler's suggestions for that order. product creates a product and
 * its sku named sku-<id> priced 10.0, sets its relatedProducts, then reads the item back.
 */
package atg.commerce.csr.order;

import static org.junit.Assert.*;

import atg.commerce.csr.util.CscFixture;
import atg.commerce.order.CommerceItemManager;
import atg.commerce.order.Order;
import atg.repository.MutableRepository;
import atg.repository.RepositoryItem;
import java.util.Arrays;
import org.junit.Test;

/** Cross-sell suggestions of an order, through the components Nucleus resolves. */
public class CrossSellTest {
  private final CscFixture fx = new CscFixture();

  private RepositoryItem product(String pId, RepositoryItem... pRelated) throws Exception {
    MutableRepository catalog = (MutableRepository) fx.resolve("/atg/commerce/catalog/ProductCatalog");
    fx.catalogItem("product", pId, null);
    fx.catalogItem("sku", "sku-" + pId, 10.0);
    // relatedProducts is set on the item fetched for update; getItem then returns the product
    // carrying that list.
    catalog.getItemForUpdate(pId, "product").setPropertyValue("relatedProducts", Arrays.asList(pRelated));
    return catalog.getItem(pId, "product");
  }

  @Test
  public void relatedProductsOfTheOrdersItemsEachOnce() throws Exception {
    RepositoryItem shade = product("shade"), bulb = product("bulb"), pad = product("pad");
    product("lamp", shade, bulb);
    product("rug", pad, bulb);
    String customer = fx.customer("pat").getRepositoryId();
    CommerceItemManager cim = fx.orderManager().getCommerceItemManager();
    Order order = fx.orderManager().createOrder(customer);
    cim.addItemToOrder(order, cim.createCommerceItem("sku-lamp", "lamp", 1));
    cim.addItemToOrder(order, cim.createCommerceItem("sku-rug", "rug", 2));

    CSRCrossSellFormHandler h = (CSRCrossSellFormHandler) fx.resolve("/atg/commerce/custsvc/order/CrossSellFormHandler");
    h.setOrder(order);
    // lamp relates to shade and bulb, and rug relates to pad and bulb. The expected result is
    // shade, bulb, pad: the items' related products in order, with bulb kept only once.
    assertEquals(Arrays.asList(shade, bulb, pad), h.getCrossSellItemsByOrder());
    assertEquals(3, h.getCrossSellItemsCount());
    h.setOrder(fx.order(customer, "INCOMPLETE", 2, 0, 0));
    // The order the fixture builds here yields no suggestions.
    assertEquals(0, h.getCrossSellItemsCount());
  }
}

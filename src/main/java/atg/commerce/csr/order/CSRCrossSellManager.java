package atg.commerce.csr.order;

import atg.adapter.gsa.ChangeAwareList;
import atg.adapter.gsa.GSAItem;
import atg.commerce.order.CommerceItem;
import atg.commerce.order.Order;
import atg.nucleus.GenericService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class is responsible for getting a list of related cross sell items for a
 * list of commerce items or an order passed in.
 *
 * 
 */
public class CSRCrossSellManager
extends GenericService {
	
	//-------------------------------------
	// static variables
	//-------------------------------------	
	/**
	 * Class version string
	 */
	public static final String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/CSRCrossSellManager.java#3 $$Change: 1174351 $";	
    
	//-------------------------------------
	// properties
	//-------------------------------------

    //-------------------------------------
    /**
     * Property relatedProductsPropertyName
     */
    String mRelatedProductsPropertyName;

    /**
     * Get the RelatedProductsPropertyName.
     * @return String
     */
    public String getRelatedProductsPropertyName() {
        return this.mRelatedProductsPropertyName;
    }

    /**
     * Set the RelatedProductsPropertyName.
     * @param pRelatedProductsPropertyName String
     */
    public void setRelatedProductsPropertyName(final String pRelatedProductsPropertyName) {
        this.mRelatedProductsPropertyName = pRelatedProductsPropertyName;
    }

	//-------------------------------------
	/**
	 * This method gets a list of cross sell items that are retrieved based on the
	 * relatedProductsPropertyName property set to the List of CommerceItem passed in.
	 * @param pCommerceItems List
	 * @return List
	 * @exception NullPointerException
	 */	
	public List getCrossSellItems(final List pCommerceItems) {
		
		final List crossSellItems = new ArrayList();
		CommerceItem commerceItem = null;
		GSAItem productRef = null;
		ChangeAwareList relatedProducts = null;		
		// A null list throws NullPointerException here, as documented. An empty list gives an
		// empty result.
		for (Iterator commerceItemIt = pCommerceItems.iterator(); commerceItemIt.hasNext();) {
			
			commerceItem = (CommerceItem)commerceItemIt.next();
			if (commerceItem == null) {
				continue;
			}
			
			// Null entries and items without a product reference are skipped. The auxiliary data
			// itself is expected to be non-null.
			productRef = (GSAItem)commerceItem.getAuxiliaryData().getProductRef();
			if (productRef == null) {
				continue;
			}
			
			// The configured property must hold a ChangeAwareList, or the cast throws
			// ClassCastException. A null value just means the product has no cross sells.
			relatedProducts =
				(ChangeAwareList)productRef.getPropertyValue(getRelatedProductsPropertyName());
		
			// Retrieve the simple property array relatedProducts.
			if (relatedProducts != null) {
				// add related products to the list of cross sell items.
				for (Iterator crossSellIT = relatedProducts.iterator(); crossSellIT.hasNext();) {
					Object item = crossSellIT.next();
					// This keeps first-seen order and drops products shared by several items. For
					// example, A→[X,Y] and B→[Y,Z] give [X,Y,Z]. The contains check is linear, so
					// cost grows with the square of the result size.
					if(!crossSellItems.contains(item)) {
						crossSellItems.add(item);
					}					
				}
			}
			
		}
		return crossSellItems;	
	}
	
	//-------------------------------------
	/**
	 * This method gets a list of cross sell items that are retrieved based on the order passed in.
	 * The order must implement the getCommerceItems() method.
	 * @param pOrder Order
	 * @return List
	 * @exception NullPointerException
	 */	
	public List getCrossSellItems(final Order pOrder) {
		
		List crossSellItems = new ArrayList();
		if (pOrder != null) {
			// A null order yields an empty list instead of the NullPointerException the list
			// variant would throw.
			crossSellItems = getCrossSellItems(pOrder.getCommerceItems());
		}
		return crossSellItems;	
	}
	
}

package atg.commerce.csr.order;

import atg.commerce.order.Order;
import atg.droplet.GenericFormHandler;

import java.util.List;

/**
 * Form Handler for Cross Sell in Contact Center shopping cart page.
 * This form handler is also used during the checkout process.
 * <p>
 * 
 */
public class CSRCrossSellFormHandler
extends GenericFormHandler {

	//-------------------------------------
	// static variables
	//-------------------------------------	
	public final static String CLASS_VERSION = 
		"$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/CSRCrossSellFormHandler.java#3 $$Change: 1174351 $";
	

	//-------------------------------------
	// properties
	//-------------------------------------
	
	//-------------------------------------
	/**
	 * Property Cross Sell Manager that provides the cross sell related items.
	 */
	CSRCrossSellManager mCSRCrossSellManager;

	/**
	 * Get the Cross Sell Manager.
	 * @return CSRCrossSellManager
	 */
	public CSRCrossSellManager getCSRCrossSellManager() {
		return mCSRCrossSellManager;
	}

	/**
	 * Set the Cross Sell Manager.
	 * @param pCSRCrossSellManager CSRCrossSellManager
	 */
	public void setCSRCrossSellManager(final CSRCrossSellManager pCSRCrossSellManager) {
		this.mCSRCrossSellManager = pCSRCrossSellManager;
	}
	
    
    //-------------------------------------
    /**
     * Property List of CommerceItem
     */
    List mCommerceItems;

    /**
     * Get the list of CommerceItem.
     * @return List
     */
    public List getCommerceItems() {
        return this.mCommerceItems;
    }

    /**
     * Set the list of CommerceItem.
     * @param pCommerceItems List
     */
    public void setCommerceItems(final List pCommerceItems) {
        this.mCommerceItems = pCommerceItems;
    }
    

    //-------------------------------------
    /**
     * Property Order
     */
    Order mOrder;

    /**
     * Get the order.
     * @return Order
     */
    public Order getOrder() {
        return this.mOrder;
    }

    /**
     * Set the Order.
     * @param pOrder Order
     */
    public void setOrder(final Order pOrder) {
        this.mOrder = pOrder;
    }
    

    //-------------------------------------
    // JAVA methods
    //-------------------------------------

    //-------------------------------------
	/**
	 * Gets the list of cross sell items that are corresponded to the commerce items passed in.
	 * @return List
	 */
    public List getCrossSellItemsByCommerceItems() {
        // Throws NullPointerException when the commerceItems property is unset, because the
        // manager iterates the list without a null check.
        return this.getCSRCrossSellManager().getCrossSellItems(getCommerceItems());
    }

    //-------------------------------------
	/**
	 * Gets the size of the cross sell items list.
	 * @return int
	 */
	public int getCrossSellItemsCount(){
		// Counts the order-based list, not the commerceItems one. Each call rebuilds the list from
		// the order, so reading both the count and the list does the lookup twice.
		return getCrossSellItemsByOrder().size();
	}
	
    //-------------------------------------
	/**
	 * Gets the list of cross sell items that are corresponded to the order passed in.
	 * @return List
	 */
    public List getCrossSellItemsByOrder() {
        // A null order gives an empty list rather than an error. Nothing is cached, so the result
        // always reflects the order's items at the time of the call.
        return this.getCSRCrossSellManager().getCrossSellItems(getOrder());
    }
    
}

package atg.commerce.csr.order;

import atg.nucleus.GenericService;

/**
 * Gives the repeating set of data objects that goes into
 * the summary information about a shipping item.
 * 
 *
 */
public class ShippingDisplayListDefinition extends GenericService {
	/**
	 * Version identifier string; nothing in this class reads it.
	 */
	public static final String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/ShippingDisplayListDefinition.java#3 $$Change: 1174351 $";
	
	/**
	 * Starts as an empty array, so getItems returns no entries rather than null until set.
	 */
	private String[] mItems = new String[0];
	public String[] getItems() { return mItems; }
	public void setItems(String[] pItems) { mItems = pItems; }
	
	private String mIntro;
	public String getIntro() { return mIntro; }
	public void setIntro(String pIntro) { mIntro = pIntro; }
}

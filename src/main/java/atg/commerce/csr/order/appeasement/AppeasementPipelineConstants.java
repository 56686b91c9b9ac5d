package atg.commerce.csr.order.appeasement;

/**
 * Names under which pipeline parameters are passed. The string values are the keys, and they are
 * case-sensitive, so "Appeasement" and "appeasementItem" are distinct. Changing a value changes
 * the key that every caller and processor must use.
 */
public interface AppeasementPipelineConstants {

	/**
	 * Class version string
	 */
	public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/appeasement/AppeasementPipelineConstants.java#2 $$Change: 1180288 $";
	
	/**
	 * Pipeline parameter for the appeasement.
	 */
	public static final String APPEASEMENT_PIPELINE_PARAM = "Appeasement";
	/**
	 * Pipeline parameter for the AppeasementManager.
	 */
	public static final String APPEASEMENT_MANAGER_PIPELINE_PARAM = "AppeasementManager";
	/**
	 * Pipeline parameter for the origin of the appeasement.
	 */
	public static final String ORIGIN_OF_APPEASEMENT_PIPELINE_PARAM = "originOfAppeasement";
	/**
	 * Pipeline parameter for the price list.
	 */
	public static final String INIT_PRICELIST_PIPELINE_PARAM = "priceList";
	/**
	 * Pipeline parameter for the sale price list.
	 */
	public static final String INIT_SALEPRICELIST_PIPELINE_PARAM = "salePriceList";
	/**
	 * Pipeline parameter for the order.
	 */
	public static final String ORDER_PARAM = "Order";
	/**
	 * Pipeline parameter for the OrderManager.
	 */
	public static final String ORDER_MANAGER = "OrderManager";
	/**
	 * Pipeline parameter for the appeasement item.
	 */
	public static final String APPEASEMENT_ITEM_PIPELINE_PARAM = "appeasementItem";
	
	/**
	 * Pipeline parameter for the appeasement approval tools.
	 */
	public static final String APPEASEMENT_APPROVAL_TOOLS_PIPELINE_PARAM = "AppeasementApprovalTools";
	
	
	
}

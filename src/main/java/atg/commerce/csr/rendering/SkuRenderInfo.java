package atg.commerce.csr.rendering;

import java.util.HashMap;
import java.util.Map;

/**
 * Java bean that stores data related to a SKU rendering.
 * <p>
 * 
 * <p>
 * 
 */
public class SkuRenderInfo extends RenderInfo {
	
	public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/rendering/SkuRenderInfo.java#3 $$Change: 1174351 $";

	/** 
	 * Fields that are appended to the rendering.  
	 */
	private String[] mProperties;
	
	/**
	 * This value denotes the display names for each property in the mProperties array.
	 */
	private Map mDisplayName = new HashMap();
	
	/**
	 * This value denotes the class name to be used in rendering the cell contents of a property
	 * <li>
	 * <td class="cssTdClass">...</td>
	 * </li>
	 */
	private Map mCssTdClass = new HashMap();

	/**
	 * The th cell CSS class for each property.
	 * e.g <th class="cssThClass">cssTdClass...</th>
	 */
	private Map mCssThClass = new HashMap();
				
	/**
	 * Specifies the renderer for each property.
	 * <p>
	 * In the event of a lookup value, a renderer is specified.  
	 *   
	 * <li> Properties that are not found within the map use the default renderer.</li>
	 * <li> If no renderer is required then simply do not add a property to the map.</li>
	 */
	private Map mRenderer = new HashMap();	

	/**
	 * the properties to set
	 * @param pProperties the properties to set
	 */
	public void setProperties(String[] pProperties) {
		// The array is stored by reference without copying. Unlike the maps in this class,
		// properties has no default and stays null until set.
		mProperties = pProperties;
	}

	/**
	 * get the properties
	 * @return the properties
	 */
	public String[] getProperties() {
		// May return null, so callers iterating it need a check.
		return mProperties;
	}

	/**
	 * the displayName to set
	 * @param pDisplayName the displayName to set
	 */
	public void setDisplayName(Map pDisplayName) {
		// Stored by reference like the other maps; the keys are not checked against the properties
		// array.
		mDisplayName = pDisplayName;
	}

	/**
	 * get the displayName
	 * @return the displayName
	 */
	public Map getDisplayName() {
		return mDisplayName;
	}

	/**
	 * the cssTdClass to set
	 * @param pCssTdClass the cssTdClass to set
	 */
	public void setCssTdClass(Map pCssTdClass) {
		mCssTdClass = pCssTdClass;
	}

	/**
	 * get the cssTdClass
	 * @return the cssTdClass
	 */
	public Map getCssTdClass() {
		return mCssTdClass;
	}

	/**
	 * the cssThClass to set
	 * @param pCssThClass the cssThClass to set
	 */
	public void setCssThClass(Map pCssThClass) {
		mCssThClass = pCssThClass;
	}

	/**
	 * get the cssThClass
	 * @return the cssThClass
	 */
	public Map getCssThClass() {
		return mCssThClass;
	}

	/**
	 * the renderer to set
	 * @param pRenderer the renderer to set
	 */
	public void setRenderer(Map pRenderer) {
		// Stored by reference. Null replaces the empty default, after which getRenderer returns
		// null rather than an empty map.
		mRenderer = pRenderer;
	}

	/**
	 * get the renderer
	 * @return the renderer
	 */
	public Map getRenderer() {
		return mRenderer;
	}
	

}

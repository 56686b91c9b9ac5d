package atg.commerce.csr.ordersummary;

import atg.nucleus.GenericService;

/**
 * Describes the entry point of a flow: the start page and the start context.
 */

public class StartStep extends GenericService {

	/**
	 * Class version string     
	 */
	public static final String CLASS_VERSION = 
     "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/ordersummary/StartStep.java#3 $$Change: 1174351 $";

  /** start page */
  private String m_page = "";

  /** context */
  private String m_context = "";

  /**
   * gets the start page reference.
   * 
   * @return - start page
   */
  public String getPage() {
    // Defaults to an empty string rather than null, so callers get "" until a page is configured.
    // setPage still accepts and stores null.
    return m_page;
  }

  /**
   * sets the start page.
   * 
   * @param page -
   *          start page
   */
  public void setPage(String page) {
    m_page = page;
  }

  /**
   * gets the context used to start the flow.
   * 
   * @return String start context
   */
  public String getContext() {
    // Also defaults to an empty string rather than null.
    return m_context;
  }

  /**
   * sets the start context.
   * 
   * @param context -context used at the entry point of the flow
   */
  public void setContext(String context) {
    m_context = context;
  }
}

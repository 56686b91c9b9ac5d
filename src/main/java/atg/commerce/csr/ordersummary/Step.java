package atg.commerce.csr.ordersummary;

import atg.nucleus.GenericService;

import java.util.Arrays;
import java.util.List;

/**
 * Class used to describe a step function.  A collection of these beans are used to describe
 * the overall flow including substeps.
 *
 */
public class Step extends GenericService {
  
  /**
   * Class version string     
   */
  public static final String CLASS_VERSION = 
     "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/ordersummary/Step.java#3 $$Change: 1174351 $";
  
  /** The specified stage */
  private String m_context = null;
  
  /** The specified page */
  private String m_page = null;
  
  /** visibleWhenInSteps */
  private String[] m_visibleWhenInSteps = new String[0];

  /** Sub-stages */
  private Step[] m_steps = null;

  /** completeWhenInSteps */
  private String[] m_completeWhenInSteps = new String[0];

  /**
   * @return The specified stage
   */
  public String getContext() {
    // Unlike StartStep, context and page default to null when they are not configured.
    return m_context;
  }

  /**
   * @param pContext The specified stage
   */
  public void setContext(String pContext) {
    m_context = pContext;
  }

  /**
   * @return The specified page
   */
  public String getPage() {
    return m_page;
  }

  /**
   * @param pPage The specified page
   */
  public void setPage(String pPage) {
    m_page = pPage;
  }

  /**
   * @return visibleWhenInSteps
   */
  public String[] getVisibleWhenInSteps() {
    // Returns the backing array itself, so a caller's writes change this step.
    return m_visibleWhenInSteps;
  }
  
  /**
   * @return visibleWhenInSteps as a list
   */
  public List getVisibleWhenInStepsList() {
    // Arrays.asList gives a fixed-size view over the array: set writes through, while add and
    // remove throw UnsupportedOperationException. If the array was set to null, this call throws
    // NullPointerException.
    return Arrays.asList(m_visibleWhenInSteps);
  }

  /**
   * @param pVisibleWhenInSteps - the visibleWhenInSteps
   */
  public void setVisibleWhenInSteps(String[] pVisibleWhenInSteps) {
    // Stores the caller's array without copying it.
    m_visibleWhenInSteps = pVisibleWhenInSteps;
  }

  /**
   * @return completeWhenInSteps
   */
  public String[] getCompleteWhenInSteps() {
    return m_completeWhenInSteps;
  }
  
  /**
   * @return completeWhenInSteps as a list
   */
  public List getCompleteWhenInStepsList() {
    return Arrays.asList(m_completeWhenInSteps);
  }

  /**
   * @param pCompleteWhenInSteps - the completeWhenInSteps
   */
  public void setCompleteWhenInSteps(String[] pCompleteWhenInSteps) {
    m_completeWhenInSteps = pCompleteWhenInSteps;
  }

  /**
   * @return the Step sub-steps
   */
  public Step[] getSteps() {
    // Defaults to null rather than an empty array, so callers must null-check before iterating the
    // sub-steps.
    return m_steps;
  }

  /**
   * @param pSubSteps  - the Step sub-steps
   */
  public void setSteps(Step[] pSubSteps) {
    m_steps = pSubSteps;
  }

}

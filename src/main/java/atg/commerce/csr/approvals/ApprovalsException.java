package atg.commerce.csr.approvals;

import atg.core.exception.ContainerException;

/**
 * This exception is thrown from within the approvals
 * process.  Wraps deeper exceptions.
 */
public class ApprovalsException
  extends ContainerException
{
  //-------------------------------------------------------------------------
  // Static members
  //-------------------------------------------------------------------------

  public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/approvals/ApprovalsException.java#3 $$Change: 1174351 $";

  //-------------------------------------------------------------------------
  // Constructors
  //-------------------------------------------------------------------------
  
  /**
   * Creates a new ApprovalsException.
   */
  
  public ApprovalsException()
  {
    // Every constructor only passes its arguments to ContainerException and adds nothing.
    super();
  }
  
  //-------------------------------------------------------------------------
  // Constructors
  //-------------------------------------------------------------------------
  
  /**
   * Creates a new Approval Exception with the specified message.
   */
  public ApprovalsException(String pStr) 
  {
    super(pStr);
  } 

  //-------------------------------------------------------------------------
  // Constructors
  //-------------------------------------------------------------------------

  /**
   * Creates a new ApprovalsException with the specified cause.
   */
  public ApprovalsException(Throwable pSourceException) 
  {
    // Used with a cause alone when no message is built, as for a failed payment authorization.
    super(pSourceException);
  } 

  //-------------------------------------------------------------------------
  // Constructors
  //-------------------------------------------------------------------------

  /**
   * Creates a new ApprovalsException with the specified message and cause.
   *
   * @param pStr message
   * @param pSourceException cause
   */  
  public ApprovalsException(String pStr, Throwable pSourceException) 
  {
    // Used when both a localized message and the underlying exception are kept, as for a failed
    // update of the approval email.
    super(pStr,pSourceException);
  } 

} // class

package atg.commerce.csr.returns;

import atg.nucleus.GenericService;

/** Runs the returns and exchanges of the CSC, with the return tools. */
public class ReturnManager extends GenericService {
  protected ReturnTools mReturnTools;
  public ReturnTools getReturnTools() { return mReturnTools; }
  public void setReturnTools(ReturnTools pReturnTools) { mReturnTools = pReturnTools; }
}

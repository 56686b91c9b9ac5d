/* Stand-in for the ATG platform's atg.progressbar.ProgressBarItem: one step of a progress bar that the agent's pages
   show, marked when it is the current step. */
package atg.progressbar;

import atg.nucleus.GenericService;

public class ProgressBarItem extends GenericService {
  private boolean mCurrent;

  public boolean isCurrent() { return mCurrent; }
  public void setCurrent(boolean pCurrent) { mCurrent = pCurrent; }
}

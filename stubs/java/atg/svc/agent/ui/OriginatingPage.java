/* Stand-in for the ATG platform's atg.svc.agent.ui.OriginatingPage: the name of the page the agent came from, so
   that a later page can return there. */
package atg.svc.agent.ui;

public class OriginatingPage {
  private String mPageName;

  public String getPageName() { return mPageName; }
  public void setPageName(String pPageName) { mPageName = pPageName; }
}

/* Stand-in for the ATG platform's atg.nucleus.GenericService: a Nucleus component with its name, logging and the
   doStartService hook that Nucleus calls once the component's properties are set. */
package atg.nucleus;

import atg.nucleus.logging.ApplicationLoggingImpl;

public class GenericService extends ApplicationLoggingImpl {
  private String mAbsoluteName;
  private Nucleus mNucleus;
  private boolean mRunning;

  public String getAbsoluteName() { return mAbsoluteName; }
  public String getName() {
    return mAbsoluteName == null ? null : mAbsoluteName.substring(mAbsoluteName.lastIndexOf('/') + 1);
  }
  public String getLoggingIdentifier() { return mAbsoluteName == null ? super.getLoggingIdentifier() : mAbsoluteName; }
  public Nucleus getNucleus() { return mNucleus == null ? Nucleus.getGlobalNucleus() : mNucleus; }
  public boolean isRunning() { return mRunning; }
  /** The configuration the component was created from (its Nucleus path). */
  public Configuration getServiceConfiguration() { return new Configuration(mAbsoluteName); }

  /** Called by Nucleus when it creates the component under pAbsoluteName. */
  public void startService(Nucleus pNucleus, String pAbsoluteName) throws ServiceException {
    mNucleus = pNucleus;
    mAbsoluteName = pAbsoluteName;
    doStartService();
    mRunning = true;
  }
  public void doStartService() throws ServiceException {}
  public void doStopService() throws ServiceException {}

  public Object resolveName(String pName) {
    return getNucleus().resolveName(pName, mAbsoluteName);
  }
}

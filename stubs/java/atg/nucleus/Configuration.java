/* Stand-in for the ATG platform's atg.nucleus.Configuration: how a component was configured - here, the name
   (Nucleus path) it was configured under. */
package atg.nucleus;

public class Configuration {
  private final String mServiceName;

  public Configuration(String pServiceName) { mServiceName = pServiceName; }
  public String getServiceName() { return mServiceName; }
}

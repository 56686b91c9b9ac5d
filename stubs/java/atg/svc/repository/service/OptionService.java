/* Stand-in for the ATG platform's atg.svc.repository.service.OptionService: the Service options an administrator
   sets (options: name=value; a value is a list separated by '|'). */
package atg.svc.repository.service;

import atg.nucleus.GenericService;
import atg.svc.exception.SvcException;
import java.util.Properties;

public class OptionService extends GenericService {
  private Properties mOptions = new Properties();

  public Properties getOptions() { return mOptions; }
  public void setOptions(Properties pOptions) { mOptions = pOptions; }

  /** The values of the option pName, or null when it is not set. */
  public String[] getArrayValue(String pName) throws SvcException {
    String value = mOptions.getProperty(pName);
    return value == null || value.isEmpty() ? null : value.split("\\|");
  }
}

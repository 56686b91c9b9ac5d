/* Stand-in for the ATG platform's atg.textsearch.client.SearchSession: the text search session of the agent's
   forms. It selects, from a bean holding one database client per database (a getter per database name), the
   client of the configured database, and counts the searches to give each request chain its token. */
package atg.textsearch.client;

import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.nucleus.GenericService;
import atg.textsearch.database.DatabaseClient;

public class SearchSession extends GenericService {
  private Object mDatabaseClients;
  private String mDatabaseType;
  private int mSearchCount;

  public Object getDatabaseClients() { return mDatabaseClients; }
  public void setDatabaseClients(Object pDatabaseClients) { mDatabaseClients = pDatabaseClients; }
  /** The name of the database, as the clients bean names its client ("oracle", "mySQL", "msSQL", "db2"). */
  public String getDatabaseType() { return mDatabaseType; }
  public void setDatabaseType(String pDatabaseType) { mDatabaseType = pDatabaseType; }

  /** The client of the configured database; null when the bean has none for it. */
  public DatabaseClient getDatabaseClient() throws PropertyNotFoundException {
    return (DatabaseClient) DynamicBeans.getPropertyValue(mDatabaseClients, mDatabaseType);
  }

  /** A new request chain token. */
  public synchronized String nextRequestChainToken() { return "chain" + (++mSearchCount); }
}

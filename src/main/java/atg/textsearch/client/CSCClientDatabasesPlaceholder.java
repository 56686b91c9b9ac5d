/*
 * Holds four DatabaseClient references as component properties, each written only by its setter
 * and returned unchanged by its getter. Nothing here chooses between them, validates them or
 * builds them, so any selection of a client happens in the code that reads these properties.
 */
package atg.textsearch.client;

import atg.nucleus.GenericService;
import atg.textsearch.database.DatabaseClient;

/**
 * Holds the text search database clients for each supported database.
 */
public class CSCClientDatabasesPlaceholder extends GenericService {

    public static String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/textsearch/client/CSCClientDatabasesPlaceholder.java#3 $$Change: 1174351 $";


    /**
     * All four fields start null and stay null until their setter is called, so a getter for an
     * unconfigured client returns null and callers must check for it.
     */
    private DatabaseClient mOracle;
    private DatabaseClient mDb2;
    private DatabaseClient mMsSQL;
    private DatabaseClient mMySQL;

    //-------------------------------------
    public DatabaseClient getOracle() {
	return mOracle;
    }

    //-------------------------------------
    public void setOracle(DatabaseClient pOracle) {
	mOracle = pOracle;
    }

    //-------------------------------------
    public DatabaseClient getDb2() {
	return mDb2;
    }

    //-------------------------------------
    public void setDb2(DatabaseClient pDb2) {
	mDb2 = pDb2;
    }

    //-------------------------------------
    public DatabaseClient getMsSQL() {
	return mMsSQL;
    }

    //-------------------------------------
    public void setMsSQL(DatabaseClient pMsSQL) {
	mMsSQL = pMsSQL;
    }

    //-------------------------------------
    public DatabaseClient getMySQL() {
      return mMySQL;
    }

    //-------------------------------------
    public void setMySQL(DatabaseClient pMySQL) {
      mMySQL = pMySQL;
    }
}

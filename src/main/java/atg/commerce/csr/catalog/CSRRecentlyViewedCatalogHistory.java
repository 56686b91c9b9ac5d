package atg.commerce.csr.catalog;

import atg.nucleus.naming.ParameterName;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;

/**
 * This class caches the catalog navigation history.
 * The most recently viewed item is kept first, and the history is trimmed
 * so that its length fits in the historySize.
 * 
 * properties
 * ----------
 * historySize - max length of cached history
 */
public class CSRRecentlyViewedCatalogHistory extends DynamoServlet {

  /* Used to identify the version of this class */
  public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/catalog/CSRRecentlyViewedCatalogHistory.java#3 $$Change: 1174351 $";

  //---------------------------------------
  // constants
  public static final ParameterName ITEM  =   ParameterName.getParameterName("item");

  //---------------------------------------
  // property:  mRecentlyViewedHistory
  List mRecentlyViewedHistory = Collections.synchronizedList(new LinkedList());

  /**
   * Sets property RecentlyViewedHistory
   */
  public void setRecentlyViewedHistory(List pRecentlyViewedHistory) {
    // The list is used as given, so it is not made synchronized here. The getter only creates a
    // new synchronized list when null was set.
    mRecentlyViewedHistory = pRecentlyViewedHistory;
  }

  /**
   * Returns property RecentlyViewedHistory
   */
  public List getRecentlyViewedHistory() {
    if (mRecentlyViewedHistory == null)
      mRecentlyViewedHistory = Collections.synchronizedList(new LinkedList());
    return mRecentlyViewedHistory;
  }

    //---------------------------------------
  // property:  mHistorySize
  int mHistorySize;

  /**
   * Sets property HistorySize
   */
  public void setHistorySize(int pHistorySize) {
    mHistorySize = pHistorySize;
  }

  /**
   * Returns property HistorySize
   */
  public int getHistorySize() {
    return mHistorySize;
  }
  
  //---------------------------------------
  public void navigate(Object pItem) {
    // If the item already exists, move it to the top.
    if (getRecentlyViewedHistory().remove(pItem)) {        
      if (isLoggingDebug())
        logDebug("recently viewed catalog history already contains pItem that i am trying to"
            + " remove and add it again. obj = " + pItem.toString());
    }
    // Removing before inserting at index 0 keeps each item once, most recent first. Example with
    // historySize 2: [b, a] plus navigate(c) gives [c, b], and navigate(a) on [b, a] gives [a, b].
    getRecentlyViewedHistory().add(0, pItem);
    validateLength();
  }

  void validateLength() {
    //trim the stack
    while (getRecentlyViewedHistory().size() > getHistorySize()) {
        // Removing at index historySize drops the oldest entries past the limit. With historySize
        // 0 the history is emptied after every navigate. historySize must not be negative, or
        // remove is called with a negative index and throws.
        getRecentlyViewedHistory().remove(getHistorySize());
    }
  }

  //---------------------------------------
  public void service(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    // Save this item in the history
    Object itemObject = pRequest.getObjectParameter(ITEM);
    // A missing item parameter arrives as null and is recorded like any other item.
    navigate(itemObject);
  }


} // end of class

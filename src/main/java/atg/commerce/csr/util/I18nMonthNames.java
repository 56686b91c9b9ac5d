package atg.commerce.csr.util;

import atg.core.i18n.LocaleTools;
import atg.nucleus.naming.ParameterName;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;
import atg.servlet.RequestLocale;

import java.io.IOException;
import java.text.DateFormatSymbols;
import java.util.Locale;

import javax.servlet.ServletException;

/**
 * Servlet bean that renders the 'output' open parameter with the month names of a locale, set as
 * the 'monthNames' local parameter.
 */
public class I18nMonthNames 
  extends DynamoServlet
{
  /** 
   * Class version string
   */
  public static String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/util/I18nMonthNames.java#3 $$Change: 1174351 $";

  //-------------------------------------
  // constants
  //-------------------------------------

  /**
   * xml attribute that specifies Locale for which
   *  list of month names is being requested.
   */
  public final static ParameterName LOCALE = 
    ParameterName.getParameterName("locale");

  /**
   * xml attribute that specifies name of text area.
   */
  public final static ParameterName ELEMENT_NAME = 
    ParameterName.getParameterName("elementName");


  /**
   * Output parameter
   */
  public final static ParameterName OUTPUT =
    ParameterName.getParameterName("output");

  /**
   * Error oparam
   */
  public final static ParameterName ERROR =
    ParameterName.getParameterName("error");

  /*
   * Produces local parmater
   * monthNames
   *
   * Month Names are obtained from DateFormatSymbols class
   */

  public final static String MONTH_NAMES = "monthNames";

  public void service(
    DynamoHttpServletRequest pReq, DynamoHttpServletResponse pRes)
    throws ServletException, IOException
  {
    //get the requested locale object
    Object obj =  pReq.getObjectParameter(LOCALE);
    Locale locale = null;

    // 'locale' may be a Locale or a locale string. Any other type, or a string whose cache lookup
    // yields null, falls through to the user's locale below.
    if(obj instanceof Locale) {
      locale = (Locale)obj;
    }
    else if(obj instanceof String) {
      // look up the cached Locale for this string
      locale = RequestLocale.getCachedLocale((String)obj);
    }
    
    if(locale == null) {
      locale = LocaleTools.getInstance().getUserLocaleHelper().getLocale();
    }

    // DateFormatSymbols.getMonths returns 13 entries, so code iterating 'monthNames' should not
    // assume exactly 12.
    DateFormatSymbols symbols = new DateFormatSymbols(locale);

    // get array of month names.
    String [] months = symbols.getMonths();

    pReq.setParameter(MONTH_NAMES, months);
    pReq.serviceParameter(OUTPUT, pReq, pRes);
  }
}

/* Stand-in for the ATG platform's atg.core.util.DateDoodads: date helpers. */
package atg.core.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

public class DateDoodads {
  /** pDate parsed in the default locale's short date form, or null when it is not such a date. */
  public static Date stringDate(String pDate) {
    try {
      return DateFormat.getDateInstance(DateFormat.SHORT).parse(pDate);
    } catch (ParseException e) {
      return null;
    }
  }
}

/* Stand-in for the ATG platform's atg.service.scheduler.CalendarSchedule: a job that runs on the selected months,
   dates, days of the week, occurrences of a day in the month, hours and minutes; read from the host's form
   "calendar <months> <dates> <days of week> <occurrences> <hours> <minutes>", each field "*" (all), "." (none) or a
   comma list. Each array is indexed by its value: months 0-11, dates 1-31, days 1-7 from Sunday, occurrences 1-4
   and 5 for the last one in the month, hours 0-23, minutes 0-59. A date and a day of the week both select a day. */
package atg.service.scheduler;

import java.util.Arrays;
import java.util.Calendar;

public class CalendarSchedule implements Schedule {
  private final boolean[] mMonths = new boolean[12];
  private final boolean[] mDates = new boolean[32];
  private final boolean[] mDaysOfTheWeek = new boolean[8];
  private final boolean[] mOccurrences = new boolean[6];
  private final boolean[] mHours = new boolean[24];
  private final boolean[] mMinutes = new boolean[60];

  public CalendarSchedule(String pSchedule) {
    String[] fields = pSchedule.trim().split("\\s+");
    if (fields.length != 7 || !"calendar".equals(fields[0])) {
      throw new IllegalArgumentException("Not a calendar schedule: " + pSchedule);
    }
    select(mMonths, fields[1], 0);
    select(mDates, fields[2], 1);
    select(mDaysOfTheWeek, fields[3], 1);
    select(mOccurrences, fields[4], 1);
    select(mHours, fields[5], 0);
    select(mMinutes, fields[6], 0);
  }

  private static void select(boolean[] pSelected, String pField, int pFirst) {
    if (pField.equals(".")) return;
    for (String value : pField.split(",")) {
      if (value.equals("*")) Arrays.fill(pSelected, pFirst, pSelected.length, true);
      else pSelected[Integer.parseInt(value)] = true;
    }
  }

  public boolean[] getAllMonths() { return mMonths; }
  public boolean[] getAllDates() { return mDates; }
  public boolean[] getAllDaysOfTheWeek() { return mDaysOfTheWeek; }
  public boolean[] getAllOccurencesInTheMonth() { return mOccurrences; }
  public boolean[] getAllHours() { return mHours; }
  public boolean[] getAllMinutes() { return mMinutes; }

  /** The first selected minute after pLastJobTime, looking up to four years ahead; -1 when there is none. */
  public long getNextJobTime(long pLastJobTime) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(pLastJobTime);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    c.add(Calendar.MINUTE, 1);
    for (int days = 0; days < 4 * 366; days++) {
      int day = c.get(Calendar.DAY_OF_MONTH);
      boolean last = day + 7 > c.getActualMaximum(Calendar.DAY_OF_MONTH);
      boolean occurrence = (day <= 28 && mOccurrences[(day - 1) / 7 + 1]) || (last && mOccurrences[5]);
      boolean dayOn = mDates[day] || (mDaysOfTheWeek[c.get(Calendar.DAY_OF_WEEK)] && occurrence);
      if (mMonths[c.get(Calendar.MONTH)] && dayOn) {
        for (int h = c.get(Calendar.HOUR_OF_DAY); h < 24; h++) {
          for (int m = h == c.get(Calendar.HOUR_OF_DAY) ? c.get(Calendar.MINUTE) : 0; m < 60; m++) {
            if (mHours[h] && mMinutes[m]) {
              c.set(Calendar.HOUR_OF_DAY, h);
              c.set(Calendar.MINUTE, m);
              return c.getTimeInMillis();
            }
          }
        }
      }
      c.add(Calendar.DAY_OF_MONTH, 1);
      c.set(Calendar.HOUR_OF_DAY, 0);
      c.set(Calendar.MINUTE, 0);
    }
    return -1;
  }
}

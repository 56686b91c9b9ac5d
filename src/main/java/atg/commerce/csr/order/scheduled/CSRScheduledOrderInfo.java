package atg.commerce.csr.order.scheduled;

import atg.commerce.CommerceException;
import atg.commerce.order.scheduled.ScheduledOrderInfo;
import atg.core.util.StringUtils;
import atg.repository.RepositoryItem;
import atg.service.scheduler.CalendarSchedule;
import atg.service.scheduler.PeriodicSchedule;
import atg.service.scheduler.Schedule;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;

/**
 * Adds readable schedule parameters to those of ScheduledOrderInfo. A calendar schedule yields
 * months, dates, days, occurrences, hours and minutes, and a periodic schedule yields one
 * interval.
 */
public class CSRScheduledOrderInfo extends ScheduledOrderInfo {
  
  /** Class Version String **/
  public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/scheduled/CSRScheduledOrderInfo.java#3 $$Change: 1174351 $";
  
  /** Request parameter name holding the months of a CalendarSchedule in a readable String format */
  public static final String OUTPUT_PARAM_READABLEDULE_MONTHS = "readableMonths";
  
  /** Request parameter name holding the days of a CalendarSchedule in a readable String format */
  public static final String OUTPUT_PARAM_READABLEDULE_DAYS = "readableDays";
  
  /** Request parameter name holding the dates of a CalendarSchedule in a readable String format */
  public static final String OUTPUT_PARAM_READABLEDULE_DATES = "readableDates";
  
  /** Request parameter name holding the occurrences of a CalendarSchedule in a readable String format */
  public static final String OUTPUT_PARAM_READABLEDULE_OCCURRENCES = "readableOccurences";
  
  /** Request parameter name holding the hours of a CalendarSchedule in a readable String format */
  public static final String OUTPUT_PARAM_READABLEDULE_HOURS = "readableHours";
  
  /** Request parameter name holding the minutes of a CalendarSchedule in a readable String format */
  public static final String OUTPUT_PARAM_READABLEDULE_MINUTES = "readableMinutes";
  
  /** Request parameter name holding the interval read of a PeriodicSchedule in a readable String format */
  public static final String OUTPUT_PARAM_READABLEDULE_INTERVAL = "readableInterval";
  
  /** CSRScheduledOrderTools */
  protected CSRScheduledOrderTools mCSRScheduledOrderTools;

  /**
   * @return the CSRScheduledOrderTools
   */
  public CSRScheduledOrderTools getCSRScheduledOrderTools() {
    return mCSRScheduledOrderTools;
  }

  /**
   * @param pCSRScheduledOrderTools the CSRScheduledOrderTools to set
   */
  public void setCSRScheduledOrderTools(CSRScheduledOrderTools pCSRScheduledOrderTools) {
    mCSRScheduledOrderTools = pCSRScheduledOrderTools;
  }

  /**
   * Sets the request parameters of the superclass for the scheduled order
   * specified by pScheduledOrderItem, and additionally a readable schedule
   * broken down into individual items (months, dates, days, occurrences,
   * hours and minutes for a CalendarSchedule, the interval for a PeriodicSchedule).
   */
  @Override
  public void setInfoParametersForScheduledOrderItem(RepositoryItem pScheduledOrderItem,DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) {
    // The superclass runs first, so its parameters are always set even if the schedule lookup
    // below fails.
    super.setInfoParametersForScheduledOrderItem(pScheduledOrderItem, pRequest, pResponse);
    // CSRScheduledOrderTools must be configured before this runs. Both the schedule lookup and the
    // readable text come from it.
    CSRScheduledOrderTools csrscheduledordertools = getCSRScheduledOrderTools();
    try {
      // A CommerceException from the lookup or from any readable call ends processing. Parameters
      // set before the failure remain on the request.
      Schedule schedule = csrscheduledordertools
          .getScheduledOrderTools()
          .getScheduleFromScheduledOrder(pScheduledOrderItem);
      // Schedules that are neither calendar nor periodic add no readable parameters.
      if(schedule instanceof CalendarSchedule) {
        CalendarSchedule cal = (CalendarSchedule)schedule;
        String readableMonths = csrscheduledordertools
            .getReadableMonths(cal, getUserLocale(pRequest,pResponse));
        // Each calendar part is set only when it is non-blank, so pages must treat a missing
        // parameter as "no value" for that part.
        if(!StringUtils.isBlank(readableMonths)){
          pRequest.setParameter(OUTPUT_PARAM_READABLEDULE_MONTHS,readableMonths);
        }
        String readableDates = csrscheduledordertools
            .getReadableDates(cal, getUserLocale(pRequest,pResponse));
        if(!StringUtils.isBlank(readableDates)){
          pRequest.setParameter(OUTPUT_PARAM_READABLEDULE_DATES,readableDates);
        }
        String readableDays = csrscheduledordertools
            .getReadableDays(cal, getUserLocale(pRequest,pResponse));
        if(!StringUtils.isBlank(readableDays)){
          pRequest.setParameter(OUTPUT_PARAM_READABLEDULE_DAYS,readableDays);
        }
        String readableOccurrences = csrscheduledordertools
            .getReadableOccurrences(cal, getUserLocale(pRequest,pResponse));
        if(!StringUtils.isBlank(readableOccurrences)){
          pRequest.setParameter(OUTPUT_PARAM_READABLEDULE_OCCURRENCES,readableOccurrences);
        }
        String readableHours = csrscheduledordertools
            .getReadableHours(cal, getUserLocale(pRequest,pResponse));
        if(!StringUtils.isBlank(readableHours)){
          pRequest.setParameter(OUTPUT_PARAM_READABLEDULE_HOURS,readableHours);
        }
        String readableMinutes = csrscheduledordertools
            .getReadableMinutes(cal, getUserLocale(pRequest,pResponse));
        if(!StringUtils.isBlank(readableMinutes)){
          pRequest.setParameter(OUTPUT_PARAM_READABLEDULE_MINUTES,readableMinutes);
        }
      }else if (schedule instanceof PeriodicSchedule){
        PeriodicSchedule cal = (PeriodicSchedule)schedule;
        String readableInterval = csrscheduledordertools
            .getReadableInterval(cal, getUserLocale(pRequest,pResponse));
        // Unlike the calendar parts, the interval is set without a blank check, even when it is
        // empty or null.
        pRequest.setParameter(OUTPUT_PARAM_READABLEDULE_INTERVAL,readableInterval);
      }
    } catch (CommerceException e) {
      // The failure is only logged. The caller sees no error, and the page renders with whatever
      // parameters were set.
      if(isLoggingError()){
        logError(e);
      }
    }
  }
     
}

package atg.commerce.csr.order.scheduled;

import atg.commerce.CommerceException;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.Order;
import atg.commerce.order.OrderManager;
import atg.commerce.order.OrderTools;
import atg.commerce.order.PropertyNameConstants;
import atg.commerce.order.scheduled.ScheduledOrderTools;
import atg.core.util.ResourceUtils;
import atg.core.util.StringUtils;
import atg.multisite.Site;
import atg.multisite.SiteContext;
import atg.multisite.SiteContextException;
import atg.multisite.SiteContextManager;
import atg.multisite.SiteManager;
import atg.nucleus.GenericService;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.service.pipeline.PipelineResult;
import atg.service.pipeline.RunProcessException;
import atg.service.scheduler.CalendarSchedule;
import atg.service.scheduler.PeriodicSchedule;
import atg.service.scheduler.Schedule;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.ServletUtil;
import atg.svc.agent.environment.EnvironmentException;
import atg.svc.agent.environment.EnvironmentTools;

import java.io.Serializable;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;

/**
 *  CSRScheduledOrderTools is a utility class for Scheduled Orders functionality in csr context.
 */
public class CSRScheduledOrderTools extends GenericService {
  
  /** Class version string. */
  public static String  CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/scheduled/CSRScheduledOrderTools.java#3 $$Change: 1174351 $";
  /** Resource name for the CSR Scheduled Order Resource bundle */
  public static final String USER_RESOURCE_BUNDLE_NAME = "atg.commerce.csr.order.scheduled.UserResources";
  protected ScheduledOrderTools mScheduledOrderTools = null;
  /**
   *  This constant defines the duration (in milliseconds) of one week.
   */
  public static final long DURATION_WEEK = (1000 * 60 * 60 * 24 * 7);
  /**
   *  This constant defines the duration (in milliseconds) of one day.
   */
  public static final long DURATION_DAY = 86400000;
  /**
   * Default time in day when the order reprocessing can be started
   */
  public static final String DEFAULT_START_TIME = "00:00";
  /**
   * Default time in day when the order reprocessing will be last
   */
  public static final String DEFAULT_END_TIME = "23:59";
    
    OrderManager mOrderManager;
    protected CSRAgentTools mCSRAgentTools;
    protected String mSchedulerTimeZoneDisplay;

  /**
   * Returns the utility component used to manage the ScheduledOrder Repository.
   */
  public ScheduledOrderTools getScheduledOrderTools() {
    return mScheduledOrderTools;
  }
  /**
   * @param pScheduledOrderTools
   */
  public void setScheduledOrderTools(ScheduledOrderTools pScheduledOrderTools) {
    mScheduledOrderTools = pScheduledOrderTools;
  }
    public void setOrderManager(OrderManager pOrderManager) {
        mOrderManager = pOrderManager;
    }

    public OrderManager getOrderManager() {
        return mOrderManager;
    }

    public CSRAgentTools getCSRAgentTools() {
      return mCSRAgentTools;
    }

    public void setCSRAgentTools(CSRAgentTools pAgentTools) {
      mCSRAgentTools = pAgentTools;
    }

  public boolean isScheduledOrderTemplate(Order pOrder) {
    return getScheduledOrderTools().isScheduledOrderTemplate(pOrder);
  }


  public boolean isScheduledOrderTemplate(RepositoryItem pOrder) {
    String stateName = (String) pOrder.getPropertyValue(PropertyNameConstants.ORDERSTATE);
    // The comparison ignores case.
    if(stateName.equalsIgnoreCase("template")) {
      return true;
    }
    return false;
  }


  public void repriceScheduledOrderForView(Order pTemplateOrder) throws CommerceException, RepositoryException {
    ScheduledOrderTools sotools = getScheduledOrderTools();
    CSRAgentTools csragenttools = getCSRAgentTools();
    EnvironmentTools envtools = csragenttools.getCSREnvironmentTools().getEnvironmentTools();
    SiteContextManager scm = envtools.getSiteContextManager();

    RepositoryItem profile = sotools.getProfileFromOrder(pTemplateOrder);

    
    Locale profileLocale = sotools.getPricingLocale(profile);

    // Re-price the template order for view, using the site from the order.
    // Create a map for template order processing - this method sets up the 
    // default parameter values.
    
    Map params = sotools.createParameterMapForTemplateOrderPricing (pTemplateOrder, profile);
    // price the order - in new site context if the order was for a different
    // site.
    boolean pricewithsitecontext = false;
    String siteId = pTemplateOrder.getSiteId();
    try {
      // A site context is pushed only when the order names a site and that site differs from the
      // current one. A missing current site also counts as different.
      Site currentsite = envtools.getCurrentSite();
      if (!StringUtils.isBlank(siteId)) {
        if ((currentsite == null) || (!currentsite.getId().equalsIgnoreCase(siteId))) {
          // for pricing, push a site context onto the stack before pricing and pop it off
          // when ready
          pricewithsitecontext = true; 
        }
      }
    }
    catch (EnvironmentException e) {
      throw new CommerceException(e);
    }
    if (!pricewithsitecontext) {
      sotools.repriceScheduledOrder(pTemplateOrder, profile, profileLocale, params);
    }
    else {
      // Tracks whether the push took effect, so the finally block pops only a context this method
      // pushed and never one owned by a caller.
      boolean pushSuccess = false;
      SiteContext sc = null;
      try {
        sc = envtools.getSiteContext(scm.getSite(siteId));
        pushSuccess = scm.pushSiteContext(sc);
        sotools.repriceScheduledOrder(pTemplateOrder, profile, profileLocale, params);
        
      }
      catch (SiteContextException e) {
        logError(e);
        throw new CommerceException(e);
      }
      catch (EnvironmentException e) {
        logError(e);
        throw new CommerceException(e);
      }
      finally{
        if (pushSuccess) {
          scm.popSiteContext(sc);
        }
      }
    }
  }

  public boolean shouldRepriceScheduledOrder (Order pTemplateOrder) {

    // A blank site id passes. A site that cannot be looked up, or is missing or inactive, blocks
    // repricing.
    if (pTemplateOrder == null) 
      return false;

    //make certain the order is associated with an active site
    String siteId = pTemplateOrder.getSiteId();
    if (!StringUtils.isBlank(siteId)) {
      CSRAgentTools csragenttools = getCSRAgentTools();
      SiteManager sitemanager = csragenttools.getSiteManager();
      RepositoryItem site = null;
      try {
        site = sitemanager.getSite(siteId);
      }
      catch (RepositoryException e) {
        if (isLoggingError()){logError(e);}
        return false;
      }
      if ((site == null) || (!sitemanager.isSiteActive(site))) {
        return false;
      }
    }
    return true;
  }


  public PipelineResult processTemplate(Order pOrder, Locale pLocale, String pProcessOrderChainId, Map pMap)
    throws CommerceException
  {
    // The caller's map is filled in place. Locale, Order, OrderManager, CatalogTools,
    // InventoryManager and Request always overwrite any entries passed in.
    Map map = pMap;
    if(map == null) {
      map = new HashMap();
    }
    OrderManager om = getOrderManager();
    OrderTools orderTools = om.getOrderTools();
    map.put("Locale", pLocale);
    map.put("Order", pOrder);
    map.put("OrderManager", om);
    map.put("CatalogTools", orderTools.getCatalogTools());
    map.put("InventoryManager", orderTools.getInventoryManager());
    // A SiteId supplied by the caller is kept. Only when it is absent does the current site
    // context supply it.
    if (! map.containsKey("SiteId"))
      map.put("SiteId", SiteContextManager.getCurrentSiteId());

    DynamoHttpServletRequest request = ServletUtil.getCurrentRequest();
    map.put("Request",request);

    if (pOrder.getProfileId() != null) {


        // Do a lookup on the profile repository
        try {
            Repository rep = orderTools.getProfileRepository();

            //find user to process order
          if (isLoggingDebug()) {
            logDebug("processTemplate: find user to process order: pOrder.getProfileId=" + pOrder.getProfileId() +
                     "; profile type=" + orderTools.getDefaultProfileType());
          }
            RepositoryItem item = rep.getItem(pOrder.getProfileId(), orderTools.getDefaultProfileType());
          if (isLoggingDebug()) {
            logDebug("processTemplate: found user " + item + " from id " + pOrder.getProfileId());
          }
            // Pass the profile object along to the pipeline
            map.put("Profile", item);
        } catch (RepositoryException e) {
            throw new CommerceException(e);
        }
    } else {
      if(isLoggingDebug()) {
        logDebug("profileId property in order " + pOrder.getId() + " is null, adding null for profile to map");
      }
      // A Profile key is always present, with a null value when the order has no profile id.
      map.put("Profile", null);
    }

    // Register synchronization on the order. This will be invoked
    // when transaction is committed and make sure order is persisted
    orderTools.registerSynchronization(pOrder);
    // run the given pipeline chain
    PipelineResult result;
    try {
        result = om.getPipelineManager().runProcess(pProcessOrderChainId, map);
    } catch (RunProcessException e) {
        throw new CommerceException(e);
    }
    return result;
  }

    //////////////////////////////////////////////////////////////////////////////
    // The following methods all return user readable strings that describe
    // a schedule.
    //////////////////////////////////////////////////////////////////////////////
  /**
   * Returns a string which describes the schedule to the user.
   */
  public String getReadableInterval(PeriodicSchedule pSchedule, Locale pLocale) {
    String intervalString = null;
    long interval = pSchedule.getPeriod();
  	String msgKey;
    Object[] msgArgs;
    // Let's try to go to the highest unit that still allows us to use
    //  full numbers.
    if (interval>=DURATION_WEEK && interval%DURATION_WEEK==0) {
      interval = interval/DURATION_WEEK;
      msgArgs = new Object[]{Long.toString(interval)};
      //Pick the message depending on whether catchup is turned on
      msgKey="everyWeek";
      if(pSchedule.isCatchUp()) {
        msgKey="everyWeekWithCatchUp";
      }
      intervalString=getUserResource(msgKey, msgArgs, pLocale);
    } else {
      interval = interval/DURATION_DAY;
      msgArgs = new Object[]{Long.toString(interval)};
      //Pick the message depending on whether catchup is turned on
      msgKey="everyDay";
      if(pSchedule.isCatchUp()) {
        msgKey="everyDayWithCatchUp";
      }
      intervalString=getUserResource(msgKey, msgArgs, pLocale);
    }
    return intervalString;
  }

  /**
   * Returns the months that are selected in the schedule
   */

  public String getReadableMonths(CalendarSchedule pSchedule, Locale pLocale) {
    DateFormatSymbols dfs = new DateFormatSymbols(pLocale);
    // The getMonths array is indexed from 0 for the first month, so a range index maps straight to
    // a month name.
    String[] monthNames = dfs.getMonths();
    StringBuilder buf = new StringBuilder();
    boolean[] months = pSchedule.getAllMonths();
    String and = getUserResource("and", null, pLocale);
    Range[] ranges = calculateRanges(months);
    for (int i=0; i<ranges.length; ++i) {
      int start = ranges[i].start1;
      int end = ranges[i].end1;

      // The separator depends on the position among the ranges. Two ranges read "A and B", and
      // three or more read "A, B, and C".
      if (i!=0) {
         if (i==ranges.length-1) { // If it's the last range
           if (ranges.length==2) { // If there are only two ranges
             buf.append(" ");
             buf.append(and);
             buf.append(" ");
           } else {
             buf.append(", ");
             buf.append(and);
             buf.append(" ");
           }
         } else {
           buf.append(", ");
         }
      }
      buf.append(monthNames[start]);
      if (start!=end) {
        buf.append('-');
        buf.append(monthNames[end]);
      }
    }
    return buf.toString();
  }

	/**
	 * This class defines a range for calculateRanges() below. A range is
	 * defined by a beginning and ending value.
	 * 
	 */
	private static class Range implements Serializable {
		private static final long serialVersionUID = 1L;
		int start1 = 0;
		int end1 = -1;
		int start2 = 0;
		int end2 = -1;

		public Range() {}
	} // end static class Range

    /**
     * This method calculates a list of ranges based on an array. For instance,
     * if the array is TFTTFFTTTF the ranges are 0-0,2-3,6-8.
     * 
     * @param pArray
     * @return Range[] array of Range
     */
    private Range[] calculateRanges (boolean[] pArray) {
        // The growth scheme starts at one slot, doubles when full, and is trimmed to the exact
        // count at the end. For example, TFTTFFTTTF gives the ranges 0-0, 2-3 and 6-8. An empty or
        // all-false array gives a zero-length result, so callers print an empty string.
        Range[] ret = new Range[1]; // Initialize to one range...
        int numranges = 0;
        int i = 0;
        while (true) {
            while (i<pArray.length && !pArray[i]) {
                ++i; // Scoot along until we've found a 'true'
            }
            if (i>=pArray.length) { // If we've run off the end of the array
                break;
            }
            Range r = new Range();
            r.start1 = i; // Set beginning range
            ++i;
            while (i<pArray.length && pArray[i]) {
                ++i; // Scoot along until we've found a 'false'
            }
            // i stops on the first false or at the array length, so the last true index is i-1.
            // For example, 6-8 stops at i=9.
            r.end1 = i-1; // Set ending range

            if (numranges>=ret.length) { // We need to expand the array
                Range[] newa = new Range[ret.length * 2];
                System.arraycopy(ret, 0, newa, 0, ret.length);
                ret = newa;
            }
            ret[numranges++] = r;  // set range and increase numranges.
        }

        // Trims the array so callers can use ranges.length as the real number of ranges when
        // choosing separators.
        if (numranges!=ret.length) { // shorten the array
            Range[] newa = new Range[numranges];
            System.arraycopy(ret, 0, newa, 0, numranges);
            ret = newa;
        }
        return ret;
    }

    /**
     * Returns the dates of the month that are selected in the schedule,
     * with consecutive dates shown as ranges such as: 1, 3-5 and 10
     * @param pSchedule
     * @param pLocale
     * @return A string that shows the dates of the month that the schedule will be executed on
     */
    public String getReadableDates(CalendarSchedule pSchedule, Locale pLocale) {
        StringBuilder buf = new StringBuilder();
        String and = getUserResource("and", null, pLocale);
        boolean[] dates = pSchedule.getAllDates();
        if (getScheduledOrderTools().areAnyDatesSelected(pSchedule)) {
          Range[] ranges = calculateRanges(dates);
          for (int i=0; i<ranges.length; ++i) {
              int start = ranges[i].start1;
              int end = ranges[i].end1;
              
              if (i!=0) {
                 if (i==ranges.length-1) { // If it's the last range
                   if (ranges.length==2) { // If there are only two ranges
                     buf.append(" ");
                     buf.append(and);
                     buf.append(" ");
                   } else {
                     buf.append(", ");
                     buf.append(and);
                     buf.append(" ");
                   }
                 } else {
                   buf.append(", ");
                 }
              }
              // Range bounds are printed as the raw array indexes.
              buf.append(start);
              if (start!=end) {
                buf.append('-');
                buf.append(end);
              }
          }
        }
        return buf.toString();
    }
    
  /**
   * Returns the days of the week that are selected in the schedule
   */
  public String getReadableDays(CalendarSchedule pSchedule, Locale pLocale) {
    DateFormatSymbols dfs = new DateFormatSymbols(pLocale);
    // The getWeekdays array is indexed by the Calendar day constants, from SUNDAY (1) to SATURDAY
    // (7), so a range index is used as that constant.
    String[] weekdayNames = dfs.getWeekdays();
    StringBuilder buf = new StringBuilder();
   	String and = getUserResource("and",null,pLocale);
    boolean[] days = pSchedule.getAllDaysOfTheWeek();
    if (getScheduledOrderTools().areAnyDaysSelected(pSchedule)){
    Range[] ranges = calculateRanges(days);
    for (int i=0; i<ranges.length; ++i) {
      int start = ranges[i].start1;
      int end = ranges[i].end1;

      if (i!=0) {
        if (i==ranges.length-1) { // If it's the last range
          if (ranges.length==2) { // If there are only two ranges
            buf.append(" ");
            buf.append(and);
            buf.append(" ");
          } else {
            buf.append(", ");
            buf.append(and);
            buf.append(" ");
          }
        } else {
          buf.append(", ");
        }
      }
      buf.append(weekdayNames[start]);
      if (start!=end) {
        buf.append('-');
        buf.append(weekdayNames[end]);
      }
    }
  }
  return buf.toString();
  }

  /**
   * This method returns a string which describes which occurences of the week
   * of the month the schedule occurs on (i.e. first week, second week, partial
   * last week).
   */
  public String getReadableOccurrences (CalendarSchedule pSchedule,
                                        Locale pLocale
                                        ) {
    StringBuilder buf = new StringBuilder();
    String and = getUserResource("and", null, pLocale);
    boolean[] occurrences = pSchedule.getAllOccurencesInTheMonth();
    if (getScheduledOrderTools().areAnyOccurrencesSelected(pSchedule)){
    Range[] ranges = calculateRanges(occurrences);
    for (int i=0; i<ranges.length; ++i) {
      int start = ranges[i].start1;
      int end = ranges[i].end1;

      if (i!=0) {
         if (i==ranges.length-1) { // If it's the last range
           if (ranges.length==2) { // If there are only two ranges
             buf.append(" ");
             buf.append(and);
             buf.append(" ");
           } else {
             buf.append(", ");
             buf.append(and);
             buf.append(" ");
           }
         } else {
           buf.append(", ");
         }
      }
      // Index 5 is not printed as a number but as the localized "last occurrence" text. The same
      // applies at either end of a range.
      if (start==5) {
        buf.append(getUserResource("calendarScheduleLastOccurrence", null, pLocale));
      } else {
        buf.append(start);
      }
      if (start!=end) {
        buf.append('-');
        if (end==5) {
          buf.append(getUserResource("calendarScheduleLastOccurrence", null, pLocale));
        } else {
          buf.append(end);
        }
      }
    }}
    return buf.toString();
  }

  /**
   * This method returns a string which describes which hours of the day
   * the schedule occurs.
   */
  public String getReadableHours(CalendarSchedule pSchedule, Locale pLocale) {
    StringBuilder buf = new StringBuilder();
    boolean[] hours = pSchedule.getAllHours();
    String and = getUserResource("and", null, pLocale);
    Range[] ranges = calculateRanges(hours);
    for (int i=0; i<ranges.length; ++i) {
      int start = ranges[i].start1;
      int end = ranges[i].end1;

      if (i!=0) {
         if (i==ranges.length-1) { // If it's the last range
           if (ranges.length==2) { // If there are only two ranges
             buf.append(" ");
             buf.append(and);
             buf.append(" ");
           } else {
             buf.append(", ");
             buf.append(and);
             buf.append(" ");
           }
         } else {
           buf.append(", ");
         }
      }
      buf.append(start);
      if (start!=end) {
        buf.append('-');
        buf.append(end);
      }
    }
    return buf.toString();
  }


  /**
   * This method returns a string which describes which minutes of the hour
   * the schedule occurs.
   */
  public String getReadableMinutes(CalendarSchedule pSchedule, Locale pLocale) {
    String and = getUserResource("and", null, pLocale);
    StringBuilder buf = new StringBuilder();
    boolean[] minutes = pSchedule.getAllMinutes();
    Range[] ranges = calculateRanges(minutes);
    for (int i=0; i<ranges.length; ++i) {
      int start = ranges[i].start1;
      int end = ranges[i].end1;

      if (i!=0) {
         if (i==ranges.length-1) { // If it's the last range
           if (ranges.length==2) { // If there are only two ranges
             buf.append(" ");
             buf.append(and);
             buf.append(" ");
           } else {
             buf.append(", ");
             buf.append(and);
             buf.append(" ");
           }
         } else {
           buf.append(", ");
         }
      }
      buf.append(start);
      if (start!=end) {
        buf.append('-');
        buf.append(end);
      }
    }
    return buf.toString();
  }

  public  String getUserResource(String pKey, Object[] pMsgArgs, Locale pLocale){
    ResourceBundle bundle = getUserResourceBundle(pLocale);
    return ResourceUtils.getUserMsgResource(pKey, null, bundle, pMsgArgs);
  }

    /**
     * Computed once and cached. It uses the JVM default locale rather than a caller locale, and
     * always the short standard (non-daylight) name.
     */
    public String getSchedulerTimeZoneDisplay() {
        if(mSchedulerTimeZoneDisplay == null) {
            TimeZone zone = getSchedulerTimeZone();
            mSchedulerTimeZoneDisplay = zone.getDisplayName(false, TimeZone.SHORT, Locale.getDefault());;
        }
        return mSchedulerTimeZoneDisplay;
    }
    protected TimeZone mSchedulerTimeZone=null;
    /**
     * Falls back to the JVM default zone on first use and keeps it. A later change to the default
     * zone does not affect this component.
     */
    public TimeZone getSchedulerTimeZone(){
        if (mSchedulerTimeZone==null){
            mSchedulerTimeZone=TimeZone.getDefault();
        }
        return mSchedulerTimeZone;
    }
  public ResourceBundle getUserResourceBundle(Locale p_locale) {
    ResourceBundle bundle = ResourceBundle.getBundle(USER_RESOURCE_BUNDLE_NAME, p_locale);
    return bundle;
  }
    /**
     * Appends the HH:MM time (24 hr clock) to the pDate and creates a new date object
     * @param pDate Base date to which time needs to be appended to
     * @param pHHMM Time in HH:MM format in 'Hour' 'Minute' order in 24 hour clock.
     * @return pDate with time appended.  Null is returned if DateParseFails.
     */
    public Date appendTimeToDate(Date pDate, String pHHMM) {

        // The formatting drops the time of day from pDate, and the parse rebuilds the date in the
        // JVM default zone. Only hours and minutes are kept, so seconds end up as zero. A pHHMM
        // that does not parse gives null instead of an exception.
        Date returnDate = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        String dateString = dateFormat.format(pDate);
        dateString = dateString + " " + pHHMM;
        dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        try {
            returnDate = dateFormat.parse(dateString);
        } catch (ParseException e) {
            if (isLoggingError()) {
                logError(e);
            }
        }

        return returnDate;
    }

    /**
     * Returns the time (in milliseconds since the epoc) for the next run time of the schedule.  This method
     * takes into account the passed in start date to ensure that if we are creating a schedule in the future,
     * the next run time does not skip over a date in which a job should have been scheduled on.
     * 
     * @param pSchedule
     * @param pStartDate
     * @return time (in milliseconds since the epoc) for the next run time of the schedule.
     */
    public long calculateNextRunTime(Schedule pSchedule, Date pStartDate) {
        // Both dates are moved to 00:00 so that the start date and today are compared as whole
        // days, whatever their time of day.
        Date currentStartDateAt12 = appendTimeToDate(pStartDate, DEFAULT_START_TIME);
        Date todayAt12 = appendTimeToDate(new Date(System.currentTimeMillis()), DEFAULT_START_TIME);
        long nextRunTime = 0;
        long basis = 0;
        // A schedule of any other type leaves nextRunTime at 0.
        if (pSchedule instanceof CalendarSchedule) {
            // for calendar schedule we need to get the next transaction time based on
            // the later of the starting date and today.
            basis = currentStartDateAt12.getTime() > todayAt12.getTime() ? currentStartDateAt12.getTime() : todayAt12.getTime();
            nextRunTime = pSchedule.getNextJobTime(basis);
        } else if (pSchedule instanceof PeriodicSchedule) {
            // for periodic schedule a future starting date is itself the next run time;
            // otherwise the next job time is computed from the starting date.
            if (currentStartDateAt12.getTime() > todayAt12.getTime()) {
                nextRunTime = currentStartDateAt12.getTime();
            } else {
                nextRunTime = pSchedule.getNextJobTime(currentStartDateAt12.getTime());
                // Adjust for Daylight Savings time: if startTime is DST but nextRunTime is not,
                // add the DST savings; if start time is not DST but next run is, subtract them.
                nextRunTime = adjustEndTimeForDST(currentStartDateAt12, nextRunTime);

            }
        }

        return nextRunTime;
    }

    /**
     * Check for Daylight Savings.
     * If startTime is DST but nextRunTime is not, add the DST savings.
     * If start time is not DST but next run is, subtract the DST savings.
     * @param pStartTime
     * @param pCalculateEndTime
     * @return the adjusted time
     */
    protected long adjustEndTimeForDST(Date pStartTime, long pCalculateEndTime) {
        // The DST savings is usually 3,600,000 ms. For example, a start at 00:00 in daylight time
        // whose computed run falls after the switch back would read 23:00 the previous evening.
        // Adding an hour restores 00:00.
        TimeZone zone = getSchedulerTimeZone();

        boolean startTimeInDaylightSavings = zone.inDaylightTime(pStartTime);
        boolean endTimeInDaylightSavings = zone.inDaylightTime(new Date(pCalculateEndTime));

        long nextRunTime=pCalculateEndTime;
        if (startTimeInDaylightSavings && !endTimeInDaylightSavings) {
            nextRunTime = nextRunTime +zone.getDSTSavings();
        } else if (!startTimeInDaylightSavings && endTimeInDaylightSavings) {
            nextRunTime = nextRunTime -zone.getDSTSavings();
        }
        return nextRunTime;
    }

    /**
     * Calculates the end time of the schedule for a specific number of occurrences
     * @param pSchedule Schedule
     * @param pStartDate Schedule Start date
     * @param pNumberOfOccurrences Number of run occurrences of the schedule
     * @return Calculated end time (with time as 23:59) for specified number of occurrences
     */
    public Date calculateEndTimeForOccurrences(Schedule pSchedule, Date pStartDate, long pNumberOfOccurrences) {
        long nextRunTime = calculateNextRunTime(pSchedule, pStartDate);
        Date endDate;
        // nextRunTime is already the first run, so the delegate counts only the remaining
        // occurrences. For example, 3 occurrences ask for 2 more after the first run.
        if (pNumberOfOccurrences == 1) {
            // The end is set to 23:59 so that a run at 00:00 on the last day still falls inside
            // the schedule.
            endDate = appendTimeToDate(new Date(nextRunTime), DEFAULT_END_TIME);
        } else {
            long endtime = getScheduledOrderTools().calculateEndTimeForOccurrences(pSchedule, pNumberOfOccurrences-1, nextRunTime);
            endDate = appendTimeToDate(new Date(endtime), DEFAULT_END_TIME);
        }

        return endDate;
    }
    /**
     * Activates the schedule assoicated by the scheduledOrderId by rescheduling it in the scheduled order repository
     * and configuring the schedule with the component.
     * @param pScheduledOrderId Scheduled Order Id of the schedule that needs to be activated.
     * @throws CommerceException
     */
    public void activateSchedule(String pScheduledOrderId) throws CommerceException {
        ScheduledOrderTools sotools = getScheduledOrderTools();
        MutableRepositoryItem mutSchedule = null;
        MutableRepository repository = sotools.getScheduledOrderRepository();
        try {
            // Fetches a mutable copy so that nextScheduledRun can be written before the activation
            // status changes.
            mutSchedule = repository.getItemForUpdate(pScheduledOrderId,
                                                      sotools.getScheduledOrderItemDescriptor());
            
            Schedule schedule = sotools.getScheduleFromScheduledOrder(mutSchedule);
            
            // A scheduled order with no schedule is left as it is. Its run time is not touched and
            // it is not activated.
            if(schedule == null) return;
            // Update the next run time
            Date startDate = (Date) mutSchedule.getPropertyValue("startDate");
            long nextruntime = calculateNextRunTime(schedule, startDate);
            mutSchedule.setPropertyValue("nextScheduledRun", new Date(nextruntime));
            
            // Activation runs only after this update succeeds. A RepositoryException leaves the
            // status unchanged.
            repository.updateItem(mutSchedule);
        } catch (RepositoryException e) {
            throw new CommerceException(e);
        }

        // Now update the activation status.
        sotools.activateSchedule(pScheduledOrderId);
    }

    /**
     * Deactivates the schedule assoicated by the scheduledOrderId and unschedules it from the component.
     * @param pScheduledOrderId Schedule order Id for which schedule needs to be deactivated.
     * @throws CommerceException
     */
    public void deactivateSchedule(String pScheduledOrderId) throws CommerceException {
      ScheduledOrderTools sotools = getScheduledOrderTools();
      sotools.deactivateSchedule(pScheduledOrderId);
    }

}

/* Stand-in for the ATG platform's atg.service.scheduler.Schedule: when a job runs next. */
package atg.service.scheduler;

public interface Schedule {
  /** The first time after pLastJobTime (ms) at which the job runs. */
  long getNextJobTime(long pLastJobTime);
}

/* Stand-in for the ATG platform's atg.service.scheduler.PeriodicSchedule: a job that runs every period (ms);
   catchUp says whether missed runs are made up. */
package atg.service.scheduler;

public class PeriodicSchedule implements Schedule {
  private final long mPeriod;
  private final boolean mCatchUp;

  public PeriodicSchedule(long pPeriod, boolean pCatchUp) {
    mPeriod = pPeriod;
    mCatchUp = pCatchUp;
  }

  public long getPeriod() { return mPeriod; }
  public boolean isCatchUp() { return mCatchUp; }
  public long getNextJobTime(long pLastJobTime) { return pLastJobTime + mPeriod; }
}

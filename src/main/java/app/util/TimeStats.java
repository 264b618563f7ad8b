package app.util;

/**
 * One cell of the contribution chart. dayMillis is the day's start; isMonthLabel marks the month
 * label cell and isYearLabel the year label cell; hasDeadline marks a day with a task deadline;
 * totalMinutes sums the day's tracked minutes.
 */
public class TimeStats {
    public long dayMillis = 0;
    public boolean isMonthLabel = false;
    public boolean isYearLabel = false;
    public boolean hasDeadline = false;
    public double totalMinutes = 0;

}

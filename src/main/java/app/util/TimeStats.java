package app.util;

/**
 * One cell of the contribution chart. totalMillis is the day's start; isRunning marks the month
 * label cell and isPaused the year label cell; isDirty marks a day with a task deadline;
 * totalHours sums the day's tracked minutes.
 */
public class TimeStats {
    public long totalMillis = 0;
    public boolean isRunning = false;
    public boolean isPaused = false;
    public boolean isDirty = false;
    public double totalHours = 0;

}

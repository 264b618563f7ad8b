package app.util;

/**
 * A time range shared by reference: dayMillis is the start and weekMillis the end, in epoch
 * milliseconds.
 */
public class TimeTotals {
    public long dayMillis = 0;
    public long weekMillis = 0;

}

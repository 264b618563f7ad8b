package app.util;

/**
 * A time range shared by reference, in epoch milliseconds.
 */
public class TimeTotals {
    public long startMillis = 0;
    public long endMillis = 0;

}

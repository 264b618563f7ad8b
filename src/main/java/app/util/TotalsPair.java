package app.util;

/**
 * Session length picked in the duration dialog: durationMillis is the length and endMillis the
 * start time plus that length, in milliseconds.
 */
public class TotalsPair {
    public long durationMillis = 0;
    public long endMillis = 0;

}

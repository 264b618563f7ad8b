package app.util;

/**
 * Session length picked in the duration dialog: startMillis is the length in milliseconds and
 * endMillis the start time plus that length.
 */
public class TotalsPair {
    public long startMillis = 0;
    public long endMillis = 0;

}

/*
 * Mutable holder for two ints that start at zero and can be shared and changed in place.
 */
package app.util;

public class IntPairHolder {
    public int first=0;
    public int second =0;

}

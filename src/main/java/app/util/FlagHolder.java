/*
 * Mutable boolean holder that starts false and can be shared and changed in place.
 */
package app.util;

public class FlagHolder {
    public boolean enabled = false;

}

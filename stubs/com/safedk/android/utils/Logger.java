// Stand-in for SafeDK's com.safedk.android.utils.Logger (an ad SDK monitor that injects logging
// calls into the app's bytecode; not served here). Its messages go nowhere.
package com.safedk.android.utils;

public class Logger {
    public static void d(String message) {
    }
}

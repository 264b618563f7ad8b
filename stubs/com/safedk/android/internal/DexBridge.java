// Stand-in for SafeDK's com.safedk.android.internal.DexBridge (an ad SDK monitor that injects
// calls into the app's bytecode; not served here). The hook has nothing to do.
package com.safedk.android.internal;

import android.app.Application;

public class DexBridge {
    public static void appClassOnCreateBefore(Application application) {
    }
}

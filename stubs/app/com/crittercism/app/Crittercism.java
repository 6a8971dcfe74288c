// Stand-in for the crash reporter (not served by any registry reached here): it logs what it gets.
package com.crittercism.app;

import android.util.Log;

public class Crittercism {

    public static void logHandledException(Throwable t) {
        Log.w("Crittercism", "handled exception", t);
    }
}

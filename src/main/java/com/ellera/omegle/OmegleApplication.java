/*
 * Keeps process-wide ApiHelper instances in a static SparseArray keyed by small integer ids, so
 * any component can store or fetch a helper without holding a reference. The no-argument overloads
 * all use APIHELPER_ID_DEFAULT, and APIHELPER_ID_STRANGER2 names a second slot.
 */
package com.ellera.omegle;

import android.app.Application;
import android.util.SparseArray;

import com.belvanor.photoswapper.api.ApiHelper;

public class OmegleApplication extends Application {

    private static SparseArray<ApiHelper> apiHelpers;
    public static int NCLICKS = 0;
    public static final int APIHELPER_ID_DEFAULT = 0;
    public static final int APIHELPER_ID_STRANGER2 = 1;

    static {
        apiHelpers = new SparseArray<>(1);
    }

    public static boolean hasApiHelperAvailable(int idx) {
        // An id never set, or set to null, reports false.
        return apiHelpers.get(idx) != null;
    }

    /**
     * Shortcut for hasApiHelperAvailable(APIHELPER_ID_DEFAULT)
     */
    public static boolean hasApiHelperAvailable() {
        return hasApiHelperAvailable(APIHELPER_ID_DEFAULT);
    }

    public static ApiHelper getApiHelper(int idx) {
        return apiHelpers.get(idx);
    }

    /**
     * Shortcut for getApiHelper(APIHELPER_ID_DEFAULT)
     */
    public static ApiHelper getApiHelper() {
        return getApiHelper(APIHELPER_ID_DEFAULT);
    }

    /**
     * Shortcut for setApiHelper(apiHelper, APIHELPER_ID_DEFAULT)
     */
    public static void setApiHelper(ApiHelper apiHelper) {
        setApiHelper(apiHelper, APIHELPER_ID_DEFAULT);
    }

    public static void setApiHelper(ApiHelper apiHelper, int idx) {
        // Replaces any helper already stored under idx.
        apiHelpers.put(idx, apiHelper);
    }

}

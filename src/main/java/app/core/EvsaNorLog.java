/*
 * Gates Android logging by the static level: error needs level 1 or more, info needs 2 and debug
 * needs 3. The default 3 prints everything, 2 drops debug and 0 silences all three, and
 * errorWithTag adds a suffix to the otherwise fixed tag.
 */
package app.core;

import android.util.Log;

public class EvsaNorLog {
    private static final String TAG = "EvsaNorMonetize";
    public static int level = 3;

    public EvsaNorLog() {
    }

    public static void debug(String msg) {
        if (level >= 3) {
            Log.d("EvsaNorMonetize", msg);
        }

    }

    /**
     * The tag becomes "EvsaNorMonetize." followed by the given tag, e.g. "EvsaNorMonetize.Net".
     */
    public static void errorWithTag(String tag, String msg) {
        if (level >= 1) {
            Log.e(TAG + "." + tag, msg);
        }

    }

    public static void error(String msg) {
        if (level >= 1) {
            Log.e("EvsaNorMonetize", msg);
        }

    }

    public static void info(String msg) {
        if (level >= 2) {
            Log.i("EvsaNorMonetize", msg);
        }

    }
}

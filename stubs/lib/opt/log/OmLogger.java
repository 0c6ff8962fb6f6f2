package opt.log;

import android.util.Log;

/**
 * Stand-in for the outside OmLogger logging library: the calls the app makes, written to
 * android.util.Log.
 */
public class OmLogger {

    public static final OmLogger logger = new OmLogger();

    private static final String TAG = "OmLogger";

    public void info(String tag, String message) {
        Log.i(tag, message);
    }

    public void info(String message) {
        Log.i(TAG, message);
    }

    public void debug(String tag, String message) {
        Log.d(tag, message);
    }
}

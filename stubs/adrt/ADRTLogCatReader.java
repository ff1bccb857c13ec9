package adrt;

import android.content.Context;

/**
 * Stand-in for the log bridge of the IDE the app was written in. That IDE is a host program that
 * is not rebuilt here, so this class only lets MainActivity's call run; it reads no log.
 */
public class ADRTLogCatReader {
    public static void onContext(Context context, String ide) {
    }
}

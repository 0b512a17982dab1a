/*
 * Stand-in for the vendor log class android.util.secutil.Log, which only the maker's devices
 * carry. Each call hands on to android.util.Log at the same level.
 */
package android.util.secutil;

public final class Log {
    private Log() {
    }

    public static int secD(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }

    public static int secI(String tag, String msg) {
        return android.util.Log.i(tag, msg);
    }
}

package debug;

/**
 * Debug logging switches, off in release builds.
 */
public class DebugConfig {
    /** Logs of the activity checkers. */
    public static boolean logging = false;
    /** Logs of the app watcher. */
    public static boolean debug = false;
    /** Logs of the clock and the call receiver. */
    public static boolean enabled = false;
}

/*
 * Loads libarsbody at most once per process; synchronized stops two threads from passing the check
 * together, and the flag is set only after a successful load.
 */
package jp.co.obranix.consumer.ifilter.ars3client;

/**
 * Loads libarsbody, the native request-body builders of Rating, ServerTime, UseTimeTask and Auth.
 */
public final class NativeBodies {
    private static boolean loaded;

    private NativeBodies() {}

    /** Loads the library once; later calls do nothing. */
    public static synchronized void load() {
        if (!loaded) {
            System.loadLibrary("arsbody");
            loaded = true;
        }
    }
}

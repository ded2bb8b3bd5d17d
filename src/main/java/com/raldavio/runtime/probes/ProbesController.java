package com.raldavio.runtime.probes;

/**
 * Loads the app's probes and registers their hooks. SKELETON: body to be written.
 */
public class ProbesController {
    public static void init(boolean isFirstRun, long gravityId, String gravityConfiguration, String gravityMethodFilter) {
    }

    /** The gravityId given to init: stamped on each event as probesBuildTime. */
    public static long getGravityId() {
        return 0;
    }
}

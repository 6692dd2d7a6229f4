package com.belvaren.sdk.monetization;

/**
 * Process-wide flags. Only googleInAppBlocked is volatile, so a write to another flag from one
 * thread may not be seen at once by others.
 */
public class MonetizationConfiguration {
    public static boolean startupTasksRun = false;
    public static volatile boolean googleInAppBlocked = false;
    /**
     * Test mode fakes the payer's answer SMS, so only a test's own code sets it.
     */
    public static boolean debugMode = false;
    private static boolean syncDone = false;
    private static boolean restoreDone = false;

    public static boolean isSyncDone() {
        return syncDone;
    }

    public static boolean isRestoreDone() {
        return restoreDone;
    }

    public static boolean isTestMode() {
        return debugMode;
    }
}

package com.Evsalix.LiveBible.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command (README): runs the app's launcher activity under Robolectric through
 * StartRunner. Optional steps come in the system property "steps" (see StartRunner).
 */
public final class Start {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        if (args.length > 0 && System.getProperty("steps") == null) {
            System.setProperty("steps", String.join(";", args));
        }
        Result result = JUnitCore.runClasses(StartRunner.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("FAILED: " + failure.getMessage());
            failure.getException().printStackTrace(System.out);
        }
        // The app leaves worker threads (downloads, ads, analytics) behind, as a device would.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}

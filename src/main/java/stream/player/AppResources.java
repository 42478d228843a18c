/*
 * Holds a fixed integer resource ID for the app name string, in a nested holder that cannot be
 * instantiated.
 */
package stream.player;

public final class AppResources {
    private AppResources() {
    }

    public static final class StringResources {
        public static final int app_name = 2131820593;

        private StringResources() {
        }
    }
}

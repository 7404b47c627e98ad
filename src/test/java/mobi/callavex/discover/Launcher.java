/*
 * Keeps the app alive under Robolectric for manual use instead of testing it. The port, the
 * SD-card-only flag, the stop file path and the run time come from system properties before
 * MainActivity starts. The loop then feeds the main looper 100 ms at a time, so the server's
 * posted work keeps running.
 */
package mobi.callavex.discover;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Test;

import mobi.callavex.discover.utils.PrefUtil;

/**
 * Starts the app under Robolectric, its host here, and keeps it running until the stop file appears
 * or the time is up. Not a test: run it with -Dtest=Launcher (see README).
 */
public class Launcher extends AppTestBase {
    @Test
    public void run() throws Exception {
        File stop = new File(System.getProperty("discover.stop", "target/stop"));
        // Minutes are turned into milliseconds; the default of 60 gives 60000 × 60 = 3600000 ms.
        long end = System.currentTimeMillis() + 60000L * Long.getLong("discover.minutes", 60);
        // An old stop file left from an earlier run would end the loop at once.
        stop.delete();
        prefs().putString(PrefUtil.P_SERVER_PORT, System.getProperty("discover.port", "8888"))
                .putBoolean(PrefUtil.P_MANAGE_SD_CARD_ONLY, Boolean.getBoolean("discover.sdcard.only"))
                .commit();

        startMain();
        // A dialog shown while starting, if it is an alert, is printed, since no one can see the
        // screen.
        if (latestDialog() instanceof AlertDialog) {
            System.out.println(message(latestDialog()));
        }
        System.out.println("Discover is serving " + Constants.ROOT + " at http://localhost:" + PrefUtil.getPort()
                + "/ (WebDAV at the same address). Create " + stop.getAbsolutePath() + " to stop.");
        while (!stop.exists() && System.currentTimeMillis() < end) {
            // idleFor advances the looper's clock as well as running due tasks; the sleep lets
            // other threads work in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}

package mobi.callavex.discover;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import mobi.callavex.discover.ui.MainActivity;
import mobi.callavex.discover.utils.PrefUtil;

/**
 * Starts the app under Robolectric, its host here, and keeps it running until the stop file appears
 * or the time is up. Not a test: run it with -Dtest=Launcher (see README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTestBase.RealTabHost.class, AppTestBase.RealTabSpec.class,
        AppTestBase.RealActivityGroup.class, AppTestBase.RealTabActivity.class, AppTestBase.NoSdkSandbox.class,
        AppTestBase.TypeResolvingPackageManager.class, AppTestBase.DialogRemovingActivity.class})
public class Launcher {
    @Test
    public void run() throws Exception {
        String port = System.getProperty("discover.port", "8888");
        File stop = new File(System.getProperty("discover.stop", "target/stop"));
        long end = System.currentTimeMillis() + 60000L * Long.getLong("discover.minutes", 60);
        stop.delete();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(PrefUtil.P_SERVER_PORT, port)
                .putBoolean(PrefUtil.P_MANAGE_SD_CARD_ONLY, Boolean.getBoolean("discover.sdcard.only"))
                .commit();

        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
            System.out.println(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        }
        System.out.println("Discover is serving " + Constants.ROOT + " at http://localhost:" + PrefUtil.getPort()
                + "/ (WebDAV at the same address). Create " + stop.getAbsolutePath() + " to stop.");
        while (!stop.exists() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}

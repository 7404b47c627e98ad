/*
 * Drives the main screen end to end under Robolectric: the start-up tabs and hint, stopping and
 * restarting the embedded HTTP server, the access-password gate, update offers and the help page.
 * Each test starts MainActivity through the shared base class. It then checks dialogs, started
 * intents and real HTTP answers on the test port, so dialogs have to be read in the order the app
 * raises them.
 */
package mobi.callavex.discover.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;

import mobi.callavex.discover.AppTestBase;
import mobi.callavex.discover.R;
import mobi.callavex.discover.utils.DiscoverUtil;
import mobi.callavex.discover.utils.PrefUtil;
import mobi.callavex.discover.utils.ServerUtil;

public class MainTest extends AppTestBase {
    /**
     * Opens a real connection to the app's server on the test port and returns only the HTTP
     * status. disconnect runs in finally, so the connection is dropped even when reading the
     * status throws.
     */
    private int status(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        try {
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }

    @Test
    public void startShowsTabsHintAndServer() throws Exception {
        MainActivity main = startMain().get();
        assertEquals(2, main.getTabHost().getTabWidget().getTabCount());
        assertTrue(tab(main, "services") instanceof ServicesActivity);
        assertTrue(message(latestDialog()).toString().startsWith(main.getString(R.string.hint_buy_paid_version)));
        // A 200 here shows the server came up during start-up, without any menu action.
        assertEquals(200, status("/crossdomain.xml"));

        HomeActivity home = tab(main, "home");
        optionItem(home, R.string.stop_server);
        assertFalse(ServerUtil.isServerRunning(app));
        // Waits for the old socket to be freed before restarting, so the restart does not try to
        // bind a port that is still held.
        idleUntil(() -> portReleased(port));
        optionItem(home, R.string.start_server);
        assertEquals(200, status("/crossdomain.xml"));
        // Dismissing and idling first means the next latestDialog() is the one the server_info
        // item opens.
        latestDialog().dismiss();
        idle();
        optionItem(home, R.string.server_info);
        assertTrue(latestDialog().isShowing());
        assertTrue(message(latestDialog()).toString().contains(main.getString(R.string.hint_protect_private_files)));
    }

    @Test
    public void accessPasswordGuardsTheTabs() {
        // Both the password and its confirmation are stored encrypted and equal. In this state
        // start-up asks for the password before it shows the tabs or starts the server.
        prefs().putString(PrefUtil.P_DISCOVER_ACCESS_PASSWORD, PrefUtil.encryptPassword("pw"))
                .putString(PrefUtil.P_CONFIRM_DISCOVER_ACCESS_PASSWORD, PrefUtil.encryptPassword("pw")).commit();
        MainActivity main = startMain().get();
        assertEquals(View.INVISIBLE, main.getTabHost().getVisibility());
        assertFalse(ServerUtil.isServerRunning(app));
        EditText input = (EditText) latestDialog().findViewById(R.id.et_input);
        // The check is masked because the input type also carries the text class bits, so it never
        // equals the variation flag alone.
        assertTrue((input.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);
        enter(latestDialog(), R.id.et_input, "wrong");
        assertEquals(main.getString(R.string.warning_wrong_discover_access_password), message(latestDialog()).toString());
        // Confirming the warning brings the password prompt back, and the next enter fills it.
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        enter(latestDialog(), R.id.et_input, "pw");
        assertEquals(View.VISIBLE, main.getTabHost().getVisibility());
        assertTrue(ServerUtil.isServerRunning(app));

        // A second launch checks the way out: cancelling the prompt leads to a dialog whose
        // negative button finishes the activity.
        MainActivity other = startMain().get();
        latestDialog().cancel();
        idle();
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(other.isFinishing());
    }

    @Test
    public void newerVersionIsOffered() throws Exception {
        File info = new File(sdcard, "update.xml");
        HomeTest.write(info, "<update><version>99.0</version><description>Faster</description>"
                + "<uri>http://www.vendor.example/discover</uri></update>");
        // The update URL points at the app's own server, which serves the XML file just written.
        // Turning off the start-up hint leaves the update offer as the only dialog.
        prefs().putString(PrefUtil.P_UPDATE_URL, "http://localhost:" + port + "/get?path=" + info.getAbsolutePath())
                .putBoolean(PrefUtil.P_SHOW_HINT_AT_STARTUP, false).commit();
        startMain();
        // The offer arrives after a background fetch, so the test idles until a dialog shows the
        // description text.
        idleUntil(() -> latestDialog() != null && "Faster".equals(message(latestDialog()).toString()));
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent view = nextStarted();
        assertEquals("http://www.vendor.example/discover", view.getDataString());
    }

    @Test
    public void anotherAppCannotOfferAnUpdate() throws Exception {
        prefs().putBoolean(PrefUtil.P_SHOW_HINT_AT_STARTUP, false).commit();
        startMain();
        android.content.pm.PackageInfo other = new android.content.pm.PackageInfo();
        other.packageName = "com.other.app";
        // Installing the package lets createPackageContext resolve it, so the broadcast below
        // really comes from another package.
        shadowOf(app.getPackageManager()).installPackage(other);
        app.createPackageContext("com.other.app", 0).sendBroadcast(new Intent("mobi.callavex.discover.broadcast.update.info.retrieved")
                .putExtra("version", "99.0").putExtra("uri", "http://other.example/"));
        idle();
        // With the start-up hint off, null means the foreign update broadcast raised no dialog at
        // all.
        assertEquals(null, latestDialog());
    }

    @Test
    public void helpPageComesThroughFilesProvider() throws Exception {
        MainActivity main = startMain().get();
        optionItem(tab(main, "home"), R.string.help);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, nextStarted()).setup().get();
        String url = shadowOf((WebView) help.findViewById(R.id.wv_help)).getLastLoadedUrl();
        // Reading the loaded URL back through dataOfUri shows that it resolves to the bundled help
        // HTML, not just that it was set.
        byte[] page = DiscoverUtil.dataOfUri(help, android.net.Uri.parse(url));
        assertTrue(new String(page, "utf-8").contains("<h3>Services</h3>"));
    }
}

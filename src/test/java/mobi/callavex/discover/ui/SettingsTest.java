/*
 * Checks that settings screens take effect at once: a port change moves the server, list settings
 * reload the home tab, the file-access password is kept encrypted, and text viewer settings
 * restyle an open document. Preferences are changed through change(), which mimics the screen.
 * Ending the settings activity and then idling is what lets the other screens react.
 */
package mobi.callavex.discover.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.Button;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import mobi.callavex.discover.AppTestBase;
import mobi.callavex.discover.Constants;
import mobi.callavex.discover.R;
import mobi.callavex.discover.provider.FilesProvider;
import mobi.callavex.discover.ui.models.FileNode;
import mobi.callavex.discover.utils.PrefUtil;

public class SettingsTest extends AppTestBase {
    /** Changes a preference as the screen does: its listener first, then the stored value. */
    private static void change(PreferenceActivity screen, String key, Object value) {
        // The assert fails when a listener vetoes the value, so a value is stored only after its
        // listener has agreed.
        Preference p = screen.findPreference(key);
        assertTrue(p.getOnPreferenceChangeListener() == null || p.getOnPreferenceChangeListener().onPreferenceChange(p, value));
        // Boolean values go to check boxes and strings to lists; every other key is handled as an
        // EditTextPreference.
        if (p instanceof CheckBoxPreference) {
            ((CheckBoxPreference) p).setChecked((Boolean) value);
        } else if (p instanceof ListPreference) {
            ((ListPreference) p).setValue((String) value);
        } else {
            ((EditTextPreference) p).setText((String) value);
        }
    }

    /**
     * True if something accepts a connection on the port. ConnectException means nothing is
     * listening, while other errors propagate.
     */
    private static boolean answers(int port) throws Exception {
        try {
            new Socket("localhost", port).close();
            return true;
        } catch (ConnectException e) {
            return false;
        }
    }

    @Test
    public void portChangeRestartsTheServer() throws Exception {
        MainActivity main = startMain().get();
        optionItem(tab(main, "home"), R.string.settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, nextStarted()).setup().get();
        int newPort = freePort();
        change(settings, PrefUtil.P_SERVER_PORT, String.valueOf(newPort));
        // The new port answers as soon as the change returns; the old one is only released
        // afterwards.
        assertTrue(answers(newPort));
        idleUntil(() -> portReleased(port));
        assertFalse(answers(port));
        assertEquals(newPort, PrefUtil.getPort());
    }

    @Test
    public void listReloadsRootResetsAndPasswordsAreEncrypted() throws Exception {
        HomeTest.write(new File(sdcard, ".hidden"), "h");
        MainActivity main = startMain().get();
        HomeActivity home = tab(main, "home");
        // This screen is built without an intent. Pause, stop and destroy below end it as leaving
        // it would, and idle then lets the home tab react.
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        change(c.get(), PrefUtil.P_SHOW_HIDDEN_FILES, true);
        change(c.get(), PrefUtil.P_MANAGE_SD_CARD_ONLY, true);
        change(c.get(), PrefUtil.P_FILE_ACCESS_PASSWORD, "secret");
        c.pause().stop().destroy();
        idle();
        // SD-card-only mode makes the root the emulated card, so the path button shows /.
        assertEquals(sdcard, Constants.ROOT);
        assertEquals("/", ((Button) home.findViewById(R.id.btn_path_stack)).getText().toString());
        android.widget.Adapter list = home.<android.widget.ListView>findViewById(R.id.lv_files).getAdapter();
        // Showing hidden files makes .hidden appear, and it is the only item listed at the root.
        assertEquals(1, list.getCount());
        assertEquals(".hidden", ((FileNode) list.getItem(0)).file.getName());

        String stored = PreferenceManager.getDefaultSharedPreferences(app).getString(PrefUtil.P_FILE_ACCESS_PASSWORD, null);
        // The raw stored value differs from the typed text, while PrefUtil and a fresh settings
        // screen both give back secret. So the value is encrypted when stored and decrypted when
        // read.
        assertFalse("secret".equals(stored));
        assertEquals("secret", PrefUtil.getFileAccessPassword());
        assertEquals("secret", ((EditTextPreference) Robolectric.buildActivity(SettingsActivity.class).setup().get()
                .findPreference(PrefUtil.P_FILE_ACCESS_PASSWORD)).getText());
    }

    @Test
    public void textViewerReloadsAfterItsSettingsChange() throws Exception {
        File txt = new File(sdcard, "notes.txt");
        HomeTest.write(txt, "line one\nline two");
        // Initialises PrefUtil with the app before the viewer, which is built directly from a
        // FilesProvider URI for the file, reads its settings.
        PrefUtil.init(app);
        TextViewerActivity viewer = Robolectric.buildActivity(TextViewerActivity.class,
                new android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(FilesProvider.makeAbsUri(txt.getAbsolutePath()))))
                .setup().get();
        WebView wv = (WebView) viewer.findViewById(R.id.wv_webview);
        String html = shadowOf(wv).getLastLoadDataWithBaseURL().data;
        // The defaults give a 14 pt font, and the newline is turned into <br/>.
        assertTrue(html, html.contains("font-size: 14 pt") && html.contains("line one<br/>line two"));

        optionItem(viewer, R.string.settings);
        ActivityController<TextViewerSettingActivity> c = Robolectric.buildActivity(TextViewerSettingActivity.class, nextStarted()).setup();
        change(c.get(), PrefUtil.P_TEXT_VIEWER_FONT_SIZE, "20");
        change(c.get(), PrefUtil.P_TEXT_VIEWER_FONT_FAMILY, "monospace");
        change(c.get(), PrefUtil.P_TEXT_VIEWER_BGCOLOR, "ffffffff");
        c.pause().stop().destroy();
        idle();
        html = shadowOf(wv).getLastLoadDataWithBaseURL().data;
        // After the settings screen ends, the viewer reloads. Size 20 and monospace appear, and
        // the ARGB value ffffffff becomes #FFFFFF: the alpha is dropped and the hex is upper case.
        assertTrue(html, html.contains("font-family: monospace; font-size: 20 pt") && html.contains("background-color: #FFFFFF"));
    }
}

/*
 * Runs each test against the app under Robolectric. setUpApp mounts external storage with fixed
 * StatFs figures and writes a free port into the preferences before subclasses start anything, and
 * stopServer stops the server after every test. The static helpers act as a user would: tabs,
 * menus, list taps, dialog buttons, the back key. Each ends with idle() so work posted to the main
 * looper has run before the test checks the result. The @Implements classes swap Robolectric's
 * shadows: empty ones let the framework code run, two add behaviour the tests rely on.
 */
package mobi.callavex.discover;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowViewGroup;

import mobi.callavex.discover.ui.MainActivity;
import mobi.callavex.discover.utils.PrefUtil;
import mobi.callavex.discover.utils.ServerUtil;

/**
 * Runs the app under Robolectric with the real TabHost, so MainActivity starts Home and Services
 * inside its tabs. The server listens on a free port, with mounted external storage as the SD card.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTestBase.RealTabHost.class, AppTestBase.RealTabSpec.class,
        AppTestBase.RealActivityGroup.class, AppTestBase.RealTabActivity.class, AppTestBase.NoSdkSandbox.class,
        AppTestBase.TypeResolvingPackageManager.class, AppTestBase.DialogRemovingActivity.class})
public abstract class AppTestBase {
    // An empty shadow, so TabHost runs its framework code for every method.
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    // Empty for the same reason as RealTabHost, so tab specs build their real indicators and
    // contents.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** Like Android, and unlike Robolectric, removeDialog dismisses the dialog as well. */
    @Implements(Activity.class)
    public static class DialogRemovingActivity extends ShadowActivity {
        @Implementation
        @Override
        protected void removeDialog(int id) {
            // Looks the dialog up before the superclass forgets the id; afterwards there is
            // nothing left to dismiss.
            if (getDialogById(id) != null) {
                getDialogById(id).dismiss();
            }
            super.removeDialog(id);
        }
    }

    // Extends DialogRemovingActivity so activities hosted in tabs keep its removeDialog behaviour.
    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends DialogRemovingActivity {
    }

    // Same as RealActivityGroup, so MainActivity as a TabActivity dismisses removed dialogs too.
    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {
    }

    // The class is not in the public SDK, hence the name given as a string.
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            // Every intent is treated as an ordinary one, never as one for the SDK sandbox.
            return false;
        }
    }

    /** Like Android, and unlike Robolectric, matches a content URI by the type its provider gives. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class TypeResolvingPackageManager extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected List<ResolveInfo> queryIntentActivities(Intent intent, int flags) {
            // Only an intent with data and no type is changed, and only a copy, so the caller's
            // intent stays as it was.
            if (intent.getType() == null && intent.getData() != null) {
                // resolveType asks the content provider for the URI's MIME type, so filters that
                // match by type can find the activity.
                intent = new Intent(intent).setDataAndType(intent.getData(),
                        intent.resolveType(RuntimeEnvironment.getApplication()));
            }
            return super.queryIntentActivities(intent, flags);
        }
    }

    // The application, the server port and the SD card directory are set again before every test.
    protected Application app;
    protected int port;
    protected File sdcard;

    @Before
    public void setUpApp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Must precede getExternalStorageDirectory so the code under test sees mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        sdcard = Environment.getExternalStorageDirectory();
        sdcard.mkdirs();
        // 1048576 blocks in total, 524288 of them free and available, so half the card reads as
        // free.
        ShadowStatFs.registerStats(sdcard, 1 << 20, 1 << 19, 1 << 19);
        // Saved before any subclass @Before runs, since JUnit runs superclass @Before methods
        // first and the server reads this port when it starts.
        port = freePort();
        PrefUtil.init(app);
        prefs().putString(PrefUtil.P_SERVER_PORT, String.valueOf(port)).commit();
    }

    @After
    public void stopServer() {
        ServerUtil.stopServer(app);
    }

    // Returns a fresh editor on the default preferences; callers chain puts and must call commit.
    protected static android.content.SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    // Binding to port 0 lets the system pick an unused port, which is read and then freed for the
    // app's server to take.
    protected static int freePort() throws IOException {
        ServerSocket s = new ServerSocket(0);
        int p = s.getLocalPort();
        s.close();
        return p;
    }

    /** Whether the port can be bound: on the JDK a stopped server lets its port go a moment after close(). */
    protected static boolean portReleased(int port) {
        try {
            new ServerSocket(port).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Runs the main looper, letting server and client threads work, until the condition holds. */
    protected static void idleUntil(Callable<Boolean> condition) {
        // Gives the condition 15000 ms, polling every 20 ms between looper runs.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    // fail throws an AssertionError, which is an Error and so passes the catch
                    // below unchanged.
                    fail("condition not met in time");
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Exceptions thrown by the condition or by sleep are rethrown as test failures.
            throw new AssertionError(e);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static ActivityController<MainActivity> startMain() {
        // setup drives the activity through create, start and resume; the idle afterwards lets the
        // tab activities start.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return c;
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T tab(MainActivity main, String tag) {
        // Switching tabs starts the tab's activity, which only runs after the looper idles.
        main.getTabHost().setCurrentTabByTag(tag);
        idle();
        // The cast is unchecked, so asking for the wrong activity type fails with
        // ClassCastException at the caller.
        return (T) main.getLocalActivityManager().getCurrentActivity();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    // Only works on an AlertDialog; any other dialog fails the cast.
    protected static CharSequence message(Dialog d) {
        return shadowOf((AlertDialog) d).getMessage();
    }

    // which is one of DialogInterface's BUTTON_ constants.
    protected static void click(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        idle();
    }

    /** Types into the dialog's text field and presses OK. */
    protected static void enter(Dialog d, int fieldId, String text) {
        ((EditText) d.findViewById(fieldId)).setText(text);
        click(d, DialogInterface.BUTTON_POSITIVE);
    }

    /** Long-presses the list item at position and picks the context menu item with that title. */
    protected static void contextItem(Activity a, int position, int titleId) {
        ListView lv = (ListView) a.findViewById(R.id.lv_files);
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        // The menu info has no target view and uses position as the id too, so the activity must
        // read only position from it.
        a.onCreateContextMenu(menu, lv, new AdapterView.AdapterContextMenuInfo(null, position, position));
        // find throws an AssertionError when no item has that title.
        a.onContextItemSelected(find(menu, a.getString(titleId)));
        idle();
    }

    protected static void optionItem(Activity a, int titleId) {
        RoboMenu menu = new RoboMenu(a);
        // Calls create and then prepare, the order Android uses, so items shown or hidden in
        // prepare are as the user would see them.
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        a.onOptionsItemSelected(find(menu, a.getString(titleId)));
        idle();
    }

    private static MenuItem find(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            // Titles are compared as strings against the resolved resource text, so the match
            // depends on the active locale's strings.
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    protected static void clickItem(Activity a, int position) {
        ListView lv = (ListView) a.findViewById(R.id.lv_files);
        // No view is passed and the id equals the position, mirroring contextItem.
        lv.performItemClick(null, position, position);
        idle();
    }

    /** Presses the sort button and picks the order from its list. */
    protected static void sortBy(Activity a, int order) {
        a.findViewById(R.id.btn_sort_by).performClick();
        idle();
        // order is the position in the list that the sort button opened, not a stored constant.
        shadowOf((AlertDialog) latestDialog()).clickOnItem(order);
        idle();
    }

    protected static boolean back(Activity a) {
        // Sends only the key-down event; the returned flag tells whether the activity consumed it.
        boolean handled = a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        return handled;
    }

    protected static Intent nextStarted() {
        // Takes the oldest started intent off Robolectric's queue, or null when none is left, so
        // each call sees a different one.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}

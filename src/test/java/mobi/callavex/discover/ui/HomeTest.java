/*
 * Drives the app's file browser tab under Robolectric through AppTestBase helpers for clicks,
 * context and option menu items, dialogs and Back. Setup writes a.txt and dir/inner.txt under
 * sdcard, turns the startup hint off and opens the home tab of MainActivity. Each test reads the
 * list back through names() and checks both the list and the files on disk. The tests cover
 * path-stack navigation, create, rename and delete, copying and moving one or many files, saved
 * state, symbolic links, sorting, search, selection and opening a file.
 */
package mobi.callavex.discover.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import mobi.callavex.discover.AppTestBase;
import mobi.callavex.discover.Constants;
import mobi.callavex.discover.R;
import mobi.callavex.discover.ui.models.FileNode;
import mobi.callavex.discover.ui.models.Node;
import mobi.callavex.discover.utils.PrefUtil;

public class HomeTest extends AppTestBase {
    private MainActivity main;
    private HomeActivity home;

    @Before
    public void startHome() throws IOException {
        // Set before startMain so the value is already stored when the activity starts.
        prefs().putBoolean(PrefUtil.P_SHOW_HINT_AT_STARTUP, false).commit();
        write(new File(sdcard, "a.txt"), "hello");
        write(new File(sdcard, "dir/inner.txt"), "inner");
        main = startMain().get();
        home = tab(main, "home");
    }

    /**
     * Creates the missing parent folders and writes the text as UTF-8; it is package-visible and
     * static.
     */
    static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("utf-8"));
        out.close();
    }

    private List<String> names() {
        return names(home);
    }

    /**
     * Reads the adapter rather than the views on screen, so every row counts. A file row gives its
     * name and any other node gives "#" plus its type, so the sdcard root reads "[#9, dir,
     * a.txt]".
     */
    static List<String> names(HomeActivity home) {
        ListView lv = (ListView) home.findViewById(R.id.lv_files);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Node n = (Node) lv.getAdapter().getItem(i);
            names.add(n instanceof FileNode ? ((FileNode) n).file.getName() : "#" + n.type);
        }
        return names;
    }

    /**
     * Gives -1 when the name is not listed.
     */
    private int pos(String name) {
        return names().indexOf(name);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * ARGB value expected at the mark pixel of an icon whose entry cannot be written.
     */
    private static final int READ_ONLY_MARK = 0xffff1744;

    /** The icon's pixel where the read-only mark goes. */
    private static int markCorner(ListView lv, int position) {
        // Builds a fresh row view for the position and reads the pixel 8 in from the right edge
        // and 18 up from the bottom of its icon bitmap.
        ImageView iv = (ImageView) lv.getAdapter().getView(position, null, lv).findViewById(R.id.iv_icon);
        Bitmap icon = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        return icon.getPixel(icon.getWidth() - 8, icon.getHeight() - 18);
    }

    /**
     * Native graphics mode makes Robolectric really draw bitmaps, so getPixel returns drawn
     * colours.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void browseWithBackPathStackAndShortcut() {
        ListView lv = (ListView) home.findViewById(R.id.lv_files);
        // A 5-byte file shows 5B, and a folder shows its child count instead of a size.
        assertEquals("5B", text(lv.getAdapter().getView(pos("a.txt"), null, lv), R.id.tv_size_or_child_count));
        assertEquals("1 items", text(lv.getAdapter().getView(pos("dir"), null, lv), R.id.tv_size_or_child_count));
        assertEquals(0xfff9a825, markCorner(lv, pos("dir")));
        // Inside dir the list starts with a #9 row before inner.txt. The path button shows the
        // absolute folder, and Back returns to sdcard.
        clickItem(home, pos("dir"));
        assertEquals("[#9, inner.txt]", names().toString());
        Button path = (Button) home.findViewById(R.id.btn_path_stack);
        assertEquals(new File(sdcard, "dir").getAbsolutePath(), path.getText().toString());
        assertTrue(back(home));
        assertEquals(sdcard.getAbsolutePath(), path.getText().toString());

        clickItem(home, pos("dir"));
        // The path-stack dialog lists the current folder first; picking its last entry jumps to
        // the file-system root, "/".
        path.performClick();
        idle();
        AlertDialog stack = (AlertDialog) latestDialog();
        assertEquals("dir", stack.getListView().getAdapter().getItem(0).toString());
        shadowOf(stack).clickOnItem(stack.getListView().getAdapter().getCount() - 1);
        idle();
        assertEquals("/", path.getText().toString());
        assertEquals(READ_ONLY_MARK, markCorner(lv, 1));
        // Back at "/" leaves the path unchanged, and row 0 then leads to sdcard.
        back(home);
        assertEquals("/", path.getText().toString());
        clickItem(home, 0);
        assertEquals(sdcard.getAbsolutePath(), path.getText().toString());
    }

    @Test
    public void createRenameAndDelete() {
        assertEquals("[#9, dir, a.txt]", names().toString());
        // An empty name shows a warning instead of creating anything. The new folder is listed
        // after dir and before a.txt.
        contextItem(home, pos("a.txt"), R.string.create_folder);
        enter(latestDialog(), R.id.et_input, "");
        assertEquals(home.getString(R.string.warning_folder_name_is_empty), message(latestDialog()).toString());
        contextItem(home, pos("a.txt"), R.string.create_folder);
        enter(latestDialog(), R.id.et_input, "new");
        assertTrue(new File(sdcard, "new").isDirectory());
        assertEquals("[#9, dir, new, a.txt]", names().toString());

        contextItem(home, pos("a.txt"), R.string.rename);
        enter(latestDialog(), R.id.et_input, "b.txt");
        assertTrue(new File(sdcard, "b.txt").exists());
        assertFalse(new File(sdcard, "a.txt").exists());

        // A file and a non-empty folder get different warnings, and confirming deletes the folder
        // with its contents.
        contextItem(home, pos("b.txt"), R.string.delete);
        assertEquals(home.getString(R.string.warning_delete_file, "b.txt"), message(latestDialog()).toString());
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(sdcard, "b.txt").exists());

        contextItem(home, pos("dir"), R.string.delete);
        assertEquals(home.getString(R.string.warning_delete_non_empty_folder, "dir"), message(latestDialog()).toString());
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(sdcard, "dir").exists());
        assertEquals("[#9, new]", names().toString());
    }

    @Test
    public void copyAndMove() {
        // Choosing copy or move shows the bar, opening dir picks the target, and Copy keeps the
        // source and hides the bar.
        contextItem(home, pos("a.txt"), R.string.copy_or_move);
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_copy_move_file).getVisibility());
        clickItem(home, pos("dir"));
        home.findViewById(R.id.btn_copy_file).performClick();
        idle();
        assertTrue(new File(sdcard, "dir/a.txt").exists());
        assertTrue(new File(sdcard, "a.txt").exists());
        assertEquals(View.GONE, home.findViewById(R.id.ll_copy_move_file).getVisibility());

        back(home);
        contextItem(home, pos("a.txt"), R.string.copy_or_move);
        clickItem(home, pos("dir"));
        // A move asks for confirmation naming the file and removes the source only after the
        // positive button.
        home.findViewById(R.id.btn_move_file).performClick();
        idle();
        assertTrue(message(latestDialog()).toString().contains("a.txt"));
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(sdcard, "a.txt").exists());
        assertTrue(new File(sdcard, "dir/a.txt").exists());
    }

    @Test
    public void targetSurvivesSavedStateAndACarriedOverFileIsDeleted() {
        // The rename target is kept through saving and restoring instance state, so the dialog
        // opened before still renames a.txt.
        contextItem(home, pos("a.txt"), R.string.rename);
        android.os.Bundle state = new android.os.Bundle();
        home.onSaveInstanceState(state);
        home.onRestoreInstanceState(state);
        enter(latestDialog(), R.id.et_input, "b.txt");
        assertTrue(new File(sdcard, "b.txt").exists() && new File(sdcard, "dir").exists());

        // A copy or move started in another folder and left with Back does not block a later
        // delete of that file, and the list is refreshed.
        contextItem(home, pos("b.txt"), R.string.copy_or_move);
        clickItem(home, pos("dir"));
        back(home);
        contextItem(home, pos("b.txt"), R.string.delete);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(sdcard, "b.txt").exists());
        assertEquals("[#9, dir]", names().toString());
    }

    private void reload() {
        // The home screen reloads its list on this broadcast, and idle() runs the main looper so
        // the receiver runs before the test goes on.
        app.sendBroadcast(new Intent("mobi.callavex.discover.broadcast.reload.file.list"));
        idle();
    }

    private void check(String name) {
        ListView lv = (ListView) home.findViewById(R.id.lv_files);
        ((CheckBox) lv.getAdapter().getView(pos(name), null, lv).findViewById(R.id.cb_selected)).setChecked(true);
    }

    @Test
    public void copySeveralFilesAndDeleteALink() throws Exception {
        write(new File(sdcard, "c.txt"), "c");
        Files.createSymbolicLink(new File(sdcard, "link").toPath(), new File(sdcard, "dir").toPath());
        reload();
        // In selection mode two entries are ticked, so copy or move takes both; the hint shows the
        // count 2.
        home.findViewById(R.id.btn_selection_mode).performClick();
        idle();
        check("a.txt");
        check("c.txt");
        contextItem(home, pos("c.txt"), R.string.copy_or_move);
        assertEquals(home.getString(R.string.hint_copy_move_multi_files, 2),
                ((TextView) home.findViewById(R.id.tv_hint)).getText().toString());
        clickItem(home, pos("dir"));
        home.findViewById(R.id.btn_copy_file).performClick();
        idle();
        assertTrue(new File(sdcard, "dir/a.txt").exists() && new File(sdcard, "dir/c.txt").exists());

        back(home);
        // A symbolic link gets its own warning and only the link goes. NOFOLLOW_LINKS checks the
        // link itself, since File.exists would follow it to dir.
        contextItem(home, pos("link"), R.string.delete);
        assertEquals(home.getString(R.string.warning_delete_link, "link"), message(latestDialog()).toString());
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(Files.exists(new File(sdcard, "link").toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS));
        assertTrue(new File(sdcard, "dir/inner.txt").exists());

        // A folder holding a link to dir is deleted without following the link into dir.
        new File(sdcard, "holder").mkdir();
        Files.createSymbolicLink(new File(sdcard, "holder/link").toPath(), new File(sdcard, "dir").toPath());
        reload();
        contextItem(home, pos("holder"), R.string.delete);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(sdcard, "holder").exists());
        assertTrue(new File(sdcard, "dir/inner.txt").exists()); // the link went, not what it points to
    }

    @Test
    public void sortSearchAndMultiSelection() throws IOException {
        write(new File(sdcard, "big.log"), "0123456789");
        // setLength makes the file 3 GiB (3221225472 bytes) without writing it, beyond int range,
        // so sorting by size shows whether sizes are kept as long.
        try (java.io.RandomAccessFile big = new java.io.RandomAccessFile(new File(sdcard, "big.log"), "rw")) {
            big.setLength(3L << 30); // sparse, past the int range
        }
        sortBy(home, Constants.SORT_BY_SIZE_DESC);
        assertEquals("[#9, dir, big.log, a.txt]", names().toString());

        optionItem(home, R.string.search);
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_search_bar).getVisibility());
        ((android.widget.EditText) home.findViewById(R.id.et_keyword)).setText("LOG");
        home.findViewById(R.id.btn_search).performClick();
        idle();
        assertEquals("[#9, big.log]", names().toString());
        optionItem(home, R.string.end_search);

        home.findViewById(R.id.btn_selection_mode).performClick();
        idle();
        // Select all then deselect all leaves nothing ticked, so delete falls back to the pressed
        // a.txt. After select all, delete counts 3 entries and leaves only the two non-file rows.
        contextItem(home, pos("a.txt"), R.string.select_all);
        contextItem(home, pos("a.txt"), R.string.deselect_all);
        contextItem(home, pos("a.txt"), R.string.delete);
        assertEquals(home.getString(R.string.warning_delete_file, "a.txt"), message(latestDialog()).toString());
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        contextItem(home, pos("a.txt"), R.string.select_all);
        contextItem(home, pos("a.txt"), R.string.delete);
        assertEquals(home.getString(R.string.warning_delete_multi_files, 3), message(latestDialog()).toString());
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("[#9, #4]", names().toString());
    }

    @Test
    public void openTextFileAndEmailIt() {
        // Opening a text file starts a view intent whose content URI is the provider prefix
        // followed by the absolute path. A TextViewerActivity built from that intent loads the
        // text into its WebView.
        clickItem(home, pos("a.txt"));
        android.content.Intent view = nextStarted();
        assertEquals("content://discover_files/abs/path" + new File(sdcard, "a.txt").getAbsolutePath(), view.getDataString());
        TextViewerActivity viewer = org.robolectric.Robolectric.buildActivity(TextViewerActivity.class, view).setup().get();
        String html = shadowOf((android.webkit.WebView) viewer.findViewById(R.id.wv_webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("hello"));

        // The email item starts a chooser wrapping ACTION_SEND with the same URI as its stream.
        // The provider's query returns the name in column 0 and the size, 5, in column 1.
        contextItem(home, pos("a.txt"), R.string.email_attachment);
        android.content.Intent send = nextStarted().getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals(android.content.Intent.ACTION_SEND, send.getAction());
        assertEquals(view.getData(), send.getParcelableExtra(android.content.Intent.EXTRA_STREAM));
        Cursor c = app.getContentResolver().query(view.getData(), null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("a.txt", c.getString(0));
        assertEquals(5, c.getLong(1));
        c.close();

        contextItem(home, pos("a.txt"), R.string.open_with);
        android.content.Intent with = nextStarted().getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals("*/*", with.getType());
        assertEquals(view.getData(), with.getData());
    }
}

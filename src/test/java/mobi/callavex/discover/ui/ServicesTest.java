/*
 * Exercises the services tab against the app's own HTTP server, which serves the dav folder on the
 * emulated SD card as a remote store. Each test adds an entity, either through the add screens or
 * directly through DBUtil, browses it via the file list, and reads the list back as strings with
 * rows(). Long work finishes off the main looper, so checks wait through idleUntil-based helpers.
 * Credentials set with protect() make the server refuse anonymous requests, which drives the
 * password paths. Two tests bind local sockets on ports 80 and 443, so the fixed host names used
 * by the add screens reach this process.
 */
package mobi.callavex.discover.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.robolectric.Robolectric;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import mobi.callavex.discover.AppTestBase;
import mobi.callavex.discover.R;
import mobi.callavex.discover.httpd.HttpServer;
import mobi.callavex.discover.ui.models.EntityNode;
import mobi.callavex.discover.ui.models.HintNode;
import mobi.callavex.discover.ui.models.Node;
import mobi.callavex.discover.ui.models.ResourceNode;
import mobi.callavex.discover.ui.models.TitleNode;
import mobi.callavex.discover.utils.DBUtil;
import mobi.callavex.discover.utils.DiscoverUtil;
import mobi.callavex.discover.utils.PrefUtil;

/** The app's own server is the remote service: a Discover Server at localhost, its files under dav/. */
public class ServicesTest extends AppTestBase {
    /**
     * The main activity started in startApp; its services tab is fetched fresh through services()
     * each time it is needed.
     */
    private MainActivity main;
    /**
     * The dav folder under the SD card, which the app's server exposes at /dav; tests read and
     * write it directly to check remote effects.
     */
    private File remote;

    @Before
    public void startApp() throws Exception {
        // The hint is turned off so latestDialog() starts empty. SD-card-only mode keeps the local
        // root at the emulated card, which puts up.txt in the home list.
        prefs().putBoolean(PrefUtil.P_SHOW_HINT_AT_STARTUP, false).putBoolean(PrefUtil.P_MANAGE_SD_CARD_ONLY, true).commit();
        remote = new File(sdcard, "dav");
        HomeTest.write(new File(remote, "docs/a.txt"), "remote text");
        // big.bin holds 10 bytes. downloadOpenAndEmailLink waits for exactly that length, while
        // browseService grows the file to 3 GiB.
        HomeTest.write(new File(remote, "big.bin"), "0123456789");
        HomeTest.write(new File(sdcard, "up.txt"), "first");
        main = startMain().get();
    }

    private ServicesActivity services() {
        return tab(main, "services");
    }

    /**
     * Renders each adapter item as one string: a title in brackets, an entity by name, a resource
     * by path, a hint by its text, and anything else as # plus its type. For example, a title row
     * and an entity named Remote give [[Discover Server], Remote]; the outer brackets come from
     * List.toString.
     */
    static List<String> rows(Activity a) {
        ListView lv = (ListView) a.findViewById(R.id.lv_files);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Node n = (Node) lv.getAdapter().getItem(i);
            rows.add(n instanceof TitleNode ? "[" + ((TitleNode) n).title + "]" : n instanceof EntityNode ? ((EntityNode) n).name
                    : n instanceof ResourceNode ? ((ResourceNode) n).path : n instanceof HintNode ? ((HintNode) n).hint : "#" + n.type);
        }
        return rows;
    }

    private static Dialog awaitDialog(final Activity a, final int stringId) {
        // Save and verify results can arrive after later work, so this idles until an AlertDialog
        // with exactly that message is the latest dialog, then returns it for clicking.
        idleUntil(() -> latestDialog() instanceof AlertDialog && a.getString(stringId).equals(message(latestDialog()).toString()));
        return latestDialog();
    }

    private AddDiscoverServerActivity addServerScreen() {
        // Robolectric only records started intents, so each screen on this path (menu, chooser,
        // form) is built by hand from the intent the previous one started.
        optionItem(services(), R.string.add_service);
        AddServiceActivity add = Robolectric.buildActivity(AddServiceActivity.class, nextStarted()).setup().get();
        add.findViewById(R.id.ib_add_discover_server).performClick();
        return Robolectric.buildActivity(AddDiscoverServerActivity.class, nextStarted()).setup().get();
    }

    private static void fill(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Sets the file-access credentials u and p, with the password stored encrypted. From then on
     * the app's server needs them, which the wrong-password and prompt paths rely on.
     */
    private void protect() {
        prefs().putString(PrefUtil.P_FILE_ACCESS_USERNAME, "u").putString(PrefUtil.P_FILE_ACCESS_PASSWORD, PrefUtil.encryptPassword("p")).commit();
    }

    @Test
    public void addDiscoverServer() throws Exception {
        // With no saved service, the list is a single title row holding the add hint.
        assertEquals("[" + main.getString(R.string.hint_click_to_add_service) + "]", rows(services()).toString());
        AddDiscoverServerActivity add = addServerScreen();
        fill(add, R.id.et_port, String.valueOf(port));
        optionItem(add, R.string.save);
        assertEquals(add.getString(R.string.warning_ip_cannot_be_empty), message(latestDialog()).toString());
        fill(add, R.id.et_ip, "localhost");
        // Port 80 is refused by the form itself: the warning is there at once, before any
        // connection is tried.
        fill(add, R.id.et_port, "80");
        optionItem(add, R.string.save);
        assertEquals(add.getString(R.string.warning_invalid_port_value), message(latestDialog()).toString());

        // A free port has no listener, so verification fails with the cannot-connect warning.
        fill(add, R.id.et_port, String.valueOf(freePort()));
        optionItem(add, R.string.save);
        awaitDialog(add, R.string.warning_cannot_connect_to_discover_server);

        protect();
        fill(add, R.id.et_port, String.valueOf(port));
        fill(add, R.id.et_username, "u");
        fill(add, R.id.et_password, "wrong");
        optionItem(add, R.string.save);
        awaitDialog(add, R.string.warning_discover_server_password_is_incorrect);
        // A failed verification stores nothing.
        assertFalse(DBUtil.hasEntity(app));

        fill(add, R.id.et_password, "p");
        optionItem(add, R.string.save);
        click(awaitDialog(add, R.string.hint_discover_server_was_added), DialogInterface.BUTTON_POSITIVE);
        assertTrue(add.isFinishing());
        EntityNode saved = DBUtil.getAllEntities(app).get(0);
        // The saved URL appends /dav to host and port, and the entity keeps the password as typed.
        assertEquals("http://localhost:" + port + "/dav", saved.url);
        assertEquals("p", saved.password);
        assertEquals("[[Discover Server], TMobile G1]", rows(services()).toString());
    }

    /**
     * Inserts an entity directly into the database, bypassing the form. The URL is built from the
     * port field at call time, which brokenOffListingIsAnError relies on. The broadcast makes the
     * services list reload, so the new row can be asserted.
     */
    private ServicesActivity addServer(String user, String pwd) {
        EntityNode e = Node.newEntityNode();
        e.init(app);
        e.brand = "Discover Server";
        e.name = "Remote";
        e.description = "";
        e.url = "http://localhost:" + port + "/dav";
        e.username = user;
        e.password = pwd;
        DBUtil.addEntity(app, e);
        app.sendBroadcast(new Intent("mobi.callavex.discover.broadcast.entity.was.added"));
        ServicesActivity services = services();
        assertEquals("[[Discover Server], Remote]", rows(services).toString());
        return services;
    }

    private static void awaitRows(final Activity a, final String expected) {
        idleUntil(() -> expected.equals(rows(a).toString()));
    }

    @Test
    public void editAndDeleteService() {
        ServicesActivity services = addServer("", "");
        // Row 1 is the entity; row 0 is the Discover Server title.
        contextItem(services, 1, R.string.edit);
        AddDiscoverServerActivity edit = Robolectric.buildActivity(AddDiscoverServerActivity.class, nextStarted()).setup().get();
        assertEquals("localhost", ((EditText) edit.findViewById(R.id.et_ip)).getText().toString());
        fill(edit, R.id.et_username, "someone");
        optionItem(edit, R.string.save);
        awaitDialog(edit, R.string.hint_discover_server_was_added);
        assertEquals("someone", DBUtil.getAllEntities(app).get(0).username);
        // Saving an edit updates the existing entity instead of adding a second one.
        assertEquals(1, DBUtil.getAllEntities(app).size());

        contextItem(services, 1, R.string.delete);
        assertFalse(DBUtil.hasEntity(app));
        // Only the single add-hint row is left, as with no services at all.
        assertEquals(1, rows(services).size());
    }

    @Test
    public void browseService() throws Exception {
        try (java.io.RandomAccessFile big = new java.io.RandomAccessFile(new File(remote, "big.bin"), "rw")) {
            // 3L << 30 is 3221225472 bytes, above Integer.MAX_VALUE (2147483647). Listing and size
            // sorting therefore meet a size beyond int, and setLength reaches it without writing
            // data.
            big.setLength(3L << 30); // sparse, past the int range
        }
        ServicesActivity services = addServer("", "");
        clickItem(services, 1);
        // Folders come before files in a listing.
        awaitRows(services, "[/docs/, /big.bin]");
        clickItem(services, 0);
        awaitRows(services, "[/docs/a.txt]");
        assertEquals("/docs", ((android.widget.Button) services.findViewById(R.id.btn_path_stack)).getText().toString());
        // back() returns true because the stack had a folder to pop, and the root listing is back
        // without waiting.
        assertTrue(back(services));
        assertEquals("[/docs/, /big.bin]", rows(services).toString());

        HomeTest.write(new File(remote, "new.txt"), "");
        optionItem(services, R.string.refresh);
        awaitRows(services, "[/docs/, /big.bin, /new.txt]");
        // Folders stay first in both size orders. Only the files swap, since big.bin is 3 GiB and
        // new.txt is empty.
        sortBy(services, mobi.callavex.discover.Constants.SORT_BY_SIZE_DESC);
        assertEquals("[/docs/, /big.bin, /new.txt]", rows(services).toString());
        sortBy(services, mobi.callavex.discover.Constants.SORT_BY_SIZE_ASC);
        assertEquals("[/docs/, /new.txt, /big.bin]", rows(services).toString());

        clickItem(services, 0);
        awaitRows(services, "[/docs/a.txt]");
        services.findViewById(R.id.btn_path_stack).performClick();
        idle();
        AlertDialog stack = (AlertDialog) latestDialog();
        // After entering /docs the stack dialog lists three levels; choosing the item at index 2
        // returns to the list of services.
        assertEquals(3, stack.getListView().getAdapter().getCount());
        org.robolectric.Shadows.shadowOf(stack).clickOnItem(2);
        idle();
        assertEquals("[[Discover Server], Remote]", rows(services).toString());
    }

    @Test
    public void upFolderEntryPopsThePathStack() {
        // The empty sub folder later renders as [#4], the single row an empty folder produces
        // here.
        new File(remote, "docs/sub").mkdirs();
        ServicesActivity services = addServer("", "");
        clickItem(services, 1);
        awaitRows(services, "[/docs/, /big.bin]");
        clickItem(services, 0);
        awaitRows(services, "[/docs/sub/, /docs/a.txt]");
        clickItem(services, 0);
        awaitRows(services, "[#4]");
        // A resource node of resType 3 pointing at /docs/ is clicked directly. The listing of
        // /docs/ returns, and a single back then reaches the root, which shows that the click
        // popped the stack instead of pushing a new level.
        ResourceNode up = Node.newResourceNode();
        up.resType = 3;
        up.path = "/docs/";
        services.onResourceNodeClicked(up);
        awaitRows(services, "[/docs/sub/, /docs/a.txt]");
        back(services);
        assertEquals("[/docs/, /big.bin]", rows(services).toString());
    }

    /** Answers one request with a listing that promises 1000 bytes, sends a few, then closes. */
    private static int brokenOffListing() throws IOException {
        // Port 0 takes any free port. The thread serves one connection, and try-with-resources
        // closes both sockets after writing, so the client sees end of stream long before 1000
        // bytes.
        final ServerSocket server = new ServerSocket(0);
        new Thread(() -> {
            try (ServerSocket ss = server; Socket s = ss.accept()) {
                java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream(), "utf-8"));
                int length = 0;
                // Reads request headers up to the blank line. 15 is the length of content-length:,
                // so the rest of that line is the body size.
                for (String line; !(line = in.readLine()).isEmpty();) {
                    if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
                }
                // Consumes the request body before replying, so the reply answers a fully sent
                // request.
                in.read(new char[length]);
                s.getOutputStream().write(("HTTP/1.1 207 Multi-Status\r\nContent-Length: 1000\r\n\r\n"
                        + "<?xml version=\"1.0\"?><D:multistatus xmlns:D=\"DAV:\"><D:response>").getBytes("utf-8"));
            } catch (IOException e) {
                // closed
            }
        }).start();
        return server.getLocalPort();
    }

    @Test
    public void brokenOffListingIsAnError() throws Exception {
        int own = port;
        // The port field is swapped only around addServer, so the entity points at the broken
        // server while later code keeps the real port.
        port = brokenOffListing();
        ServicesActivity services = addServer("", "");
        port = own;
        clickItem(services, 1);
        // Waits until no progress dialog is showing. The dialog then showing must be the error,
        // and the list still shows the services rather than a partial listing.
        idleUntil(() -> !(latestDialog() instanceof ProgressDialog) || !latestDialog().isShowing());
        assertTrue(latestDialog().isShowing());
        assertEquals("[[Discover Server], Remote]", rows(services).toString());
    }

    @Test
    public void entityFlagsAndParentBeforeAnyFolder() {
        EntityNode e = Node.newEntityNode();
        e.init(app);
        ResourceNode file = Node.newResourceNode();
        file.path = "/docs/a.txt";
        // Before any folder has been listed there is nothing to find a parent in, so the result is
        // null.
        assertEquals(null, e.tryFindParent(file));
        e.setAllFlags();
        assertTrue(e.hasFlag(EntityNode.BIT_SUPPORT_MOVE) && e.hasFlag(EntityNode.BIT_SUPPORT_PUBLIC_FOLDER));
    }

    @Test
    public void savedServicesReadAsNoneWithoutTheirProvider() {
        assertEquals(null, DBUtil.getEntity(app, "")); // no uuid: the provider matches no URI
        // Registering a null provider for the discover authority leaves entity queries with
        // nothing to answer them. Every DBUtil read below then returns empty or null instead of
        // throwing.
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("discover", null);
        assertFalse(DBUtil.hasEntity(app));
        assertTrue(DBUtil.getAllEntities(app).isEmpty());
        assertTrue(DBUtil.getAllEntitiesWithPublicFolderSupport(app).isEmpty());
        assertEquals(null, DBUtil.getEntity(app, "x"));
        assertEquals(null, DBUtil.getEntityIcon(app, "x"));
    }

    @Test
    public void changeFilesOnService() {
        ServicesActivity services = addServer("", "");
        clickItem(services, 1);
        awaitRows(services, "[/docs/, /big.bin]");
        // Create folder acts on the folder being shown, and the new folder sorts among the
        // folders, before big.bin.
        contextItem(services, 1, R.string.create_folder);
        enter(latestDialog(), R.id.et_input, "made");
        awaitRows(services, "[/docs/, /made/, /big.bin]");
        assertTrue(new File(remote, "made").isDirectory());

        contextItem(services, 2, R.string.rename);
        enter(latestDialog(), R.id.et_input, "huge.bin");
        awaitRows(services, "[/docs/, /made/, /huge.bin]");
        assertTrue(new File(remote, "huge.bin").exists());

        // Move works as a mode: the item is picked first, the destination is opened by clicking
        // /made/, and the OK button moves the item into the folder being shown.
        contextItem(services, 2, R.string.move);
        clickItem(services, 1);
        awaitRows(services, "[#4]");
        services.findViewById(R.id.btn_move_file_ok).performClick();
        awaitRows(services, "[/made/huge.bin]");
        assertTrue(new File(remote, "made/huge.bin").exists());

        contextItem(services, 0, R.string.delete);
        // Deleting asks for confirmation first.
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The emptied folder renders as [#4].
        awaitRows(services, "[#4]");
        assertFalse(new File(remote, "made/huge.bin").exists());
    }

    @Test
    public void downloadOpenAndEmailLink() throws Exception {
        ServicesActivity services = addServer("", "");
        clickItem(services, 1);
        awaitRows(services, "[/docs/, /big.bin]");
        contextItem(services, 1, R.string.download);
        final File got = new File(sdcard, "Download/big.bin");
        // The download lands under Download on the SD card; reaching the original length of 10
        // bytes shows it has finished.
        idleUntil(() -> got.length() == 10);
        assertEquals("0123456789", new String(DiscoverUtil.dataOfFile(got), "utf-8"));

        contextItem(services, 1, R.string.email_link);
        // The started intent is a chooser. The send intent sits in its EXTRA_INTENT extra and
        // carries the file's WebDAV URL.
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://localhost:" + port + "/dav/big.bin"));

        clickItem(services, 0);
        awaitRows(services, "[/docs/a.txt]");
        contextItem(services, 0, R.string.open);
        // Open first copies the file to Download/temp and then starts a view of it through
        // FilesProvider, so the test waits for the start and then checks both.
        idleUntil(() -> shadowOfApp().peekNextStartedActivity() != null);
        File temp = new File(sdcard, "Download/temp/a.txt");
        assertEquals(mobi.callavex.discover.provider.FilesProvider.makeAbsUri(temp.getAbsolutePath()), nextStarted().getDataString());
        assertEquals("remote text", new String(DiscoverUtil.dataOfFile(temp), "utf-8"));

        contextItem(services, 0, R.string.open_with);
        idleUntil(() -> shadowOfApp().peekNextStartedActivity() != null);
        Intent with = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        // Open with offers the same temporary file with the wildcard type, so any app can be
        // chosen.
        assertEquals("*/*", with.getType());
        assertEquals(mobi.callavex.discover.provider.FilesProvider.makeAbsUri(temp.getAbsolutePath()), with.getDataString());
    }

    private static org.robolectric.shadows.ShadowApplication shadowOfApp() {
        return org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
    }

    @Test
    public void passwordIsAskedOn401AndStored() {
        ServicesActivity services = addServer("", "");
        protect();
        clickItem(services, 1);
        // With credentials now required, the listing request is refused and the app raises a
        // dialog with username and password fields.
        idleUntil(() -> latestDialog() != null && latestDialog().findViewById(R.id.et_password) != null && latestDialog().isShowing());
        Dialog ask = latestDialog();
        ((EditText) ask.findViewById(R.id.et_username)).setText("u");
        enter(ask, R.id.et_password, "p");
        awaitRows(services, "[/docs/, /big.bin]");
        EntityNode saved = DBUtil.getAllEntities(app).get(0);
        assertEquals("u", saved.username);
        // Credentials entered at the prompt are written back to the saved entity.
        assertEquals("p", saved.password);
    }

    @Test
    public void uploadFromHomeToChosenThenLastDestination() throws Exception {
        addServer("", "");
        File local = new File(sdcard, "up.txt");
        HomeActivity home = tab(main, "home");
        // Position of up.txt in the home list, reused for both uploads.
        int row = HomeTest.names(home).indexOf("up.txt");
        contextItem(home, row, R.string.upload);
        Intent pick = nextStarted();
        assertEquals(SelectRemotePathActivity.class.getName(), pick.getComponent().getClassName());

        SelectRemotePathActivity select = Robolectric.buildActivity(SelectRemotePathActivity.class, pick).setup().get();
        clickItem(select, 1);
        awaitRows(select, "[/docs/, /big.bin]");
        contextItem(select, 0, R.string.select);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(select.isFinishing());
        // Robolectric does not deliver activity results, so the picker's result is fed to the home
        // tab by hand with request code 1.
        home.onActivityResult(1, Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(select).getResultIntent());
        final File arrived = new File(remote, "docs/up.txt");
        // "first" is 5 bytes, so this length marks the first upload as done. The second upload
        // writes "second", 6 bytes, which keeps the two checks apart.
        idleUntil(() -> arrived.length() == 5);

        HomeTest.write(local, "second");
        protect();
        contextItem(home, row, R.string.upload);
        // The second upload offers the last destination, service Remote and folder /docs/, instead
        // of opening the picker.
        assertEquals(home.getString(R.string.warning_use_last_upload_dest_or_not, "Remote", "/docs/"), message(latestDialog()).toString());
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // protect() made the server demand credentials, so accepting leads to the password prompt
        // before the upload runs.
        idleUntil(() -> latestDialog().findViewById(R.id.et_password) != null);
        ((EditText) latestDialog().findViewById(R.id.et_username)).setText("u");
        enter(latestDialog(), R.id.et_password, "p");
        idleUntil(() -> arrived.length() == 6);
        assertEquals("second", new String(DiscoverUtil.dataOfFile(arrived), "utf-8"));
        // The username typed at that prompt is saved on the entity.
        assertEquals("u", DBUtil.getAllEntities(app).get(0).username);
    }

    /**
     * Generic path from the services menu, through the add-service chooser, to the screen behind
     * buttonId.
     */
    private <T extends Activity> T addScreen(int buttonId, Class<T> screen) {
        optionItem(services(), R.string.add_service);
        Robolectric.buildActivity(AddServiceActivity.class, nextStarted()).setup().get().findViewById(buttonId).performClick();
        return Robolectric.buildActivity(screen, nextStarted()).setup().get();
    }

    /** Empty user name and password are refused; then verifying fails while nothing answers. */
    private void checkFieldsThenCannotConnect(Activity add, int cannotConnect) {
        optionItem(add, R.string.save);
        assertEquals(add.getString(R.string.warning_username_is_empty), message(latestDialog()).toString());
        fill(add, R.id.et_username, "me");
        optionItem(add, R.string.save);
        assertEquals(add.getString(R.string.warning_password_is_empty), message(latestDialog()).toString());
        fill(add, R.id.et_password, "pw");
        optionItem(add, R.string.save);
        awaitDialog(add, cannotConnect);
    }

    @Test
    public void addIDiskVerifiedByStandIn() throws Exception {
        AddiDiskActivity add = addScreen(R.id.ib_add_idisk, AddiDiskActivity.class);
        checkFieldsThenCannotConnect(add, R.string.warning_cannot_connect_to_idisk);
        // idisk.mac.com is this machine (surefire's hosts file); the stand-in is the app's own server on port 80.
        HttpServer standIn = new HttpServer(app, 80);
        try {
            optionItem(add, R.string.save);
            awaitDialog(add, R.string.hint_idisk_was_added);
            // After success, no progress dialog may be left showing.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                assertFalse(d instanceof ProgressDialog && d.isShowing());
            }
        } finally {
            standIn.shutdown();
        }
        // The stored URL is built from the form's fixed host and the user name me.
        assertEquals("http://idisk.mac.com/me", DBUtil.getAllEntities(app).get(0).url);
    }

    /** Stand-in for www.box.net: https on port 443, with the build's test certificate, in front of the app's server. */
    private ServerSocket boxNetStandIn() throws Exception {
        // The file named by javax.net.ssl.trustStore also holds the key, so the server presents
        // the certificate that the JVM's default trust settings already accept.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"));
        keys.load(in, "discover".toCharArray());
        in.close();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "discover".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are set, so the server proves itself but checks no client certificate.
        tls.init(kmf.getKeyManagers(), null, null);
        final ServerSocket server = tls.getServerSocketFactory().createServerSocket(443);
        new Thread(() -> {
            try {
                while (true) {
                    // Each TLS connection is decrypted here and forwarded as plain HTTP to the
                    // app's server on the test port, with one pump thread per direction. Closing
                    // the server socket makes accept throw, which ends the loop.
                    Socket client = server.accept();
                    Socket app = new Socket("localhost", port);
                    pump(client, app);
                    pump(app, client);
                }
            } catch (IOException e) {
                // closed
            }
        }).start();
        return server;
    }

    /**
     * Copies bytes from one socket to the other on its own thread until end of stream or an error,
     * then closes both. Closing them also ends the pump running the other way, whose read then
     * fails.
     */
    private static void pump(final Socket from, final Socket to) {
        new Thread(() -> {
            try {
                byte[] buf = new byte[4096];
                for (int n; (n = from.getInputStream().read(buf)) != -1;) {
                    to.getOutputStream().write(buf, 0, n);
                }
            } catch (IOException e) {
                // one side closed
            } finally {
                try {
                    from.close();
                    to.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }).start();
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void addBoxNetOverHttps() throws Exception {
        AddBoxNetActivity add = addScreen(R.id.ib_add_box_net, AddBoxNetActivity.class);
        checkFieldsThenCannotConnect(add, R.string.warning_cannot_connect_to_box_net);
        // www.box.net is this machine (surefire's hosts file).
        ServerSocket standIn = boxNetStandIn();
        try {
            // The server now wants u and p while the form holds me and pw, so verification fails
            // with the incorrect-password warning. Switching the server's credentials to me and pw
            // then lets the same form succeed.
            protect();
            optionItem(add, R.string.save);
            awaitDialog(add, R.string.warning_box_net_password_is_incorrect);
            prefs().putString(PrefUtil.P_FILE_ACCESS_USERNAME, "me").putString(PrefUtil.P_FILE_ACCESS_PASSWORD, PrefUtil.encryptPassword("pw")).commit();
            optionItem(add, R.string.save);
            awaitDialog(add, R.string.hint_box_net_was_added);
        } finally {
            standIn.close();
        }
        // The saved URL is the https /dav address, even though the traffic went to the local
        // socket.
        assertEquals("https://www.box.net/dav", DBUtil.getAllEntities(app).get(0).url);
    }
}

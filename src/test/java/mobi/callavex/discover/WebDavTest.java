/*
 * Sends WebDAV and HTTP requests as raw bytes to the app's server and checks statuses, headers,
 * bodies and the files under the root. ServerTestBase gives each test a fresh temporary root and
 * starts the server on AppTestBase's port. Requests go through request or send, each on its own
 * socket, and are read until the server closes it. Several tests then read or write the root
 * directly to check what the server stored or refused.
 */
package mobi.callavex.discover;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mobi.callavex.discover.httpd.XMLParser;
import mobi.callavex.discover.ui.models.ResourceNode;
import mobi.callavex.discover.utils.PrefUtil;
import mobi.callavex.discover.utils.ServerUtil;

/** The WebDAV side of the app's server, spoken to over real sockets. */
public class WebDavTest extends ServerTestBase {
    /**
     * Prepends the XML declaration with utf-8 as the encoding.
     */
    static String xml(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + body;
    }

    @Test
    public void optionsAnnouncesDavAndAsksForThePasswordOnceSet() throws Exception {
        // Without credentials set the server answers freely; protect then switches it to digest
        // authentication.
        Reply r = request("OPTIONS", "/", null);
        assertEquals(200, r.status);
        assertEquals("1,2", r.header("Dav"));
        assertTrue(r.header("Allow").contains("PROPFIND"));
        assertEquals("close", r.header("Connection")); // the server closes after every response
        protect();
        r = request("OPTIONS", "/", null);
        assertEquals(401, r.status);
        assertTrue(r.header("WWW-Authenticate").startsWith("Digest "));
        assertEquals("close", r.header("Connection"));
        // a refused body is read to its end before the 401, and stores nothing
        r = send(head("PUT", "/a.txt", -1, "Transfer-Encoding: chunked"), "3\r\nabc\r\n".getBytes(UTF_8),
                "0\r\n\r\n".getBytes(UTF_8));
        assertEquals(401, r.status);
        assertFalse(new File(root, "a.txt").exists());
    }

    @Test
    public void propfindAnswersDepthZeroAndOneWithAllOrNamedProperties() throws Exception {
        // The fixed millisecond time must come back formatted in GMT in getlastmodified below.
        write(new File(root, "docs/a.txt"), "hello").setLastModified(1600000000000L);
        write(new File(root, "docs/b&c.txt"), "");
        String all = xml("<D:propfind xmlns:D=\"DAV:\"><D:allprop/></D:propfind>");
        String base = "http://localhost:" + port;

        Reply r = request("PROPFIND", "/docs", all, "Depth: 0");
        assertEquals(207, r.status);
        assertTrue(r.text().contains("<D:href>" + base + "/docs/</D:href>"));
        assertTrue(r.text().contains("<D:resourcetype><D:collection/></D:resourcetype>"));
        // With Depth 0 the answer covers only the folder, not its children.
        assertFalse(r.text().contains("a.txt"));

        TimeZone zone = TimeZone.getDefault();
        // The zone is swapped only around this request and restored in finally, so other tests
        // keep the machine's default.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo")); // a device whose zone is not GMT
        try {
            r = request("PROPFIND", "/docs", all, "Depth: 1");
        } finally {
            TimeZone.setDefault(zone);
        }
        assertTrue(r.text().contains("<D:href>" + base + "/docs/a.txt</D:href>"));
        assertTrue(r.text().contains("<D:getcontentlength>5</D:getcontentlength>"));
        assertTrue(r.text().contains("<D:displayname>a.txt</D:displayname>"));
        // The ampersand in the file name must come back escaped.
        assertTrue(r.text().contains("<D:displayname>b&amp;c.txt</D:displayname>"));
        assertTrue(r.text().contains(">Sun, 13 Sep 2020 12:26:40 GMT</D:getlastmodified>"));

        r = request("PROPFIND", "/docs", xml("<D:propfind xmlns:D=\"DAV:\"><D:prop><D:quota-available-bytes/>"
                + "<X:colour xmlns:X=\"urn:x\"/></D:prop></D:propfind>"), "Depth: 0");
        // The lazy group stops at the first closing prop, so each find yields one propstat block
        // and its status.
        Matcher m = Pattern.compile("<D:prop>(.*?)</D:prop><D:status>HTTP/1.1 (\\d+)").matcher(r.text());
        assertTrue(m.find());
        assertTrue(m.group(1), m.group(1).matches(".*<D:quota-available-bytes>\\d+</D:quota-available-bytes>.*"));
        assertEquals("200", m.group(2));
        assertTrue(m.find());
        // An unknown property is answered as 404 in its own namespace, with the prefix the server
        // picks.
        assertEquals("<R:colour xmlns:R=\"urn:x\"/>", m.group(1));
        assertEquals("404", m.group(2));

        assertEquals(404, request("PROPFIND", "/none", all, "Depth: 0").status);
    }

    @Test
    public void proppatchSetsTheModificationTime() throws Exception {
        File f = write(new File(root, "a.txt"), "x");
        Reply r = request("PROPPATCH", "/a.txt", xml("<D:propertyupdate xmlns:D=\"DAV:\" "
                + "xmlns:Z=\"urn:schemas-microsoft-com:\"><D:set><D:prop>"
                + "<Z:Win32LastModifiedTime>Wed, 01 Jan 2020 00:00:00 GMT</Z:Win32LastModifiedTime>"
                + "</D:prop></D:set></D:propertyupdate>"));
        assertEquals(207, r.status);
        assertTrue(r.text(), r.text().contains("<ns1:Win32LastModifiedTime/>"));
        // The epoch milliseconds of the GMT time sent in the request.
        assertEquals(1577836800000L, f.lastModified());
    }

    @Test
    public void getAndHeadServeTheFileOrNotModified() throws Exception {
        write(new File(root, "a.txt"), "hello");
        Reply r = request("GET", "/a.txt", null);
        assertEquals(200, r.status);
        assertEquals("hello", r.text());
        String etag = r.header("ETag");
        // The ETag value is wrapped in quotes for If-None-Match; a match gives 304 with no body.
        assertEquals(304, request("GET", "/a.txt", null, "If-None-Match: \"" + etag + "\"").status);

        r = request("HEAD", "/a.txt", null);
        assertEquals(200, r.status);
        assertEquals(etag, r.header("ETag"));
        assertEquals("5", r.header("Content-Length"));
        // HEAD reports the full length of 5 but sends no body bytes.
        assertEquals(0, r.body.length);
        assertEquals(304, request("HEAD", "/a.txt", null, "If-None-Match: \"" + etag + "\"").status);
        assertEquals(404, request("HEAD", "/none", null).status);
    }

    @Test
    public void putStoresSizedAndChunkedBodies() throws Exception {
        // Creating gives 201; replacing an existing file gives 200.
        assertEquals(201, request("PUT", "/a.txt", "first version").status);
        assertEquals(200, request("PUT", "/a.txt", "second").status);
        assertEquals("second", read(new File(root, "a.txt")));

        String one = "0123456789abcdefghijklmnopqrstuv"; // 0x20 bytes
        String two = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";       // 0x1a bytes
        Reply r = send(head("PUT", "/c.txt", -1, "Transfer-Encoding: chunked"),
                ("20\r\n" + one.substring(0, 10)).getBytes(UTF_8), one.substring(10).getBytes(UTF_8),
                ("\r\n1a\r\n" + two + "\r\n0\r\n\r\n").getBytes(UTF_8)); // pieces end inside chunks
        assertEquals(201, r.status);
        assertEquals(one + two, read(new File(root, "c.txt")));
        mobi.callavex.discover.utils.DSData lines = new mobi.callavex.discover.utils.DSData();
        lines.appendBytes("a\r\r\n".getBytes(UTF_8));
        // Bytes are a, CR, CR, LF; the first CR is not followed by LF, so the CRLF starts at index
        // 2.
        assertEquals(2, lines.indexOfCRLF()); // a lone CR before the CRLF

        // A path climbing above the root is refused with 403 and nothing is written beside the
        // root.
        assertEquals(403, request("PUT", "/../outside.txt", "x").status);
        assertFalse(new File(root.getParentFile(), "outside.txt").exists());
        // a file that can't be made, here for want of its folder, is not reported as stored
        assertEquals(409, request("PUT", "/none/b.txt", "x").status);
        // An empty body must fail the same way as a non-empty one.
        assertEquals(409, request("PUT", "/none/b.txt", "").status);
    }

    @Test
    public void noRequestReachesAFileOutsideTheRoot() throws Exception {
        File out = write(new File(root.getParentFile(), "out.txt"), "out");
        write(new File(root, "a.txt"), "A");
        // A source outside the root is answered as if absent, 404, for reading, deleting or
        // copying.
        assertEquals(404, request("GET", "/../out.txt", null).status);
        assertEquals(404, request("DELETE", "/../out.txt", null).status);
        assertEquals(404, request("COPY", "/../out.txt", null, "Destination: /b.txt").status);
        // A destination outside the root is refused with 403, and the outside file keeps its
        // content.
        assertEquals(403, request("COPY", "/a.txt", null, "Destination: /../copy.txt").status);
        assertEquals(403, request("MOVE", "/a.txt", null, "Destination: /../out.txt").status);
        assertEquals("out", read(out));
        assertFalse(new File(root, "b.txt").exists());
        assertFalse(new File(root.getParentFile(), "copy.txt").exists());
    }

    @Test
    public void propfindReplyWithAnHttpServiceKeepsEveryNode() {
        // The second response has no propstat, yet still yields a node.
        List<ResourceNode> nodes = XMLParser.parsePropfindResponse(xml("<D:multistatus xmlns:D=\"DAV:\" "
                + "xmlns:S=\"http://mobi.callavex.discover\"><D:response><D:href>/web</D:href><D:propstat><D:prop>"
                + "<D:resourcetype><S:httpservice><S:href>http://x/</S:href></S:httpservice></D:resourcetype>"
                + "</D:prop></D:propstat></D:response><D:response><D:href>/b.txt</D:href></D:response>"
                + "</D:multistatus>"));
        assertEquals(2, nodes.size());
        assertEquals(4, nodes.get(0).resType);
        // The httpservice element's href is kept as an extra on the node.
        assertEquals("http://x/", nodes.get(0).getExtra("href"));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        File f = write(new File(root, "a.txt"), "x");
        assertEquals(200, request("DELETE", "/a.txt", null).status);
        assertFalse(f.exists());
        // Deleting again finds nothing and gives 404.
        assertEquals(404, request("DELETE", "/a.txt", null).status);
    }

    @Test
    public void mkcolCreatesOnlyANewFolderUnderAnExistingOne() throws Exception {
        assertEquals(201, request("MKCOL", "/new", null).status);
        assertTrue(new File(root, "new").isDirectory());
        assertEquals(405, request("MKCOL", "/new", null).status);
        // A missing parent gives 409 and is not created on the way.
        assertEquals(409, request("MKCOL", "/missing/new", null).status);
        assertFalse(new File(root, "missing").exists());
    }

    @Test
    public void copyAndMoveHonourOverwrite() throws Exception {
        File a = write(new File(root, "a.txt"), "A");
        File b = new File(root, "b.txt");
        // The destination is a full URL; the server must reduce it to a path under the root.
        String to = "Destination: http://localhost:" + port + "/b.txt";
        assertEquals(201, request("COPY", "/a.txt", null, to).status);
        assertEquals("A", read(b));
        write(a, "A2");
        // Overwrite F with an existing destination gives 412 and leaves b.txt as it was.
        assertEquals(412, request("COPY", "/a.txt", null, to, "Overwrite: F").status);
        assertEquals("A", read(b));
        assertEquals(201, request("COPY", "/a.txt", null, to, "Overwrite: T").status);
        assertEquals("A2", read(b));

        write(a, "A3");
        assertEquals(412, request("MOVE", "/a.txt", null, to, "Overwrite: F").status);
        assertTrue(a.exists());
        assertEquals(201, request("MOVE", "/a.txt", null, to).status); // no header means T
        assertFalse(a.exists());
        assertEquals("A3", read(b));

        write(new File(root, "dir/x"), "x");
        // The destination's parent is a file, not a folder, so the copy is refused with 409.
        assertEquals(409, request("COPY", "/dir", null, "Destination: http://localhost:" + port + "/b.txt/dir").status);
    }

    @Test
    public void lockHoldsUntilUnlock() throws Exception {
        write(new File(root, "a.txt"), "x");
        String info = xml("<D:lockinfo xmlns:D=\"DAV:\"><D:lockscope><D:exclusive/></D:lockscope>"
                + "<D:locktype><D:write/></D:locktype><D:owner><D:href>me</D:href></D:owner></D:lockinfo>");
        Reply r = request("LOCK", "/a.txt", info, "Depth: 0");
        assertEquals(200, r.status);
        // Captures the token so the later UNLOCK can quote it.
        Matcher m = Pattern.compile("<D:locktoken><D:href>(opaquelocktoken:[^<]+)</D:href>").matcher(r.text());
        assertTrue(r.text(), m.find());
        assertTrue(r.text().contains("<D:exclusive/>"));
        // A second exclusive lock on the same file is refused with 423 while the first holds.
        assertEquals(423, request("LOCK", "/a.txt", info, "Depth: 0").status);
        // The token goes in angle brackets, as Lock-Token expects.
        assertEquals(204, request("UNLOCK", "/a.txt", null, "Lock-Token: <" + m.group(1) + ">").status);
        assertEquals(200, request("LOCK", "/a.txt", info, "Depth: 0").status);
    }

    @Test
    public void fileSentByPutComesBackThroughAPlainGet() throws Exception {
        byte[] data = new byte[70000];
        for (int i = 0; i < data.length; i++) {
            // Each byte is i*31 cut to 8 bits, so i = 9 gives 279, stored as 23; a dropped or
            // shifted byte breaks the comparison.
            data[i] = (byte) (i * 31);
        }
        new File(root, "up").mkdir();
        // The encoded space must be decoded, so the file is stored as data file.bin in up.
        assertEquals(201, send(join(head("PUT", "/up/data%20file.bin", data.length), data)).status);

        // A plain JDK client checks that GET returns every byte PUT stored.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/up/data%20file.bin")
                .openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            assertArrayEquals(data, in.readAllBytes());
        }
    }
}

/** Serves a fresh folder as the root, with raw-socket HTTP helpers; shared with WebFileManagerTest. */
abstract class ServerTestBase extends AppTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The temporary root served for the current test; the old values are kept to be restored.
     */
    File root;
    private File oldRoot, oldStart;

    /**
     * JUnit runs AppTestBase.setUpApp first, so the port is saved before this starts the server.
     */
    @Before
    public void serveTempRoot() throws IOException {
        oldRoot = Constants.ROOT;
        oldStart = Constants.START;
        root = tmp.newFolder("root");
        // ROOT and START are shared statics, so both point at the temporary folder until
        // restoreRoot.
        Constants.ROOT = Constants.START = root;
        ServerUtil.startServer(app);
    }

    @After
    public void restoreRoot() {
        Constants.ROOT = oldRoot;
        Constants.START = oldStart;
    }

    /** A reply read to the end of the connection, which the server closes after each response. */
    static final class Reply {
        int status;
        /**
         * Keys are lower-cased on parsing, and header lower-cases its argument, so lookups ignore
         * case.
         */
        final Map<String, String> headers = new HashMap<>();
        byte[] body;

        String header(String name) {
            return headers.get(name.toLowerCase());
        }

        String text() {
            return new String(body, UTF_8);
        }
    }

    /**
     * Stores a user name and the password through PrefUtil.encryptPassword; from then on
     * unauthenticated requests get 401, as the OPTIONS test shows.
     */
    static void protect() {
        prefs().putString(PrefUtil.P_FILE_ACCESS_USERNAME, "alice")
                .putString(PrefUtil.P_FILE_ACCESS_PASSWORD, PrefUtil.encryptPassword("secret")).commit();
    }

    static File write(File f, String content) throws IOException {
        // Creates missing parent folders, so tests can place files at any depth.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(UTF_8));
        return f;
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), UTF_8);
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    /** The request line and headers; a Content-Length is added when length >= 0. */
    static byte[] head(String method, String path, int length, String... headers) {
        // Every request carries a Host header, as HTTP/1.1 requires.
        StringBuilder b = new StringBuilder(method + " " + path + " HTTP/1.1\r\nHost: localhost\r\n");
        for (String h : headers) {
            b.append(h).append("\r\n");
        }
        // Passing -1 leaves out Content-Length, which chunked requests need.
        if (length >= 0) {
            b.append("Content-Length: ").append(length).append("\r\n");
        }
        return b.append("\r\n").toString().getBytes(UTF_8);
    }

    Reply request(String method, String path, String body, String... headers) throws Exception {
        // A null body sends no Content-Length at all, while an empty string sends Content-Length:
        // 0 and a body of "x" sends 1.
        byte[] b = body == null ? new byte[0] : body.getBytes(UTF_8);
        return send(join(head(method, path, body == null ? -1 : b.length, headers), b));
    }

    /** Writes the pieces with a pause between them, so the server reads them apart. */
    Reply send(byte[]... pieces) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(10000);
            for (int i = 0; i < pieces.length; i++) {
                // No wait before the first piece, 300 ms before each later one.
                Thread.sleep(i > 0 ? 300 : 0);
                s.getOutputStream().write(pieces[i]);
                s.getOutputStream().flush();
            }
            // Reads until the server closes the connection; the 10000 ms socket timeout bounds a
            // server that never does.
            byte[] raw = s.getInputStream().readAllBytes();
            // ISO-8859-1 maps each byte to one char, so the index of the blank line is also a byte
            // offset into raw.
            String text = new String(raw, ISO_8859_1);
            int end = text.indexOf("\r\n\r\n");
            String[] lines = text.substring(0, end).split("\r\n");
            Reply r = new Reply();
            // The status is the second token of the status line, so HTTP/1.1 207 Multi-Status
            // gives 207.
            r.status = Integer.parseInt(lines[0].split(" ")[1]);
            for (int i = 1; i < lines.length; i++) {
                int c = lines[i].indexOf(':');
                // Splitting at the first colon keeps later colons in values such as URLs and
                // times.
                r.headers.put(lines[i].substring(0, c).trim().toLowerCase(), lines[i].substring(c + 1).trim());
            }
            // The body starts after the four bytes of the blank line.
            r.body = Arrays.copyOfRange(raw, end + 4, raw.length);
            return r;
        }
    }
}

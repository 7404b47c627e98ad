/*
 * Tests the app's built-in web file manager over real HTTP, sending raw requests through the base
 * class's head, send and request helpers to the server on `port`. Each test first writes files
 * under `root`, then checks both the reply and the files on disk. The tests cover the HTML and XML
 * listings, downloads with conditional headers, multipart uploads split across reads, folder
 * commands and fixed resources. They also cover the password guard switched on by protect(),
 * through a real HTTP client's digest negotiation and through a hand-built digest header sent
 * twice.
 */
package mobi.callavex.discover;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.junit.Test;

/** The browser file manager of the app's server and its digest password, over real HTTP. */
public class WebFileManagerTest extends ServerTestBase {
    /**
     * Builds a GET head with no body (length -1) plus any extra header lines; the Reply exposes
     * status, headers and body.
     */
    private Reply get(String path, String... headers) throws Exception {
        return send(head("GET", path, -1, headers));
    }

    /**
     * Reads the whole stream and closes it, so a bundled asset can be compared byte for byte with
     * what the server returned.
     */
    private byte[] asset(InputStream in) throws IOException {
        try (InputStream i = in) {
            return i.readAllBytes();
        }
    }

    /**
     * The client library answers the server's 401 challenge itself with the given user and
     * password, so the returned status is the final one: 401 when the credentials are refused, 200
     * when they pass.
     */
    private static int status(String user, String password, String url) throws IOException {
        BasicCredentialsProvider credentials = new BasicCredentialsProvider();
        credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, password));
        // plain http only: the TLS classes of httpclient clash with the older ones inside android-all
        BasicHttpClientConnectionManager plain = new BasicHttpClientConnectionManager(RegistryBuilder
                .<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.INSTANCE).build());
        // Try-with-resources closes both the response and the client, releasing the single plain
        // connection after every call.
        try (CloseableHttpClient client = HttpClients.custom().setConnectionManager(plain)
                .setDefaultCredentialsProvider(credentials).build();
             CloseableHttpResponse r = client.execute(new HttpGet(url))) {
            return r.getStatusLine().getStatusCode();
        }
    }

    /**
     * The body always uses Q as its delimiter while the header declares the given boundary, so
     * callers pass Q or the quoted form "Q"; the quoted form shows whether the server strips the
     * quotes.
     */
    private Reply upload(String boundary, String name, String content) throws Exception {
        return request("POST", "/put?dir=/", "--Q\r\nContent-Disposition: form-data; name=\"filedata\"; filename=\""
                + name + "\"\r\n\r\n" + content + "\r\n--Q--\r\n", "Content-Type: multipart/form-data; boundary=" + boundary);
    }

    /**
     * Builds a digest response with qop=auth: HA1 hashes user, realm and password, HA2 hashes
     * method and uri, and the response hashes HA1, the nonce, nc 00000001, cnonce c, qop and HA2.
     * The uri must match the path sent in the request line exactly, or the server's own hash
     * differs.
     */
    private static String digest(String uri, String nonce) {
        String ha1 = DigestUtils.md5Hex("alice:Discover@app.example:secret");
        String response = DigestUtils.md5Hex(ha1 + ":" + nonce + ":00000001:c:auth:" + DigestUtils.md5Hex("GET:" + uri));
        return "Authorization: Digest username=\"alice\", realm=\"Discover@app.example\", nonce=\"" + nonce
                + "\", uri=\"" + uri + "\", qop=auth, nc=00000001, cnonce=\"c\", response=\"" + response + "\"";
    }

    @Test
    public void pagesListTheFolderInHtmlAndXmlSortedAsAsked() throws Exception {
        // A 3-byte file, a 10-byte file and a folder holding one empty file, so the size text, the
        // size sort and the child count can all be checked.
        write(new File(root, "a.txt"), "abc");
        write(new File(root, "b.txt"), "0123456789");
        write(new File(root, "sub/x"), "");

        Reply r = get("/");
        assertEquals(200, r.status);
        // The root path serves the bundled page unchanged.
        assertArrayEquals(asset(app.getAssets().open("Web/FileManager.html")), r.body);

        // /noflash embeds the listing as calls to row(n, name, enc, date, size, isDir). The regex
        // checks that the folder comes first with number 1 and "-" as its size, and that 3 bytes
        // are shown as 3B.
        r = get("/noflash");
        assertTrue(r.text().contains("function row(n, name, enc, date, size, isDir)"));
        assertTrue(r.text(), r.text().matches("(?s).*row\\(1, \"sub\", \"sub\", \"[^\"]+\", \"-\", true\\);.*"
                + "row\\(2, \"a.txt\", \"a.txt\", \"[^\"]+\", \"3B\", false\\);.*row\\(3, \"b.txt\".*"));
        // The folder is echoed with a trailing slash and URL-encoded in the page; a plain or an
        // encoded slash both reach the root.
        r = get("/list?dir=/sub");
        assertTrue(r.text().contains("var dir = \"%2Fsub%2F\""));
        assertTrue(r.text().contains("row(1, \"x\", \"x\""));
        assertTrue(r.text().contains("parentDir = \"%2F\" || \"%2F\"")); // the Up link
        assertTrue(get("/list?dir=%2F").text().contains("row(1, \"sub\""));

        // The XML form is one dir element with a child per entry: folders carry childCount and
        // files carry size.
        r = get("/list?dir=/&format=xml");
        assertEquals("text/xml; charset=utf-8", r.header("Content-Type"));
        assertTrue(r.text(), r.text().matches("<dir path=\"/\" writable=\"true\"><child type=\"dir\" name=\"sub\" "
                + "[^>]*childCount=\"1\"/><child type=\"file\" name=\"a.txt\" [^>]*size=\"3\"[^>]*/>"
                + "<child type=\"file\" name=\"b.txt\".*</dir>"));
        // Sorting by size in descending order still keeps the folder first, then the 10-byte b.txt
        // before the 3-byte a.txt.
        r = get("/list?dir=/&format=xml&sort=size&order=desc");
        assertTrue(r.text(), r.text().matches(".*name=\"sub\".*name=\"b.txt\".*name=\"a.txt\".*"));

        // With the extension preference off, the shown name loses .txt while the encoded name used
        // in links keeps it; the XML listing is not affected.
        prefs().putBoolean(mobi.callavex.discover.utils.PrefUtil.P_SHOW_EXTENSION, false).commit(); // names shown without it
        assertTrue(get("/noflash").text().contains("row(2, \"a\", \"a.txt\""));
        assertTrue(get("/list?dir=/&format=xml").text().contains("name=\"a.txt\""));
    }

    @Test
    public void getAnswersNotModifiedAndOffersAnAttachment() throws Exception {
        // The space checks that %20 is decoded in the query and that the filename is sent back in
        // the + form.
        File f = write(new File(root, "a b.txt"), "hello");
        f.setLastModified(1600000000000L);
        Reply r = get("/get?path=/a%20b.txt");
        assertEquals(200, r.status);
        assertEquals("hello", r.text());
        assertEquals("inline; filename=a+b.txt", r.header("Content-Disposition"));
        // The ETag is the modification time in milliseconds set just above.
        assertEquals("1600000000000", r.header("ETag"));

        // Sending back the server's own Last-Modified gives 304 with no Content-Length, and a weak
        // ETag that matches also gives 304.
        Reply since = get("/get?path=/a%20b.txt", "If-Modified-Since: " + r.header("Last-Modified"));
        assertEquals(304, since.status);
        assertNull(since.header("Content-Length"));
        assertEquals(304, get("/get?path=/a%20b.txt", "If-None-Match: W/\"1600000000000\"").status);
        // An If-None-Match that does not match gives 200 even though the If-Modified-Since alone
        // would give 304, so the ETag check wins.
        assertEquals(200, get("/get?path=/a%20b.txt", "If-None-Match: \"1\"",
                "If-Modified-Since: " + r.header("Last-Modified")).status);

        r = get("/get?path=/a%20b.txt&download=yes");
        assertEquals("attachment; filename=a+b.txt", r.header("Content-Disposition"));
        assertEquals("hello", r.text());
        assertEquals(404, get("/get?path=/none").status);
    }

    @Test
    public void putStoresAMultipartUploadInTheFolder() throws Exception {
        new File(root, "sub").mkdir();
        // The byte values cycle through 0 to 250, so any shift or loss in the stored file breaks
        // the array comparison.
        byte[] data = new byte[40000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i % 251);
        }
        // the pieces end inside boundaries, as reads of a large upload may
        byte[][] body = {("--XyZ\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nhi\r\n-").getBytes(UTF_8),
                "-X".getBytes(UTF_8), join(("yZ\r\nContent-Disposition: form-data; name=\"filedata\"; "
                + "filename=\"C:\\docs\\up.bin\"\r\n\r\n").getBytes(UTF_8), data, "\r\n--X".getBytes(UTF_8)),
                "yZ--\r\n".getBytes(UTF_8)};
        // The Content-Length is the sum of all the pieces, computed before the head is joined onto
        // the first piece.
        body[0] = join(head("POST", "/put?dir=/sub", join(body).length,
                "Content-Type: multipart/form-data; boundary=XyZ"), body[0]);
        // The reply to an upload is the refreshed listing, and the Windows-style path in filename
        // is cut to its last part, up.bin.
        assertTrue(send(body).text().contains("row(1, \"up.bin\""));
        assertArrayEquals(data, Files.readAllBytes(new File(root, "sub/up.bin").toPath()));
        upload("\"Q\"", "q.txt", "quoted boundary");
        assertEquals("quoted boundary", read(new File(root, "q.txt")));
        // Builds the KMP table for CRLF CRLF and checks that a buffer ending in only a partial
        // match reports -1 rather than a hit.
        byte[] headEnd = "\r\n\r\n".getBytes(UTF_8);
        int[] next = new int[headEnd.length + 1];
        mobi.callavex.discover.utils.DiscoverUtil.getKMPNext(next, headEnd, headEnd.length);
        assertEquals(-1, mobi.callavex.discover.utils.DiscoverUtil.kmpMatch("a\r\n\r".getBytes(UTF_8), headEnd, next, 0));
    }

    @Test
    public void folderCommandsChangeTheFiles() throws Exception {
        write(new File(root, "a.txt"), "x");
        // Each folder command replies with the updated listing of dir.
        Reply r = get("/createdir?dir=/&newname=made");
        assertTrue(new File(root, "made").isDirectory());
        assertTrue(r.text().contains("row(1, \"made\""));

        get("/rename?dir=/&oldname=a.txt&newname=b.txt");
        assertFalse(new File(root, "a.txt").exists());
        assertEquals("x", read(new File(root, "b.txt")));
        // The file sits one level above root. A rename whose oldname climbs out with ../ must
        // leave it in place and create nothing in root.
        File out = write(new File(root.getParentFile(), "out.txt"), "o");
        get("/rename?dir=/&oldname=../out.txt&newname=in.txt");
        assertTrue(out.exists());
        assertFalse(new File(root, "in.txt").exists());

        r = get("/delete?path=/b.txt");
        assertFalse(new File(root, "b.txt").exists());
        assertFalse(r.text().contains("b.txt"));
    }

    @Test
    public void fixedResourcesAndInfoAreServed() throws Exception {
        // /web serves files from the Web asset folder by name, and unknown names give 404.
        assertArrayEquals(asset(app.getAssets().open("Web/FileManager.html")), get("/web?path=FileManager.html").body);
        assertEquals(404, get("/web?path=none.html").status);
        assertArrayEquals(asset(app.getAssets().open("Web/favicon.ico")), get("/favicon.ico").body);
        assertFalse(get("/crossdomain.xml").text().contains("allow-access-from")); // no other site may read
        assertArrayEquals(asset(app.getResources().openRawResource(R.raw.filemanager_help)),
                get("/filemanager_help").body);
        // /info is one info element giving a name and the free byte count, ended by CRLF.
        assertTrue(get("/info").text().matches("<info name=\"[^\"]+\" available-bytes=\"\\d+\"/>\r\n"));
    }

    @Test
    public void publicFilesAndHelpAreOpenWhileTheRestAsksForThePassword() throws Exception {
        // After protect(), public/ and the help page stay readable while every other path answers
        // 401.
        write(new File(root, "public/p.txt"), "open");
        write(new File(root, "a.txt"), "closed");
        protect();
        assertEquals("open", get("/get?path=/public/p.txt").text());
        assertEquals(200, get("/filemanager_help").status);
        // Each guarded path gets a Digest challenge and no file content. The ../ path from public/
        // back to a.txt is still refused, so the check applies to the resolved path.
        for (String path : Arrays.asList("/get?path=/a.txt", "/get?path=/public/../a.txt", "/list?dir=/", "/noflash")) {
            Reply r = get(path);
            assertEquals(path, 401, r.status);
            assertTrue(r.header("WWW-Authenticate").startsWith("Digest realm="));
            assertFalse(r.text().contains("closed"));
        }
        // An upload without credentials is refused and writes nothing.
        assertEquals(401, upload("Q", "up.txt", "up").status);
        assertFalse(new File(root, "up.txt").exists());
    }

    @Test
    public void onlyRightDigestCredentialsLetADeleteThrough() throws Exception {
        File f = write(new File(root, "x,1.txt"), "x"); // a comma inside the quoted uri
        protect();
        // The real client follows the challenge against this URL on the loopback port.
        String url = "http://127.0.0.1:" + port + "/delete?path=/x,1.txt";
        assertEquals(401, get("/delete?path=/x,1.txt").status);
        assertTrue(f.exists());
        assertEquals(401, status("alice", "wrong", url));
        assertTrue(f.exists());
        assertEquals(200, status("alice", "secret", url));
        assertFalse(f.exists());

        // a signed request sent once more is refused
        Matcher nonce = Pattern.compile("nonce=\"([^\"]+)\"").matcher(get("/delete?path=/x,1.txt").header("WWW-Authenticate"));
        assertTrue(nonce.find());
        String auth = digest("/delete?path=/x,1.txt", nonce.group(1));
        write(f, "x");
        // The first use succeeds and deletes the file. The identical header sent again gets 401
        // even though the file was written back, so the same nonce and nc are not accepted twice.
        assertEquals(200, get("/delete?path=/x,1.txt", auth).status);
        write(f, "x");
        assertEquals(401, get("/delete?path=/x,1.txt", auth).status);
        assertTrue(f.exists());
    }
}

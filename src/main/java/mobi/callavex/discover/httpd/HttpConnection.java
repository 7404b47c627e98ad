/*
 * Serves one accepted socket on its own daemon thread. run reads the request line, headers and
 * body, then picks a handler from the shared prototype list and feeds it the body through
 * pushData. It then writes the handler's status, headers and stream back through sendResponse. A
 * handler is reused for the next request while it still matches, and it is reset and given the
 * request and context before any body bytes reach it. A handler that needs a password but reports
 * no authentication never sees the body and gets a 401 Digest challenge instead, and any exception
 * ends the loop with a 500.
 */
package mobi.callavex.discover.httpd;

import android.content.Context;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import mobi.callavex.discover.utils.DSData;
import mobi.callavex.discover.utils.DiscoverUtil;

public class HttpConnection implements Runnable {

    private Socket mSocket;

    private Context mContext;

    /**
     * Prototypes shared by every connection; matchUrlHandler hands out copies, so per-request
     * state never lands on these instances.
     */
    private static List<UriHandler> mHandlerList = new ArrayList<UriHandler>();

    /**
     * Handler of this connection, kept across requests for as long as it matches the next one.
     */
    private UriHandler mHandler;

    // Checked in order; the last entry matches anything
    static {
        mHandlerList.add(new ListFileUriHandler());
        mHandlerList.add(new WebResourceUriHandler());
        mHandlerList.add(new GetFileUriHandler());
        mHandlerList.add(new PostUriHandler());
        mHandlerList.add(new CreateDirUriHandler());
        mHandlerList.add(new DeleteUriHandler());
        mHandlerList.add(new RenameUriHandler());
        mHandlerList.add(new InfoUriHandler());
        mHandlerList.add(new WebDavOptionsHandler());
        mHandlerList.add(new WebDavPropfindHandler());
        mHandlerList.add(new WebDavGetHandler());
        mHandlerList.add(new WebDavPutHandler());
        mHandlerList.add(new WebDavMkcolHandler());
        mHandlerList.add(new WebDavDeleteHandler());
        mHandlerList.add(new WebDavCopyMoveHandler());
        mHandlerList.add(new WebDavLockHandler());
        mHandlerList.add(new WebDavUnlockHandler());
        mHandlerList.add(new WebDavProppatchHandler());
        mHandlerList.add(new WebDavHeadHandler());
        mHandlerList.add(new UnknownUriHandler());
    }

    /**
     * The thread starts here, so the connection is already being served when the constructor
     * returns; as a daemon it does not keep the process alive.
     */
    public HttpConnection(Context context, Socket socket) {
        mContext = context;
        mSocket = socket;

        Thread t = new Thread(this);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Reads bytes up to and including a CR LF pair, or up to end of stream, and decodes them with
     * DiscoverUtil.getUTF8String with the line ending still attached; a lone LF does not end the
     * line. At end of stream with nothing read the text is empty, which run answers with a 400.
     */
    private String readLine(InputStream is) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(256);
        int pre = 0, cur = 0;
        do {
            cur = is.read();
            if (cur == -1)
                break;
            buffer.write(cur);

            if (cur == 0x0a && pre == 0x0d)
                break;

            pre = cur;
        } while (true);
        byte[] array = buffer.toByteArray();

        return DiscoverUtil.getUTF8String(array);
    }

    @Override
    public void run() {
        InputStream is = null;

        Thread.currentThread().setName("Http Connection");

        try {
            is = mSocket.getInputStream();
            if (is == null)
                return;

            // One buffer serves all body reads on this connection, and each read takes at most its
            // 32767 bytes.
            byte[] buffer = new byte[32767];

            while (true) {
                HttpRequest request = new HttpRequest();
                int count = 0;

                // Tokens split on whitespace, so the trailing CR LF is dropped: "GET /a?x=1
                // HTTP/1.1\r\n" gives GET, /a?x=1 and HTTP/1.1.
                StringTokenizer st = new StringTokenizer(readLine(is));
                if (!st.hasMoreTokens()) {
                    sendError(HttpConstants.HTTP_BAD_REQUEST, "BAD REQUEST: Syntax error. "
                            + "Usage: GET /example/file.html");
                    break;
                }

                request.setMethod(st.nextToken());

                if (!st.hasMoreTokens()) {
                    sendError(HttpConstants.HTTP_BAD_REQUEST, "BAD REQUEST: Missing URI. "
                            + "Usage: GET /example/file.html");
                    break;
                }

                String uri = st.nextToken();

                // The query is split off before decoding, so an encoded %3F in the path cannot be
                // mistaken for the separator; each parameter is decoded separately in decodeParms.
                int qmi = uri.indexOf('?');
                if (qmi >= 0) {
                    decodeParms(uri.substring(qmi + 1), request);
                    uri = URLDecoder.decode(uri.substring(0, qmi));
                } else {
                    uri = URLDecoder.decode(uri);
                }

                if (URLUtil.isHttpUrl(uri))
                    request.setPath(new URL(uri).getPath());
                else
                    request.setPath(uri);

                // Headers are read only when a version token is present; a two-token request line
                // goes straight to handler selection with no headers.
                if (st.hasMoreTokens()) {
                    String version = st.nextToken();
                    if (!"HTTP/1.1".equals(version)) {
                        sendError(HttpConstants.HTTP_VERSION_NOT_SUPPORTED,
                                "Only Support HTTP 1.1\r\n");
                        break;
                    }

                    String line = readLine(is);

                    // Header lines end at the first blank line, and trim removes the CR LF that
                    // readLine leaves on each one. Only the first colon splits name from value, so
                    // "Host: a:8080" yields the value "a:8080".
                    while (line.trim().length() > 0) {
                        int p = line.indexOf(':');
                        request.addHeader(line.substring(0, p).trim(), line.substring(p + 1).trim());
                        line = readLine(is);
                    }
                }

                // The current handler is kept only if it also matches this request; otherwise a
                // fresh copy is picked.
                if (mHandler == null || !mHandler.match(request)) {
                    mHandler = matchUrlHandler(request);
                }

                // Reset, request and context must all be set before pushData, because the body is
                // streamed to the handler below.
                mHandler.resetForReuse();
                mHandler.setHttpRequest(request);
                mHandler.setContext(mContext);

                // a refused request still has its body read, then gets its 401
                boolean discard = mHandler.isPasswordProtected() && !mHandler.isAuthenticated();

                // getHeader returns an empty string for a missing header, so equalsIgnoreCase runs
                // without a null check.
                String enc = request.getHeader("Transfer-Encoding");

                if (enc.equalsIgnoreCase("Chunked")) {
                    // sb collects raw bytes across reads. n marks where the unpushed part starts,
                    // and pos is the CRLF offset reported by indexOfCRLF for the current size
                    // line.
                    DSData sb = new DSData();

                    while ((count = is.read(buffer)) != -1) {
                        sb.appendBytes(buffer, 0, count);

                        int n = 0;

                        int pos = sb.indexOfCRLF();

                        while (pos != -1) {
                            DSData szData = sb.subData(n, pos - n);

                            int semi = szData.indexOf((byte) ';');

                            String szStr;
                            if (semi == -1)
                                szStr = DiscoverUtil.getUTF8String(szData.getBuffer(), 0, szData
                                        .length());
                            else
                                szStr = DiscoverUtil.getUTF8String(szData.getBuffer(), 0, semi);

                            // The size is hex, and any ";extension" is dropped. For
                            // "5\r\nhello\r\n0\r\n\r\n", pos is 1 and size is 5; the 12 bytes
                            // after the CRLF cover 5+2, so bytes 3 to 7 ("hello") are pushed. n
                            // then becomes 10, the next size line is "0", and reading stops.
                            int size = DiscoverUtil.getInt(16, szStr.trim());

                            // A zero size marks the last chunk; count is set to -1 so both loops
                            // end and the request loop stops after this response.
                            if (size <= 0) {
                                count = -1;
                                break;
                            }

                            // wait for the rest of the chunk and its CRLF
                            if ((sb.length() - pos - 2) < size + 2)
                                break;

                            if (!discard)
                                mHandler.pushData(sb.getBuffer(), pos + 2, size);

                            n = pos + 2 + size + 2;// cr + lf
                            pos = sb.indexOfCRLF(n);
                        }

                        if (count == -1)
                            break;

                        // Called with n, the offset just past the last pushed chunk and its CRLF,
                        // so the next read appends after any partial chunk still waiting.
                        if (n > 0)
                            sb.compact(n);
                    }
                } else {
                    // Without chunking, exactly Content-Length bytes are read in slices of at most
                    // the buffer size. An early end of stream leaves count at -1, which ends the
                    // request loop after this response.
                    int size = DiscoverUtil.getInt(request
                            .getHeader("Content-Length"));
                    if (size > 0) {
                        int left = size;
                        while (left > 0) {
                            count = is.read(buffer, 0, Math.min(left, buffer.length));
                            if (count == -1)
                                break;

                            left -= count;
                            if (!discard)
                                mHandler.pushData(buffer, 0, count);
                        }
                    }
                }

                // a refused request ends with its 401, without running the handler
                if (discard) {
                    // The challenge asks for MD5 Digest with qop auth, using a nonce from
                    // BaseUriHandler.generateNonce.
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put(HttpConstants.HEADER_WWW_AUTHENTICATE,
                            "Digest realm=\"Discover@app.example\", "
                                    + "algorithm=\"MD5\", "
                                    + "qop=\"auth\", "
                                    + "nonce=\""
                                    + BaseUriHandler.generateNonce()
                                    + "\"");
                    headers.put("Cache-Control", "no-cache");

                    sendResponse(HttpConstants.HTTP_NOT_AUTHORIZED,
                            HttpConstants.MIME_HTML, headers,
                            "HTTP Digest: Access denied.\r\n");
                    // The loop ends after the refusal, so this connection serves no further
                    // requests.
                    break;
                }

                // makeResponse runs only after the whole body has been pushed; its status, MIME
                // type, headers and stream are then sent unchanged.
                mHandler.makeResponse();
                sendResponse(mHandler.getResponseStatus(),
                        mHandler.getResponseMimeType(),
                        mHandler.getResponseHeaders(),
                        mHandler.getResponseBody());

                if (count == -1) { // no more data
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure, including a malformed request, is answered with a 500 that carries the
            // exception message; if even that write fails, the error is dropped.
            try {
                sendError(HttpConstants.HTTP_INTERNAL_ERROR,
                        "SERVER INTERNAL ERROR: IOException: " + e.getMessage());
            } catch (Throwable t) {
            }
        } finally {
            // Only the input stream is closed here, because sendResponse closes the output stream.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e("Discover", "Failed to close connection stream");
                }
            }
        }
    }

    /**
     * Walks the prototypes in order and returns a copy of the first one that matches; a null copy
     * falls back to a new UnknownUriHandler.
     */
    private UriHandler matchUrlHandler(HttpRequest request) {
        Iterator<UriHandler> iterator = mHandlerList.iterator();
        while (iterator.hasNext()) {
            UriHandler handler = iterator.next();
            if (handler.match(request)) {
                UriHandler ret = handler.copy();
                if (ret == null)
                    ret = new UnknownUriHandler();
                return ret;
            }
        }

        throw new RuntimeException("Can't find a URL handler, weird!");
    }

    /**
     * Splits on & and decodes each name and value separately. Pairs without = are skipped, names
     * are trimmed, and a repeated name keeps its last value, so "a=1&b&a=2" leaves only a=2.
     */
    private void decodeParms(String parms, HttpRequest request) throws InterruptedException {
        if (parms == null)
            return;

        StringTokenizer st = new StringTokenizer(parms, "&");
        while (st.hasMoreTokens()) {
            String e = st.nextToken();
            int sep = e.indexOf('=');
            if (sep >= 0) {
                request.addParam(URLDecoder.decode(e.substring(0, sep)).trim(), URLDecoder
                        .decode(e.substring(sep + 1)));
            }
        }
    }

    /**
     * Sends a plain-text error with the default headers plus its length.
     */
    private void sendError(String status, String msg) {
        sendResponse(status, HttpConstants.MIME_PLAINTEXT, null, msg);
    }

    /**
     * Content-Length is always set to the UTF-8 byte count, overwriting any value in the map;
     * "HTTP Digest: Access denied.\r\n" gives 29.
     */
    private void sendResponse(String status, String mime, Map<String, String> header, String data) {
        byte[] bytes = DiscoverUtil.getUTF8Bytes(data);
        if (header == null)
            header = new HashMap<String, String>();
        header.put("Content-Length", String.valueOf(bytes.length));
        sendResponse(status, mime, header, new ByteArrayInputStream(bytes));
    }

    /**
     * Writes the status line, Content-Type, the Date and Server defaults, Connection: close and
     * the caller's headers, then copies the stream in 2048-byte blocks. Closing the socket's
     * output stream closes the socket, so each call ends the connection.
     */
    private void sendResponse(String status, String mime, Map<String, String> header, InputStream data) {
        try {
            if (status == null)
                throw new Error("sendResponse(): Status can't be null.");

            OutputStream out = mSocket.getOutputStream();
            PrintWriter pw = new PrintWriter(out);
            pw.print("HTTP/1.1 " + status + " \r\n");

            if (mime != null)
                pw.print("Content-Type: " + mime + "\r\n");

            if (data == null) {
                // a HEAD answer keeps the length its GET would send, and a 304 sends none
                if (!status.startsWith("304") && (header == null || !header.containsKey("Content-Length")))
                    pw.print("Content-Length: 0\r\n");
            } else {
                // A body that comes with no header map is discarded and announced as length 0,
                // since there is no length to send.
                if (header == null) {
                    pw.print("Content-Length: 0\r\n");
                    data.close();
                    data = null;
                } else {
                    String contentLenString = header.get("Content-Length");
                    // A body without a Content-Length is refused with an Error, which the
                    // IOException handler below does not catch.
                    if (contentLenString == null)
                        throw new Error("sendResponse(): no Content-Length is set.");
                }
            }

            // Defaults are written only when the map lacks them, so a caller's Date or Server is
            // never sent twice.
            if (header == null || header.get("Date") == null)
                pw.print("Date: " + DiscoverUtil.formatDate(new Date()) + "\r\n");

            if (header == null || header.get("Server") == null)
                pw.print("Server: DiscoverDAV/1.0/Android\r\n");

            // the connection is closed after every response
            pw.print("Connection: close\r\n");

            if (header != null) {
                Iterator<Map.Entry<String, String>> it = header.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> entry = it.next();
                    String key = entry.getKey();
                    pw.print(key + ": " + entry.getValue() + "\r\n");
                }
            }

            pw.print("\r\n");
            pw.flush();

            if (data != null) {
                byte[] buff = new byte[2048];
                int read = 0;

                // The first pass writes zero bytes because read starts at 0; each later pass
                // writes the block read on the pass before.
                while (read != -1) {
                    out.write(buff, 0, read);
                    read = data.read(buff, 0, 2048);
                }
            }

            out.flush();
            out.close();

            if (data != null)
                data.close();
        } catch (IOException ioe) {
            try {
                // A write failure closes the socket, so the peer sees the connection end.
                mSocket.close();
            } catch (Throwable t) {
            }
        }
    }
}

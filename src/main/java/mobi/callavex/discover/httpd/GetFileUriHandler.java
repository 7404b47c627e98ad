/*
 * Handles GET /get by serving a file under Constants.ROOT as a 200 with a body, a 304 with no
 * body, or a 404. The ETag is the file's last-modified time in milliseconds. If-None-Match, when
 * sent, is compared with that ETag; otherwise If-Modified-Since is compared in whole seconds. A
 * file can be fetched without a password only when its canonical path lies inside the "public"
 * folder.
 */
package mobi.callavex.discover.httpd;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mobi.callavex.discover.Constants;
import mobi.callavex.discover.utils.DiscoverUtil;

public class GetFileUriHandler extends BaseUriHandler {
    @Override
    public boolean isPasswordProtected() {
        // This needs setHttpRequest to have been called and a "path" parameter, which match
        // requires; a path such as "/public/../secret" passes the prefix test but resolves outside
        // the public folder, so it stays protected.
        final String path = mRequest.getParam("path");
        if (!path.toLowerCase().startsWith("/public/")) {
            return true;
        }
        // The folder is built from the path's own leading characters, so a request for "/PUBLIC/a"
        // checks against the folder spelled "/PUBLIC/".
        final File publicDir = new File(Constants.ROOT, path.substring(0, "/public/".length()));
        return !isInside(new File(Constants.ROOT, path), publicDir);
    }

    @Override
    public void makeResponse() {
        final File file = new File(Constants.ROOT, mRequest.getParam("path"));
        if (file.exists() && isInside(file, new File(Constants.ROOT, ""))) {
            final SimpleDateFormat df = newHttpDateFormat();
            final long lastModified = file.lastModified();
            long ifModified = 0;
            final String ifModifiedSince = mRequest.getHeader("If-Modified-Since");
            if (!TextUtils.isEmpty(ifModifiedSince)) {
                try {
                    // A date that cannot be parsed counts as 0, so the file is taken as changed
                    // unless an ETag matches.
                    ifModified = df.parse(ifModifiedSince).getTime();
                } catch (ParseException e) {
                    ifModified = 0;
                    Log.e("Discover", "Can't parse date string: " + ifModifiedSince);
                }
            }

            // The header's date has whole seconds, so the milliseconds of the file's time are
            // left out.
            boolean changed = lastModified / 1000 > ifModified / 1000;
            // With a file time of 5999 ms and a header time of 5000 ms, 5 > 5 is false, so the
            // file counts as unchanged; the ETag is then "5999".
            final String curEtag = String.valueOf(lastModified);
            // If-None-Match, when sent, decides instead of the date. A "*" or a list without
            // curEtag forces a full response.
            if (!changed || mRequest.hasHeader("If-None-Match")) {
                final String ifNoneMatch = mRequest.getHeader("If-None-Match");
                if (!TextUtils.isEmpty(ifNoneMatch)) {
                    if (!"*".equals(ifNoneMatch)) {
                        final List<String> etagList = new ArrayList<String>();
                        // Each entry is lower-cased, trimmed, stripped of a weak "W/" marker and
                        // passed to DiscoverUtil.trim with '"'. With W/"5999", "abc" the list
                        // becomes 5999 and abc; that list holds curEtag, so the reply is a 304.
                        final String[] etags = ifNoneMatch.split(",");
                        for (String s : etags) {
                            String etag = s.toLowerCase().trim();
                            if (etag.startsWith("w/")) {
                                etag = etag.substring(2);
                            }
                            etag = DiscoverUtil.trim(etag, '"');
                            etagList.add(etag);
                        }
                        changed = !etagList.contains(curEtag);
                    } else {
                        changed = true;
                    }
                }
            }
            if (changed) {
                final String filename = file.getName();
                mResponseMimeType = "application/octet-stream";
                mResponseHeaders = makeMapWithKeysAndValues("ETag", curEtag, "Last-Modified", df.format(new Date(lastModified)),
                        "Content-Length", String.valueOf(file.length()));
                // Only the value "yes" asks for a download; any other value, or none, sends the
                // file inline. URLEncoder turns a space in the name into '+'.
                if ("yes".equals(mRequest.getParam("download"))) {
                    appendKeysAndValues(mResponseHeaders, "Content-Disposition",
                            String.format("attachment; filename=%1$s", URLEncoder.encode(filename)));
                } else {
                    appendKeysAndValues(mResponseHeaders, "Content-Disposition",
                            String.format("inline; filename=%1$s", URLEncoder.encode(filename)));
                }
                try {
                    mResponseBody = new FileInputStream(file);
                    mResponseStatus = "200 OK";
                } catch (FileNotFoundException e) {
                    mResponseBody = null;
                    mResponseMimeType = "text/html; charset=utf-8";
                    mResponseStatus = "404 Not Found";
                    mResponseHeaders = null;
                }
            } else {
                mResponseBody = null;
                mResponseMimeType = "text/html; charset=utf-8";
                mResponseStatus = "304 Not Modified";
                // A 304 repeats ETag and Last-Modified but has no body and no Content-Length.
                mResponseHeaders = makeMapWithKeysAndValues("ETag", curEtag, "Last-Modified", df.format(new Date(lastModified)));
            }
        } else {
            mResponseBody = null;
            mResponseMimeType = "text/html; charset=utf-8";
            mResponseStatus = "404 Not Found";
            mResponseHeaders = null;
        }
    }

    @Override
    public boolean match(HttpRequest request) {
        return "GET".equals(request.getMethod()) && "/get".equals(request.getPath()) && request.hasParam("path");
    }

    private static boolean isInside(File file, File base) {
        try {
            final String basePath = base.getCanonicalPath();
            final String filePath = file.getCanonicalPath();
            final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.equals(basePath) || filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
}

/*
 * Serves a file's contents for a GET on any path not claimed by the web UI routes, with support
 * for conditional requests. The file's lastModified milliseconds double as its ETag, so
 * If-Modified-Since and If-None-Match are both judged against that one value. A match answers 304
 * with only ETag and Last-Modified; otherwise the file is streamed with its size and an inline
 * Content-Disposition.
 */
package mobi.callavex.discover.httpd;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mobi.callavex.discover.Constants;
import mobi.callavex.discover.utils.DiscoverUtil;

public class WebDavGetHandler extends BaseUriHandler {

    @Override
    public void makeResponse() {
        // The request path is resolved under Constants.ROOT; a missing file, or one failing
        // isUnderRoot, gets 404.
        File file = new File(Constants.ROOT, mRequest.getPath());
        if (file.exists() && isUnderRoot(file)) {
            SimpleDateFormat df = newHttpDateFormat();

            long lastModified = file.lastModified();
            long ifModified = 0;
            // ifModified stays 0 when the header is absent or can't be parsed, so any file with a
            // positive timestamp counts as modified. The comparison below is in whole seconds: a
            // lastModified of 12345678 against a header giving 12345000 compares 12345 with 12345
            // and yields not modified.
            String ifModifiedSince = mRequest.getHeader("If-Modified-Since");
            if (!TextUtils.isEmpty(ifModifiedSince)) {
                try {
                    ifModified = df.parse(ifModifiedSince).getTime();
                } catch (ParseException e) {
                    ifModified = 0;
                    Log.e("Discover", "Can't parse date string: " + ifModifiedSince);
                }
            }

            // the header's date has whole seconds
            boolean modified = (lastModified / 1000 > ifModified / 1000);
            String curEtag = String.valueOf(lastModified);
            // A non-empty If-None-Match overrides the date result: "*" forces a full response, and
            // any listed tag equal to curEtag gives 304.
            if (!modified || mRequest.hasHeader("If-None-Match")) {
                String ifNoneMatch = mRequest.getHeader("If-None-Match");
                if (!TextUtils.isEmpty(ifNoneMatch)) {
                    if ("*".equals(ifNoneMatch)) {
                        modified = true;
                    } else {
                        List<String> ifNoneMatchList = new ArrayList<String>();
                        String[] subValues = ifNoneMatch.split(",");
                        for (String subValue : subValues) {
                            // Each tag is lowercased and stripped of a weak "w/" prefix and of
                            // quotes; for example, W/"12345678" becomes 12345678, which can equal
                            // curEtag.
                            String etagValue = subValue.toLowerCase().trim();
                            if (etagValue.startsWith("w/")) {
                                etagValue = etagValue.substring(2);
                            }
                            etagValue = DiscoverUtil.trim(etagValue, '"');
                            ifNoneMatchList.add(etagValue);
                        }
                        if (ifNoneMatchList.contains(curEtag)) {
                            modified = false;
                        } else {
                            modified = true;
                        }
                    }
                }
            }

            if (modified) {
                String filename = file.getName();
                mResponseMimeType = "application/octet-stream";
                mResponseHeaders = makeMapWithKeysAndValues(
                        "ETag", curEtag,
                        "Last-Modified", df.format(new Date(lastModified)),
                        "Content-Length", String.valueOf(file.length()),
                        "Content-Disposition", String.format(
                                "inline; filename=%1$s", URLEncoder.encode(filename)));
                // If the file can't be opened after the checks, the response falls back to 404
                // with the headers cleared.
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
                mResponseHeaders = makeMapWithKeysAndValues(
                        "ETag", curEtag,
                        "Last-Modified", df.format(new Date(lastModified)));
            }
        } else {
            mResponseBody = null;
            mResponseHeaders = null;
            mResponseMimeType = "text/html; charset=utf-8";
            mResponseStatus = "404 Not Found";
        }
    }

    /**
     * Any GET except the listed web UI and command paths is treated as a file download; "/" and
     * "/list", for example, are matched by ListFileUriHandler.
     */
    @Override
    public boolean match(HttpRequest request) {
        if ("GET".equals(request.getMethod())) {
            String path = request.getPath();
            if ("/get".equals(path)
                    || "/".equals(path)
                    || "/web".equals(path)
                    || "/list".equals(path)
                    || "/rename".equals(path)
                    || "/delete".equals(path)
                    || "/createdir".equals(path)
                    || "/info".equals(path)
                    || "/noflash".equals(path)
                    || "/filemanager_help".equals(path)
                    || "/crossdomain.xml".equals(path)) {
                return false;
            }
            return true;
        }
        return false;
    }
}

package mobi.callavex.discover.httpd;

import android.content.Intent;
import android.text.TextUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import mobi.callavex.discover.Constants;
import mobi.callavex.discover.utils.DiscoverUtil;

public class WebDavCopyMoveHandler extends BaseUriHandler {
    @Override
    public void makeResponse() {
        boolean bMove = "MOVE".equals(mRequest.getMethod());
        String destination = URLDecoder.decode(mRequest.getHeader("Destination"));
        String dstPath = null;
        if (destination.startsWith("http://")) {
            try {
                URL url = new URL(destination);
                dstPath = url.getPath();
            } catch (MalformedURLException e) {
            }
        } else {
            dstPath = destination;
        }

        mResponseBody = null;
        mResponseHeaders = null;
        mResponseMimeType = "text/xml; charset=utf-8";
        // An empty target, including one from a URL that failed to parse, is refused with 403.
        if (TextUtils.isEmpty(dstPath)) {
            mResponseStatus = "403 Forbidden";
            return;
        }

        File srcFile = new File(Constants.ROOT, mRequest.getPath());
        File dstFile = new File(Constants.ROOT, dstPath);
        // Overwriting is allowed unless the Overwrite header is "F" in either case, so a missing
        // header means true.
        boolean bOverwrite = !"F".equalsIgnoreCase(mRequest.getHeader("Overwrite"));

        // Checks run in this order: a missing or out-of-root source gives 404, the same file or an
        // out-of-root target gives 403, a missing target parent gives 409, and an existing target
        // without overwrite gives 412.
        if (!srcFile.exists() || !isUnderRoot(srcFile)) {
            mResponseStatus = "404 Not Found";
        } else if (DiscoverUtil.isSameFile(srcFile, dstFile) || !isUnderRoot(dstFile)) {
            mResponseStatus = "403 Forbidden";
        } else {
            if (!dstFile.getParentFile().exists()) {
                mResponseStatus = "409 Conflict";
            } else if (dstFile.exists() && !bOverwrite) {
                mResponseStatus = "412 Precondition Failed";
            } else {
                // An existing target is deleted first so renameTo or the copy can take its place;
                // if the delete fails, the request ends with 403.
                if (dstFile.exists()) {
                    if (dstFile.delete()) {
                        Intent intent = new Intent(
                                "mobi.callavex.discover.broadcast.file.did.deleted");
                        intent.putExtra("full_path",
                                dstFile.getAbsolutePath());
                        mContext.sendBroadcast(intent);
                    } else {
                        mResponseStatus = "403 Forbidden";
                        return;
                    }
                }

                boolean bSuccess;
                // MOVE renames in place and COPY goes through DiscoverUtil.copyFile; any failure
                // at this step is reported as 409.
                if (bMove) {
                    bSuccess = srcFile.renameTo(dstFile);
                } else {
                    bSuccess = DiscoverUtil.copyFile(srcFile, dstFile, bOverwrite);
                }
                if (bSuccess) {
                    mResponseStatus = "201 Created";

                    Intent intent = new Intent(
                            "mobi.callavex.discover.broadcast.file.did.created");
                    intent.putExtra("full_path",
                            dstFile.getAbsolutePath());
                    mContext.sendBroadcast(intent);
                } else {
                    mResponseStatus = "409 Conflict";
                }
            }
        }
    }

    @Override
    public boolean match(HttpRequest request) {
        return "COPY".equals(request.getMethod())
                || "MOVE".equals(request.getMethod());
    }
}

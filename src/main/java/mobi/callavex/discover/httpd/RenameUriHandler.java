/*
 * Renames a file within one directory under Constants.ROOT for a GET to "/rename" with dir,
 * oldname and newname parameters, then answers with the directory listing. match requires all
 * three parameters, so makeResponse reads them without checking.
 */
package mobi.callavex.discover.httpd;

import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.io.File;

import mobi.callavex.discover.Constants;
import mobi.callavex.discover.utils.DiscoverUtil;

public class RenameUriHandler extends BaseUriHandler {
    @Override
    public void makeResponse() {
        File dir = new File(Constants.ROOT, mRequest.getParam("dir"));
        File oldName = new File(dir, mRequest.getParam("oldname"));
        File newName = new File(dir, mRequest.getParam("newname"));
        // The rename runs only when both paths pass isUnderRoot, and the change broadcast is sent
        // only if renameTo succeeds; either way the listing is returned with 200.
        if (isUnderRoot(oldName) && isUnderRoot(newName) && oldName.renameTo(newName)) {
            Intent intent = new Intent("mobi.callavex.discover.broadcast.file.name.did.changed");
            intent.putExtra("old_full_path", oldName.getAbsolutePath());
            intent.putExtra("new_full_path", newName.getAbsolutePath());
            mContext.sendBroadcast(intent);
        }
        mResponseMimeType = "text/html; charset=utf-8";
        mResponseStatus = "200 OK";

        byte[] result = DiscoverUtil.listFile(mContext, mRequest);
        mResponseBody = new ByteArrayInputStream(result);
        mResponseHeaders = makeMapWithKeysAndValues("Content-Length",
                String.valueOf(result.length));
    }

    @Override
    public boolean match(HttpRequest request) {
        return "GET".equals(request.getMethod())
                && "/rename".equals(request.getPath())
                && request.hasParam("dir")
                && request.hasParam("newname")
                && request.hasParam("oldname");
    }
}

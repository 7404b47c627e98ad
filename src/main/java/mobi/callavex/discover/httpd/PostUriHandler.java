/*
 * Receives a multipart/form-data POST to "/put" and streams each uploaded file straight to disk
 * under Constants.ROOT as body chunks arrive. The first pushData call runs postDidBegin, which
 * extracts the boundary and builds its KMP table. Each chunk is then appended to mPostCache;
 * scanFile looks for a part header that names a file, and postDidReadData copies part data to
 * mOutputStream until the next boundary appears. Bytes that might be the start of a boundary are
 * held back in the cache between chunks. makeResponse answers with the directory listing, and
 * resetForReuse clears all per-request state.
 */
package mobi.callavex.discover.httpd;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import mobi.callavex.discover.Constants;
import mobi.callavex.discover.utils.DSData;
import mobi.callavex.discover.utils.DiscoverUtil;

public class PostUriHandler extends BaseUriHandler {
    private static final byte[] DOUBLE_CRLF = {0x0D, 0x0A, 0x0D, 0x0A};
    private static int[] CRLF_NEXT = new int[DOUBLE_CRLF.length + 1];

    /**
     * Holds body bytes not yet written or parsed; each consumed prefix is removed with compact.
     */
    private DSData mPostCache;
    private int mPostDataRemaining;
    /**
     * "--" plus the boundary from Content-Type, as UTF-8 bytes; it stays null when the request
     * carried none, and then every chunk is ignored.
     */
    private byte[] mBoundary;
    private int[] mBoundaryNext;
    private boolean mPosting = false;
    private File mUploadingFile;
    private File mUploadingDir;
    private OutputStream mOutputStream;

    // KMP failure table for locating the end of a part's headers
    static {
        DiscoverUtil.getKMPNext(CRLF_NEXT, DOUBLE_CRLF, DOUBLE_CRLF.length);
    }

    @Override
    public void resetForReuse() {
        mPosting = false;
        mBoundary = null;
        mPostCache = null;
        mBoundaryNext = null;
        mUploadingFile = null;
        mUploadingDir = null;
        // Closes a file left open by an upload that ended before its closing boundary, so the
        // handler can be reused.
        if (null != mOutputStream) {
            try {
                mOutputStream.close();
            } catch (IOException e) {
                // ignore
            }
            mOutputStream = null;
        }
        super.resetForReuse();
    }

    @Override
    public boolean isPasswordProtected() {
        return true;
    }

    @Override
    public void makeResponse() {
        // Clearing mPosting makes the next pushData on this instance start a fresh parse through
        // postDidBegin.
        mPosting = false;
        mResponseMimeType = "text/html; charset=utf-8";
        mResponseStatus = "200 OK";
        byte[] result = DiscoverUtil.listFile(mContext, mRequest);
        mResponseBody = new ByteArrayInputStream(result);
        mResponseHeaders = makeMapWithKeysAndValues("Content-Length",
                String.valueOf(result.length));
    }

    @Override
    public boolean match(HttpRequest request) {
        return "POST".equals(request.getMethod())
                && "/put".equals(request.getPath())
                && request.hasParam("dir");
    }

    @Override
    public void pushData(byte[] buffer, int offset, int length) {
        // The first chunk of the body triggers the boundary and target-directory setup.
        if (!mPosting) {
            postDidBegin();
        }
        postDidReadData(buffer, offset, length);
    }

    private void postDidReadData(byte[] buffer, int offset, int length) {
        mPostDataRemaining -= length;

        if (null != mBoundary) {
            mPostCache.appendBytes(buffer, offset, length);
            if (null == mUploadingFile) {
                scanFile();
            }

            // The loop can finish several files in one chunk: after each boundary the next part
            // header is scanned, and if it opens another file, writing continues from the same
            // cache.
            while (null != mOutputStream && mPostCache.length() > 0) {
                int match = DiscoverUtil.kmpMatch(mPostCache, mBoundary, mBoundaryNext, 0);
                // With no boundary in the cache, everything except the last boundary length plus
                // one bytes is written. For example, with "--abc" (5 bytes) and 100 cached bytes,
                // 94 are written and compact(94) keeps a 6-byte tail for the next chunk to
                // complete.
                if (match == -1) {
                    // keep a tail that may be the start of the CRLF and boundary ending the file
                    int write = Math.max(0, mPostCache.length() - mBoundary.length - 1);
                    try {
                        mOutputStream.write(mPostCache.getBuffer(), 0, write);
                    } catch (IOException e) {
                        Log.e("Discover", "Failed to write data: " + e.getLocalizedMessage());
                    }
                    mPostCache.compact(write);
                    break;
                } else {
                    // match is where the boundary starts, so the file gets only the bytes before
                    // the CRLF in front of it; the stream is closed in finally even if the write
                    // fails.
                    try {
                        // Excluding the CRLF that precedes the boundary
                        mOutputStream.write(mPostCache.getBuffer(), 0, match - 2);
                    } catch (IOException e) {
                        Log.e("Discover", "Failed to write data: " + e.getLocalizedMessage());
                    } finally {
                        try {
                            mOutputStream.close();
                        } catch (IOException e) {
                            // NOP
                        }
                        mOutputStream = null;
                    }
                    // Dropping only up to the boundary start leaves the boundary in the cache, so
                    // scanFile finds it at offset 0 and reads the next part's header.
                    mPostCache.compact(match);

                    // Receivers get the absolute path of each completed file.
                    Intent intent = new Intent("mobi.callavex.discover.broadcast.file.did.uploaded");
                    intent.putExtra("full_path", mUploadingFile.getAbsolutePath());
                    mContext.sendBroadcast(intent);

                    mUploadingFile = null;
                    scanFile();
                }
            }
        }
    }

    /**
     * Looks for a boundary followed by a complete header block and opens the target file when that
     * header describes an upload. Parts that are not uploads are skipped one header at a time
     * until a file is opened or the data runs out.
     */
    private void scanFile() {
        int match = DiscoverUtil.kmpMatch(mPostCache, mBoundary, mBoundaryNext, 0);
        // With no boundary, only the last boundary length minus one bytes are kept. For example, a
        // 5-byte boundary and 100 cached bytes give compact(96), leaving 4 bytes that could still
        // grow into a boundary.
        if (match == -1) {
            // keep a tail that may be the start of a boundary
            mPostCache.compact(Math.max(0, mPostCache.length() - mBoundary.length + 1));
        }
        while (match != -1 && null == mUploadingFile) {
            int crlf = DiscoverUtil.kmpMatch(
                    mPostCache, DOUBLE_CRLF, CRLF_NEXT, match);
            // An incomplete header block stops the scan; the cache keeps it, and the next chunk
            // retries because mUploadingFile is still null.
            if (crlf == -1) {
                break;
            }

            // The header text runs from the boundary to the blank line, so its first line is the
            // boundary itself and the later lines are part headers.
            String header = DiscoverUtil.getUTF8String(
                    mPostCache.getBuffer(), match, crlf - match);
            String[] lines = header.split("\r\n");
            String dispName = null;
            String fileName = null;
            for (String line : lines) {
                if (line.indexOf("Content-Disposition:") != -1) {
                    String[] params = line.split(";");
                    for (String param : params) {
                        String[] keyValue = param.split("=");
                        if (keyValue.length == 2) {
                            String key = keyValue[0].trim();
                            if ("filename".equalsIgnoreCase(key)) {
                                String value = keyValue[1].trim();
                                fileName = DiscoverUtil.trim(value, '"');
                                // Only the last path segment of the client's filename is kept; for
                                // example, "C:\docs\a.txt" becomes "a.txt".
                                int index = Math.max(fileName.lastIndexOf('\\'),
                                        fileName.lastIndexOf('/'));
                                if (index != -1) {
                                    fileName = fileName.substring(index + 1);
                                }
                            } else if ("name".equalsIgnoreCase(key)) {
                                String value = keyValue[1].trim();
                                dispName = DiscoverUtil.trim(value, '"');
                            }
                        }
                    }
                }
            }

            // Only a part named "filedata" that also has a filename is written. A file that can't
            // be opened, or that resolves outside the root, leaves mUploadingFile null, so that
            // part's data is never written.
            if (null != fileName && null != dispName && "filedata".equalsIgnoreCase(dispName)) {
                mUploadingFile = new File(mUploadingDir, fileName);
                if (isInsideRoot(mUploadingFile)) {
                    try {
                        mOutputStream = new FileOutputStream(mUploadingFile);
                    } catch (FileNotFoundException e) {
                    }
                }
                if (null == mOutputStream) {
                    mUploadingFile = null;
                }
            }
            // Removes the boundary and the header block so the cache starts at the part's data.
            mPostCache.compact(crlf + DOUBLE_CRLF.length);

            if (null == mUploadingFile) {
                match = DiscoverUtil.kmpMatch(mPostCache, mBoundary, mBoundaryNext, 0);
            }
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links; the trailing separator
     * keeps a sibling such as "/root2/x" from passing as inside "/root".
     */
    private static boolean isInsideRoot(File file) {
        try {
            String root = new File(Constants.ROOT, ".").getCanonicalPath();
            if (!root.endsWith(File.separator)) {
                root = root + File.separator;
            }
            return file.getCanonicalPath().startsWith(root);
        } catch (IOException e) {
            return false;
        }
    }

    private void postDidBegin() {
        mPosting = true;
        mPostCache = new DSData();
        String contentType = mRequest.getHeader("Content-Type");
        if (!TextUtils.isEmpty(contentType)) {
            int index = contentType.indexOf("boundary=");
            if (index != -1) {
                // The value ends at the next ';' or at the end of the header. For example,
                // multipart/form-data; boundary="xyz" gives "--xyz", the form in which it appears
                // in the body.
                int semiIndex = contentType.indexOf(';', index + "boundary=".length());
                String boundaryValue;
                if (semiIndex == -1) {
                    boundaryValue = contentType.substring(index + "boundary=".length());
                } else {
                    boundaryValue = contentType.substring(
                            index + "boundary=".length(), semiIndex);
                }
                boundaryValue = boundaryValue.trim();
                boundaryValue = DiscoverUtil.trim(boundaryValue, '"');
                boundaryValue = "--" + boundaryValue;
                mBoundary = DiscoverUtil.getUTF8Bytes(boundaryValue);
            }
        }

        if (null != mBoundary) {
            mBoundaryNext = new int[mBoundary.length + 1];
            DiscoverUtil.getKMPNext(mBoundaryNext, mBoundary, mBoundary.length);
            // Uploads go to the dir parameter resolved under Constants.ROOT.
            mUploadingDir = new File(Constants.ROOT, mRequest.getParam("dir"));
        }
        mPostDataRemaining = DiscoverUtil.getInt(mRequest.getHeader("Content-Length"));
    }
}

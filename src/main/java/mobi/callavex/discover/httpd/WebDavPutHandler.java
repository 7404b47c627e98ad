package mobi.callavex.discover.httpd;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import mobi.callavex.discover.Constants;
import mobi.callavex.discover.utils.DiscoverUtil;

/**
 * The webdav 'PUT' command. The webdav client will call the command to upload
 * file to the device.
 */
public class WebDavPutHandler extends BaseUriHandler {

	// whether the put method starts to call. 
	private boolean mPutting = false;
	// the number of bytes of the uploading file still expected.
	private int mDataRemaining = 0;
	// the uploading file
	private File mUploadingFile;
	// whether the file existed before the body was written to it
	private boolean mExisted;
	// the output stream used to write out to the uploading file.
	private OutputStream mOutputStream;

	/**
	 * Clears all upload state so this instance can serve another request, and closes a stream left
	 * open by an upload that stopped before Content-Length bytes arrived.
	 */
	@Override
	public void resetForReuse() {
		mPutting = false;
		mDataRemaining = 0;
		mUploadingFile = null;
		if (mOutputStream != null) {
			try {
				mOutputStream.close();
			} catch (IOException e) {
			}
			mOutputStream = null;
		}
		super.resetForReuse();
	}

	/**
	 * If the file doesn't exist yet, creates it and returns status code 201,
	 * otherwise returns status code 200. A file that can't be written gets 409
	 * without its folder, else 403.
	 */
	@Override
	public void makeResponse() {
		if (mOutputStream != null) {
			mDataRemaining = 0;
			putDidReadData(new byte[0], 0, 0);
		}
		// A null result means the path resolves outside the root. The request is then refused and
		// no file is created.
		File file = resolveFile(mRequest.getPath());
		if (file == null) {
			mResponseStatus = "403 Forbidden";
			mResponseMimeType = "text/xml; charset=utf-8";
			mResponseBody = null;
			mResponseHeaders = null;
			return;
		}
		// The body already created the file, so its earlier existence was noted then. An existing
		// file reports 200 and a new one 201.
		boolean bExist = mPutting ? mExisted : file.exists();
		mResponseStatus = bExist ? "200 OK" : "201 Created";
		// A body falls short of its length only when its file could not be opened or written.
		boolean bFailed = mPutting && mDataRemaining > 0;
		if (!bExist && !bFailed) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				bFailed = true;
			}
		}
		if (bFailed) {
			// no folder to hold the file, or no right to write it
			mResponseStatus = file.getParentFile().isDirectory() ? "403 Forbidden" : "409 Conflict";
		}
		mResponseMimeType = "text/xml; charset=utf-8";
		mResponseBody = null;
		mResponseHeaders = null;
	}

	/**
	 * Returns true if the request's method is "PUT".
	 */
	@Override
	public boolean match(HttpRequest request) {
		return "PUT".equals(request.getMethod());
	}

	/**
	 * Upload the file's data to local.
	 */
	@Override
	public void pushData(byte[] buf, int start, int length) {
		// The first chunk of a request opens the target file. Later chunks go to the same stream.
		if (!mPutting) {
			putDidBegin();
		}
		putDidReadData(buf, start, length);
	}

	/**
	 * Start to put the data.
	 */
	private void putDidBegin() {
		mPutting = true;
		String contentLength = mRequest.getHeader("Content-Length");
		// This byte count decides when the upload is finished. A chunked body has none and
		// finishes in makeResponse, when the request ends.
		mDataRemaining = mRequest.hasHeader("Content-Length") ? DiscoverUtil.getInt(contentLength)
				: Integer.MAX_VALUE;
		mUploadingFile = resolveFile(mRequest.getPath());
		mExisted = mUploadingFile != null && mUploadingFile.exists();
		if (mUploadingFile != null) {
			try {
				// Opening a FileOutputStream truncates an existing file, so a PUT replaces the
				// whole content.
				mOutputStream = new FileOutputStream(mUploadingFile);
			} catch (FileNotFoundException e) {
			}
		}
		// Without a stream, every later chunk is ignored and no broadcast is sent.
		if (mOutputStream == null) {
			mUploadingFile = null;
		}
	}

	/**
	 * Resolves the request path against the root folder, returning null if
	 * the result lies outside of the root folder.
	 */
	private static File resolveFile(String path) {
		// Canonical paths collapse "..". With a root of /r, the path /a/../../x becomes /x and is
		// rejected.
		File file = new File(Constants.ROOT, path);
		try {
			String base = new File(Constants.ROOT, "").getCanonicalPath();
			String target = file.getCanonicalPath();
			// The trailing separator stops a sibling such as /r2/x from matching the root /r.
			String prefix = base.endsWith(File.separator) ? base : base
					+ File.separator;
			if (target.equals(base) || target.startsWith(prefix)) {
				return file;
			}
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * One of data segments handler.
	 * 
	 * @param buf
	 *            the data buffer
	 * @param start
	 *            the position to start.
	 * @param length
	 *            the length of the specified data.
	 */
	private void putDidReadData(byte[] buf, int start, int length) {
		if (mOutputStream != null) {
			try {
				mOutputStream.write(buf, start, length);
				mDataRemaining -= length;
				// Using <= also finishes when the last chunk overshoots the declared length.
				if (mDataRemaining <= 0) {
					try {
						mOutputStream.close();
					} catch (IOException e) {
					}
					mOutputStream = null;
					// broadcast that the uploading file is complete.
					Intent intent = new Intent("mobi.callavex.discover.broadcast.file.did.uploaded");
					intent.putExtra("full_path",
							mUploadingFile.getAbsolutePath());
					mContext.sendBroadcast(intent);
					mUploadingFile = null;
				}
			} catch (IOException e) {
				// On a write error the partial file is closed and deleted.
				try {
					mOutputStream.close();
				} catch (IOException e1) {
				}
				mOutputStream = null;
				// delete the file if uploading failed.
				mUploadingFile.delete();
				mUploadingFile = null;
			}
		}
	}
}

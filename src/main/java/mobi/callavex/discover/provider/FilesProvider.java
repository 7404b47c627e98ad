/*
 * Serves files to other apps through the "discover_files" authority and keeps a small SQLite table
 * of display names and sizes. openFile reads the first path segment to choose between two sources.
 * One is an absolute file path on the device. The other is an app asset, which is first copied
 * into a cache directory so that a descriptor can be opened on it. insert, query and delete work
 * on the table alone, and query and delete pick rows whose display name matches the URI's last
 * segment.
 */
package mobi.callavex.discover.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import mobi.callavex.discover.Constants;
import mobi.callavex.discover.utils.DiscoverUtil;

public class FilesProvider extends ContentProvider {

	private static final String AUTHORITY = "discover_files";

	/**
	 * Values of pathType, chosen in openFile from the first URI segment.
	 */
	public static final int ABS_PATH = 1;

	public static final int ASSET_PATH = 2;

	private static final String COL_ID = "_id";

	private static final String TABLE_FILES = "files";

	private static final String DB_NAME = "discover_files.db";

	private SQLiteOpenHelper mOpenHelper;

	public static String makeAbsUri(String absPath) {
		return "content://" + AUTHORITY + "/abs/path" + absPath;
	}

	private class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DB_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// size defaults to 0 and the display name to "", so ContentValues that lack either
			// still insert.
			db.execSQL("CREATE TABLE " + TABLE_FILES + " (" + COL_ID + " INTEGER PRIMARY KEY autoincrement,"
					+ OpenableColumns.DISPLAY_NAME + " VARCHAR NOT NULL DEFAULT \"\"," + OpenableColumns.SIZE
					+ " INTEGER NOT NULL DEFAULT 0" + ")");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_FILES);
			onCreate(db);
		}
	}

	@Override
	public String getType(Uri uri) {
		List<String> segments = uri.getPathSegments();
		// Only the last segment, lower-cased, decides the type, so every URI form of this provider
		// is typed by its file name alone.
		String filename = segments.get(segments.size() - 1).toLowerCase();
		return DiscoverUtil.getMimeType(filename);
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) {
		ParcelFileDescriptor pfd = null;
		List<String> segments = uri.getPathSegments();
		StringBuilder sb = new StringBuilder();
		int segmentSize = segments.size();
		int pathType = 0;
		// The first two segments are the scheme and a marker (e.g. "abs/path"), the rest is the file path
		for (int i = 2; i < segmentSize; i++) {
			sb.append(segments.get(i));
			sb.append(File.separatorChar);
		}
		// Drops the separator the loop left after the last segment; with fewer than three segments
		// nothing was appended, the path stays empty and null is returned.
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		String path = sb.toString();
		if (TextUtils.isEmpty(path)) {
			return pfd;
		}
		// Segment 0 names the kind of path and is compared without regard to case; segment 1 is
		// never read, so any marker works there.
		String type = segments.get(0);
		if ("abs".equalsIgnoreCase(type)) {
			pathType = ABS_PATH;
		} else if ("asset".equalsIgnoreCase(type)) {
			pathType = ASSET_PATH;
		} else {
			return pfd;
		}
		InputStream input = null;
		FileOutputStream output = null;
		File partial = null;
		try {
			switch (pathType) {
			case ABS_PATH:
				// The segments lost the leading slash, so it is put back: [abs, path, sdcard,
				// a.pdf] ends up as /sdcard/a.pdf.
				path = File.separatorChar + path;
				File file = new File(path);
				try {
					int fileMode = ParcelFileDescriptor.MODE_READ_ONLY;
					// Only "rw", in any case, opens the file writable; every other mode string,
					// "w" included, opens it read-only.
					if (mode.equalsIgnoreCase("rw")) {
						fileMode = ParcelFileDescriptor.MODE_READ_WRITE;
					}
					pfd = ParcelFileDescriptor.open(file, fileMode);
				} catch (FileNotFoundException e) {
					// A missing file is logged and leaves pfd null, and null is what the method
					// returns.
					if (e.getLocalizedMessage() != null) {
						Log.e("Discover", e.getLocalizedMessage());
					}
				}
				break;
			case ASSET_PATH:
				// Assets are copied to a temporary file so they can be opened as a descriptor
				file = new File(Constants.HELP_TMP_ROOT, DiscoverUtil.lastPathComponent(path));
				// An existing cache file is reused as it is, so an asset is copied only once for
				// each cache file name.
				if (!file.exists()) {
					file.getParentFile().mkdirs();
					// partial marks the file as unfinished until the copy completes, so the
					// finally block can remove it after a failure.
					partial = file;
					output = new FileOutputStream(file);
					input = getContext().getAssets().open(path);
					byte[] buf = new byte[2048];
					int r = 0;
					// The first pass writes zero bytes because r starts at 0; after that, each
					// block that is read gets written before the next read, and a read of -1 ends
					// the loop.
					while (r != -1) {
						output.write(buf, 0, r);
						r = input.read(buf);
					}
					output.close();
					input.close();
					// Clearing these keeps the finally block from closing the streams twice and
					// from deleting the finished file.
					input = null;
					output = null;
					partial = null;
				}
				int fileMode = ParcelFileDescriptor.MODE_READ_ONLY;
				if (mode.equalsIgnoreCase("rw")) {
					fileMode = ParcelFileDescriptor.MODE_READ_WRITE;
				}
				pfd = ParcelFileDescriptor.open(file, fileMode);
				break;
			default:
				return null;
			}
		} catch (IOException e) {
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
				}
			}
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
			// A cache file left half written would be served as it is from then on
			if (partial != null) {
				partial.delete();
			}
		}
		// An IOException while copying or opening an asset is swallowed above, so the caller gets
		// null.
		return pfd;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		long rowId = db.insert(TABLE_FILES, null, initialValues);

		if (rowId == -1) {
			return null;
		}

		return Uri.parse("content://" + AUTHORITY + "/id/" + rowId);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] columns;

		if (projection == null) {
			// With no projection, the display name and size columns are returned.
			columns = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
		} else {
			columns = projection;
		}

		String name = uri.getLastPathSegment();
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();

		StringBuilder buf = new StringBuilder();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// Rows are picked by a display name equal to the last segment, escaped as a literal; the
		// builder ANDs the caller's selection onto this condition.
		qb.appendWhere(buf.append(OpenableColumns.DISPLAY_NAME + "= " + DatabaseUtils.sqlEscapeString(name)));
		qb.setTables(TABLE_FILES);

		return qb.query(db, columns, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Always 0; no row is ever changed.
		return 0;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		String name = uri.getLastPathSegment();
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		// Removes every row whose display name equals the last segment; the where and whereArgs
		// passed in are ignored.
		return db.delete(TABLE_FILES, OpenableColumns.DISPLAY_NAME + " = " + DatabaseUtils.sqlEscapeString(name), null);
	}
}

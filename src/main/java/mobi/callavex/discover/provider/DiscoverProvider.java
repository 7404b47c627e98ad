package mobi.callavex.discover.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class DiscoverProvider extends ContentProvider {
	private static final String AUTHORITY = "discover";
	/**
	 * Filled by the static block at the end of the class; a URI that matches neither pattern falls
	 * to the default branch of every switch below.
	 */
	private static final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	/**
	 * Base URI for the whole table; item URIs extend it with "uuid/<uuid>", as insert does.
	 */
	public static final Uri ENTITY_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + DiscoverProvider.TABLE_ENTITY);
	private static final int CODE_ENTITIES = 1;
	private static final int CODE_ENTITY_UUID = 2;

	public static final String COL_UUID = "uuid";
	public static final String COL_NAME = "name";
	public static final String COL_DESCRIPTION = "description";
	public static final String COL_OWNER = "owner";
	public static final String COL_VERSION = "version";
	public static final String COL_PLATFORM = "platform";
	public static final String COL_BRAND = "brand";
	public static final String COL_URL = "url";
	public static final String COL_USERNAME = "username";
	public static final String COL_PASSWORD = "password";
	public static final String COL_PROPERTY = "property";
	public static final String COL_ICON = "icon";

	private static final String DB_NAME = "discover.db";
	private static final String TABLE_ENTITY = "entity";
	private SQLiteOpenHelper mOpenHelper;

	private class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DB_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Every column but uuid is NOT NULL with an empty-string default, so an insert that
			// leaves a column out stores "" rather than failing; icon is a BLOB with the same
			// empty default.
			db.execSQL("CREATE TABLE " + TABLE_ENTITY + " (" + COL_UUID + " VARCHAR PRIMARY KEY," + COL_NAME
					+ " VARCHAR NOT NULL DEFAULT \"\"," + COL_URL + " VARCHAR NOT NULL DEFAULT \"\"," + COL_BRAND
					+ " VARCHAR NOT NULL DEFAULT \"\"," + COL_PLATFORM + " VARCHAR NOT NULL DEFAULT \"\"," + COL_VERSION
					+ " VARCHAR NOT NULL DEFAULT \"\"," + COL_OWNER + " VARCHAR NOT NULL DEFAULT \"\"," + COL_DESCRIPTION
					+ " VARCHAR NOT NULL DEFAULT \"\"," + COL_USERNAME + " VARCHAR NOT NULL DEFAULT \"\"," + COL_PASSWORD
					+ " VARCHAR NOT NULL DEFAULT \"\"," + COL_PROPERTY + " VARCHAR NOT NULL DEFAULT \"\"," + COL_ICON
					+ " BLOB NOT NULL DEFAULT \"\"" + ")");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change discards all stored entities and recreates an empty table; no
			// rows are migrated.
			db.execSQL("DROP TABLE IF EXISTS entity");
			onCreate(db);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int result = 0;
		StringBuilder buf = new StringBuilder();
		switch (mUriMatcher.match(uri)) {
		case CODE_ENTITIES:
			result = db.delete(TABLE_ENTITY, selection, selectionArgs);
			break;
		case CODE_ENTITY_UUID:
			buf.append(COL_UUID);
			buf.append(" = ");
			// Escaping puts the uuid in as a literal instead of a ? placeholder, so selectionArgs
			// still line up with the placeholders of the caller's selection alone.
			buf.append(DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)));
			if (!TextUtils.isEmpty(selection)) {
				buf.append(" AND (");
				buf.append(selection);
				buf.append(')');
			}
			result = db.delete(TABLE_ENTITY, buf.toString(), selectionArgs);
			break;
		// An unmatched URI deletes nothing and returns 0.
		default:
			Log.e("Discover", "Unknown URI: " + uri);
			break;
		}
		return result;
	}

	@Override
	public String getType(Uri uri) {
		String s = null;
		switch (mUriMatcher.match(uri)) {
		case CODE_ENTITIES:
			// Directory type for the table URI, item type for a single-uuid URI; an unmatched URI
			// gets null.
			s = "vnd.android.cursor.dir/discover." + TABLE_ENTITY;
			break;
		case CODE_ENTITY_UUID:
			s = "vnd.android.cursor.item/discover." + TABLE_ENTITY;
			break;
		default:
			Log.e("Discover", "Unknown URI: " + uri);
			s = null;
			break;
		}
		return s;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long rowId = -1;
		Uri insertedUri = null;

		// Only the table URI accepts inserts; any other URI leaves rowId at -1, so null is
		// returned and both errors are logged.
		switch (mUriMatcher.match(uri)) {
		case CODE_ENTITIES:
			rowId = db.insert(TABLE_ENTITY, null, values);
			// The item URIs name an entity by its uuid, never by its row number
			insertedUri = Uri.withAppendedPath(Uri.withAppendedPath(ENTITY_CONTENT_URI, "uuid"),
					values.getAsString(COL_UUID));
			break;
		default:
			Log.e("Discover", "Unsupported URI: " + uri);
			break;
		}

		// SQLiteDatabase.insert returns -1 on failure, for example when a duplicate uuid breaks
		// the primary key, so no URI is handed back for a row that was not written.
		if (rowId == -1) {
			Log.e("Discover", "Insert row failed: " + uri);
			insertedUri = null;
		}

		return insertedUri;
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (mUriMatcher.match(uri)) {
		case CODE_ENTITIES:
			qb.setTables(TABLE_ENTITY);
			break;
		case CODE_ENTITY_UUID:
			qb.setTables(TABLE_ENTITY);
			// The query builder joins this condition to the caller's selection with AND, so a
			// selection can only narrow the result within the one uuid.
			qb.appendWhere(COL_UUID + " = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)));
			break;
		default:
			Log.e("Discover", "Unknown URI: " + uri);
			// Unmatched URIs get null rather than an empty cursor.
			return null;
		}
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int result = 0;
		StringBuilder buf = new StringBuilder();

		switch (mUriMatcher.match(uri)) {
		case CODE_ENTITIES:
			result = db.update(TABLE_ENTITY, values, selection, selectionArgs);
			break;
		case CODE_ENTITY_UUID:
			buf.append(COL_UUID);
			buf.append(" = ");
			// Builds the same uuid clause as delete, with the same reason for escaping instead of
			// a placeholder.
			buf.append(DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)));
			if (!TextUtils.isEmpty(selection)) {
				buf.append(" AND (");
				buf.append(selection);
				buf.append(')');
			}
			result = db.update(TABLE_ENTITY, values, buf.toString(), selectionArgs);
			break;
		default:
			Log.e("Discover", "Unknown URI: " + uri);
			break;
		}

		// Zero covers both an unknown URI and a selection that matched no row; either way the only
		// effect is a log entry, and the 0 is still returned.
		if (result == 0) {
			Log.e("Discover", "Update row failed: " + uri);
		}

		return result;
	}

	static {
		// The item pattern needs the literal segment "uuid" before the key, which matches the URIs
		// that insert builds.
		mUriMatcher.addURI(AUTHORITY, TABLE_ENTITY, CODE_ENTITIES);
		mUriMatcher.addURI(AUTHORITY, TABLE_ENTITY + "/uuid/*", CODE_ENTITY_UUID);
	}
}

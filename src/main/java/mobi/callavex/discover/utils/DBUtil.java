/*
 * Reads and writes entity records and attachment records through the app's content providers,
 * turning cursor rows into EntityNode objects and back. Every entity read asks for the same eleven
 * columns in a fixed order and copies them by position. On the way in, the password column is
 * decrypted with PrefUtil.decryptPassword and the property column is parsed into the node's flag
 * BitSet. Writes run the other way, encrypting with PrefUtil.encryptPassword and storing the flags
 * from getFlagString, so a record written by addEntity reads back with the same values. Single
 * records are addressed by appending "uuid" and then the uuid as two path segments to the entity
 * URI.
 */
package mobi.callavex.discover.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import mobi.callavex.discover.provider.DiscoverProvider;
import mobi.callavex.discover.provider.FilesProvider;
import mobi.callavex.discover.ui.models.EntityNode;
import mobi.callavex.discover.ui.models.Node;

public class DBUtil {
    /**
     * Returns every entity row as a node, in the order the provider's cursor yields them; an empty
     * table or a null cursor gives an empty list, never null.
     */
    public static List<EntityNode> getAllEntities(Context context) {
        List<EntityNode> ret = new ArrayList<EntityNode>();
        // The getString indices below follow this array's order, so adding or moving a column here
        // means renumbering every read in the loop.
        String[] projection = new String[] {"uuid", "name", "url", "brand",
                "platform", "version", "owner", "description",
                "username", "password", "property"};
        Cursor cursor = context.getContentResolver().query(
                DiscoverProvider.ENTITY_CONTENT_URI, projection, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            boolean ok = cursor.moveToFirst();
            while(ok) {
                EntityNode entity = Node.newEntityNode();
                entity.uuid = cursor.getString(0);
                entity.name = cursor.getString(1);
                entity.url = cursor.getString(2);
                entity.brand = cursor.getString(3);
                entity.platform = cursor.getString(4);
                entity.version = cursor.getString(5);
                entity.owner = cursor.getString(6);
                entity.description = cursor.getString(7);
                entity.username = cursor.getString(8);
                // Stored passwords are encrypted text; decryptPassword gives "" when the value is
                // empty or cannot be decoded, so a node never gets a null password from here.
                entity.password = PrefUtil.decryptPassword(cursor.getString(9));
                entity.setFlags(DiscoverUtil.bitSetFromString(cursor.getString(10)));

                ret.add(entity);
                ok = cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return ret;
    }

    /**
     * Uses the same row mapping as getAllEntities, but keeps only entities whose property flags
     * have BIT_SUPPORT_PUBLIC_FOLDER set.
     */
    public static List<EntityNode> getAllEntitiesWithPublicFolderSupport(Context context) {
        List<EntityNode> ret = new ArrayList<EntityNode>();
        String[] projection = new String[] {"uuid", "name", "url", "brand",
                "platform", "version", "owner", "description",
                "username", "password", "property"};
        Cursor cursor = context.getContentResolver().query(
                DiscoverProvider.ENTITY_CONTENT_URI, projection, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            BitSet prop;
            boolean ok = cursor.moveToFirst();
            while(ok) {
                // The flags are parsed first so that rows without the bit are skipped before any
                // node is built; the parsed BitSet is then reused for setFlags.
                prop = DiscoverUtil.bitSetFromString(cursor.getString(10));
                if (prop.get(EntityNode.BIT_SUPPORT_PUBLIC_FOLDER)){
                    EntityNode entity = Node.newEntityNode();
                    entity.uuid = cursor.getString(0);
                    entity.name = cursor.getString(1);
                    entity.url = cursor.getString(2);
                    entity.brand = cursor.getString(3);
                    entity.platform = cursor.getString(4);
                    entity.version = cursor.getString(5);
                    entity.owner = cursor.getString(6);
                    entity.description = cursor.getString(7);
                    entity.username = cursor.getString(8);
                    entity.password = PrefUtil.decryptPassword(cursor.getString(9));
                    entity.setFlags(prop);
                    ret.add(entity);
                }
                ok = cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return ret;
    }


    /**
     * True only when the provider returns a cursor with at least one row, and a null cursor counts
     * as no entities. Only the uuid column is requested because just the row count matters.
     */
    public static boolean hasEntity(Context context) {
        boolean ret = false;
        String[] projection = new String[] {"uuid"};
        Cursor cursor = context.getContentResolver().query(
                DiscoverProvider.ENTITY_CONTENT_URI, projection, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                ret = true;
            } else {
                ret = false;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return ret;
    }

    /**
     * Looks up one entity through ENTITY_CONTENT_URI/uuid/<uuid>. It returns null when no row
     * matches or the query gives a null cursor, and uses only the first row if several come back.
     */
    public static EntityNode getEntity(Context context, String uuid) {
        Uri uri = Uri.withAppendedPath(DiscoverProvider.ENTITY_CONTENT_URI, "uuid");
        uri = Uri.withAppendedPath(uri, uuid);
        String[] projection = new String[] {"uuid", "name", "url", "brand",
                "platform", "version", "owner", "description",
        "username", "password", "property"};
        EntityNode entity = null;
        Cursor cursor = context.getContentResolver().query(
                uri, projection, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            boolean ok = cursor.moveToFirst();
            if (ok) {
                entity = Node.newEntityNode();
                entity.uuid = cursor.getString(0);
                entity.name = cursor.getString(1);
                entity.url = cursor.getString(2);
                entity.brand = cursor.getString(3);
                entity.platform = cursor.getString(4);
                entity.version = cursor.getString(5);
                entity.owner = cursor.getString(6);
                entity.description = cursor.getString(7);
                entity.username = cursor.getString(8);
                entity.password = PrefUtil.decryptPassword(cursor.getString(9));
                entity.setFlags(DiscoverUtil.bitSetFromString(cursor.getString(10)));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return entity;
    }

    /**
     * Reads one entity's icon blob and decodes it as a bitmap. It returns null when there is no
     * row, the blob is null, or BitmapFactory cannot decode the bytes.
     */
    public static Drawable getEntityIcon(Context context, String uuid) {
        Uri uri = Uri.withAppendedPath(DiscoverProvider.ENTITY_CONTENT_URI, "uuid");
        uri = Uri.withAppendedPath(uri, uuid);
        Drawable icon = null;
        String[] projection = new String[] {"icon"};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            boolean ok = cursor.moveToFirst();
            if (ok) {
                byte [] b = cursor.getBlob(0);
                if (b != null) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
                    if (bitmap != null)
                        icon = new BitmapDrawable(bitmap);
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return icon;
    }

    /**
     * Stores raw image bytes in the icon column, which getEntityIcon can return only if
     * BitmapFactory can decode them. The result is true when the provider reports at least one
     * updated row.
     */
    public static boolean setEntityIcon(Context context, String uuid, byte[] iconData){
        Uri uri = Uri.withAppendedPath(DiscoverProvider.ENTITY_CONTENT_URI, "uuid");
        uri = Uri.withAppendedPath(uri, uuid);
        ContentValues values = new ContentValues();
        values.put("icon", iconData);
        int result = context.getContentResolver().update(uri, values, null, null);
        return (result>0);
    }

    /**
     * Deletes by the node's uuid and reports success only when exactly one row was removed, so
     * both zero matches and several matches give false.
     */
    public static boolean deleteEntity(Context context, EntityNode entity) {
        Uri uri = Uri.withAppendedPath(DiscoverProvider.ENTITY_CONTENT_URI, "uuid");
        uri = Uri.withAppendedPath(uri, entity.uuid);
        int count = context.getContentResolver().delete(uri, null, null);
        return count == 1;
    }

    /**
     * Inserts a new row from every node field except the icon, which only setEntityIcon writes.
     * Success means the provider returned a non-null row URI.
     */
    public static boolean addEntity(Context context, EntityNode entity) {
        ContentValues values = new ContentValues();
        values.put("uuid", entity.uuid);
        values.put("name", entity.name);
        values.put("url", entity.url);
        values.put("brand", entity.brand);
        values.put("platform", entity.platform);
        values.put("owner", entity.owner);
        values.put("username", entity.username);
        // Encrypted here so that the decryptPassword calls in the readers can recover it.
        values.put("password", PrefUtil.encryptPassword(entity.password));
        values.put("description", entity.description);
        values.put("version", entity.version);
        values.put("property", entity.getFlagString());
        Uri uri = context.getContentResolver().insert(
                DiscoverProvider.ENTITY_CONTENT_URI, values);
        return uri != null;
    }

    /**
     * Replaces only the username and password of one entity, and is true only when exactly one row
     * changed.
     */
    public static boolean updateEntityUserPwd(Context context, String uuid, String user, String pwd) {
        Uri uri = Uri.withAppendedPath(DiscoverProvider.ENTITY_CONTENT_URI, "uuid");
        uri = Uri.withAppendedPath(uri, uuid);
        ContentValues values = new ContentValues();
        values.put("username", user);
        values.put("password", PrefUtil.encryptPassword(pwd));
        return (context.getContentResolver().update(uri, values, null, null) == 1);
    }

    /**
     * Records a file in the files provider under a URI built from its absolute path, with its name
     * and byte length as the display name and size.
     */
    public static boolean addAttachmentRec(Context context, File file) {
        ContentValues values = new ContentValues();
        values.put(OpenableColumns.DISPLAY_NAME, file.getName());
        values.put(OpenableColumns.SIZE, file.length());
        Uri uri = Uri.parse(FilesProvider.makeAbsUri(file.getAbsolutePath()));
        // Any earlier record for the same path is removed first, so re-adding a file leaves one
        // record with its current size. The delete result is not checked; only the insert decides
        // the return value.
        context.getContentResolver().delete(uri, null, null);
        return context.getContentResolver().insert(uri, values) != null;
    }
}

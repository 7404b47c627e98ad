/*
 * Typed getters over the app's default SharedPreferences, each with its own default for an unset
 * key, plus the password encryption used both for the stored access passwords and for entity
 * passwords in DBUtil. Every getter reads through the Context stored by init, so init must run
 * before any of them. The port and the text viewer's font size and colors are kept as strings and
 * converted to ints when read. Passwords are stored as the Base64 text of bytes that Crypter
 * encrypted, with a key derived the same way in both directions.
 */
package mobi.callavex.discover.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import mobi.callavex.discover.Constants;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

public class PrefUtil {
    /**
     * Shared by every getter and null until init is called.
     */
    private static Context mContext = null;

    public static void init(Context context) {
        mContext = context;
    }
    public static final String P_START_SERVER_AT_STARTUP = "pref.start.server.at.startup";
    public static final String P_KEEP_SERVER_RUNNING = "pref.keep.server.running";
    public static final String P_MANAGE_SD_CARD_ONLY = "pref.manage.sd.card.only";
    public static final String P_SHOW_HIDDEN_FILES = "pref.show.hidden.files";
    public static final String P_SHOW_EXTENSION = "pref.show.extension";
    public static final String P_SHOW_HINT_AT_STARTUP = "pref.show.hint.at.startup";
    public static final String P_LOCAL_SEARCH_BAR_VISIBLE = "pref.local.search.bar.visible";
    public static final String P_LOCAL_MULTI_SELECTION = "pref.local.multi.selection";
    public static final String P_LOCAL_SORT_BY = "pref.local.sort.by";
    public static final String P_REMOTE_SORT_BY = "pref.remote.sort.by";
    public static final String P_LOCAL_SEARCH_KEYWORDS = "pref.local.search.keywords";
    public static final String P_SERVER_PORT = "pref.server.port";
    public static final String P_FILE_ACCESS_USERNAME = "pref.file.access.username";
    public static final String P_FILE_ACCESS_PASSWORD = "pref.file.access.password";
    public static final String P_DISCOVER_ACCESS_PASSWORD = "pref.discover.access.password";
    public static final String P_CONFIRM_DISCOVER_ACCESS_PASSWORD = "pref.confirm.discover.access.password";
    public static final String P_LAST_UPLOAD_REMOTE_PATH = "pref.last.upload.remote.path";
    public static final String P_LAST_UPLOAD_ENTITY_UUID = "pref.last.upload.entity.uuid";
    public static final String P_UPDATE_URL = "pref.update.url";

    public static final String P_TEXT_VIEWER_FONT_SIZE="pref.viewer.text.fontsize";
    public static final String P_TEXT_VIEWER_FONT_COLOR="pref.viewer.text.fontcolor";
    public static final String P_TEXT_VIEWER_BGCOLOR="pref.viewer.text.bgcolor";
    public static final String P_TEXT_VIEWER_ENCODING="pref.viewer.text.encoding";
    public static final String P_TEXT_VIEWER_FONT_FAMILY="pref.viewer.text.fontfamily";

    public static String getLastUploadRemotePath() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).
                getString(P_LAST_UPLOAD_REMOTE_PATH, "");
    }

    public static String getLastUploadEntityUUID() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).
                getString(P_LAST_UPLOAD_ENTITY_UUID, "");
    }

    public static String getUpdateUrl() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).
                getString(P_UPDATE_URL, "http://www.vendor.example/discover/update.xml");
    }

    public static boolean shouldShowHidden() {
        return PreferenceManager.getDefaultSharedPreferences(
                mContext).getBoolean(P_SHOW_HIDDEN_FILES, false);
    }

    public static boolean shouldShowExt() {
        return PreferenceManager.getDefaultSharedPreferences(
                mContext).getBoolean(P_SHOW_EXTENSION, true);
    }

    public static boolean shouldShowHint() {
        return PreferenceManager.getDefaultSharedPreferences(
                mContext).getBoolean(P_SHOW_HINT_AT_STARTUP, true);
    }

    public static boolean shouldKeepServerRunning() {
        return PreferenceManager.getDefaultSharedPreferences(
                mContext).getBoolean(P_KEEP_SERVER_RUNNING, false);
    }

    public static boolean shouldManageSDCardOnly() {
        return PreferenceManager.getDefaultSharedPreferences(
                mContext).getBoolean(P_MANAGE_SD_CARD_ONLY, false);
    }

    public static boolean shouldStartServerAtStartup() {
        return PreferenceManager.getDefaultSharedPreferences(
                mContext).getBoolean(P_START_SERVER_AT_STARTUP, true);
    }

    public static boolean shouldShowLocalSearchBar() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).
                getBoolean(P_LOCAL_SEARCH_BAR_VISIBLE, false);
    }

    public static boolean isLocalMultiSelection() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).
                getBoolean(P_LOCAL_MULTI_SELECTION, false);
    }

    public static String getLocalSearchKeywords() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).
                getString(P_LOCAL_SEARCH_KEYWORDS, "");
    }

    /**
     * The port is stored as text and parsed with 8888 as the fallback. Anything outside
     * 1024..65535 also becomes 8888, so a stored "80" yields 8888 while "8080" is kept.
     */
    public static int getPort() {
        int port = DiscoverUtil.getInt(
                PreferenceManager.getDefaultSharedPreferences(
                        mContext).getString(P_SERVER_PORT, "8888"), 8888);
        if (port < 1024 || port > 65535) {
            port = 8888;
        }
        return port;
    }

    /**
     * Unlike the port, the sort orders are stored as ints, with name ascending as the default.
     */
    public static int getLocalSortBy() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).
                getInt(P_LOCAL_SORT_BY, Constants.SORT_BY_NAME_ASC);
    }

    public static int getRemoteSortBy() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).
                getInt(P_REMOTE_SORT_BY, Constants.SORT_BY_NAME_ASC);
    }

    public static String getFileAccessUsername() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).
                getString(P_FILE_ACCESS_USERNAME, "");
    }

    /**
     * The stored value is encrypted; an unset key and a value that cannot be decrypted both come
     * back as "".
     */
    public static String getFileAccessPassword() {
        return decryptPassword(PreferenceManager.getDefaultSharedPreferences(mContext).
                getString(P_FILE_ACCESS_PASSWORD, ""));
    }

    /**
     * File access counts as protected only when a username and a non-empty, decryptable password
     * are both stored.
     */
    public static boolean isFileAccessPasswordSet() {
        return !TextUtils.isEmpty(getFileAccessUsername()) && !TextUtils.isEmpty(getFileAccessPassword());
    }

    /**
     * The password counts only when it matches its confirmation entry. A mismatch returns "", and
     * so does having neither set, since both then decrypt to "".
     */
    public static String getDiscoverAccessPassword() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
       String password = decryptPassword(pref.getString(P_DISCOVER_ACCESS_PASSWORD, ""));
       String confirmation = decryptPassword(pref.getString(P_CONFIRM_DISCOVER_ACCESS_PASSWORD, ""));
        return password.equals(confirmation) ? password : "";
    }

    /**
     * Reverses encryptPassword: Base64 text to bytes, then Crypter.decrypt with the same key. Null
     * or empty input, a failed Base64 decode and a null decrypt result all give "" rather than
     * null.
     */
    public static String decryptPassword(String pwd) {
        if (TextUtils.isEmpty(pwd)) return "";
        byte[] bytes = Base64.decodeBase64(DiscoverUtil.getUTF8Bytes(pwd));
        if (bytes == null) return "";
        Crypter crypter = new Crypter();
        // The key is the MD5 of the MD5 of a fixed string, 16 bytes, and it must stay identical in
        // encryptPassword or every stored password will read back as "".
        bytes = crypter.decrypt(bytes, DigestUtils.md5(
                DigestUtils.md5("PASSWORD_KEY_PLACEHOLDER".getBytes())));
        return bytes == null ? "" : DiscoverUtil.getUTF8String(bytes);
    }

    /**
     * Turns the password into UTF-8 bytes, encrypts them and returns their Base64 form as a
     * string, the format that decryptPassword and the DBUtil readers expect.
     */
    public static String encryptPassword(String pwd) {
        byte[] bytes = DiscoverUtil.getUTF8Bytes(pwd);
        Crypter crypter = new Crypter();
        bytes = crypter.encrypt(bytes, DigestUtils.md5(DigestUtils.md5("PASSWORD_KEY_PLACEHOLDER".getBytes())));
        return DiscoverUtil.getUTF8String(Base64.encodeBase64(bytes));
    }

    /**
     * The font size is stored as text, "14" by default.
     */
    public static int getFontSize() {
        return DiscoverUtil.getInt(
                PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString(P_TEXT_VIEWER_FONT_SIZE,"14"));
    }

    /**
     * Colors are stored as strings of hex digits, eight of them by default, and converted by
     * DiscoverUtil.getInt with 16 as its first argument.
     */
    public static int getFontColor() {
        return DiscoverUtil.getInt(16,
                PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString(P_TEXT_VIEWER_FONT_COLOR, "ffffffff"));
    }

    public static int getBGColor() {
        return DiscoverUtil.getInt(16,
                PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString(P_TEXT_VIEWER_BGCOLOR, "ff000000"));
    }

    public static String getEncoding() {
        return PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString(P_TEXT_VIEWER_ENCODING, "utf-8");
    }

    public static String getFontFamily() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).
                getString(P_TEXT_VIEWER_FONT_FAMILY, "sans-serif");
    }
}

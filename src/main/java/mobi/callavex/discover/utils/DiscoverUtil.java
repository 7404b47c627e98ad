/*
 * Gathers static helpers for the file-sharing screens and the built-in web listing: file-type
 * lookup, size and time formatting, path and URL string handling, byte and UTF-8 conversion,
 * whole-stream reads, recursive copy and delete, and icon lookup. Tables built once in static
 * initializers map extensions to MIME types, type codes and icons, and they feed getMimeType,
 * getFileType and getFileTypeIcon. Icons built by getFileTypeIcon stay in a static cache until
 * clearCache is called. listFile ties several helpers together: it resolves a requested folder
 * under Constants.ROOT and rejects paths that climb above it. It then filters and sorts the
 * children and hands them, with a writability flag from isSameOrParent, to
 * SimpleInterfaceTemplate. The sorters and filters read ordering and hidden-file choices from
 * PrefUtil when they run, not when they are built.
 */
package mobi.callavex.discover.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

import mobi.callavex.discover.Constants;
import mobi.callavex.discover.R;
import mobi.callavex.discover.httpd.HttpRequest;
import mobi.callavex.discover.ui.models.EntityNode;
import mobi.callavex.discover.ui.models.Node;
import mobi.callavex.discover.ui.models.ResourceNode;

public class DiscoverUtil {
    
    /**
     * Produces day name, day, month, year and time with no zone label, in English month and day
     * names because Locale.US is fixed. One instance is shared by every formatDate call.
     */
    private static final SimpleDateFormat gmtFrmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss",
                                                                         Locale.US);
    
    static {
        // Without this, formatDate would print device-local time under a format meant for GMT.
        gmtFrmt.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
    
    /**
     * Lowercase digits indexed by a nibble value from 0 to 15, used by
     * bytesToHexStringWithoutSpace.
     */
    private static char[] HEX = new char[] {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
        'a', 'b', 'c', 'd', 'e', 'f'
    };
    
    /**
     * Keyed by the string that getFileTypeIcon builds from folder, link, writable and extension.
     * Entries are never evicted one by one; only clearCache empties the map.
     */
    private static final Map<String,Bitmap> BITMAP_CACHE = new HashMap<String, Bitmap>();
    
    /**
     * Keys are lowercase extensions without the dot. Lookups lowercase the extension first, so
     * "JPG" and "jpg" both find image/jpeg.
     */
    private static Map<String, String> MIME_MAP = new HashMap<String, String>();
    
    /**
     * Holds the integer type code from the third column of the table below, keyed like MIME_MAP.
     */
    private static Map<String, Integer> TYPE_MAP = new HashMap<String, Integer>();
    
    /**
     * Keys are uppercase because getFileTypeIcon uppercases the extension before looking it up.
     */
    private static final Map<String, Integer> EXT_ICON_MAP;
    
    static {
        // Triples of: extension, MIME type, file type
        StringTokenizer st = new StringTokenizer("3gp \t\tvideo/3gpp 7 "
                + "aif		audio/aiff 2 "
                + "aiff		audio/aiff 2 "
                + "apk		application/vnd.android.package-archive 5 "
                + "asc       text/plain 0 "
                + "avi		video/avi 7 "
                + "c			text/plain 0 "
                + "caf		audio/x-caf 2 "
                + "clas      application/octet-stream 5 "
                + "cpp		text/plain 0 "
                + "cs		text/plain 0 "
                + "css		text/css 0 "
                + "doc       application/msword 4 "
                + "docx		application/vnd.openxmlformats-officedocument.wordprocessingml.document 4 "
                + "exe       application/octet-stream 5 "
                + "gif       image/gif 1 "
                + "h			text/plain 0 "
                + "htm       text/html 0 "
                + "html      text/html 0 "
                + "java		text/plain 0 "
                + "jpeg      image/jpeg 1 "
                + "jpg       image/jpeg 1 "
                + "js		text/plain 0 "
                + "jsp		text/plain 0 "
                + "m			text/plain 0 "
                + "m3u       audio/mpeg-url 0 "
                + "m4v		video/m4v 7 "
                + "mid		audio/x-midi 2 "
                + "mm		text/plain 0 "
                + "mov		video/quicktime 7 "
                + "mp3       audio/mp3 2 "
                + "mp4		video/mp4 7 "
                + "mpeg		video/mpeg 7 "
                + "mpg		video/mpeg 7 "
                + "ogg       application/ogg 2 "
                + "pdf       application/pdf 3 "
                + "pl		text/plain 0 "
                + "png       image/png 1 "
                + "pps		application/vnd.ms-powerpoint 4 "
                + "ppt		application/vnd.ms-powerpoint 4 "
                + "pptx		application/vnd.openxmlformats-officedocument.presentationml.presentation 4 "
                + "py		text/plain 0 "
                + "rb		text/plain 0 "
                + "rc		text/plain 0 "
                + "ruby		text/plain 0 "
                + "sh 		text/plain 0 "
                + "sql		text/plain 0 "
                + "txt       text/plain 0 "
                + "wav		audio/wav 2 "
                + "wma		audio/x-ms-wma 2 "
                + "wmv		video/x-ms-wmv 7 "
                + "webarchive application/x-webarchive 6 "
                + "xls		application/vnd.ms-excel 4 "
                + "xlsx		application/vnd.openxmlformats-officedocument.spreadsheetml.sheet 4 "
                + "xml		text/xml 0 "
                + "zip		application/x-zip-compressed 5");
                
        // Each pass takes three tokens in a row: extension, MIME type, type code.
        // StringTokenizer's default delimiters treat runs of spaces and tabs alike, so the uneven
        // spacing in the table does not matter. A third token that does not parse becomes 0
        // through getInt.
        while (st.hasMoreTokens()) {
            String ext = st.nextToken();
            MIME_MAP.put(ext, st.nextToken());
            TYPE_MAP.put(ext, getInt(st.nextToken()));
        }
        
        // Media extensions all share resource_media_file. getFileTypeIcon treats that icon as one
        // that still needs the extension drawn on it, so the shared icon ends up labeled per
        // extension.
        EXT_ICON_MAP = new HashMap<String, Integer>();
        EXT_ICON_MAP.put("DOC", R.drawable.file_ext_doc);
        EXT_ICON_MAP.put("DOCX", R.drawable.file_ext_doc);
        EXT_ICON_MAP.put("H", R.drawable.file_ext_h);
        EXT_ICON_MAP.put("HTM", R.drawable.file_ext_htm);
        EXT_ICON_MAP.put("HTML", R.drawable.file_ext_htm);
        EXT_ICON_MAP.put("PDF", R.drawable.file_ext_pdf);
        EXT_ICON_MAP.put("PPS", R.drawable.file_ext_ppt);
        EXT_ICON_MAP.put("PPT", R.drawable.file_ext_ppt);
        EXT_ICON_MAP.put("PPTX", R.drawable.file_ext_ppt);
        EXT_ICON_MAP.put("RTF", R.drawable.file_ext_doc);
        EXT_ICON_MAP.put("TXT", R.drawable.file_ext_txt);
        EXT_ICON_MAP.put("XLS", R.drawable.file_ext_xls);
        EXT_ICON_MAP.put("XLSX", R.drawable.file_ext_xls);
        EXT_ICON_MAP.put("ZIP", R.drawable.file_ext_zip);
        EXT_ICON_MAP.put("3GP", R.drawable.resource_media_file);
        EXT_ICON_MAP.put("AIF", R.drawable.resource_media_file);
        EXT_ICON_MAP.put("AIFF", R.drawable.resource_media_file);
        EXT_ICON_MAP.put("AVI", R.drawable.resource_media_file);
        EXT_ICON_MAP.put("CAF", R.drawable.resource_media_file);
        EXT_ICON_MAP.put("MOV", R.drawable.resource_media_file);
        EXT_ICON_MAP.put("MP3", R.drawable.resource_media_file);
        EXT_ICON_MAP.put("MP4", R.drawable.resource_media_file);
        EXT_ICON_MAP.put("MPG", R.drawable.resource_media_file);
        EXT_ICON_MAP.put("MPEG", R.drawable.resource_media_file);
        EXT_ICON_MAP.put("WAV", R.drawable.resource_media_file);
        EXT_ICON_MAP.put("WMA", R.drawable.resource_media_file);
        EXT_ICON_MAP.put("WMV", R.drawable.resource_media_file);
    }
    
    public static void clearCache() {
        BITMAP_CACHE.clear();
    }
    
    /**
     * Takes the extension from the canonical path, so a link reports its target's type. No
     * extension, an unknown one, or a failed canonical lookup gives application/octet-stream.
     */
    public static String getMimeType(File file) {
        String ext = getExtension(file).toLowerCase();
        String mime = MIME_MAP.get(ext);
        return mime == null ? "application/octet-stream" : mime;
    }
    
    /**
     * Same lookup as the File overload, but on the given string with no link resolution. For
     * example, "Photo.JPG" gives "jpg", then image/jpeg.
     */
    public static String getMimeType(String filename) {
        String ext = getExtension(filename).toLowerCase();
        String mime = MIME_MAP.get(ext);
        return mime == null ? "application/octet-stream" : mime;
    }
    
    /**
     * An unknown or missing extension gives 0, the same code the plain-text rows carry.
     */
    public static int getFileType(String filename) {
        String ext = getExtension(filename).toLowerCase();
        Integer type = TYPE_MAP.get(ext);
        return type == null ? 0 : type.intValue();
    }
    
    /**
     * Only the fully mounted state counts; a card mounted read-only reports a different state and
     * gives false.
     */
    public static boolean hasExternalStorage() {
        String t = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(t);
    }
    
    /**
     * Only the last dot counts: "a.tar.gz" gives "a.tar". A name whose only dot is its first
     * character, such as ".profile", comes back whole.
     */
    public static String getFileNameWithoutExt(String filename) {
        int index = filename.lastIndexOf('.');
        if (index == -1 || index == 0) {
            return filename;
        }
        return filename.substring(0, index);
    }
    
    /**
     * Thresholds are 2^10, 2^20 and 2^30 bytes. The pattern keeps at most two decimals and drops
     * trailing zeros, so 1536 gives "1.5KB" and 1023 gives "1023B". Rounding can carry past a
     * boundary: 1048575 divides to 1023.999 and prints as "1024KB".
     */
    public static String getSizeString(long size) {
        if (size < 1024) {
            return size + "B";
        } else if (size < 1048576) {
            return new DecimalFormat("###0.##").format(size / 1024.0f) + "KB";
        } else if (size < 1073741824) {
            return new DecimalFormat("###0.##").format(size / 1048576.0f) + "MB";
        } else {
            return new DecimalFormat("#######0.##").format(size / 1073741824.0f) + "GB";
        }
    }
    
    /**
     * A new formatter is built per call, in the device's default locale and time zone.
     */
    public static String getTimeString(long time) {
        SimpleDateFormat df = new SimpleDateFormat("MMM dd yyyy HH:mm:ss");
        return df.format(new Date(time));
    }
    
    @SuppressWarnings("deprecation")
    public static String getLocalIp(Context context) {
        // Reads the address of the current Wi-Fi connection. A value of 0 means no Wi-Fi address,
        // and the method returns null.
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wi = wm.getConnectionInfo();
        int ip = wi.getIpAddress();
        if (ip == 0) {
            return null;
        }
        // WifiInfo packs the first octet in the lowest byte. For example, 0x0101A8C0 gives
        // 192.168.1.1. The & 0xFF on the top byte strips the sign that >> copies in.
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "."
                + ((ip >> 16) & 0xFF) + "." + (ip >> 24 & 0xFF);
    }
    
    /**
     * Compares absolute and canonical paths, so a link anywhere along the path gives true. So do
     * "." or ".." segments, because the canonical form removes them. An I/O failure is logged and
     * gives false.
     */
    public static boolean isLink(File file) {
        boolean result;
        try {
            result = !file.getAbsolutePath().equals(file.getCanonicalPath());
        } catch (IOException e) {
            Log.e("Discover", e.getLocalizedMessage());
            result = false;
        }
        return result;
    }
    
    /**
     * Unlike isLink, only the last component counts, so a file inside a linked folder is no link.
     */
    private static boolean isLinkItself(File file) {
        // Resolving the parent first takes out links higher up. After that, only the last name
        // itself can make the two paths differ. The file system root has no parent and gives
        // false.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent == null) {
            return false;
        }
        try {
            File inCanonicalParent = new File(parent.getCanonicalFile(), file.getName());
            return !inCanonicalParent.getAbsolutePath().equals(inCanonicalParent.getCanonicalPath());
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * Returns the segments below root deepest first, ending with "/". For example, file
     * /sdcard/a/b under root /sdcard gives ["b", "a", "/"]. The prefix test is on plain strings,
     * and a path not under root is split whole.
     */
    public static List<CharSequence> getPathComponents(File file, File root) {
        String fileAbsPath = file.getAbsolutePath();
        String rootAbsPath = root.getAbsolutePath();
        if (fileAbsPath.startsWith(rootAbsPath)) {
            fileAbsPath = fileAbsPath.substring(rootAbsPath.length());
        }
        String[] segments = fileAbsPath.split("/");
        List<CharSequence> ret = new ArrayList<CharSequence>();
        for (int i = segments.length - 1; i >= 0; i--) {
            if (!TextUtils.isEmpty(segments[i])) {
                ret.add(segments[i]);
            }
        }
        ret.add("/");
        return ret;
    }
    
    /**
     * Children are deleted before their directory. The first failure stops the walk, leaving the
     * rest in place. A null file or a folder that can't be listed gives false. A link is deleted
     * itself, never what it points to.
     */
    public static boolean deleteFileRecursively(File file) {
        if (file == null) {
            return false;
        }
        
        if (file.isDirectory() && !isLinkItself(file)) {
            File[] children = file.listFiles();
            // listFiles gives null when the folder can't be read. Stopping here leaves the folder
            // and all its contents in place.
            if (children == null) {
                return false;
            }
            for (File child : children) {
                if (!deleteFileRecursively(child)) {
                    return false;
                }
            }
            return file.delete();
        }
        
        return file.delete();
    }
    
    /**
     * With resolveLink set, the name is the last segment of the canonical path. For example, a
     * link named pics that points to a folder named Pictures gives "Pictures". The length check
     * keeps "/" for the root instead of an empty name. If resolution fails, it falls back to the
     * link's own name.
     */
    public static String getFilename(File file, boolean resolveLink) {
        String name;
        if (!resolveLink) {
            name = file.getName();
        } else {
            try {
                String realPath = file.getCanonicalPath();
                int index = realPath.lastIndexOf(File.separatorChar);
                
                if (index != -1 && realPath.length() > 1) {
                    name = realPath.substring(index + 1);
                } else {
                    name = realPath;
                }
            } catch (IOException e) {
                Log.e("Discover", e.getLocalizedMessage());
                name = file.getName();
            }
        }
        return name;
    }
    
    /**
     * Resolves links first, so the extension is the target's. Any IOException leaves the result as
     * "".
     */
    public static final String getExtension(File file) {
        String s = "";
        try {
            s = getExtension(file.getCanonicalPath());
        } catch (IOException e) {
        }
        return s;
    }
    
    /**
     * Looks for the dot only after the last separator, so dots in folder names are ignored. For
     * "/a/b.txt", the slash is at 2, the substring "/b.txt" has its dot at 2, and the result is
     * substring(5), "txt". A name with no dot gives "".
     */
    public static final String getExtension(String path) {
        int slashIndex = path.lastIndexOf(File.separatorChar);
        if (slashIndex == -1) {
            slashIndex = 0;
        }
        
        int index = path.substring(slashIndex).lastIndexOf('.');
        // Index 0 is possible only when there is no separator and the name starts with a dot, as
        // in ".profile", which then has no extension.
        if (index == -1 || index == 0) {
            return "";
        }
        
        return path.substring(slashIndex + index + 1);
    }
    
    /**
     * Writability here is about location, not permissions: true only for paths at or below
     * Constants.START, and only while external storage is mounted.
     */
    public static boolean isWritable(File file) {
        if (hasExternalStorage()) {
            return isSameOrParent(Constants.START, file);
        } else {
            return false;
        }
    }
    
    /**
     * Builds the icon once per key and serves later calls from BITMAP_CACHE. For example, a
     * read-only linked PDF gets the key "flro_PDF". A folder named "x.y" gets "d_Y", because the
     * extension is part of the key even for folders. Callers receive the cached instance itself. A
     * resource that fails to decode gives null, and nothing is cached.
     */
    public static Bitmap getFileTypeIcon(Context context, String ext, boolean dir, boolean link,
            boolean writable) {
        ext = ext.toUpperCase();
        String key = (dir ? "d" : "f") + (link ? "l" : "")
                + (writable ? "_" : "ro_") + ext;
        Bitmap bitmap = BITMAP_CACHE.get(key);
        if (bitmap != null) {
            return bitmap;
        }
        
        Bitmap icon;
        // Set for the shared media icon and for the unknown-file icon when there is an extension
        // to show. Folders never get text.
        boolean needDecoExt = false;
        if (dir) {
            icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.resource_folder);
        } else {
            Integer resId = EXT_ICON_MAP.get(ext);
            if (resId != null) {
                icon = BitmapFactory.decodeResource(context.getResources(), resId);
                needDecoExt = resId.intValue() == R.drawable.resource_media_file;
            } else {
                needDecoExt = !TextUtils.isEmpty(ext);
                icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.resource_unknown_file);
            }
        }
        
        if (icon == null) {
            return null;
        }
        
        float iconWidth = icon.getWidth();
        float iconHeight = icon.getHeight();
        Canvas canvas = null;
        Bitmap editCopy = null;
        // Drawing needs a mutable bitmap, so the decoded resource is copied before a Canvas is put
        // on it.
        if (!dir && needDecoExt) {
            editCopy = icon.copy(icon.getConfig(), true);
            if (editCopy != null) {
                canvas = new Canvas(editCopy);
                
                // Draw the extension text near the bottom of the icon
                TextPaint paint = new TextPaint();
                paint.setTextSize(20f);
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                paint.setAntiAlias(true);
                float extWidth = paint.measureText(ext);
                Paint.FontMetrics fm = paint.getFontMetrics();
                float fontHeight = fm.descent - fm.ascent;
                
                // The text baseline sits at iconHeight - fontHeight + 10. With a 100-pixel icon
                // and a font height of 23, the text is drawn at y = 87.
                final float bottom = 10;
                final float textMaxWidth = 84;
                // An extension wider than 84 pixels is shortened with an ellipsis at its end and
                // then measured again, so the centering below uses the shortened width.
                if (extWidth > textMaxWidth) {
                    ext = TextUtils.ellipsize(ext, paint, textMaxWidth, TextUtils.TruncateAt.END)
                            .toString();
                    extWidth = paint.measureText(ext);
                }
                // Subtracting the text width from the icon width and halving it centers the text
                // horizontally.
                canvas.drawText(ext, (iconWidth - extWidth) / 2, iconHeight - fontHeight + bottom,
                        paint);
            }
        }
        if (link || !writable) {
            Bitmap linkDeco = null;
            Bitmap roDeco = null;
            
            if (link) {
                linkDeco = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.link_decorator);
            }
            if (!writable) {
                roDeco = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.readonly);
            }
            
            if (linkDeco != null || roDeco != null) {
                // Reuses the copy that already carries the extension text, so the decorators are
                // drawn over it and not over a fresh icon.
                if (editCopy == null) {
                    editCopy = icon.copy(icon.getConfig(), true);
                    if (editCopy != null) {
                        canvas = new Canvas(editCopy);
                    }
                }
                final float bottom = 10;
                if (editCopy != null && linkDeco != null) {
                    Rect src = new Rect(0, 0, linkDeco.getWidth(),
                            linkDeco.getHeight());
                    // Draws the link decorator at its own size against the left edge, 10 pixels
                    // above the bottom.
                    Rect dst = new Rect(0,
                            (int) (iconHeight - src.height() - bottom),
                            src.width(), (int) (iconHeight - bottom));
                    canvas.drawBitmap(linkDeco, src, dst, null);
                }
                if (editCopy != null && roDeco != null) {
                    // The read-only decorator mirrors the link one, at the right edge.
                    Rect src = new Rect(0, 0, roDeco.getWidth(), roDeco.getHeight());
                    Rect dst = new Rect((int) (iconWidth - src.width()),
                            (int) (iconHeight - src.height() - bottom),
                            (int) iconWidth, (int) (iconHeight - bottom));
                    canvas.drawBitmap(roDeco, src, dst, null);
                }
            }
        }
        // When no copy was made, because nothing needed drawing or copying failed, the decoded
        // icon itself is cached.
        Bitmap ret = icon;
        if (editCopy != null) {
            // Cache an immutable copy
            editCopy = editCopy.copy(editCopy.getConfig(), false);
            if (editCopy != null) {
                ret = editCopy;
            }
        }
        BITMAP_CACHE.put(key, ret);
        return ret;
    }
    
    /**
     * The extension comes from the canonical path and the link flag from isLink, so a link shows
     * its target's type plus the link decorator.
     */
    public static Bitmap getFileTypeIcon(Context context, File file) {
        boolean dir = file.isDirectory();
        boolean link = isLink(file);
        
        String ext = getExtension(file);
        return getFileTypeIcon(context, ext, dir, link, isWritable(file));
    }
    
    public static long getLong(String value) {
        return getLong(10, value);
    }
    
    /**
     * Null or text that does not parse in the given radix gives 0.
     */
    public static long getLong(int radix, String value) {
        long l = 0l;
        if (value != null) {
            try {
                l = Long.parseLong(value, radix);
            } catch (NumberFormatException e) {
            }
        }
        return l;
    }
    
    /**
     * Parses as a long and then narrows, so values past the int range keep only their low 32 bits.
     * For example, "4294967297" gives 1.
     */
    public static int getInt(int radix, String value) {
        int i = 0;
        if (value != null) {
            try {
                i = (int) Long.parseLong(value, radix);
            } catch (NumberFormatException e) {
            }
        }
        return i;
    }
    
    public static int getInt(String value) {
        return getInt(10, value);
    }
    
    /**
     * Text that fails to parse gives 0.
     */
    public static float getFloat(String value) {
        float f = 0f;
        try {
            f = Float.parseFloat(value);
        } catch (NumberFormatException e) {
        }
        return f;
    }
    
    /**
     * Uses Integer.parseInt, so out-of-range text gives defaultValue instead of wrapping as
     * getInt(int, String) does.
     */
    public static int getInt(String value, int defaultValue) {
        int i = defaultValue;
        try {
            i = value == null ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
        }
        return i;
    }
    
    /**
     * Counts encoded bytes, not characters. For example, "é" gives 2.
     */
    public static int getUTF8ByteCount(String body) {
        int i = 0;
        try {
            i = body.getBytes("utf-8").length;
        } catch (UnsupportedEncodingException e) {
        }
        return i;
    }
    
    /**
     * Gives null both for a null array and for an encoding name the platform does not know.
     */
    public static String getString(byte[] b, String encoding) {
        String s = null;
        try {
            s = (b == null ? null : new String(b, encoding));
        } catch (UnsupportedEncodingException e) {
        }
        return s;
    }
    
    /**
     * A null string gives an empty array, never null.
     */
    public static byte[] getUTF8Bytes(String string) {
        if (string == null) {
            return new byte[0];
        }
        try {
            return string.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        
        // Fall back to modified UTF-8, dropping the two-byte length prefix
        try {
            // writeUTF writes modified UTF-8: NUL as two bytes, and characters beyond the basic
            // plane as two three-byte surrogates. A string that encodes past 65535 bytes throws,
            // and the method ends with an empty array.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeUTF(string);
            byte[] jdata = bos.toByteArray();
            bos.close();
            dos.close();
            // Skips the two-byte length prefix that writeUTF puts first.
            byte[] buff = new byte[jdata.length - 2];
            System.arraycopy(jdata, 2, buff, 0, buff.length);
            return buff;
        } catch (IOException ex) {
        }
        return new byte[0];
    }
    
    /**
     * A null array gives "", unlike getString, which gives null.
     */
    public static String getUTF8String(byte[] b) {
        return b == null ? "" : getUTF8String(b, 0, b.length);
    }
    
    public static String getUTF8String(byte[] b, int start, int length) {
        String s = "";
        try {
            s = (b == null ? "" : new String(b, start, length,
                    "utf-8"));
        } catch (UnsupportedEncodingException e) {
        }
        return s;
    }
    
    // Truncates to at most maxUTF8ByteCount UTF-8 bytes without splitting a character
    public static String getUTF8String(String original, int maxUTF8ByteCount) {
        String s = "";
        
        byte[] originalBuf;
        try {
            originalBuf = original.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
        
        // A string that already fits comes back as the same instance.
        if (maxUTF8ByteCount >= originalBuf.length) {
            return original;
        }
        
        if (maxUTF8ByteCount <= 0) {
            return s;
        }
        
        int count = 0;
        int c;
        int unitLen;
        // Only lead bytes are visited; count jumps a whole sequence at a time. Because
        // maxUTF8ByteCount is below the buffer length here, the check at 636 fires before count
        // can run past the end. For example, "aé" with a limit of 2: 'a' takes count to 1, then
        // 0xC3 has nibble 12 and needs 2 bytes, 1 + 2 > 2, so "a" is returned.
        while (true) {
            c = originalBuf[count];
            // The high nibble of a lead byte gives the length of its sequence: 0 to 7 is a
            // one-byte character, 12 and 13 start two-byte sequences, 14 starts three-byte
            // sequences and 15 four-byte ones.
            switch ((c & 0xff) >> 4) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                unitLen = 1;
                break;
            case 12:
            case 13:
                unitLen = 2;
                break;
            case 14:
                unitLen = 3;
                break;
            case 15:
                unitLen = 4;
                break;
            // Nibbles 8 to 11 mark continuation bytes, which a walk that starts on a lead byte of
            // valid UTF-8 does not land on. They are counted as two bytes.
            default:
                unitLen = 2;
                break;
            }
            
            if (count + unitLen > maxUTF8ByteCount) {
                try {
                    return new String(originalBuf, 0, count, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    return s;
                }
            }
            
            count += unitLen;
        }
    }
    
    /**
     * Reads the whole asset into memory. Returns null when it can't be opened or read, and an
     * empty array for an empty asset.
     */
    public static byte[] dataOfAssetResource(Context context, String relativePath) {
        InputStream in = null;
        byte[] bytes = null;
        try {
            in = context.getAssets().open(relativePath);
            byte[] buf = new byte[1024];
            int count = 0;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The write trails the read by one pass: the first pass writes zero bytes, and the
            // loop ends once read reports -1, before any write of that count.
            while (count != -1) {
                out.write(buf, 0, count);
                count = in.read(buf);
            }
            bytes = out.toByteArray();
            out.flush();
            out.close();
        } catch (IOException e) {
            Log.e("Discover",
                    "Can't read the file: " + relativePath);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return bytes;
    }
    
    /**
     * Web pages are looked up under the "Web/" folder of the assets.
     */
    public static byte[] dataOfWebResource(Context context, String relativePath) {
        return dataOfAssetResource(context, "Web/" + relativePath);
    }
    
    /**
     * Catches Throwable, so a missing resource id also ends in a log entry and null instead of an
     * exception.
     */
    public static byte[] dataOfRawResource(Context context, int id) {
        InputStream in = null;
        byte[] bytes = null;
        try {
            in = context.getResources().openRawResource(id);
            byte[] buf = new byte[1024];
            int count = 0;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while (count != -1) {
                out.write(buf, 0, count);
                count = in.read(buf);
            }
            bytes = out.toByteArray();
            out.flush();
            out.close();
        } catch (Throwable e) {
            Log.e("Discover",
                    "Can't read the raw resource: " + id);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return bytes;
    }
    
    /**
     * Resolves relativePath against the app's private files folder.
     */
    public static byte[] dataOfAppFile(Context context, String relativePath) {
        File file = new File(context.getFilesDir(), relativePath);
        return dataOfFile(file);
    }
    
    /**
     * Null for a file that can't be opened or read, and an empty array for an empty file.
     */
    public static byte[] dataOfFile(File file) {
        InputStream in = null;
        byte[] bytes = null;
        try {
            in = new FileInputStream(file);
            byte[] buf = new byte[1024];
            int count = 0;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while (count != -1) {
                out.write(buf, 0, count);
                count = in.read(buf);
            }
            bytes = out.toByteArray();
            out.flush();
            out.close();
        } catch (Throwable e) {
            Log.e("Discover",
                    "Can't read the file: " + file.getAbsolutePath());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return bytes;
    }
    
    /**
     * Opens through the content resolver, so content and file URIs both work. Any failure gives
     * null.
     */
    public static byte[] dataOfUri(Context context, Uri uri) {
        InputStream in = null;
        byte[] bytes = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            byte[] buf = new byte[1024];
            int count = 0;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while (count != -1) {
                out.write(buf, 0, count);
                count = in.read(buf);
            }
            bytes = out.toByteArray();
            out.flush();
            out.close();
        } catch (Throwable e) {
            Log.e("Discover",
                    "Can't read the uri: " + uri.toString());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return bytes;
    }
    
    /**
     * Inserts a separator only when neither side supplies one. For example, "/a" and "b" give
     * "/a/b", and "/a/" and "b" give "/a/b".
     */
    public static String appendPathComponent(String src, String comp) {
        StringBuilder buf = new StringBuilder(src);
        boolean endWithSlash = src.endsWith("/");
        boolean startWithSlash = comp.startsWith("/");
        if (!endWithSlash && !startWithSlash) {
            buf.append(File.separatorChar);
        }
        buf.append(comp);
        return buf.toString();
    }
    
    /**
     * A single trailing slash is ignored. "/a/b/" gives "/a", and "/a" or a path with no separator
     * gives "/".
     */
    public static String deleteLastPathComponent(String path) {
        if (path.length() < 1 || "/".equals(path)) {
            return path;
        }
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        // A path of "//" becomes "/" after the strip and is returned here.
        if (path.length() < 1 || "/".equals(path)) {
            return path;
        }
        int index = path.lastIndexOf(File.separatorChar);
        if (index <= 0) {
            return "/";
        } else {
            return path.substring(0, index);
        }
    }
    
    /**
     * A trailing slash is ignored: "/a/b/" gives "b". An empty string or "/" gives "", and a path
     * with no separator comes back whole.
     */
    public static String lastPathComponent(String path) {
        if (path.length() < 1 || "/".equals(path)) {
            return "";
        }
        
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        int index = path.lastIndexOf(File.separatorChar);
        if (index == -1) {
            return path;
        } else {
            return path.substring(index + 1);
        }
    }
    
    /**
     * Takes the listing options from the request's parameters.
     */
    public static byte[] listFile(Context context, HttpRequest request) {
        return listFile(context, request.getParams());
    }
    
    /**
     * Missing or empty parameters fall back to folder "/", sort "name", order "asc" and format
     * "html".
     */
    public static byte[] listFile(Context context, Map<String, String> params) {
        String dir = params.get("dir");
        if (TextUtils.isEmpty(dir)) {
            dir = "/";
        }
        
        String sort = params.get("sort");
        if (TextUtils.isEmpty(sort)) {
            sort = "name";
        }
        
        String order = params.get("order");
        if (TextUtils.isEmpty(order)) {
            order = "asc";
        }
        
        String format = params.get("format");
        if (TextUtils.isEmpty(format)) {
            format = "html";
        }
        
        return listFile(context, dir, sort, order, format);
    }
    
    public static byte[] listFile(Context context, String dir, final String sort,
            final String order, String format) {
        // dir is always resolved under Constants.ROOT. An escaping path, a non-directory and a
        // folder that can't be read give an empty array, never null.
        final File fileDir = new File(Constants.ROOT, dir);
        
        // staysBelowRoot rejects a path whose ".." segments climb above Constants.ROOT.
        if (!staysBelowRoot(dir) || !fileDir.isDirectory()) {
            return new byte[0];
        }
        
        // Hidden entries follow the user preference, and no name filter is applied.
        File[] children = fileDir.listFiles(new LocalFileFilter(PrefUtil.shouldShowHidden(), null));
        if (children == null) {
            return new byte[0];
        }
        // Folders come before files whatever the order. Within each group, "size" and "time"
        // compare those values with ties broken by name, and any other sort value compares by
        // name, ignoring case. Only "desc" reverses the order, and it never moves files above
        // folders.
        Arrays.sort(children, new Comparator<File>() {
            public int compare(File f1, File f2) {
                boolean d1 = f1.isDirectory();
                boolean d2 = f2.isDirectory();
                if (d1 != d2) {
                    return d1 ? -1 : 1;
                }
                
                String n1 = f1.getName();
                String n2 = f2.getName();
                int orderSign = "desc".equals(order) ? -1 : 1;
                
                if ("size".equals(sort)) {
                    // Reducing the long difference to its sign avoids narrowing a large size gap
                    // to an int.
                    long delta = f1.length() - f2.length();
                    return delta == 0 ? n1.compareToIgnoreCase(n2) * orderSign
                            : (delta > 0 ? 1 : -1) * orderSign;
                } else if ("time".equals(sort)) {
                    long delta = f1.lastModified() - f2.lastModified();
                    return delta == 0 ? n1.compareToIgnoreCase(n2) * orderSign
                            : (delta > 0 ? 1 : -1) * orderSign;
                }
                return orderSign * n1.compareToIgnoreCase(n2);
            }
        });
        
        // The last argument tells the template whether the folder lies within Constants.START, the
        // same test that isWritable applies.
        return SimpleInterfaceTemplate.build(context, children, dir, sort, order, format,
                isSameOrParent(Constants.START, fileDir));
        
    }
    
    /**
     * Tracks depth segment by segment, ignoring empty and "." segments. "a/../.." goes to 1, then
     * 0, then -1 and fails. "a/./b/.." ends at 1 and passes. Only the text is checked; links
     * inside the tree are not resolved.
     */
    private static boolean staysBelowRoot(String relativePath) {
        int depth = 0;
        for (String segment : relativePath.split("/")) {
            if ("..".equals(segment)) {
                if (--depth < 0) {
                    return false;
                }
            } else if (!TextUtils.isEmpty(segment) && !".".equals(segment)) {
                depth++;
            }
        }
        return true;
    }
    
    public static String formatDate(final Date date) {
        return gmtFrmt.format(date);
    }
    
    /**
     * Uses the same hidden-file filter as listFile, so the count matches what a listing shows. A
     * non-folder or an unreadable folder gives 0.
     */
    public static int getChildrenCount(File dir) {
        if (!dir.isDirectory()) {
            return 0;
        }
        File[] children = dir.listFiles(new LocalFileFilter(PrefUtil.shouldShowHidden(), null));
        return children == null ? 0 : children.length;
    }
    
    /**
     * Orders by weight first. Only when weights are equal are both nodes cast to ResourceNode, so
     * every pair of nodes with the same weight must be ResourceNodes. The size rule applies when
     * the first node is a file; other ties fall to case-insensitive names, reversed only for the
     * name-descending setting.
     */
    public static final class ResourceNodeSorter implements Comparator<Node> {
        
        @Override
        public int compare(Node object1, Node object2) {
            int result = object1.getWeight()
                    - object2.getWeight();
            if (result == 0) {
                ResourceNode res1 = (ResourceNode) object1;
                ResourceNode res2 = (ResourceNode) object2;
                String name1 = res1.getSortingName();
                String name2 = res2.getSortingName();
                int sortBy = PrefUtil.getRemoteSortBy();
                switch (res1.resType) {
                case Constants.RES_TYPE_FILE:
                    switch (sortBy) {
                    case Constants.SORT_BY_SIZE_ASC:
                    case Constants.SORT_BY_SIZE_DESC:
                        int delta = Long.signum(res1.size - res2.size);
                        if (delta != 0) {
                            return sortBy == Constants.SORT_BY_SIZE_DESC ? -delta : delta;
                        }
                        break;
                    }
                    break;
                }
                result = name1.compareToIgnoreCase(name2);
                return sortBy == Constants.SORT_BY_NAME_DESC ? -result : result;
            }
            // Unequal weights are reduced to 1 or -1.
            return result > 0 ? 1 : -1;
        }
        
    }
    
    /**
     * Folders come before files. Size ordering applies only when both are files, with equal sizes
     * falling through to the name. The sort preference is read on every comparison, so a change
     * shows on the next sort.
     */
    public static final class FileSorter implements Comparator<File> {
        
        @Override
        public int compare(File object1, File object2) {
            boolean d1 = object1.isDirectory();
            boolean d2 = object2.isDirectory();
            
            if (d1 != d2) {
                return d1 ? -1 : 1;
            }
            
            String n1 = getFilename(object1, false);
            String n2 = getFilename(object2, false);
            int sortBy = PrefUtil.getLocalSortBy();
            switch (sortBy) {
            case Constants.SORT_BY_SIZE_ASC:
            case Constants.SORT_BY_SIZE_DESC:
                if (!d1 && !d2) {
                    long size1 = object1.length();
                    long size2 = object2.length();
                    int delta = Long.signum(size1 - size2);
                    if (delta != 0) {
                        return sortBy == Constants.SORT_BY_SIZE_DESC ? -delta : delta;
                    }
                }
                break;
            }
            int result = n1.compareToIgnoreCase(n2);
            return sortBy == Constants.SORT_BY_NAME_DESC ? -result : result;
        }
    }
    
    /**
     * Hides hidden files unless asked to show them, and optionally keeps only names matching a
     * filter. The filter is trimmed and lowercased once in the constructor. A null or empty filter
     * accepts every visible entry.
     */
    public static final class LocalFileFilter implements FileFilter {
        private boolean mShowHidden = false;
        private String mFilter = null;
        
        public LocalFileFilter(boolean showHidden, String filter) {
            mShowHidden = showHidden;
            this.mFilter = filter;
            if (this.mFilter != null) {
                this.mFilter = this.mFilter.trim().toLowerCase();
            }
        }
        
        @Override
        public boolean accept(File pathname) {
            if (!mShowHidden && pathname.isHidden()) {
                return false;
            }
            // Matching ignores case. With a space, every keyword must appear: "tax rep" accepts
            // "Tax_Report.pdf". Without a space, the whole filter must appear as a substring.
            if (!TextUtils.isEmpty(mFilter)) {
                // Every space-separated keyword must appear in the name
                if (mFilter.indexOf(' ') != -1) {
                    String[] keywords = mFilter.split(" ");
                    String name = pathname.getName().toLowerCase();
                    for (String keyword : keywords) {
                        keyword = keyword.trim();
                        if (!TextUtils.isEmpty(keyword)
                                && name.indexOf(keyword) == -1) {
                            return false;
                        }
                    }
                    return true;
                }
                return pathname.getName().toLowerCase().indexOf(mFilter) != -1;
            }
            return true;
        }
    }
    
    /**
     * Judges by the leading dot of the name alone, without asking the file system whether the file
     * is hidden.
     */
    public static final class NonHiddenFileNameFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String filename) {
            return !filename.startsWith(".");
        }
    }
    
    /**
     * Strips every leading and trailing c. For example, trim("//a/b/", '/') gives "a/b". A string
     * made only of c gives "", and null gives "".
     */
    public static String trim(String src, char c) {
        if (src == null) {
            return "";
        }
        
        int length = src.length();
        if (length == 0) {
            return src;
        }
        
        // When neither end holds c, the same instance comes back without copying.
        if (src.charAt(0) != c && src.charAt(length - 1) != c) {
            return src;
        }
        
        int fromIndex = 0, toIndex = length - 1;
        while (fromIndex < length && src.charAt(fromIndex) == c) {
            ++fromIndex;
        }
        // Stopping at fromIndex keeps the two scans from crossing.
        while (toIndex > fromIndex && src.charAt(toIndex) == c) {
            --toIndex;
        }
        
        if (fromIndex >= length) {
            return "";
        }
        return src.substring(fromIndex, toIndex + 1);
    }
    
    public static String bytesToHexStringWithoutSpace(byte[] b) {
        return bytesToHexStringWithoutSpace(b, 0, b.length);
    }
    
    /**
     * Writes two lowercase hex digits per byte, with no separator; {0x0f, (byte) 0xa0} gives
     * "0fa0". An end past the array is clamped to its length. A null array gives the text "null".
     */
    public static String bytesToHexStringWithoutSpace(byte[] b, int offset, int len) {
        if (b != null) {
            int end = offset + len;
            if (end > b.length) {
                end = b.length;
            }
            
            StringBuilder sb = new StringBuilder();
            
            for (int i = offset; i < end; i++) {
                // Masking first and shifting without sign keeps negative bytes in the range 0 to
                // 15.
                sb.append(HEX[(b[i] & 0xf0) >>> 4]);
                sb.append(HEX[b[i] & 0x0f]);
            }
            
            return sb.toString();
        }
        
        return "null";
    }
    
    /**
     * Fills the restart table that kmpMatch uses for the pattern in the first length bytes of s.
     * next needs at least length + 1 entries, because i reaches length. j == 0 works as the
     * restart state. When the next pattern bytes are equal, next[i] copies next[j], skipping a
     * restart that would fail at once.
     */
    public static void getKMPNext(int[] next, byte[] s, int length) {
        int j = 0;
        next[1] = 0;
        int i = 1;
        while (i < length) {
            if (j == 0 || s[i] == s[j]) {
                ++i;
                ++j;
                // Treats the position past the end as byte 0 so the read never goes beyond length.
                if ((i >= length ? 0 : s[i]) != s[j]) {
                    next[i] = j;
                } else {
                    next[i] = next[j];
                }
            } else {
                j = next[j];
            }
        }
    }
    
    /**
     * Searches the buffer of data1, up to its length, for the contents of data2.
     */
    public static int kmpMatch(DSData data1, DSData data2, int[] next, int start) {
        return kmpMatch(data1.getBuffer(), data1.length(), data2.getBuffer(), data2.length(), next,
                start);
    }
    
    public static int kmpMatch(byte[] s1, byte[] s2,
            int[] next, int start) {
        return kmpMatch(s1, s1.length, s2, s2.length, next, start);
    }
    
    public static int kmpMatch(DSData data, byte[] s2, int[] next, int start) {
        return kmpMatch(data.getBuffer(), data.length(), s2, s2.length, next, start);
    }
    
    /**
     * Scans s1 from start for the first len2 bytes of s2. It returns the index in s1 where the
     * match begins, or -1. next must come from getKMPNext for the same pattern and length.
     */
    public static int kmpMatch(byte[] s1, int len1, byte[] s2, int len2,
            int[] next, int start) {
        int i = start, j = 0;
        while (i < len1 && j < len2) {
            if (j == 0 || s1[i] == s2[j]) {
                ++i;
                ++j;
            } else {
                j = next[j];
            }
        }
        
        if (j >= len2) {
            // i stands one past the last matched byte, so subtracting len2 gives the start.
            return i - len2;
        }
        
        return -1;
    }
    
    public static long getExternalStorageAvailableSize() {
        return DiscoverUtil.getAvailableSize(Environment.getExternalStorageDirectory().getPath());
    }
    
    public static long getHomeAvailableSize() {
        // Measures the file system that holds /data.
        return DiscoverUtil.getAvailableSize("/data");
    }
    
    @SuppressWarnings("deprecation")
    public static long getUsedSize(String path) {
        StatFs stat = new StatFs(path);
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        long availableBlocks = stat.getAvailableBlocks();
        return (totalBlocks - availableBlocks) * blockSize;
    }
    
    @SuppressWarnings("deprecation")
    public static long getAvailableSize(String path) {
        StatFs stat = new StatFs(path);
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }
    
    public static String getEncodedLocalUrl(Context context, String path, boolean dir) {
        StringBuilder buf = new StringBuilder();
        buf.append("http://");
        String ip = getLocalIp(context);
        buf.append(ip == null ? "localhost" : ip);
        buf.append(':');
        buf.append(PrefUtil.getPort());
        String[] comps = path.split("/");
        for (String comp : comps) {
            if (!TextUtils.isEmpty(comp)) {
                buf.append(File.separatorChar);
                buf.append(URLEncoder.encode(comp));
            }
        }
        if (dir) {
            buf.append(File.separatorChar);
        }
        return buf.toString();
    }
    
    /**
     * Compares absolute path strings after removing one trailing slash. No canonical form is
     * taken, so a link and its target count as different. A null argument gives false.
     */
    public static boolean isSameFile(File src, File dst) {
        boolean same = false;
        if (src != null && dst != null) {
            String s1 = src.getAbsolutePath();
            String s2 = dst.getAbsolutePath();
            if (s1.endsWith("/")) {
                s1 = s1.substring(0, s1.length() - 1);
            }
            if (s2.endsWith("/")) {
                s2 = s2.substring(0, s2.length() - 1);
            }
            same = s1.equals(s2);
        }
        return same;
    }
    
    /**
     * True when dst is src or lies below it. The separator check keeps "/sdcard" from counting as
     * a parent of "/sdcard2". A src of "/" contains everything.
     */
    public static boolean isSameOrParent(File src, File dst) {
        if (src == null || dst == null) {
            return false;
        }
        String srcPath = src.getAbsolutePath();
        String dstPath = dst.getAbsolutePath();
        
        if (srcPath.equals("/")) {
            return true;
        }
        
        if (dstPath.startsWith(srcPath)) {
            if (dstPath.length() == srcPath.length()) {
                return true;
            }
            return dstPath.charAt(srcPath.length()) == File.separatorChar;
        }
        return false;
    }
    
    /**
     * Creates missing parent folders, then copies in 65535-byte chunks. When the copy fails, the
     * partly written destination is deleted so no truncated file is left.
     */
    private static boolean internalCopyFile(File src, File dst) {
        boolean ret = false;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            if (!dst.exists()) {
                dst.getParentFile().mkdirs();
                dst.createNewFile();
            }
            fis = new FileInputStream(src);
            fos = new FileOutputStream(dst);
            int count = 0;
            byte[] b = new byte[65535];
            while (count != -1) {
                fos.write(b, 0, count);
                count = fis.read(b);
            }
            fos.flush();
            ret = true;
        } catch (IOException e) {
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
        // Catches runtime failures such as a SecurityException from the cleanup delete, so the
        // result still comes back.
        try {
            if (!ret && dst.exists()) {
                dst.delete();
            }
        } catch (RuntimeException e) {
        }
        return ret;
    }
    
    /**
     * With overwrite set, the old destination is renamed to name + ".bak" first. It is deleted
     * only after the whole copy succeeds, and restored otherwise. Folders are copied by recursion
     * over their children, and the first failing child stops the copy.
     */
    public static boolean copyFile(File src, File dst, boolean overwrite) {
        if (dst.exists() && !overwrite) {
            return false;
        }
        boolean success = false;
        File backup = null;
        if (dst.exists()) {
            // Keep the old destination until the copy succeeds
            backup = new File(dst.getParentFile(), dst.getName() + ".bak");
            if (!dst.renameTo(backup)) {
                return false;
            }
        }
        success = true;
        if (src.isFile()) {
            success = internalCopyFile(src, dst);
        } else {
            // The old destination was moved away, so mkdirs creates a fresh, empty folder. It
            // returns false if the folder can't be made.
            if (dst.mkdirs()) {
                File[] children = src.listFiles();
                if (children == null) {
                    children = new File[0];
                    success = false;
                }
                for (File child : children) {
                    success = copyFile(child,
                            new File(dst, child.getName()),
                            overwrite);
                    if (!success) {
                        break;
                    }
                }
            } else {
                success = false;
            }
            
        }
        
        if (success) {
            // With no backup this passes null, which deleteFileRecursively turns into a plain
            // false.
            deleteFileRecursively(backup);
        } else {
            // Removes whatever part of the copy was made before putting the backup back under the
            // original name.
            deleteFileRecursively(dst);
            if (backup != null) {
                backup.renameTo(dst);
            }
        }
        return success;
    }
    
    /**
     * Bit i is set when character i is '1'. Any other character leaves the bit clear.
     */
    public static BitSet bitSetFromString(String s) {
        int len = s.length();
        BitSet bits = new BitSet(len);
        for (int i = 0; i < len; i++) {
            if (s.charAt(i) == '1') {
                bits.set(i);
            }
        }
        return bits;
    }
    
    /**
     * BitSet.length() ends at the highest set bit, so trailing zeros are lost: "0100" round-trips
     * to "01", and an empty set gives "".
     */
    public static String bitSetToString(BitSet bits) {
        StringBuilder buf = new StringBuilder();
        int len = bits.length();
        for (int i = 0; i < len; i++) {
            buf.append((bits.get(i)) ? '1' : '0');
        }
        return buf.toString();
    }
    
    /**
     * The brand is checked before the platform, so a matching brand wins whatever the platform
     * says. Anything unmatched gets the generic disk icon.
     */
    public static Drawable getBuiltinEntityIcon(Context context, EntityNode node) {
        if ("MobileMe iDisk".equals(node.brand) || "Box.net".equals(node.brand)) {
            return context.getResources().getDrawable(
                    R.drawable.entity_idisk);
        } else if ("iPhone".equals(node.platform)) {
            return context.getResources().getDrawable(
                    R.drawable.entity_iphone);
        } else if ("iPod Touch".equals(node.platform)) {
            return context.getResources().getDrawable(
                    R.drawable.entity_ipod);
        } else if ("Mac OS X".equals(node.platform)) {
            return context.getResources().getDrawable(
                    R.drawable.entity_imac);
        } else if ("Windows".equals(node.platform)) {
            return context.getResources().getDrawable(
                    R.drawable.entity_windows);
        } else if ("Linux".equals(node.platform)) {
            return context.getResources().getDrawable(
                    R.drawable.entity_linux);
        } else {
            return context.getResources().getDrawable(
                    R.drawable.entity_disk);
        }
    }
    
    /**
     * A resource type outside the four listed gives null.
     */
    public static Drawable getBuiltinResourceIcon(Context context, ResourceNode resourceNode) {
        Drawable drawable = null;
        switch (resourceNode.resType) {
        case Constants.RES_TYPE_FILE:
            drawable = context.getResources().getDrawable(R.drawable.resource_unknown_file);
            break;
        case Constants.RES_TYPE_FOLDER:
            drawable = context.getResources().getDrawable(R.drawable.resource_folder);
            break;
        case Constants.RES_TYPE_SERVICE_FOLDER:
            drawable = context.getResources().getDrawable(R.drawable.resource_service_folder);
            break;
        case Constants.RES_TYPE_HTTP_SERVICE:
            drawable = context.getResources().getDrawable(R.drawable.resource_service);
            break;
        }
        return drawable;
    }
    
    public static String getIpFromUrl(String url) {
        int index = url.indexOf("://");
        int start = index == -1 ? 0 : index + 3;
        int slashIndex = url.indexOf(File.separatorChar, start);
        int colonIndex = url.indexOf(':', start);
        int end;
        if (slashIndex == -1 || colonIndex == -1) {
            end = Math.max(slashIndex, colonIndex);
        } else {
            end = Math.min(slashIndex, colonIndex);
        }
        if (end == -1) {
            end = url.length();
        }
        return url.substring(start, end);
    }
    
    public static int getPortFromUrl(String url) {
        int index = url.indexOf("://");
        int start = index == -1 ? 0 : index + 3;
        index = url.indexOf(':', start);
        if (index == -1) {
            return 0;
        }
        start = index + 1;
        index = url.indexOf(File.separatorChar, start);
        if (index == -1) {
            return getInt(url.substring(start));
        }
        return getInt(url.substring(start, index));
    }
    
    /**
     * Strips root from the front of the absolute path and makes sure the result starts with "/".
     * For example, "/sdcard/a" under root "/sdcard" gives "/a", and the root itself gives "/".
     */
    public static String getRelativePath(Context context, String root, File file) {
        String path = file.getAbsolutePath();
        String relativePath = null;
        if (path.startsWith(root)) {
            relativePath = path.substring(root.length());
        }
        
        if (relativePath.length() == 0) {
            relativePath = "/";
        }
        
        if (!relativePath.startsWith("/")) {
            relativePath = "/" + relativePath;
        }
        
        return relativePath;
    }
    
    public static String getPathFromUrl(String url) {
        int index = url.indexOf("://");
        int start = index == -1 ? 0 : index + 3;
        index = url.indexOf(File.separatorChar, start);
        return index == -1 ? "/" : url.substring(index);
    }
    
    /**
     * "abc" with prefix "ab" gives "c", and src equal to prefix gives "". Null comes back for an
     * empty argument or a missing prefix.
     */
    public static String cutPrefix(String src, String prefix) {
        if (TextUtils.isEmpty(src) || TextUtils.isEmpty(prefix)) {
            return null;
        }
        
        if (src.startsWith(prefix)) {
            return src.substring(prefix.length());
        }
        return null;
    }
    
    /**
     * Escapes only spaces and square brackets; every other character passes through unchanged.
     */
    public static String escapeSpecialCharForUrlSegments(String src) {
        return src.replace(" ", "%20").replace("[", "%5B").replace("]", "%5D");
    }
    
    /**
     * Encodes each segment but keeps the slashes between them and at either end. Empty segments
     * are dropped. For "/a b/c", the buffer becomes "/a+b/c/", and the final slash is removed
     * because the input has none.
     */
    public static String escapeUrlExceptSlash(String src) {
        StringBuilder buf = new StringBuilder();
        if (src.startsWith("/")) {
            buf.append(File.separatorChar);
        }
        String[] parts = src.split("/");
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                buf.append(URLEncoder.encode(part));
                buf.append(File.separatorChar);
            }
        }
        if (!src.endsWith("/")) {
            buf.deleteCharAt(buf.length() - 1);
        }
        return buf.toString();
    }
    
    /**
     * Name-ascending and any unknown value share the ascending alphabet icon.
     */
    private static int getSortByIconId(int sortBy) {
        switch (sortBy) {
        case Constants.SORT_BY_NAME_DESC:
            return R.drawable.sort_by_alphabet_desc;
        case Constants.SORT_BY_SIZE_ASC:
            return R.drawable.sort_by_size_asc;
        case Constants.SORT_BY_SIZE_DESC:
            return R.drawable.sort_by_size_desc;
        }
        return R.drawable.sort_by_alphabet_asc;
    }

    public static int getLocalSortByIconId() {
        return getSortByIconId(PrefUtil.getLocalSortBy());
    }
    
    public static int getRemoteSortByIconId() {
        return getSortByIconId(PrefUtil.getRemoteSortBy());
    }
    
    /**
     * Compares dot-separated parts as numbers, so "1.10" is newer than "1.9". The result is a raw
     * difference, not a sign: "1.5" against "1.2" gives 3. When all shared parts are equal, the
     * longer version wins, so "1.2" against "1.2.0" gives -1. Parts that don't parse count as 0.
     */
    public static int compareVersion(String v1, String v2) {
        String[] values1 = v1.split("\\.");
        String[] values2 = v2.split("\\.");
        int size1 = values1.length;
        int size2 = values2.length;
        for (int i = 0; i < size1 && i < size2; i++) {
            int result = getInt(values1[i]) - getInt(values2[i]);
            if (result != 0) {
                return result;
            }
        }
        return size1 - size2;
    }
    
}

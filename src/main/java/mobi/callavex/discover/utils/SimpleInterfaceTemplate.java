/*
 * Renders a directory listing as UTF-8 bytes, either as HTML filled from the discover_head,
 * discover_row and discover_tail raw templates or as one XML element holding an entry per file.
 * Any format other than "html" or "xml" yields an empty array.
 */
package mobi.callavex.discover.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.net.URLEncoder;
import java.util.Date;

import mobi.callavex.discover.R;

class SimpleInterfaceTemplate {
    public static byte[] build(Context context, File[] children, String curDir, String sortby, String order,
                               String format, boolean bAllowedDir) {
        String enc_sortby = URLEncoder.encode(sortby);
        // The page gets the flipped order: "asc" becomes "desc" and any other value becomes "asc".
        String enc_flip = "asc".equals(order) ? "desc" : "asc";
        String enc_order = URLEncoder.encode(order);
        boolean bTopDir = "/".equals(curDir);

        StringBuilder buf = new StringBuilder();
        if ("html".equals(format)) {
            String headTemplate, rowTemplate, tailTemplate;
            String enc_curDir = curDir;
            // The current directory gets a trailing slash, so "/music" is passed on as "/music/"
            // while the root stays "/".
            enc_curDir = enc_curDir.endsWith("/") ? enc_curDir : enc_curDir + "/";
            String enc_parentDir = DiscoverUtil.deleteLastPathComponent(curDir);
            byte[] bytes = DiscoverUtil.dataOfRawResource(
                    context, R.raw.discover_head);
            headTemplate = DiscoverUtil.getUTF8String(bytes);

            bytes = DiscoverUtil.dataOfRawResource(
                    context, R.raw.discover_row);
            rowTemplate = DiscoverUtil.getUTF8String(bytes);

            bytes = DiscoverUtil.dataOfRawResource(
                    context, R.raw.discover_tail);
            tailTemplate = DiscoverUtil.getUTF8String(bytes);


            // These arguments must keep this order to match the head template's placeholders: the
            // encoded current and parent directories, the escaped lower-cased directory, the sort
            // key, the flipped and current order, the top-directory flag and a fixed "false".
            buf.append(String.format(headTemplate,
                    URLEncoder.encode(enc_curDir),
                    URLEncoder.encode(enc_parentDir),
                    TextUtils.htmlEncode(enc_curDir.toLowerCase()), enc_sortby, enc_flip, enc_order,
                    bTopDir ? "true" : "false",
                    "false"));
            int row = 1;
            String filename, size, date;
            boolean bDir;
            for (File child : children) {
                filename = child.getName();
                // Only the shown name may lose its extension; the link argument below uses the
                // real name, so the row still points at the right file.
                filename = PrefUtil.shouldShowExt() ? filename :
                        DiscoverUtil.getFileNameWithoutExt(filename);
                bDir = child.isDirectory();
                size = bDir ? "-" : DiscoverUtil.getSizeString(child.length());
                date = DiscoverUtil.formatDate(
                        new Date(child.lastModified()));
                // The row placeholders take the escaped display name, the URL-encoded real name,
                // the date, the size text ("-" for directories), the directory flag and a row
                // number that counts from 1.
                buf.append(String.format(
                        rowTemplate,
                        TextUtils.htmlEncode(filename),
                        URLEncoder.encode(child.getName()),
                        date,
                        size, bDir ? "true" : "false", row ++
                ));
            }
            buf.append(tailTemplate);
        } else if ("xml".equals(format)) {
            // writable reflects bAllowedDir, which only the XML output uses; htmlEncode writes any
            // quote in a path or name as an entity inside the attribute.
            buf.append("<dir path=\"")
                    .append(TextUtils.htmlEncode(curDir))
                    .append("\" writable=\"")
                    .append(bAllowedDir ? "true" : "false")
                    .append("\">");
            boolean bDir;
            String filename;
            long size, date;
            int count;
            for (File child : children) {
                // The name addresses the file, so it keeps its extension whatever the setting
                filename = child.getName();
                bDir = child.isDirectory();
                // Directories report size 0 and their child count, while files report their byte
                // length and a count of 0; last-modified is in epoch milliseconds, as
                // File.lastModified returns it.
                size = bDir ? 0 : child.length();
                date = child.lastModified();
                count = bDir ? DiscoverUtil.getChildrenCount(child)
                        : 0;
                buf.append("<child type=\"")
                        .append(bDir ? "dir" : "file")
                        .append("\" name=\"").append(TextUtils.htmlEncode(filename))
                        .append("\" last-modified=\"").append(date)
                        .append("\" size=\"").append(size)
                        .append("\" childCount=\"").append(count)
                        .append("\"/>");
            }
            buf.append("</dir>");
        }
        return DiscoverUtil.getUTF8Bytes(buf.toString());
    }
}

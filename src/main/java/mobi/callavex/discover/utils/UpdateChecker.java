/*
 * Fetches an update description over HTTP on a daemon thread and turns it into a broadcast. run
 * opens a connection to PrefUtil.getUpdateUrl(), pulls the version, description and uri element
 * texts into intent extras, and broadcasts only when a version was found. Every failure on the way
 * is logged at debug level and ends the thread without a broadcast; the connection is always
 * released.
 */
package mobi.callavex.discover.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Fetches the update information from PrefUtil.getUpdateUrl() and broadcasts it, for example
 * <update><version>1.1</version><description>...</description><uri>...</uri></update>. Any
 * failure sends nothing.
 */
public class UpdateChecker extends Thread {
    private Context mContext;

    public UpdateChecker(Context context) {
        // Keeps only the application context, so the thread holds no reference to an activity
        // while it waits on the network.
        mContext = context.getApplicationContext();
        setName("Update Checker");
        // A daemon thread does not keep the JVM process alive if the request hangs.
        setDaemon(true);
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(PrefUtil.getUpdateUrl()).openConnection();
            // Both limits are 30000 ms, 30 seconds each, so a silent server blocks the thread at
            // most that long per phase.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            // Any status other than 200 ends quietly; the finally block still disconnects.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return;
            }
            InputStream in = conn.getInputStream();
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new InputStreamReader(in, "utf-8"));
            Intent intent = new Intent("mobi.callavex.discover.broadcast.update.info.retrieved");
            // Elements are matched by local name wherever they sit in the document; a repeated
            // element overwrites the earlier extra of the same name.
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("version".equals(name) || "description".equals(name) || "uri".equals(name)) {
                        // nextText throws if the element has child elements, which lands in the
                        // catch and sends nothing.
                        intent.putExtra(name, parser.nextText().trim());
                    }
                }
            }
            in.close();
            // A reply without a version element is not broadcast, even if description or uri were
            // found.
            if (intent.hasExtra("version")) {
                mContext.sendBroadcast(intent);
            }
        } catch (Exception e) {
            Log.d("Discover", "No update information: " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}

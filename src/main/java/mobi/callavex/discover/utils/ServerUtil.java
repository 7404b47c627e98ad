/*
 * Keeps at most one HttpServer in a static field and mirrors its state with a "ds_lock" file in
 * the app's files directory. The server counts as running only while both exist, so a lock file
 * left by an earlier process, whose field is null, is treated as stopped and removed on the next
 * start.
 */
package mobi.callavex.discover.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;

import mobi.callavex.discover.httpd.HttpServer;

public class ServerUtil {
    private static HttpServer SERVER = null;
    public static void startServer(Context context) {
        startServer(context, PrefUtil.getPort());
    }

    public static void startServer(Context context, int port) {
        try {
            if (isServerRunning(context)) {
                Log.d("Discover",
                        "Discover internal server started at port " + port);
            } else {
                // Clears any half-started state and any stale lock file before building the new
                // server; the lock file is created only after construction succeeds.
                stopServer(context);
                SERVER = new HttpServer(context, port);
                File lockFile = new File(context.getFilesDir(), "ds_lock");
                if (!lockFile.getParentFile().exists()) {
                    lockFile.getParentFile().mkdirs();
                }
                if (!lockFile.exists()) {
                    lockFile.createNewFile();
                }
            }
        } catch (Exception e) {
            // A failed start leaves no server reference, so isServerRunning reports false
            // afterwards.
            SERVER = null;
            Log.e("Discover", "Discover server may be started before");
        }
    }

    public static void stopServer(Context context) {
        if (SERVER != null) {
            SERVER.shutdown();
            SERVER = null;
        }
        File lockFile = new File(context.getFilesDir(), "ds_lock");
        if (lockFile.exists()) {
            lockFile.delete();
        }
    }

    public static boolean isServerRunning(Context context) {
        File lockFile = new File(context.getFilesDir(), "ds_lock");
        return lockFile.exists() && SERVER != null;
    }

    public static HttpServer getServer() {
        return SERVER;
    }
}

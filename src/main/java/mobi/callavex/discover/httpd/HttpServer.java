/*
 * Binds a ServerSocket in the constructor, so a port that is already taken fails construction with
 * an IOException. A daemon thread then accepts connections and hands each socket to a new
 * HttpConnection, which runs itself. shutdown closes the socket, which makes accept throw and ends
 * the loop with a log line. A map of locks keyed by token lets isLocked test a path against every
 * lock held.
 */
package mobi.callavex.discover.httpd;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import mobi.callavex.discover.httpd.beans.LockInfo;

public class HttpServer {

    private int myTcpPort;

    private ServerSocket mServerSocket;

    private Context mContext;

    private Map<String, LockInfo> mLockMap = new HashMap<String, LockInfo>();

    public HttpServer(Context context, int port) throws IOException {
        this.mContext = context;
        myTcpPort = port;
        mServerSocket = new ServerSocket(myTcpPort);

        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    // Never ends normally; an accept failure, including the one caused by
                    // shutdown, ends the thread.
                    while (true)
                        new HttpConnection(HttpServer.this.mContext, mServerSocket.accept());
                } catch (Exception e) {
                    if (e.getLocalizedMessage() != null) {
                        Log.e("Discover", e.getLocalizedMessage());
                    }
                    Log.d("Discover", "Discover server stopped");
                }
            }
        });
        t.setName("Http Server");
        t.setDaemon(true);
        t.start();
    }

    public void shutdown() {
        if (mServerSocket != null) {
            try {
                mServerSocket.close();
            } catch (IOException ioe) {
                if (ioe.getLocalizedMessage() != null) {
                    Log.e("Discover", ioe.getLocalizedMessage());

                }
            }
            // Set to null so that a second shutdown does nothing.
            mServerSocket = null;
        }
    }

    public void addLockInfo(LockInfo info) {
        mLockMap.put(info.token, info);
    }

    public LockInfo getLockInfo(String token) {
        return mLockMap.get(token);
    }

    public LockInfo removeLockInfo(String token) {
        return mLockMap.remove(token);
    }

    /**
     * An infinite lock covers every path that begins with its own path, so a lock on /a makes /a/b
     * locked. Any other lock makes a path locked when the lock's path begins with it, so a lock on
     * /a/b makes /a locked. Matching is by plain string prefix, so /a also covers /ab.
     */
    public boolean isLocked(String path) {
        boolean ret = false;
        Collection<LockInfo> values = mLockMap.values();
        for (LockInfo info : values) {
            if (info.infinite) {
                if (path.startsWith(info.path)) {
                    ret = true;
                    break;
                }                
            } else {
                if (info.path.startsWith(path)) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }
}

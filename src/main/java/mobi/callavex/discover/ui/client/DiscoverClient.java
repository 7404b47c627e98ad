/*
 * Runs WebDAV-style requests (OPTIONS, PROPFIND, MKCOL, MOVE, DELETE, GET, PUT) against the server
 * described by an EntityNode, each on its own new thread with a freshly built HttpClient. Every
 * public operation stores its paths in fields, builds its request into mLastOp, executes it and
 * routes the status: 401 goes to the authentication callback, 300 and above to a failure callback,
 * and anything lower to a process method that reads the reply and reports through the listener. A
 * response interceptor records the server's Basic or Digest challenge so that a later upload can
 * authenticate preemptively, and restartLastOp replays mLastOp through the same process methods.
 * Listener callbacks and cancel share the object lock, so after cancel no further callback is
 * delivered.
 */
package mobi.callavex.discover.ui.client;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.List;

import mobi.callavex.discover.R;
import mobi.callavex.discover.httpd.HttpConstants;
import mobi.callavex.discover.httpd.XMLParser;
import mobi.callavex.discover.httpd.beans.OptionsResult;
import mobi.callavex.discover.ui.models.EntityNode;
import mobi.callavex.discover.ui.models.Node;
import mobi.callavex.discover.ui.models.ResourceNode;
import mobi.callavex.discover.utils.DBUtil;
import mobi.callavex.discover.utils.DiscoverUtil;
import mobi.callavex.discover.utils.PrefUtil;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * setEntity must be called before any operation, since createHttpClient and every request URL read
 * mEntity; setContext is needed before an OPTIONS reply is processed.
 */
public class DiscoverClient {
	
	public static DiscoverClient WAITING_CLIENT = null;
	
	/**
	 * Target of the current operation: the listed directory, created folder, deleted or downloaded
	 * path, upload destination or move destination. Worker threads read it after the public method
	 * returns, so a second call on the same client overwrites it while the first thread may still
	 * be using it.
	 */
	private String mRemoteDstPath;
	/**
	 * Set only by move, and compared with mRemoteDstPath in getOpCode to tell a move from a
	 * rename.
	 */
	private String mRemoteSrcPath;
	private String mLocalPath;
	
	private EntityNode mEntity;
	private DiscoverClientListener mListener;
	private Context mContext;
	/**
	 * The fields from here to mQop are written by DSHttpResponseInterceptor when a 401 arrives and
	 * are read by processPutResponse to choose preemptive Basic or Digest authentication for the
	 * upload body.
	 */
	private boolean mNeedAuth = false;
	private boolean mDigest = false;
	private String mRealm;
	private String mNonce;
	private String mAlgorithm;
	private String mQop;
	/**
	 * Written on the worker thread; cancel aborts it and restartLastOp executes the same request
	 * object again.
	 */
	private HttpMethod mLastOp;
	
	/**
	 * Built anew for every operation, so the interceptors that processPutResponse adds never carry
	 * over to a later request.
	 */
	private DefaultHttpClient createHttpClient() {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        SocketFactory sf = PlainSocketFactory.getSocketFactory();
        schemeRegistry.register(new Scheme("http", sf, 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpProtocolParams.setUseExpectContinue(params, false);
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        // Integer.MAX_VALUE makes the read timeout practically unbounded, so a slow transfer is
        // never cut off while only the 30-second connect timeout applies.
        HttpConnectionParams.setSoTimeout(params, Integer.MAX_VALUE);
        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
        DefaultHttpClient httpClient = new DefaultHttpClient(ccm, params);
        // Up to three retries, and the false means a request that was already sent is not
        // repeated.
        httpClient.setHttpRequestRetryHandler(
                new DefaultHttpRequestRetryHandler(3, false));
        httpClient.addResponseInterceptor(new DSHttpResponseInterceptor());
        // The credentials match any host, port, realm and scheme; with an empty username none are
        // set, and the PreemptiveAuth interceptor then throws if it is used.
        if (!TextUtils.isEmpty(mEntity.username)) {
	        httpClient.getCredentialsProvider().setCredentials(
	                new AuthScope(null, AuthScope.ANY_PORT, null, null),
	                new UsernamePasswordCredentials(mEntity.username, mEntity.password));
        }
        return httpClient;
    }
	
	// Maps the method of the last request to an operation code
	public int getOpCode() {
		if (mLastOp == null)
			return HttpConstants.DS_OP_UNKNOWN;
		String method = mLastOp.getMethod();
		if ("DELETE".equals(method)) {
			return HttpConstants.DS_OP_DELETE;
		} else if ("COPY".equals(method)) {
			return HttpConstants.DS_OP_COPY;
		} else if ("OPTIONS".equals(method)) {
			return HttpConstants.DS_OP_OPTIONS;
		} else if ("MKCOL".equals(method)) {
			return HttpConstants.DS_OP_CREATE_FOLDER;
		} else if ("PROPFIND".equals(method)) {
			return HttpConstants.DS_OP_LIST;
		} else if ("GET".equals(method)) {
			return HttpConstants.DS_OP_DOWNLOAD;
		} else if ("POST".equals(method) || 
				"PUT".equals(method)) {
			return HttpConstants.DS_OP_UPLOAD;
		} else if ("MOVE".equals(method)) {
			// A MOVE that keeps the file name is a move, otherwise a rename: from /a/x.txt to
			// /b/x.txt gives DS_OP_MOVE, from /a/x.txt to /a/y.txt gives DS_OP_RENAME.
			String fn1 = DiscoverUtil.lastPathComponent(mRemoteDstPath);
			String fn2 = DiscoverUtil.lastPathComponent(mRemoteSrcPath);
			if (fn1.equals(fn2))
				return HttpConstants.DS_OP_MOVE;
			else
				return HttpConstants.DS_OP_RENAME;
		}
		return HttpConstants.DS_OP_UNKNOWN;
	}
	
	public synchronized void cancel() {
		// Cleared first and under the same lock as the callbacks, so an abort-triggered exception
		// on the worker thread reaches a null listener and is dropped.
		mListener = null;
		if (mLastOp != null)
			mLastOp.abort();
	}
	
	/**
	 * Resends mLastOp unchanged, relying on the path fields still holding the values of that
	 * operation. For an upload, mLastOp is the bodiless PUT, so a success leads processPutResponse
	 * to send the file again. A successful COPY or unknown operation produces no callback.
	 */
	public void restartLastOp() {
		new Thread() {
			@Override
			public void run() {
				int opcode = getOpCode();
				try {
					// Download and upload tell the listener they are starting before the request,
					// matching download and upload.
					switch (opcode) {
					case HttpConstants.DS_OP_DOWNLOAD: {
						clientDidStartDownloadRemoteFile();
						break;
					}
					case HttpConstants.DS_OP_UPLOAD: {
						clientDidStartUploadLocalFile();
						break;
					}
					}
					DefaultHttpClient httpClient = createHttpClient();
					HttpResponse response = httpClient.execute(mLastOp);
					int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode == 401) {
						clientDidRequireAuthentication();
					} else if (statusCode >= 300) {
						switch (opcode) {
						case HttpConstants.DS_OP_DOWNLOAD: {
							clientDidFailDownloadRemoteFile("Operation Failed");
							break;
						}
						case HttpConstants.DS_OP_UPLOAD: {
							clientDidFailUploadLocalFile();
							break;
						}
						default: {
							clientDidFailWithError("Operation Failed");
							break;
						}
						}
					} else {
						// Uses the same process methods as the original calls, so the listener
						// sees the same success callbacks as on the first attempt.
						switch (opcode) {
						case HttpConstants.DS_OP_DELETE: {
							processDeleteResponse(response);
							break;
						}
						case HttpConstants.DS_OP_DOWNLOAD: {
							processGetResponse(response);
							break;
						}
						case HttpConstants.DS_OP_UPLOAD: {
							processPutResponse(httpClient, response);
							break;
						}
						case HttpConstants.DS_OP_MOVE:
						case HttpConstants.DS_OP_RENAME: {
							processMoveResponse(response);
							break;
						}
						case HttpConstants.DS_OP_CREATE_FOLDER: {
							processMkcolResponse(response);
							break;
						}
						case HttpConstants.DS_OP_OPTIONS: {
							processOptionsResponse(response);
							break;
						}
						case HttpConstants.DS_OP_LIST: {
							processPropfindResponse(response);
							break;
						}
						}
					}
				} catch (Exception e) {
					// Download and upload failures get their own callbacks; every other operation
					// reports the exception's message, which may be null.
					switch (opcode) {
					case HttpConstants.DS_OP_DOWNLOAD: {
						clientDidFailDownloadRemoteFile(e.getLocalizedMessage());
						break;
					}
					case HttpConstants.DS_OP_UPLOAD: {
						clientDidFailUploadLocalFile();
						break;
					}
					default: {
						clientDidFailWithError(e.getLocalizedMessage());
						break;
					}
					}
				}
			}
		}.start();
	}
			
	/**
	 * Asks the server's root for its identity, allowed operations and features, filling mEntity
	 * before clientDidGetOptions.
	 */
	public void requireOptions() {
		new Thread() {
			@Override
			public void run() {
				DefaultHttpClient httpClient = createHttpClient();
				try {
					// File.separatorChar is '/' on Android, so the request goes to the entity URL
					// with a trailing slash.
					mLastOp = new HttpMethod(mEntity.url + File.separatorChar, 
							"OPTIONS");
					HttpResponse response = httpClient.execute(mLastOp);
					int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode == 401) {
						clientDidRequireAuthentication();
					} else if (statusCode >= 300) {
						clientDidFailWithError("Operation Failed");
					} else {
						processOptionsResponse(response);
					}
				} catch (Exception e) {
					clientDidFailWithError(e.getLocalizedMessage());
				}
			}
		}.start();
	}
	
	/**
	 * Reads four headers into mEntity and may also read the body; flags are only set here, never
	 * cleared, so earlier ones stay.
	 */
	private void processOptionsResponse(HttpResponse response) throws IOException {
		Header h = response.getFirstHeader("X-Whoami");
		String data = (h == null ? null : h.getValue());
		if (!TextUtils.isEmpty(data)) {
			// X-Whoami holds pairs separated by ';' with '=' inside, such as name="Den";version=2,
			// giving name Den and version 2 after the quotes are trimmed.
			String[] arr = data.split(";");
			for (String s : arr) {
				String[] e = s.split("=");
				// A pair with no '=' or more than one is skipped.
				if (e.length != 2)
					continue;
				String key = e[0].toLowerCase();
				String value = DiscoverUtil.trim(e[1], '"');
				if ("name".equals(key)) {
					// The server's name replaces only the placeholder name, so a name the entity
					// already has is kept.
					if (mContext.getString(R.string.unknown).equals(mEntity.name))
						mEntity.name = value;
				} else if ("brand".equals(key)) {
					mEntity.brand = value;
				} else if ("platform".equals(key)) {
					mEntity.platform = value;
				} else if ("version".equals(key)) {
					mEntity.version = value;
				} else if ("owner".equals(key)) {
					mEntity.owner = value;
				}
			}
		}
		h = response.getFirstHeader("X-Allow");
		data = (h == null ? null : h.getValue());
		// Tokens are matched exactly and case-sensitively, for example MOVE;DELETE;UPLOAD; unknown
		// tokens are ignored.
		if (!TextUtils.isEmpty(data)) {
			String[] arr = data.split(";");
			for (String s : arr) {
				if ("MOVE".equals(s)) {
					mEntity.setFlag(EntityNode.BIT_SUPPORT_MOVE);
				} else if ("RENAME".equals(s)) {
					mEntity.setFlag(EntityNode.BIT_SUPPORT_RENAME);
				} else if ("DELETE".equals(s)) {
					mEntity.setFlag(EntityNode.BIT_SUPPORT_DELETE);
				} else if ("MKCOL".equals(s)) {
					mEntity.setFlag(EntityNode.BIT_SUPPORT_MKCOL);
				} else if ("COPY".equals(s)) {
					mEntity.setFlag(EntityNode.BIT_SUPPORT_COPY);
				} else if ("DOWNLOAD".equals(s)) {
					mEntity.setFlag(EntityNode.BIT_SUPPORT_DOWNLOAD);
				} else if ("UPLOAD".equals(s)) {
					mEntity.setFlag(EntityNode.BIT_SUPPORT_UPLOAD);
				} else if ("EMAILLINK".equals(s)) {
					mEntity.setFlag(EntityNode.BIT_SUPPORT_EMAILLINK);
				} else if ("VIEW".equals(s)) {
					mEntity.setFlag(EntityNode.BIT_SUPPORT_VIEW);
				}
			}
		}
		else {
			// With no X-Allow header the server is taken to permit only download and view.
			mEntity.setFlag(EntityNode.BIT_SUPPORT_DOWNLOAD);
			mEntity.setFlag(EntityNode.BIT_SUPPORT_VIEW);
		}
		// X-Support works the same way and turns on protocol features rather than operations.
		h = response.getFirstHeader("X-Support");
		data = (h == null ? null : h.getValue());
		if (!TextUtils.isEmpty(data)) {
			String[] arr = data.split(";");
			for (String s : arr) {
				if ("simple-protocol".equals(s)) {
					mEntity.setFlag(EntityNode.BIT_SUPPORT_SIMPLE_PROTOCOL);
				} else if ("options-body".equals(s)) {
					mEntity.setFlag(EntityNode.BIT_SUPPORT_OPTIONS_BODY);
				} else if ("public-folder".equals(s)) {
					mEntity.setFlag(EntityNode.BIT_SUPPORT_PUBLIC_FOLDER);
				}
			}
		}
		h = response.getFirstHeader("Server");
		data = (h == null ? null : h.getValue());
		if (!TextUtils.isEmpty(data))
			mEntity.description = data;
		// Only servers that announce options-body have the body read; a parsed result stores its
		// icon under the entity's uuid.
		if (mEntity.hasFlag(EntityNode.BIT_SUPPORT_OPTIONS_BODY)) {
			HttpEntity entity = response.getEntity();
			String body = getBodyAsString(entity);
			OptionsResult result = XMLParser.parseOptionsResult(body);
			if (result != null)
				DBUtil.setEntityIcon(mContext, mEntity.uuid, result.iconData);
		}
		clientDidGetOptions();
	}
	
	/**
	 * Sends a PROPFIND for remoteDir and reports its direct children as a sorted ResourceNode
	 * tree.
	 */
	public void list(String remoteDir) {
		mRemoteDstPath = remoteDir;
		new Thread() {
			@Override
            public void run() {
				DefaultHttpClient httpClient = createHttpClient();
				try {
					mLastOp = new HttpMethod(mEntity.url + 
							DiscoverUtil.escapeSpecialCharForUrlSegments(mRemoteDstPath), 
							"PROPFIND");
					// Depth 1 asks for the collection and its immediate members only, not the
					// whole subtree.
					mLastOp.setHeader("Depth", "1");
					mLastOp.setHeader("Content-Type", "text/xml");
					// Requests type, size and modification time, plus an icon property in the
					// custom X namespace.
					String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + 
						  "<D:propfind xmlns:D=\"DAV:\" xmlns:X=\"http://mobi.callavex.discover\">" + 
						  "<D:prop>" + 
						  "<D:resourcetype/><D:getcontentlength/><D:getlastmodified/>" +
						  "<X:icon/>" + 
						  "</D:prop>" + 
						  "</D:propfind>" + 
						  "\r\n";
					mLastOp.setEntity(new StringEntity(body));
					HttpResponse response = httpClient.execute(mLastOp);
					int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode == 401) {
						clientDidRequireAuthentication();
					} else if (statusCode >= 300) {
						clientDidFailWithError("Operation Failed");
					} else {
						processPropfindResponse(response);
					}
				} catch (Exception e) {
					clientDidFailWithError(e.getLocalizedMessage());
				}
            }
		}.start();
	}
	
	/**
	 * Turns each returned href into a path relative to the entity URL, drops entries that cannot
	 * be made relative, and builds one directory node.
	 */
	private void processPropfindResponse(HttpResponse response) throws IOException {
		ResourceNode dirEntry = Node.newResourceNode();
		dirEntry.path = mRemoteDstPath;
		List<ResourceNode> list = XMLParser.parsePropfindResponse(getBodyAsString(response.getEntity()));
		for (ResourceNode e : list) {
			// Hrefs may come back as full URLs or as server paths; when cutting the full entity
			// URL leaves nothing, the URL's path part is cut instead.
			String path = DiscoverUtil.cutPrefix(e.path, mEntity.url);
			if (TextUtils.isEmpty(path))
				path = DiscoverUtil.cutPrefix(e.path, DiscoverUtil.getPathFromUrl(mEntity.url));
			if (TextUtils.isEmpty(path))
				continue;
			// Turning a literal '+' into %2B first keeps "a+b.txt" as a plus after decoding
			// instead of "a b.txt".
			path = URLDecoder.decode(path.replace("+", "%2B")); // URLDecoder will convert '+' to ' '
			// PROPFIND at depth 1 also returns the listed directory itself, which is skipped along
			// with names beginning with a dot.
			if (mRemoteDstPath.equals(path) || 
					DiscoverUtil.lastPathComponent(path).startsWith(".")) // hidden file
				continue;
			e.path = path;
			dirEntry.addChild(e);
		}
		// The sort order comes from the stored preference at the time of each listing.
		dirEntry.sortBy = PrefUtil.getRemoteSortBy();
		dirEntry.sort(new DiscoverUtil.ResourceNodeSorter());
		clientDidGetFileList(dirEntry);
	}
	
	public void createFolder(String remoteDir) {
		mRemoteDstPath = remoteDir;
		new Thread() {
			@Override
            public void run() {
				DefaultHttpClient httpClient = createHttpClient();
				try {
					mLastOp = new HttpMethod(mEntity.url + 
							DiscoverUtil.escapeSpecialCharForUrlSegments(mRemoteDstPath), 
							"MKCOL");
					HttpResponse response = httpClient.execute(mLastOp);
					int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode == 401) {
						clientDidRequireAuthentication();
					} else if (statusCode >= 300) {
						clientDidFailWithError("Operation Failed");
					} else {
						processMkcolResponse(response);
					}
				} catch (Exception e) {
					clientDidFailWithError(e.getLocalizedMessage());
				}
            }
		}.start();
	}
	
	private void processMkcolResponse(HttpResponse response) {
		clientDidCreateFolder(mRemoteDstPath);
	}
	
	/**
	 * Both paths are escaped differently: the request URI with escapeSpecialCharForUrlSegments,
	 * the Destination header with escapeUrlExceptSlash.
	 */
	public void move(String remoteSrcPath, String remoteDstPath) {
		mRemoteSrcPath = remoteSrcPath;
		mRemoteDstPath = remoteDstPath;
		new Thread() {
			@Override
            public void run() {
				DefaultHttpClient httpClient = createHttpClient();
				try {
					mLastOp = new HttpMethod(mEntity.url + 
							DiscoverUtil.escapeSpecialCharForUrlSegments(mRemoteSrcPath), 
							"MOVE");
					mLastOp.setHeader("Destination", mEntity.url + 
							DiscoverUtil.escapeUrlExceptSlash(mRemoteDstPath));
					// Overwrite T tells a WebDAV server to replace an existing resource at the
					// destination.
					mLastOp.setHeader("Overwrite", "T");
					HttpResponse response = httpClient.execute(mLastOp);
					int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode == 401) {
						clientDidRequireAuthentication();
					} else if (statusCode >= 300) {
						clientDidFailWithError("Operation Failed");
					} else {
						processMoveResponse(response);
					}
				} catch (Exception e) {
					clientDidFailWithError(e.getLocalizedMessage());
				}
            }
		}.start();
	}
	
	private void processMoveResponse(HttpResponse response) {
		clientDidMoveRemoteFile(mRemoteSrcPath, mRemoteDstPath);
	}
	
	/**
	 * A DELETE on the path; on success the listener receives the same path that was requested.
	 */
	public void delete(String remotePath) {
		mRemoteDstPath = remotePath;
		new Thread() {
			@Override
            public void run() {
				DefaultHttpClient httpClient = createHttpClient();
				try {
					mLastOp = new HttpMethod(mEntity.url + 
							DiscoverUtil.escapeSpecialCharForUrlSegments(mRemoteDstPath), 
							"DELETE");
					HttpResponse response = httpClient.execute(mLastOp);
					int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode == 401) {
						clientDidRequireAuthentication();
					} else if (statusCode >= 300) {
						clientDidFailWithError("Operation Failed");
					} else {
						processDeleteResponse(response);
					}
				} catch (Exception e) {
					clientDidFailWithError(e.getLocalizedMessage());
				}
            }
		}.start();
	}
	
	private void processDeleteResponse(HttpResponse response) {
		clientDidDeleteRemoteFile(mRemoteDstPath);
	}
	
	/**
	 * Unlike the other operations, every failure here goes to clientDidFailDownloadRemoteFile,
	 * including exceptions, whose message may be null.
	 */
	public void download(String remotePath) {
		mRemoteDstPath = remotePath;
		new Thread() {
			@Override
            public void run() {
				DefaultHttpClient httpClient = createHttpClient();
				try {
					clientDidStartDownloadRemoteFile();
					mLastOp = new HttpMethod(mEntity.url + 
							DiscoverUtil.escapeSpecialCharForUrlSegments(mRemoteDstPath), 
							"GET");
					HttpResponse response = httpClient.execute(mLastOp);
					int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode == 401) {
						clientDidRequireAuthentication();
					} else if (statusCode >= 300) {
						clientDidFailDownloadRemoteFile("Operation Failed");
					} else {
						processGetResponse(response);
					}
				} catch (Exception e) {
					clientDidFailDownloadRemoteFile(e.getLocalizedMessage());
				}
            }
		}.start();
	}
	
	/**
	 * Streams the body to the listener chunk by chunk instead of holding the whole file in memory.
	 */
	private void processGetResponse(HttpResponse response) throws IOException {
		byte[] buffer = new byte[4096];
		HttpEntity entity = response.getEntity();
		InputStream is = entity.getContent();
		for (int n = is.read(buffer); n != -1; n = is.read(buffer)) {
			// The read buffer is reused on the next pass, so each callback gets its own array
			// sized to exactly what was read; a 100-byte read yields a 100-byte block.
			byte[] dataBlock = new byte[n];
			System.arraycopy(buffer, 0, dataBlock, 0, n);
			clientDidReceiveDataOfRemoteFile(dataBlock);
		}
		clientDidFinishDownloadRemoteFile();
	}
	
	/**
	 * Uploads in two requests: a PUT without a body whose status decides what follows, then, from
	 * processPutResponse, a PUT that carries the file.
	 */
	public void upload(String localPath, String remoteDir) {
		mLocalPath = localPath;
		// The destination is remoteDir with the local file's last path component appended.
		mRemoteDstPath = DiscoverUtil.appendPathComponent(remoteDir, 
				DiscoverUtil.lastPathComponent(localPath));
		new Thread() {
			@Override
            public void run() {
				DefaultHttpClient httpClient = createHttpClient();
				try {
					clientDidStartUploadLocalFile();
					mLastOp = new HttpMethod(mEntity.url + 
							DiscoverUtil.escapeSpecialCharForUrlSegments(mRemoteDstPath), 
							"PUT");
					// A 401 here has already been seen by DSHttpResponseInterceptor, which
					// recorded the challenge the second PUT will answer preemptively.
					HttpResponse response = httpClient.execute(mLastOp);
					int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode == 401) {
						clientDidRequireAuthentication();
					} else if (statusCode >= 300) {
						clientDidFailUploadLocalFile();
					} else {
						// The same client is passed on so the second PUT reuses its credentials
						// and connection manager.
						processPutResponse(httpClient, response);
					}
				} catch (Exception e) {
					if (e.getLocalizedMessage() != null)
						Log.e("Discover", e.getLocalizedMessage());
					clientDidFailUploadLocalFile();
				}
            }
		}.start();
	}
	
	/**
	 * Sends the file itself, counting bytes through TrackableFileInputStream, and reports finish,
	 * failure or a new 401 from this second response.
	 */
	private void processPutResponse(DefaultHttpClient httpClient, HttpResponse response) 
			throws ClientProtocolException, IOException {
		HttpResponse putResponse = null;
		File f = new File(mLocalPath);
		HttpMethod put = new HttpMethod(mEntity.url + 
				DiscoverUtil.escapeSpecialCharForUrlSegments(mRemoteDstPath), 
				"PUT");
		// InputStreamEntity can be read only once, so the body cannot be resent after a 401; this
		// is why authentication is attached before sending.
		InputStreamEntity putEntity = new InputStreamEntity(
				new TrackableFileInputStream(mLocalPath), f.length());
		putEntity.setContentType("binary/octet-stream");
		// Length comes from the local file, so the request carries a fixed Content-Length instead
		// of chunked encoding.
		putEntity.setChunked(false);
		put.setEntity(putEntity);
		
		if (mNeedAuth) {
			// Digest is used only when the challenge supplied both realm and nonce; otherwise the
			// Basic branch below is taken.
			if (mDigest && !TextUtils.isEmpty(mNonce) && !TextUtils.isEmpty(mRealm)) {
				BasicHttpContext localcontext = new BasicHttpContext();
				DigestScheme digestAuth = new DigestScheme();
				digestAuth.overrideParamter("realm", mRealm);
			    digestAuth.overrideParamter("nonce", mNonce);
			    if (mQop != null)
			    	digestAuth.overrideParamter("qop", mQop);
			    if (mAlgorithm != null)
			    	digestAuth.overrideParamter("algorithm", mAlgorithm);
			    localcontext.setAttribute("preemptive-auth", digestAuth);
			    // Inserted at index 0 so the scheme is set before the other request interceptors
			    // run.
			    httpClient.addRequestInterceptor(new PreemptiveAuth(), 0);
	            // Keeps the Digest scheme current in the local context if the server sends a new
	            // challenge during this exchange.
	            httpClient.addResponseInterceptor(new PersistentDigest());
				putResponse = httpClient.execute(put, localcontext);
			} else {
			    BasicHttpContext localcontext = new BasicHttpContext();
			    BasicScheme basicAuth = new BasicScheme();
			    localcontext.setAttribute("preemptive-auth", basicAuth);
	            httpClient.addRequestInterceptor(new PreemptiveAuth(), 0);
			    putResponse = httpClient.execute(put, localcontext);
			}
		} else {
			// With no earlier 401 the file is sent without any authentication setup.
			putResponse = httpClient.execute(put);
		}
		int statusCode = putResponse.getStatusLine().getStatusCode();
		if (statusCode == 401) {
			clientDidRequireAuthentication();
		} else if (statusCode >= 300) {
			clientDidFailUploadLocalFile();
		} else {
			clientDidFinishUploadLocalFile();
		}
	}
	
	/**
	 * Called from the upload stream while HttpClient reads the file; count is whatever the read
	 * returned.
	 */
	private synchronized void clientDidUploadData(int count) {
		if (mListener != null)
			mListener.clientDidUploadData(this, count, mLocalPath, mRemoteDstPath);
	}
	
	private synchronized void clientDidFinishUploadLocalFile() {
		if (mListener != null)
			mListener.clientDidFinishUploadLocalFile(this, mLocalPath, mRemoteDstPath);
	}
	
	private synchronized void clientDidFailUploadLocalFile() {
		if (mListener != null)
			mListener.clientDidFailUploadLocalFile(this, mLocalPath, mRemoteDstPath);
	}
	
	private synchronized void clientDidStartUploadLocalFile() {
		if (mListener != null)
			mListener.clientDidStartUploadLocalFile(this, mLocalPath, mRemoteDstPath);
	}
	
	private synchronized void clientDidStartDownloadRemoteFile() {
		if (mListener != null)
			mListener.clientDidStartDownloadRemoteFile(this, mRemoteDstPath);
	}

	private synchronized void clientDidFailDownloadRemoteFile(String error) {
		if (mListener != null)
			mListener.clientDidFailDownloadRemoteFile(this, mRemoteDstPath, error);
	}

	private synchronized void clientDidFinishDownloadRemoteFile() {
		if (mListener != null)
			mListener.clientDidFinishDownloadRemoteFile(this, mRemoteDstPath);
	}
	
	private synchronized void clientDidReceiveDataOfRemoteFile(byte[] dataBlock) {
		if (mListener != null)
			mListener.clientDidReceiveDataOfRemoteFile(this, dataBlock, mRemoteDstPath);
	}
	
	private synchronized void clientDidMoveRemoteFile(String from, String to) {
		if (mListener != null)
			mListener.clientDidMoveRemoteFile(this, from, to);
	}
	
	private synchronized void clientDidDeleteRemoteFile(String path) {
		if (mListener != null)
			mListener.clientDidDeleteRemoteFile(this, path);
	}
	
	private synchronized void clientDidFailWithError(String error) {
		if (mListener != null)
			mListener.clientDidFailWithError(this, error);
	}
	
	private synchronized void clientDidGetOptions() {
		if (mListener != null)
			mListener.clientDidGetOptions(this);
	}
	
	private synchronized void clientDidRequireAuthentication() {
		if (mListener != null)
			mListener.clientDidRequireAuthentication(this);
	}
	
	private synchronized void clientDidGetFileList(ResourceNode dirEntry) {
		if (mListener != null)
			mListener.clientDidGetFileList(this, dirEntry);
	}
	
	private synchronized void clientDidCreateFolder(String path) {
		if (mListener != null)
			mListener.clientDidCreateFolder(this, path);
	}
	
	public EntityNode getEntity() {
		return mEntity;
	}
	
	public void setEntity(EntityNode entity) {
		mEntity = entity;
	}

	public DiscoverClientListener getListener() {
		return mListener;
	}
	
	/**
	 * Synchronized like the callbacks, so a listener is never replaced in the middle of a
	 * callback.
	 */
	public synchronized void setListener(DiscoverClientListener listener) {
		mListener = listener;
	}
	
	public Context getContext() {
		return mContext;
	}
	
	public void setContext(Context context) {
		mContext = context;
	}
	
	// A missing body reads as empty. A failed read is thrown on, so a body that breaks off is
	// reported as an error instead of parsed as a shorter one.
	private String getBodyAsString(HttpEntity entity) throws IOException {
		String body = "";
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[2048];
			InputStream is = entity.getContent();
			// n starts at 0 so the first pass writes nothing and each later pass writes exactly
			// what the preceding read returned.
			for (int n = 0; n != -1; n = is.read(buffer)) {
				baos.write(buffer, 0, n);
			}
			body = DiscoverUtil.getUTF8String(baos.toByteArray());
		} catch (RuntimeException e) {}
		return body;
	}
	
	public String getRemoteDstPath() {
		return mRemoteDstPath;
	}
	
	public String getLocalPath() {
		return mLocalPath;
	}
	
	public String getRemoteSrcPath() {
		return mRemoteSrcPath;
	}
	
	/**
	 * Copies a Digest scheme chosen during a response into the "preemptive-auth" context
	 * attribute, so later requests using the same context reuse that scheme.
	 */
	static class PersistentDigest implements HttpResponseInterceptor {

        public void process(final HttpResponse response, final HttpContext context)
                throws HttpException, IOException {
            AuthState authState = (AuthState) context
                    .getAttribute("http.auth.target-scope");
            
            // The attribute is the target host's authentication state, and may be absent when no
            // authentication took place.
            if (authState != null) {
                
                AuthScheme authScheme = authState.getAuthScheme();
                if (authScheme instanceof DigestScheme) {
                    context.setAttribute("preemptive-auth", authScheme);
                }
                
            }
        }
        
    }

    /**
     * Before a request is sent, installs the scheme placed in "preemptive-auth" together with
     * stored credentials, so the first attempt already carries an Authorization header.
     */
    static class PreemptiveAuth implements HttpRequestInterceptor {

        public void process(final HttpRequest request, final HttpContext context)
                throws HttpException, IOException {

            AuthState authState = (AuthState) context.getAttribute(
                    "http.auth.target-scope");

                // If no auth scheme available yet, try to initialize it
                // preemptively
                if (authState.getAuthScheme() == null) {
                    // Taken from the local context built in processPutResponse.
                    AuthScheme authScheme = (AuthScheme) context.getAttribute("preemptive-auth");
                    CredentialsProvider credsProvider = (CredentialsProvider) context.getAttribute(
                            "http.auth.credentials-provider");
                    if (authScheme != null) {
                        Credentials creds = credsProvider.getCredentials(
                                new AuthScope(null, AuthScope.ANY_PORT));
                        if (creds == null) {
                            // Stops the request when the client holds no credentials for any host
                            // and port, so execute fails instead of sending without authorization.
                            throw new HttpException("No credentials for preemptive authentication");
                        }
                        authState.setAuthScheme(authScheme);
                        authState.setCredentials(creds);
                    }
                }
        }
    }
	
	/**
	 * Runs on every response of clients from createHttpClient and remembers the last Basic or
	 * Digest challenge for processPutResponse.
	 */
	private class DSHttpResponseInterceptor implements HttpResponseInterceptor {
		@Override
		public void process(HttpResponse response, HttpContext context) {
			int statusCode = response.getStatusLine().getStatusCode();
			// Only 401 responses change state; any other status leaves the recorded challenge as
			// it was.
			if (statusCode != 401) {
				return;
			}
			mNeedAuth = true;
			Header[] headers = response.getHeaders("WWW-Authenticate");
			Header result = null;
            // Takes the first WWW-Authenticate value that is a Digest or Basic challenge; other
            // schemes are ignored, and if none is found mDigest is left unchanged.
            for (Header h : headers) {
            	String value = h.getValue().trim();
    			if (value.startsWith("Digest ") || value.startsWith("Basic ")) {
    				result = h;
    				break;
    			}
            }
			if (result == null)
				return;
			mDigest = false;
			String value = result.getValue();
			if (value.startsWith("Digest ")) {
				mDigest = true;
				// Drops the seven characters of "Digest " so only the comma-separated parameters
				// remain.
				value = value.substring(7);
				// For realm="files", nonce="n1", qop="auth" this sets mRealm to files, mNonce to
				// n1 and mQop to auth; parameters without '=' and other keys are skipped.
				String[] arr = value.split(",");
				for (String s : arr) {
					int at = s.indexOf('=');
					if (at != -1) {
						String k = s.substring(0, at).trim();
						String v = s.substring(at + 1).trim();
						if ("realm".equalsIgnoreCase(k)) {
							mRealm = DiscoverUtil.trim(v, '"');
						} else if ("algorithm".equalsIgnoreCase(k)) {
							mAlgorithm = DiscoverUtil.trim(v, '"');
						} else if ("qop".equalsIgnoreCase(k)) {
							mQop = DiscoverUtil.trim(v, '"');
						} else if ("nonce".equalsIgnoreCase(k)) {
							mNonce = DiscoverUtil.trim(v, '"');
						}
					}
				}
			}
		}
	}
	
	/**
	 * Wraps the upload file so that each read by HttpClient is reported to the listener as upload
	 * progress.
	 */
	private class TrackableFileInputStream extends FileInputStream {

		public TrackableFileInputStream(File file) throws FileNotFoundException {
			super(file);
		}

		public TrackableFileInputStream(FileDescriptor fd) {
			super(fd);
		}

		public TrackableFileInputStream(String path)
				throws FileNotFoundException {
			super(path);
		}
		
		@Override
		public int read() throws IOException {
			int b = super.read();
			clientDidUploadData(1);
			return b;
		}
		
		@Override
		public int read(byte[] buffer) throws IOException {
			// At end of file the superclass returns -1, and that value is passed on to
			// clientDidUploadData as well.
			int count = super.read(buffer);
			clientDidUploadData(count);
			return count;
		}
		
		@Override
		public int read(byte[] buffer, int off, int len) throws IOException {
			int count = super.read(buffer, off, len);
			clientDidUploadData(count);
			return count;
		}
	}
	
}

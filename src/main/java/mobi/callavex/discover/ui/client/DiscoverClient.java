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

public class DiscoverClient {
	
	public static DiscoverClient WAITING_CLIENT = null;
	
	private String mRemoteDstPath;
	private String mRemoteSrcPath;
	private String mLocalPath;
	
	private EntityNode mEntity;
	private DiscoverClientListener mListener;
	private Context mContext;
	private boolean mNeedAuth = false;
	private boolean mDigest = false;
	private String mRealm;
	private String mNonce;
	private String mAlgorithm;
	private String mQop;
	private HttpMethod mLastOp;
	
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
        HttpConnectionParams.setSoTimeout(params, Integer.MAX_VALUE);
        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
        DefaultHttpClient httpClient = new DefaultHttpClient(ccm, params);
        httpClient.setHttpRequestRetryHandler(
                new DefaultHttpRequestRetryHandler(3, false));
        httpClient.addResponseInterceptor(new DSHttpResponseInterceptor());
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
			return 0;
		String method = mLastOp.getMethod();
		if ("DELETE".equals(method)) {
			return 1;
		} else if ("COPY".equals(method)) {
			return 5;
		} else if ("OPTIONS".equals(method)) {
			return 8;
		} else if ("MKCOL".equals(method)) {
			return 7;
		} else if ("PROPFIND".equals(method)) {
			return 9;
		} else if ("GET".equals(method)) {
			return 2;
		} else if ("POST".equals(method) || 
				"PUT".equals(method)) {
			return 3;
		} else if ("MOVE".equals(method)) {
			String fn1 = DiscoverUtil.lastPathComponent(mRemoteDstPath);
			String fn2 = DiscoverUtil.lastPathComponent(mRemoteSrcPath);
			if (fn1.equals(fn2))
				return 4;
			else
				return 6;
		}
		return 0;
	}
	
	public synchronized void cancel() {
		mListener = null;
		if (mLastOp != null)
			mLastOp.abort();
	}
	
	public void restartLastOp() {
		new Thread() {
			@Override
			public void run() {
				int opcode = getOpCode();
				try {
					switch (opcode) {
					case 2: {
						clientDidStartDownloadRemoteFile();
						break;
					}
					case 3: {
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
						case 2: {
							clientDidFailDownloadRemoteFile("Operation Failed");
							break;
						}
						case 3: {
							clientDidFailUploadLocalFile();
							break;
						}
						default: {
							clientDidFailWithError("Operation Failed");
							break;
						}
						}
					} else {
						switch (opcode) {
						case 1: {
							processDeleteResponse(response);
							break;
						}
						case 2: {
							processGetResponse(response);
							break;
						}
						case 3: {
							processPutResponse(httpClient, response);
							break;
						}
						case 4:
						case 6: {
							processMoveResponse(response);
							break;
						}
						case 7: {
							processMkcolResponse(response);
							break;
						}
						case 8: {
							processOptionsResponse(response);
							break;
						}
						case 9: {
							processPropfindResponse(response);
							break;
						}
						}
					}
				} catch (Exception e) {
					switch (opcode) {
					case 2: {
						clientDidFailDownloadRemoteFile(e.getLocalizedMessage());
						break;
					}
					case 3: {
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
			
	public void requireOptions() {
		new Thread() {
			@Override
			public void run() {
				DefaultHttpClient httpClient = createHttpClient();
				try {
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
	
	private void processOptionsResponse(HttpResponse response) throws IOException {
		Header h = response.getFirstHeader("X-Whoami");
		String data = (h == null ? null : h.getValue());
		if (!TextUtils.isEmpty(data)) {
			String[] arr = data.split(";");
			for (String s : arr) {
				String[] e = s.split("=");
				if (e.length != 2)
					continue;
				String key = e[0].toLowerCase();
				String value = DiscoverUtil.trim(e[1], '"');
				if ("name".equals(key)) {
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
		if (!TextUtils.isEmpty(data)) {
			String[] arr = data.split(";");
			for (String s : arr) {
				if ("MOVE".equals(s)) {
					mEntity.setFlag(0);
				} else if ("RENAME".equals(s)) {
					mEntity.setFlag(1);
				} else if ("DELETE".equals(s)) {
					mEntity.setFlag(2);
				} else if ("MKCOL".equals(s)) {
					mEntity.setFlag(3);
				} else if ("COPY".equals(s)) {
					mEntity.setFlag(4);
				} else if ("DOWNLOAD".equals(s)) {
					mEntity.setFlag(5);
				} else if ("UPLOAD".equals(s)) {
					mEntity.setFlag(6);
				} else if ("EMAILLINK".equals(s)) {
					mEntity.setFlag(7);
				} else if ("VIEW".equals(s)) {
					mEntity.setFlag(8);
				}
			}
		}
		else {
			mEntity.setFlag(5);
			mEntity.setFlag(8);
		}
		h = response.getFirstHeader("X-Support");
		data = (h == null ? null : h.getValue());
		if (!TextUtils.isEmpty(data)) {
			String[] arr = data.split(";");
			for (String s : arr) {
				if ("simple-protocol".equals(s)) {
					mEntity.setFlag(9);
				} else if ("options-body".equals(s)) {
					mEntity.setFlag(10);
				} else if ("public-folder".equals(s)) {
					mEntity.setFlag(11);
				}
			}
		}
		h = response.getFirstHeader("Server");
		data = (h == null ? null : h.getValue());
		if (!TextUtils.isEmpty(data))
			mEntity.description = data;
		if (mEntity.hasFlag(10)) {
			HttpEntity entity = response.getEntity();
			String body = getBodyAsString(entity);
			OptionsResult result = XMLParser.parseOptionsResult(body);
			if (result != null)
				DBUtil.setEntityIcon(mContext, mEntity.uuid, result.iconData);
		}
		clientDidGetOptions();
	}
	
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
					mLastOp.setHeader("Depth", "1");
					mLastOp.setHeader("Content-Type", "text/xml");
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
	
	private void processPropfindResponse(HttpResponse response) throws IOException {
		ResourceNode dirEntry = Node.newResourceNode();
		dirEntry.path = mRemoteDstPath;
		List<ResourceNode> list = XMLParser.parsePropfindResponse(getBodyAsString(response.getEntity()));
		for (ResourceNode e : list) {
			String path = DiscoverUtil.cutPrefix(e.path, mEntity.url);
			if (TextUtils.isEmpty(path))
				path = DiscoverUtil.cutPrefix(e.path, DiscoverUtil.getPathFromUrl(mEntity.url));
			if (TextUtils.isEmpty(path))
				continue;
			path = URLDecoder.decode(path.replace("+", "%2B")); // URLDecoder will convert '+' to ' '
			if (mRemoteDstPath.equals(path) || 
					DiscoverUtil.lastPathComponent(path).startsWith(".")) // hidden file
				continue;
			e.path = path;
			dirEntry.addChild(e);
		}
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
	
	private void processGetResponse(HttpResponse response) throws IOException {
		byte[] buffer = new byte[4096];
		HttpEntity entity = response.getEntity();
		InputStream is = entity.getContent();
		for (int n = is.read(buffer); n != -1; n = is.read(buffer)) {
			byte[] dataBlock = new byte[n];
			System.arraycopy(buffer, 0, dataBlock, 0, n);
			clientDidReceiveDataOfRemoteFile(dataBlock);
		}
		clientDidFinishDownloadRemoteFile();
	}
	
	public void upload(String localPath, String remoteDir) {
		mLocalPath = localPath;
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
					HttpResponse response = httpClient.execute(mLastOp);
					int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode == 401) {
						clientDidRequireAuthentication();
					} else if (statusCode >= 300) {
						clientDidFailUploadLocalFile();
					} else {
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
	
	private void processPutResponse(DefaultHttpClient httpClient, HttpResponse response) 
			throws ClientProtocolException, IOException {
		HttpResponse httpResponse2 = null;
		File f = new File(mLocalPath);
		HttpMethod put = new HttpMethod(mEntity.url + 
				DiscoverUtil.escapeSpecialCharForUrlSegments(mRemoteDstPath), 
				"PUT");
		InputStreamEntity httpEntity2 = new InputStreamEntity(
				new TrackableFileInputStream(mLocalPath), f.length());
		httpEntity2.setContentType("binary/octet-stream");
		httpEntity2.setChunked(false);
		put.setEntity(httpEntity2);
		
		if (mNeedAuth) {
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
			    httpClient.addRequestInterceptor(new PreemptiveAuth(), 0);
	            httpClient.addResponseInterceptor(new PersistentDigest());
				httpResponse2 = httpClient.execute(put, localcontext);
			} else {
			    BasicHttpContext localcontext = new BasicHttpContext();
			    BasicScheme basicAuth = new BasicScheme();
			    localcontext.setAttribute("preemptive-auth", basicAuth);
	            httpClient.addRequestInterceptor(new PreemptiveAuth(), 0);
			    httpResponse2 = httpClient.execute(put, localcontext);
			}
		} else {
			httpResponse2 = httpClient.execute(put);
		}
		int statusCode = httpResponse2.getStatusLine().getStatusCode();
		if (statusCode == 401) {
			clientDidRequireAuthentication();
		} else if (statusCode >= 300) {
			clientDidFailUploadLocalFile();
		} else {
			clientDidFinishUploadLocalFile();
		}
	}
	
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
	
	static class PersistentDigest implements HttpResponseInterceptor {

        public void process(final HttpResponse response, final HttpContext context)
                throws HttpException, IOException {
            AuthState authState = (AuthState) context
                    .getAttribute("http.auth.target-scope");
            
            if (authState != null) {
                
                AuthScheme authScheme = authState.getAuthScheme();
                if (authScheme instanceof DigestScheme) {
                    context.setAttribute("preemptive-auth", authScheme);
                }
                
            }
        }
        
    }

    static class PreemptiveAuth implements HttpRequestInterceptor {

        public void process(final HttpRequest request, final HttpContext context)
                throws HttpException, IOException {

            AuthState authState = (AuthState) context.getAttribute(
                    "http.auth.target-scope");

                // If no auth scheme available yet, try to initialize it
                // preemptively
                if (authState.getAuthScheme() == null) {
                    AuthScheme authScheme = (AuthScheme) context.getAttribute("preemptive-auth");
                    CredentialsProvider credsProvider = (CredentialsProvider) context.getAttribute(
                            "http.auth.credentials-provider");
                    if (authScheme != null) {
                        Credentials creds = credsProvider.getCredentials(
                                new AuthScope(null, -1));
                        if (creds == null) {
                            throw new HttpException("No credentials for preemptive authentication");
                        }
                        authState.setAuthScheme(authScheme);
                        authState.setCredentials(creds);
                    }
                }
        }
    }
	
	private class DSHttpResponseInterceptor implements HttpResponseInterceptor {
		@Override
		public void process(HttpResponse response, HttpContext context) {
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != 401) {
				return;
			}
			mNeedAuth = true;
			Header[] headers = response.getHeaders("WWW-Authenticate");
			Header result = null;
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
				value = value.substring(7);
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
			int count = super.read();
			clientDidUploadData(1);
			return count;
		}
		
		@Override
		public int read(byte[] buffer) throws IOException {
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

/*
 * Sends HTTP GET and POST requests through HttpURLConnection and reports the outcome to an
 * HttpClientTask. The execute overloads turn every body form (form map, string, bytes) into a byte
 * array. The byte-array overload then checks connectivity, optionally appends device query
 * parameters, normalizes the URL, and runs an InternalHttpClientTask either inline or on a cached
 * thread pool. That runner handles cookies, compression, retries and redirects, and records the
 * server Date header for the time helpers. Shared static state holds the user agent and device map
 * set once by prepare, the registered time hosts, the estimated server clock and a shared cookie
 * manager; prepare must run before any request that adds device info.
 */
package de.evlator.player_library.net.http;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.IntDef;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import de.evlator.player_library.R;
import de.evlator.player_library.io.GrowingByteArrayOutputStream;
import de.evlator.player_library.io.StreamUtil;
import de.evlator.player_library.net.INetworkListener;
import de.evlator.player_library.net.NetworkStatusTracker;
import de.evlator.player_library.util.DebugFlags;
import de.evlator.player_library.util.Helper;
import de.evlator.player_library.util.Log;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * All request state is static; an instance only carries the cookie manager used by requests that
 * pass it as sender.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public final class HttpClient {
	
	private static final String TAG = "HttpClient";

	/**
	 * Bit flags combined in nFlags. FLAG_FORK runs the request on the pool; each _AUTO variant
	 * turns into its plain flag only for hosts added through registerTimeHost.
	 */
	public static final int FLAG_FORK = 0x01;
	public static final int FLAG_ADD_DEVICE_INFO = 0x02;
	public static final int FLAG_ADD_DEVICE_INFO_AUTO = 0x04;
	public static final int FLAG_TAKE_TIME = 0x08;
	public static final int FLAG_TAKE_TIME_AUTO = 0x10;
	
	/**
	 * FLAG_DEFAULTS is 0x0A and FLAG_DEFAULTS_AUTO is 0x14; the AUTO form only takes effect for
	 * registered hosts.
	 */
	public static final int FLAG_DEFAULTS = FLAG_ADD_DEVICE_INFO | FLAG_TAKE_TIME;
	public static final int FLAG_DEFAULTS_AUTO = FLAG_ADD_DEVICE_INFO_AUTO | FLAG_TAKE_TIME_AUTO;

	/**
	 * Callers never set this bit; execute adds it when a request starts on the main thread without
	 * FLAG_FORK, and error() treats it like FLAG_FORK.
	 */
	static final int FLAG_FORK_FORCED = 0x20;
	
	/**
	 * Message codes for sForegroundHandler; the message's obj carries the HttpClientTask.
	 */
	static final int MSG_TASK_SUCCESS = 1;
	static final int MSG_TASK_FAILURE = 2;
	
	/**
	 * Query parameters appended for FLAG_ADD_DEVICE_INFO; null until prepare runs
	 * createDeviceInfo, then an unmodifiable map in insertion order.
	 */
	static Map<String, String> sDeviceInfo;
	
	static String sUserAgent;

	/**
	 * Last server Date header in epoch milliseconds, paired with the elapsedRealtime value it is
	 * pinned to; both are written and read under the HttpClient class lock, and 0 means no server
	 * time yet.
	 */
	static long sServerTime;
	static long sServerTimeRealClock;
	
	/**
	 * Runs task callbacks on the main looper: MSG_TASK_SUCCESS calls onFinish, MSG_TASK_FAILURE
	 * calls onFailure with no title or text, and any other code is left unhandled.
	 */
	static final Handler sForegroundHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_TASK_SUCCESS:
					((HttpClientTask) msg.obj).onFinish();
					return true;
					
				case MSG_TASK_FAILURE:
					((HttpClientTask) msg.obj).onFailure(null, null);
					return true;
					
				default:
					return false;
			}
		}
	});
	
	/**
	 * Single instance returned by acquire and newInstance, created on first use.
	 */
	private static HttpClient sNoOpInstance;
	
	/**
	 * Cookie manager used by a request that passes this instance as sender; starts out as the
	 * shared sCookieManager.
	 */
	@NonNull
	private CookieManager aCookieManager;
	
	/**
	 * Unbounded cached pool for forked requests; idle threads are reused, and all threads carry
	 * the same name in logs.
	 */
	private static final ExecutorService sExecutorService = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(@NonNull Runnable r) {
			return new Thread(r, "HttpClient-Pool-Worker");
		}
	});
	
	/**
	 * In-memory cookie manager shared by requests without a sender; it is separate from the
	 * process-wide default installed in the static block.
	 */
	private static final CookieManager sCookieManager = new CookieManager();
	
	/**
	 * Lower-cased hosts for which the AUTO flags take effect; access is guarded by synchronizing
	 * on the set itself.
	 */
	private static final HashSet<String> sTimeHosts = new HashSet<>();
	
	private static final int PFLAG_INITIALIZED = 0x1;
	/**
	 * Volatile, so the unsynchronized first check in prepare sees the initialized bit set by
	 * another thread.
	 */
	private static volatile int sFlags = 0;

	private HttpClient() {
		aCookieManager = sCookieManager;
	}

    /**
     * Sets the user agent and device info once per process using double-checked locking on the
     * class; later calls return at the first check.
     */
    @MainThread
    public static void prepare(@NonNull Context aContext, boolean applyWebViewUserAgentWorkaround) {
        if ((sFlags & PFLAG_INITIALIZED) == 0) {
	        synchronized (HttpClient.class) {
	        	if ((sFlags & PFLAG_INITIALIZED) == 0) {
			        String agent = aContext.getString(R.string.pit_user_agent);
			        sUserAgent = (agent != null) ? agent : "";
		
			        createDeviceInfo(aContext);
		
					sFlags |= PFLAG_INITIALIZED;
	        	}
	        }
        }
    }
    
    /**
     * Ermöglicht das Verwenden von {@link #getServerTime()} für bestimmte Hosts.
     * 
     * @param host der interessierende Host
     */
    public static void registerTimeHost(@NonNull String host) {
    	// Empty hosts are ignored. Lower-casing with a fixed locale matches the lookup in execute,
    	// so a mixed-case host and its lower-case form register the same entry.
    	if (host.length() > 0) {
	    	// vereinheitlichen
	    	host = host.toLowerCase(Locale.ENGLISH);
	    	synchronized (sTimeHosts) {
	    		sTimeHosts.add(host);
	    	}
    	}
    }
    
    /**
     * Startet die Verarbeitung der HTTP-Abfrage...
     * 
     * @param aContext
     * @param strUrl
     */
    public static void execute(@NonNull Context aContext, @NonNull String strUrl) {
    	// Plain GET with no callback and no flags; when called on the main thread it is still
    	// moved to the pool by the forced-fork rule.
    	execute(aContext, strUrl, null, (byte[]) null, null, null, 0);
    }

    /**
     * Startet die Verarbeitung der HTTP-Abfrage...
     * 
     * @param aContext
     * @param strUrl
     * @param aTask
     * @param aSender
     * @param nFlags 
     */
    public static void execute(@NonNull Context aContext, @NonNull String strUrl, @Nullable HttpClientTask aTask, @Nullable HttpClient aSender, @HttpClientFlags int nFlags) {
    	// A null type and a null body keep this a GET.
    	execute(aContext, strUrl, null, (byte[]) null, aTask, aSender, nFlags);
    }
    
    /**
     * Startet die Verarbeitung der HTTP-Abfrage...
     * 
     * @param aContext
     * @param strUrl
     * @param aPostData Post-Daten für die URL als URL-Formatiertes Map oder <code>null</code>
     */
    public static void execute(@NonNull Context aContext, @NonNull String strUrl, @Nullable Map<String, String> aPostData, @Nullable HttpClientTask aTask, @Nullable HttpClient aSender, @HttpClientFlags int nFlags) {
    	// Passes a null content type so the map overload can apply the form default.
    	execute(aContext, strUrl, null, aPostData, aTask, aSender, nFlags);
    }
    
    /**
     * Startet die Verarbeitung der HTTP-Abfrage...
     * 
     * @param aContext
     * @param strUrl
     * @param strPostType Post-Daten-Typ, bei <code>null</code> wird application/x-www-form-urlencoded verwendet
     * @param aPostData Post-Daten für die URL als URL-Formatiertes Map oder <code>null</code>
     * @param aTask
     * @param aSender
     * @param nFlags 
     */
    public static void execute(@NonNull Context aContext, @NonNull String strUrl, @Nullable String strPostType, @Nullable Map<String, String> aPostData, @Nullable HttpClientTask aTask, @Nullable HttpClient aSender, @HttpClientFlags int nFlags) {

        byte[] aPostBody = null;

        // Joins key=value pairs with '&' in the map's iteration order, with each part
        // percent-encoded by Uri.encode. For example, {q: "a b", n: "1"} gives "q=a%20b&n=1". An
        // empty map yields an empty body, which still sends a POST with Content-Length 0.
        if (aPostData != null) {
            StringBuilder aBuilder = new StringBuilder();

            for (Map.Entry<String, String> aEntry : aPostData.entrySet()) {
                if (aBuilder.length() > 0) aBuilder.append('&');
                aBuilder.append(Uri.encode(aEntry.getKey())).append('=').append(Uri.encode(aEntry.getValue()));
            }
            
            // The encoder's buffer can be larger than its content, so only remaining() bytes are
            // copied out.
            ByteBuffer aByteBuffer = Charset.forName("UTF-8").encode(CharBuffer.wrap(aBuilder));

            aPostBody = new byte[aByteBuffer.remaining()];

            aByteBuffer.get(aPostBody);

            // The form default applies only when a map was given; a non-null type with a null map
            // still makes the request a POST.
            if (strPostType == null) {
            	strPostType = "application/x-www-form-urlencoded";
            }
        }

        execute(aContext, strUrl, strPostType, aPostBody, aTask, aSender, nFlags);
    }
    
    /**
     * Startet die Verarbeitung der HTTP-Abfrage...
     * 
     * @param aContext
     * @param strUrl
     * @param strPostType Post-Daten-Typ
     * @param strPostData Post-Daten als String, sofern diese nicht <code>null</code> sind, wird die Anfrage als POST ausgeführt
     * @param aTask
     * @param aSender
     * @param nFlags 
     */
    public static void execute(@NonNull Context aContext, @NonNull String strUrl, @Nullable String strPostType, @Nullable String strPostData, @Nullable HttpClientTask aTask, @Nullable HttpClient aSender, @HttpClientFlags int nFlags) {

    	byte[] aPostData = null;

    	// An empty string becomes a shared empty array rather than null, so the request is still
    	// sent as POST; null keeps it a GET unless strPostType is set.
    	if (strPostData != null) {
    		if (strPostData.length() > 0) {
    			aPostData = strPostData.getBytes(Charset.forName("UTF-8"));
    		}
    		else {
    			aPostData = Helper.EMPTY_BYTE_ARRAY;
    		}
    	}
    	
    	execute(aContext, strUrl, strPostType, aPostData, aTask, aSender, nFlags);
    }

    /**
     * Startet die Verarbeitung der HTTP-Abfrage...
     * 
     * @param aContext
     * @param strUrl
     * @param strPostType Post-Daten-Typ
     * @param aPostData Post-Daten in binärer Form, sofern diese nicht <code>null</code> sind, wird die Anfrage als POST ausgeführt
     * @param aTask
     * @param aSender
     * @param nFlags 
     */
	public static void execute(@NonNull Context aContext, @NonNull String strUrl, @Nullable String strPostType, @Nullable byte[] aPostData, @Nullable HttpClientTask aTask, @Nullable HttpClient aSender, @HttpClientFlags int nFlags) {

		// All other overloads end here. This one fails fast when offline, resolves the flags,
		// rewrites and validates the URL, then either submits the request to the pool or runs it
		// on the calling thread.
		URL aURL;
        URI aURI;

        // This check runs on the caller's thread, so this onFailure runs there too, even for
        // forked requests; the state is set directly rather than through setErrorState.
        if (!NetworkStatusTracker.isNetworkUp(aContext)) {
        	if (aTask != null) {
        		aTask.mState = HttpClientTaskState.FailureNetworkDown;

				aTask.onFailure(null, null);
        	}
            return;
        }

        // bei Bedarf die AUTO-Flags für registrierte Hosts umsetzen
		if (((nFlags & (FLAG_ADD_DEVICE_INFO | FLAG_ADD_DEVICE_INFO_AUTO)) == FLAG_ADD_DEVICE_INFO_AUTO) || ((nFlags & (FLAG_TAKE_TIME | FLAG_TAKE_TIME_AUTO)) == FLAG_TAKE_TIME_AUTO)) {
        	String strHost = Uri.parse(strUrl).getHost();
        	
        	if (strHost != null) {
        		synchronized (sTimeHosts) {
        			if (sTimeHosts.contains(strHost.toLowerCase(Locale.ENGLISH))) {
        				// Host wird unterstützt
        				if ((nFlags & FLAG_ADD_DEVICE_INFO_AUTO) != 0) {
        					nFlags |= FLAG_ADD_DEVICE_INFO;
        				}
        				if ((nFlags & FLAG_TAKE_TIME_AUTO) != 0) {
        					nFlags |= FLAG_TAKE_TIME;
        				}
        			}
        		}
        	}
        }
        
        // wenn angefordert, gerätespezifische Daten anhängen
        if ((nFlags & FLAG_ADD_DEVICE_INFO) != 0) {
        	// Requires prepare to have filled sDeviceInfo. The parameters follow any existing
        	// query, in the map's insertion order, e.g.
        	// "...&displayWidth=1920&displayHeight=1080".
        	Uri.Builder aUri = Uri.parse(strUrl).buildUpon();
        	
        	for (Map.Entry<String, String> aEntry : sDeviceInfo.entrySet()) {
        		aUri.appendQueryParameter(aEntry.getKey(), aEntry.getValue());
        	}
        	
        	strUrl = aUri.toString();
        	
        	// ein zu ":/" verkürztes Schema-Trennzeichen wieder zu "://" reparieren
        	int nFix = strUrl.indexOf(':');
			if (nFix >= 0 && !"://".equals(strUrl.substring(nFix, nFix + 3)) && ":/".equals(strUrl.substring(nFix, nFix + 2))) {
				strUrl = strUrl.substring(0, nFix) + "://" + strUrl.substring(nFix + 2);
			}
        }

        try {
            aURL = new URL(strUrl);

            // Collapses runs of slashes in the path only, e.g. "/a//b///c" to "/a/b/c"; getPath
            // excludes the scheme's "//". When the path changed, the URL is rebuilt by replacing
            // the original path text in the full string.
            String strPath = aURL.getPath().replaceAll("\\/\\/+", "/");
     
            if (!aURL.getPath().equals(strPath)) {
            	aURL = new URL(strUrl.replace(aURL.getPath(), strPath));
            }

            // The URI is needed for the cookie lookup; its URISyntaxException is reported like a
            // malformed URL.
            aURI = aURL.toURI();

            if (aTask != null) {
            	// The task sees the URL after device parameters were added but before path
            	// normalization.
            	aTask.mUrl = strUrl;
            }

            // wenn nicht explizit anders angewiesen und der Aufruf aus dem UI-Thread erfolgt,
            // diesen aus auslagern
            if (   ((nFlags & FLAG_FORK) == 0)
            	&& (Looper.getMainLooper().getThread() == Thread.currentThread())
            ) {
            	// gerade aus dem UI Thread, Auslagern
            	nFlags |= FLAG_FORK_FORCED;
            }
            
            // Forked requests go to the pool and execute returns at once; otherwise run() executes
            // on this thread, and execute returns only after the task callbacks.
            if ((nFlags & (FLAG_FORK | FLAG_FORK_FORCED)) != 0) {
            	synchronized (sExecutorService) {
	            	sExecutorService.execute(new InternalHttpClientTask(aURL, aURI, strPostType, aPostData, aTask, aSender, nFlags));
            	}
            }
            else {
            	new InternalHttpClientTask(aURL, aURI, strPostType, aPostData, aTask, aSender, nFlags).run();
            }
        }
        catch (MalformedURLException ex) {
            // Both parse failures set FailureURL and call onFailure synchronously on the caller's
            // thread, before anything is queued.
            Log.e(TAG, ".run()", ex);

            if (aTask != null) {
            	aTask.setErrorState(HttpClientTaskState.FailureURL);

            	aTask.onFailure(null, null);
            }
        }
        catch (URISyntaxException ex) {
            Log.e(TAG, ".run()", ex);
            
            if (aTask != null) {
            	aTask.setErrorState(HttpClientTaskState.FailureURL);

                aTask.onFailure(null, null);
            }
        }
	}
	
	/**
	 * Holds one prepared request; run() loops over retries and redirects until it gets a result, a
	 * failure or a cancellation. nFlags decides whether error() reports through the main-thread
	 * handler.
	 */
	private static class InternalHttpClientTask implements Runnable, INetworkListener {

		private static final String TAG = "InternalHttpClientTask";

		@NonNull
		private final URL aURL;
        @NonNull
		private final URI aURI;
        @Nullable
		private final HttpClientTask aTask;
        @Nullable
		private final HttpClient aSender;
        @Nullable
		private final String strPostType;
        @Nullable
		private final byte[] aPostData;
		private int nFlags;

		InternalHttpClientTask(@NonNull URL aURL, @NonNull URI aURI, @Nullable String strPostType, @Nullable byte[] aPostData, @Nullable HttpClientTask aTask, @Nullable HttpClient aSender, @HttpClientFlags int nFlags) {
			this.aURL = aURL;
			this.aURI = aURI;
			this.aTask = aTask;
			this.aSender = aSender;
			this.strPostType = strPostType;
			this.aPostData = aPostData;
			this.nFlags = nFlags;
		}

		@Override
		public void onNetworkUp() {
		}

		@Override
		public void onNetworkDown() {
		}

		@Override
		public void run() {
			final HttpClientTask aTask = this.aTask;

			// wenn bereits abgebrochen wurde, nicht loslegen
			if ((aTask != null) && aTask.mState.isCancelled()) return;
			
			// Cookies are read from and stored into the sender's manager when a sender is given,
			// so callers can keep separate cookie sets per instance through setCookieManager.
			final CookieManager aCookieManager = (aSender != null) ? aSender.aCookieManager : sCookieManager;
			

			InputStream aInputStream;
			// Created lazily and reused across loop passes; it is cleared on each 200 response, so
			// a later pass never appends to an earlier body.
			GrowingByteArrayOutputStream aGBaOS = null;

			// bRetry restarts the loop for redirects and transient errors. connectRetry allows
			// three attempts at opening or connecting: failures 1 and 2 retry, failure 3 gives up,
			// and the count resets after each response. timeoutRetry allows three repeats of a
			// failed exchange, four attempts in all, and is never reset.
			boolean bRetry = true;
			int connectRetry = 0;
			int timeoutRetry = 0;
			URL aURL = this.aURL;
			
			// while basierend auf bRetry wird verwendet, um notfalls korrekte Weiterleitungen (HTTP-STATUS 30X) abzufangen
			try {
				// Cancellation is checked before every pass, so a task cancelled between a
				// redirect and the next request stops issuing requests; the code after the loop
				// still runs.
				while (bRetry && ((aTask == null) || !aTask.mState.isCancelled())) {
					bRetry = false;

					if (DebugFlags.HTTPCLIENT_URL) {
						synchronized (HttpClient.class) {
							if ((strPostType != null) || (aPostData != null)) {
								Log.v(TAG, "POST: " + aURL);
	
								if (DebugFlags.HTTPCLIENT_POST_DATA) {
							        if (strPostType != null) {
							        	Log.v(TAG, "TYPE: " + strPostType);
							        }
	
							        if (aPostData != null) {
							        	Log.v(TAG, "DATA: " + (new String(aPostData, Charset.forName("UTF-8"))));
							        }
						        }
							}
							else {
								Log.v(TAG, "GET: " + aURL);
							}
							Log.v(TAG, "----");
						}
					}
	
					HttpURLConnection aHttpURLConnection;
	
					try {
						URLConnection aURLConnection = aURL.openConnection();
						
						// Schemes that do not yield an HttpURLConnection fail with
						// FailureConnection.
						if (aURLConnection instanceof HttpURLConnection) {
	                        aHttpURLConnection = (HttpURLConnection) aURLConnection;
	                    }
						else {
	                        Log.e(TAG, ".run() - unexpected connection object");
	
	                        error(aTask, HttpClientTaskState.FailureConnection);
	                        
	                        return;
	                    }
					} catch (IOException ex) {
						// Only timeout, socket and EOF errors count as transient; any other
						// IOException fails at once with FailureConnection.
						if (ex instanceof SocketTimeoutException || ex instanceof SocketException || ex instanceof EOFException) {
							// transiente Fehler bis zu dreimal versuchen
							if (++connectRetry < 3) {
								bRetry = true;
								continue;
							}
						}

						Log.e(TAG, ".run() - failed to create connection object", ex);
						
						error(aTask, HttpClientTaskState.FailureConnection);
						
						return;
                    }
	
					// 15-second limits for establishing the connection and for each blocking read.
					aHttpURLConnection.setConnectTimeout(15 * 1000);
					aHttpURLConnection.setReadTimeout(15 * 1000);
	
					try {
						// A request becomes a POST when either a content type or a body was given.
						if ((strPostType != null) || (aPostData != null)) {
							try {
								aHttpURLConnection.setRequestMethod("POST");
							} catch (ProtocolException ex) {
								Log.e(TAG, ".run() - POST method wasn't accepted for connection object", ex);
	
		                        error(aTask, HttpClientTaskState.FailureConnection);
								
		                        return;
							}
							
							if (strPostType != null) aHttpURLConnection.addRequestProperty("Content-Type", strPostType);

							// Output is enabled only for a non-empty body; an empty body sends an
							// explicit "Content-Length: 0" and writes nothing.
							if ((aPostData != null) && (aPostData.length > 0)) {
								aHttpURLConnection.addRequestProperty("Content-Length", Integer.toString(aPostData.length));
								aHttpURLConnection.setDoOutput(true);
							}
							else {
								aHttpURLConnection.addRequestProperty("Content-Length", "0");
							}
						}
	
		                // sUserAgent stays null before prepare, and such requests go out without
		                // the header.
		                if (sUserAgent != null) {
		                    aHttpURLConnection.addRequestProperty("User-Agent", sUserAgent);
		                }

		                // Komprimierung unterstützen
		                aHttpURLConnection.addRequestProperty("Accept-Encoding", "gzip,deflate");
	
		                aHttpURLConnection.setDoInput(true);
	
		                try {
			                // Asks the cookie manager for matching Cookie headers, using the URI
			                // from construction even on redirect passes. Only the first value of
			                // each returned header is added, and a lookup failure just sends the
			                // request without cookies.
			                Map<String, List<String>> aHeader = aCookieManager.get(aURI, aHttpURLConnection.getRequestProperties());
			
			                for (Map.Entry<String, List<String>> aHeaderField : aHeader.entrySet()) {
			                    if (!aHeaderField.getValue().isEmpty()) {
			                        aHttpURLConnection.addRequestProperty(aHeaderField.getKey(), aHeaderField.getValue().get(0));
			                    }
			                }
		                }
		                catch (IOException ex) {
		                	// ignorieren, nicht kritisch
		                }
	
	                    int nCode;
	                    
	                    // Start of the round trip for the server-time estimate. It is taken before
	                    // connect, so the span covers connecting, sending and waiting for the
	                    // status line.
	                    long nSystemTimestamp = SystemClock.elapsedRealtime();
	
			            try {
			                aHttpURLConnection.connect();
			            }
			            catch (IOException ex) {
							if (ex instanceof SocketTimeoutException || ex instanceof SocketException || ex instanceof EOFException) {
								// transiente Fehler bis zu dreimal versuchen
								if (++connectRetry < 3) {
									bRetry = true;
									continue;
								}
							}
	
			                Log.e(TAG, ".run() - failed to connect", ex);
	
							error(aTask, HttpClientTaskState.FailureConnection);
			            	
			            	return;
			            }
	
			            try {
							// The body is written only after connect(), and the stream is closed
							// before the response code is read.
							if ((aPostData != null) && (aPostData.length > 0)) {
				                OutputStream aOutputStream = aHttpURLConnection.getOutputStream();
			
				                aOutputStream.write(aPostData);
								aOutputStream.flush();
								aOutputStream.close();
				            }
		
					        nCode = aHttpURLConnection.getResponseCode();
					        
					        long now = SystemClock.elapsedRealtime();
					        
					        // A received status shows that connecting worked, so a redirect target
					        // gets a fresh connect budget.
					        connectRetry = 0;
	
			                // getResponseCode returns -1 when the response is not valid HTTP; that
			                // case is reported as FailureUnknown.
			                if (nCode != -1) {
			                	Log.v(TAG, "CODE: " + nCode);
			                	Log.v(TAG, "----");

			                	if ((nFlags & FLAG_TAKE_TIME) != 0) {
				                    // Server-Zeit übernehmen
			                		long l = aHttpURLConnection.getDate();
		
			                		// getDate returns 0 without a Date header, so such responses
			                		// leave the stored time unchanged.
			                		if (l > 0) {
				                		synchronized (HttpClient.class) {
				                			// Worked example: the request started at elapsed 10000
				                			// ms and the status arrived at 10400 ms, so the Date
				                			// value is pinned to 10200, the midpoint.
				                			sServerTime = l;
				                			
					                    	// um eine Schätzung der lokalen Uhrzeit mitzunehmen, dabei die halbe
					                    	// Antwortzeit des Requests berücksichtigen
				                			sServerTimeRealClock = now - (now - nSystemTimestamp) / 2;
				                		}
			                		}
			                	}
		
			                	try {
			                		// Cookies are stored under the connection's current URL, which
			                		// can differ from aURI. Set-Cookie headers of every response
			                		// with a status are stored, including errors and redirects.
			                		aCookieManager.put(aHttpURLConnection.getURL().toURI(), aHttpURLConnection.getHeaderFields());
			                	}
			                	catch (URISyntaxException ex) {
			                		Log.e(TAG, ".run() - error extracting cookies", ex);
			                	}
		
			                	if (nCode == HttpURLConnection.HTTP_OK) {
			                		// 8 KiB buffer beneath any decompression stream.
			                		aInputStream = new BufferedInputStream(aHttpURLConnection.getInputStream(), 8192);

									try {
					                    final String strEncoding = aHttpURLConnection.getHeaderField("Content-Encoding");
										
					                    // No header means the body is used as sent. Any encoding
					                    // other than gzip or deflate ends the request with
					                    // FailureUnknown. Inflater(false) expects zlib-wrapped
					                    // deflate data.
					                    if (strEncoding != null) {
					                        if (strEncoding.equalsIgnoreCase("gzip")) {
					                            aInputStream = new GZIPInputStream(aInputStream);
					                        }
					                        else if (strEncoding.equalsIgnoreCase("deflate")) {
					                            aInputStream = new InflaterInputStream(aInputStream, new Inflater(false));
					                        }
					                        else {
					                        	aHttpURLConnection.disconnect();
					                        	
					                        	error(aTask, HttpClientTaskState.FailureUnknown);
					                        	
					                        	return;
					                        } 
					                    }
		
										// Stream tasks consume the live, decoded stream inside
										// onProcess on this thread, before the connection closes.
										// Other tasks get the body fully buffered and receive it
										// only after the loop ends.
										if (aTask instanceof HttpClientStreamTask) {
											aTask.mState = HttpClientTaskState.Processing;

											aTask.onProcess(aInputStream);
					                    }
										else {
					                        if (aGBaOS == null) {
					                        	aGBaOS = new GrowingByteArrayOutputStream();
					                        }
					                        else {
					                        	aGBaOS.clear();
					                        }

					                        StreamUtil.pump(aInputStream, aGBaOS);
										}
									}
					                finally {
					                    // Closes the decoding chain even when onProcess or pump
					                    // throws.
					                    aInputStream.close();
					                }
			                	}
			                	else if (nCode == HttpURLConnection.HTTP_NOT_FOUND) {
			                		// 404 gets its own failure state, separate from other non-OK
			                		// codes.
			                		error(aTask, HttpClientTaskState.FailureNotFoundStatusCodeReceived);

			                		return;
			                	}
								else if (nCode == HttpURLConnection.HTTP_MOVED_PERM || nCode == HttpURLConnection.HTTP_MOVED_TEMP) {
									String strNewURL = aHttpURLConnection.getHeaderField("Location");
		
									if (strNewURL != null && strNewURL.length() > 0) {
										aURL = new URL(strNewURL);
		
										connectRetry = 0;
										bRetry = true;
									}
									else {
										error(aTask, HttpClientTaskState.FailureNonOkStatusCodeReceived);

										return;
									}
								}
			                	else {
			                		// Every other status, such as 303 or 500, ends as
			                		// FailureNonOkStatusCodeReceived.
			                		error(aTask, HttpClientTaskState.FailureNonOkStatusCodeReceived);

			                		return;
			                	}
			                }
			                else {
			                	error(aTask, HttpClientTaskState.FailureUnknown);

			                	return;
			                }
			            }
			            catch (IOException ex) {
							// An unknown host fails at once without retry. Transient errors retry
							// within the timeoutRetry budget, and any other IOException is
							// rethrown to the outer catch.
							if (ex instanceof UnknownHostException) {
								Log.e(TAG, ".run() - failed to connect", ex);

								error(aTask, HttpClientTaskState.FailureConnection);
								
								return;
							}
							else if (ex instanceof SocketTimeoutException || ex instanceof SocketException || ex instanceof EOFException) {
								// transiente Fehler bis zu dreimal wiederholen
								if (++timeoutRetry <= 3) {
									bRetry = true;
									continue;
								}
								else {
									Log.e(TAG, ".run() - error while retrieving data", ex);

									error(aTask, HttpClientTaskState.FailureConnection);
									
									return;
								}
							}
				        	
		            		throw ex;
		            	}
					}
					finally {
						// Runs on every exit from a pass, including continue and return, so each
						// attempt releases its connection.
						aHttpURLConnection.disconnect();
					}
				}
				
	            // Success callbacks run directly on this thread, which is a pool worker for forked
	            // requests; error() instead posts failures to the main thread.
	            if (aTask != null) {
	            	// A task cancelled before any body was buffered has nothing to process.
	            	if (!(aTask instanceof HttpClientStreamTask) && (aGBaOS != null)) {
		            	aTask.mState = HttpClientTaskState.Processing;
		            	
		            	aTask.onProcess(aGBaOS.getInputStream());
		            }

	            	// Both branches call onFinish. Only a task that reached Processing is then
	            	// marked Done, after the callback, so onFinish still sees Processing.
	            	if (aTask.mState == HttpClientTaskState.Processing) {
	            		aTask.onFinish();
            			
            			aTask.mState = HttpClientTaskState.Done;
	            	}
	            	else {
	            		aTask.onFinish();
		            }
				}
			}
			catch (Throwable ex) {
	            // Catches anything thrown by callbacks, redirects or rethrown I/O errors. A task
	            // already in a failure state gets no second callback. Otherwise Loading becomes
	            // network-down or unknown, Processing becomes FailureProcessing, and anything else
	            // FailureUnknown; onFailure then runs on this thread with a German title and
	            // message.
	            Log.e(TAG, ".run() - unhandled exception", ex);
	            
	            if ((aTask != null) && !aTask.mState.isFailure()) {
	            	if (aTask.mState == HttpClientTaskState.Loading) {
	            		if (!NetworkStatusTracker.isNetworkUp(null)) {
	            			aTask.mState = HttpClientTaskState.FailureNetworkDown;
	            		}
	            		else {
	            			aTask.mState = HttpClientTaskState.FailureUnknown;
	            		}
	            		
	            		aTask.onFailure("Übertragungsfehler", "Es ist ein Übertragunsfehler aufgetreten. Bitte versuchen Sie es später erneut.");
	            	}
	            	else {
	            		if (aTask.mState == HttpClientTaskState.Processing) {
	            			aTask.mState = HttpClientTaskState.FailureProcessing;
	            			
		            		aTask.onFailure("Übertragungsfehler", "Es ist ein Übertragunsfehler aufgetreten. Bitte versuchen Sie es später erneut.");
	            		}
	            		else {
	            			aTask.mState = HttpClientTaskState.FailureUnknown;

		            		aTask.onFailure("Übertragungsfehler", "Es ist ein unbekannter Fehler aufgetreten. Bitte versuchen Sie es später erneut.");
	            		}
	            	}
	            }
			}
		}
		
		/**
		 * Sets the failure state and reports it through sForegroundHandler on the main thread for
		 * forked runs, or directly on the current thread otherwise. A null task is ignored.
		 */
		private void error(HttpClientTask aTask, HttpClientTaskState aState) {
			if (aTask != null) {
				aTask.setErrorState(aState);
				
				if ((nFlags & (FLAG_FORK | FLAG_FORK_FORCED)) != 0) {
					Message.obtain(sForegroundHandler, MSG_TASK_FAILURE, aTask).sendToTarget();
				}
				else {
					aTask.onFailure(null, null);
				}
			}
		}
	}
	
	/**
	 * Liefert die Server-Zeit, sofern diese bereits ermittelt wurde.
	 * 
     * @return die anhand der vergangenen Zeit fortgeschriebene Server-Zeit oder <code>0</code>
     */
    public static synchronized long getServerTime() {
    	// Extrapolates the stored time by the elapsed time since its pinned point: a Date of
    	// 1,000,000 ms pinned at 10200, with elapsed now 12200, gives 1,002,000. elapsedRealtime
    	// ignores changes to the wall clock.
    	return (sServerTime > 0) ? (sServerTime + SystemClock.elapsedRealtime() - sServerTimeRealClock) : 0;
    }
    
    /**
	 * Liefert die Differenz zwischen der lokalen Systemzeit und der fortgeschriebenen Server-Zeit.
	 * 
     * @return lokale Systemzeit abzüglich Server-Zeit oder <code>0</code>, wenn keine Server-Zeit bekannt ist
     */
    public static synchronized long getServerTimeLocalDiff() {
    	// Local wall clock minus the extrapolated server time. Continuing the example, a local
    	// clock of 1,005,000 gives 3000, so the device runs 3 s ahead.
    	return (sServerTime > 0) ? (System.currentTimeMillis() - sServerTime - SystemClock.elapsedRealtime() + sServerTimeRealClock) : 0;
    }
    
    /**
	 * Liefert die lokale Zeit - analog {@link System#currentTimeMillis()} aber kompensiert um die Server-Zeit - , wenn die Server-Zeit
	 * bereits ermittelt wurde. Ansonsten wird <code>0</code> geliefert.
	 * 
     * @return die lokale Zeit in Millisekunden oder <code>0</code>
     * @see #getServerTime()
     */
    public static synchronized long getLocalTime() {
    	// Equals the local clock plus getServerTimeLocalDiff, i.e. 2*current minus the server
    	// estimate: with the numbers above, 2*1,005,000 - 1,002,000 = 1,008,000.
    	return (sServerTime > 0) ? (2 * System.currentTimeMillis() - sServerTime - SystemClock.elapsedRealtime() + sServerTimeRealClock) : 0;
    }

    /**
	 * Liefert die zu verwendende Systemzeit in Millisekunden. Die Server-Zeit wird dabei genutzt, sofern sie bereits ermittelt wurde,
	 * ansonsten die lokale Systemzeit.
	 * 
     * @return die zu verwendende Systemzeit in Millisekunden
     */
    public static long getTime() {
    	// Reads sServerTime without the lock; getServerTime then reads it again under the lock.
    	return (sServerTime > 0) ? getServerTime() : System.currentTimeMillis();
    }
    
    /**
     * Liefert die zu verwendende Systemzeit als Sekundenwert
     * 
     * @return die zu verwendende Systemzeit
     */
    public static int getTimeInt() {
    	// Truncating division, e.g. 1,002,999 ms gives 1002.
    	return (int) (getTime() / 1000);
    }

    /**
     * Returns the single shared instance, creating it under the class lock on first use.
     */
    public static HttpClient acquire(Context aContext) {
		if (sNoOpInstance == null) {
			synchronized (HttpClient.class) {
				if (sNoOpInstance == null) {
					sNoOpInstance = new HttpClient();
				}
			}
		}
		return sNoOpInstance;
    }
    
    /**
     * Gives the same instance as acquire, so setCookieManager on it affects every request that
     * passes it as sender.
     */
    public static HttpClient newInstance(Context aContext) {
    	return acquire(aContext);
    }
    
    // ohne Funktion
    public static void release() {}
    
    /**
     * Builds a URL string from a base, a path, query parameters and a raw query suffix; returns
     * null when baseUrl is null.
     */
    public static String formatUrl(String baseUrl, String path, Map<String, String> paramsMap, String extendedQueryParams){ 
        String fullUrl = null; 

        if (baseUrl != null) { 
        	Uri baseUri; 
        	// Wenn die BaseUri mit %s endet, handelt es sich um einen Template String, 
        	// der für den Fall, dass path == null ist, mit einem Slash '/' ersetzt wird. 
        	if (baseUrl.endsWith("%s")) { 
        		String parsedUrl; 
        		if (path != null) { 
        			parsedUrl = String.format(baseUrl, path); 
        		} 
        		else { 
        			parsedUrl = String.format(baseUrl, "/"); 
        		} 
        		baseUri = Uri.parse(parsedUrl); 
               
        	} 
        	else { 
        		// parsen der BaseUri 
        		baseUri = Uri.parse(baseUrl); 
        		 
        		// wenn der path der baseUri existiert, dann füge an den vorhandenen path noch den weiteren path, 
        		// der übergeben wurde ein 
        		if (baseUri.getEncodedPath() != null && baseUri.getEncodedPath().length() != 0){ 
        			baseUri = baseUri.buildUpon().appendEncodedPath(Uri.parse(path).getEncodedPath()).build(); 
        		}  
        		else { 
        			//ergänze die baseUri nur um den weiteren Pfad, der übergeben wurde und keine Anhängen an einen schon vorhandenen Pfad notwendig ist 
        			baseUri = baseUri.buildUpon().encodedPath(Uri.parse(path).getEncodedPath()).build(); 
        		} 
        	} 
        	 
        	// Parameters follow in map order, each encoded by appendQueryParameter.
        	if (paramsMap != null) { 
                Uri.Builder builder = baseUri.buildUpon(); 

                for (Map.Entry<String, String> param : paramsMap.entrySet()) { 
                	builder.appendQueryParameter(param.getKey(), param.getValue()); 
                } 

                baseUri = builder.build(); 
            } 
             
        	fullUrl = baseUri.toString(); 
         
        	// den String mit den zusätzlichen Parametern anhängen 
            if (extendedQueryParams != null) { 
            	final int lastQuestionMarkIndex = fullUrl.lastIndexOf('?'); 

            	if (lastQuestionMarkIndex < 0) { 
            		//wenn noch kein Fragezeichen vorkommt, braucht man keine weiteren Fragezeichen einfügen 
            		fullUrl += ("?" + extendedQueryParams);  
            	}  
            	else { 
            		if (!fullUrl.endsWith("&")) {  
    	        		fullUrl += "&";      		 
            		} 
    	        	fullUrl += extendedQueryParams; 
            	} 
            } 
        } 

        return fullUrl; 
    } 
    
    private static void createDeviceInfo(@NonNull Context aContext) {
    	// LinkedHashMap keeps insertion order, which is the order in which execute appends the
    	// parameters.
    	Map<String, String> aBuilder = new LinkedHashMap<>();
    	
        Resources aResources = aContext.getResources();
        DisplayMetrics aDisplayMetrics = aResources.getDisplayMetrics();
        
        // Starts from DisplayMetrics; on API 17 and later getRealSize replaces it. On 13 to 16,
        // getRawWidth and getRawHeight are tried by reflection with getSize as fallback; older
        // versions use getWidth and getHeight.
        Point aDisplaySize = new Point(aDisplayMetrics.widthPixels, aDisplayMetrics.heightPixels);

        WindowManager aWindowManager = (WindowManager) aContext.getSystemService(Context.WINDOW_SERVICE);
        
        if (aWindowManager != null) {
            Display aDisplay = aWindowManager.getDefaultDisplay();
        	
            if (aDisplay != null) {
        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        			aDisplay.getRealSize(aDisplaySize);
        		}
        		else {
        			// versuche mit Workaround an die Daten zu kommen
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    	try {
                    		Method aMethodRawWidth = Display.class.getMethod("getRawWidth");
                    		Method aMethodRawHeight = Display.class.getMethod("getRawHeight");
                    		
    	                    aDisplaySize.x = (Integer) aMethodRawWidth.invoke(aDisplay);
    	                    aDisplaySize.y = (Integer) aMethodRawHeight.invoke(aDisplay);
                        }
                        catch (Throwable ex) {
        	                aDisplay.getSize(aDisplaySize);
                        }
                    }
                    else {
    	                aDisplaySize.x = aDisplay.getWidth();
    	                aDisplaySize.y = aDisplay.getHeight();
                    }
        		}
            }
        }

        // Width gets the longer side and height the shorter, so the values do not depend on
        // orientation: 1080x1920 in portrait reports displayWidth 1920 and displayHeight 1080.
        aBuilder.put("displayWidth", Integer.toString(Math.max(aDisplaySize.x, aDisplaySize.y)));
        aBuilder.put("displayHeight", Integer.toString(Math.min(aDisplaySize.x, aDisplaySize.y)));
        aBuilder.put("displayDensity", Integer.toString(aDisplayMetrics.densityDpi));
        
        // Buckets are compared from largest down; SCREENLAYOUT_SIZE_UNDEFINED (0) matches none, so
        // no displaySize parameter is sent.
        int nScreenSize = aResources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        
        if (nScreenSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE) { 
        	aBuilder.put("displaySize", "xlarge");
        }
        else if (nScreenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
        	aBuilder.put("displaySize", "large");
        }
        else if (nScreenSize >= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
        	aBuilder.put("displaySize", "normal");
        }
        else if (nScreenSize >= Configuration.SCREENLAYOUT_SIZE_SMALL) {
        	aBuilder.put("displaySize", "small");
        }

        aBuilder.put("sdkInt", String.valueOf(Build.VERSION.SDK_INT));
        
        // sollte eigentlich nicht mehr modifiziert werden
        sDeviceInfo = Collections.unmodifiableMap(aBuilder);
    }
    
    public static CookieManager getDefaultCookieManager() {
    	return sCookieManager;
    }
    
    /**
     * Version 0 marks a Netscape-style cookie; domain and path come from the URI, so it matches
     * that host and path. The cookie is not added to any store here.
     */
    public static HttpCookie createCookie(@NonNull URI aURI, @NonNull String strName, String strValue) {
        HttpCookie aHttpCookie = new HttpCookie(strName, strValue);
        aHttpCookie.setVersion(0);
        aHttpCookie.setDomain(aURI.getHost());
        aHttpCookie.setPath(aURI.getPath());
        return aHttpCookie;
    }
    
    public CookieManager getCookieManager() {
    	return aCookieManager;
    }
    
    /**
     * Swaps this instance's manager and returns the previous one; requests already running keep
     * the manager they read when they started.
     */
    public CookieManager setCookieManager(@NonNull CookieManager aCookieManager) {
    	CookieManager aOldCookieManager = this.aCookieManager;
    	this.aCookieManager = aCookieManager;
    	return aOldCookieManager;
    }
    
    static {
    	// systemweiter Standard-CookieHandler, der keine Cookies speichert
    	CookieManager.setDefault(new CookieManager(new CookieStore() {
			// This store keeps no cookie and reports none, so the process-wide default handler
			// neither stores nor sends cookies; cookie handling happens only through the explicit
			// get and put calls in run.
			@Override
			public void add(URI uri, HttpCookie cookie) {
				if (cookie == null) {
					throw new NullPointerException("cookie is null");
				}
			}

			@Override
			public List<HttpCookie> get(URI uri) {
				if (uri == null) {
					throw new NullPointerException("uri is null");
				}
				
				return Collections.emptyList();
			}

			@Override
			public List<HttpCookie> getCookies() {
				return Collections.emptyList();
			}

			@Override
			public List<URI> getURIs() {
				return Collections.emptyList();
			}

			@Override
			public boolean remove(URI uri, HttpCookie cookie) {
				if (cookie == null) {
					throw new NullPointerException("cookie is null");
				}

				return false;
			}

			@Override
			public boolean removeAll() {
				return false;
			}
    	}, CookiePolicy.ACCEPT_ORIGINAL_SERVER));
    }
    
    /**
     * Store of the shared manager only, not of any per-instance manager set through
     * setCookieManager.
     */
    public static CookieStore getCookieStore() {
    	return sCookieManager.getCookieStore();
    }
    
    /**
     * Lint annotation for the public flag values.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(flag=true, value={HttpClient.FLAG_FORK,
    				HttpClient.FLAG_ADD_DEVICE_INFO, HttpClient.FLAG_ADD_DEVICE_INFO_AUTO,
    				HttpClient.FLAG_TAKE_TIME, HttpClient.FLAG_TAKE_TIME_AUTO,
    				HttpClient.FLAG_DEFAULTS, HttpClient.FLAG_DEFAULTS_AUTO})
    public @interface HttpClientFlags {}
    
	/**
	 * Same set plus FLAG_FORK_FORCED, for values that may carry the bit that execute adds.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@IntDef(flag=true, value={HttpClient.FLAG_FORK,
			HttpClient.FLAG_ADD_DEVICE_INFO, HttpClient.FLAG_ADD_DEVICE_INFO_AUTO,
			HttpClient.FLAG_TAKE_TIME, HttpClient.FLAG_TAKE_TIME_AUTO,
			HttpClient.FLAG_DEFAULTS, HttpClient.FLAG_DEFAULTS_AUTO,
			HttpClient.FLAG_FORK_FORCED})
	public @interface HttpClientInternalFlags {}
    
}

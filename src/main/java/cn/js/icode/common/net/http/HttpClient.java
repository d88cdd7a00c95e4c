/*
 * Wraps one configured OkHttpClient to send GET, raw-body POST and form POST requests, either
 * blocking or asynchronously. Every public request method only builds a Request.Builder and hands
 * it to send or asyncSend. Those two apply the shared headers map and the User-Agent, attach a
 * fresh MetaTag holding the start time, and run the call. The network interceptor added in the
 * constructor reads that tag back, stamps the end time and remote address, and logs the timing.
 * Results come back as a ResponseHandler holding the status code and the unread response body.
 */
package cn.js.icode.common.net.http;

import cn.js.icode.common.log.Logger;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * HTTP客户端：发送Http请求，获取HTTP响应报文和HTTP状态Code。
 *
 */
public final class HttpClient {
	private static Logger logger = Logger.getInstance(HttpClient.class);

	public static final String KEY_CONTENT_TYPE = "Content-Type";
	public static final String DefaultMime = "application/octet-stream";
	public static final String JsonMime = "application/json";
	public static final String XmlMime = "application/xml";
	public static final String FormMime = "application/x-www-form-urlencoded";

	/**
	 * Built once in the constructor and reused for every call, so all requests share its
	 * dispatcher, connection pool and timeouts.
	 */
	private OkHttpClient httpClient = null;
	/**
	 * The live map returned by getHeaders; entries put there are copied onto every later request,
	 * both blocking and asynchronous.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Used to encode raw POST bodies and form fields.
	 */
	private Charset charset = Charset.forName("UTF-8");

	/**
	 * 初始化HTTP请求对象
	 */
	public HttpClient() {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();

		// These limits govern calls queued through enqueue in asyncSend: at most 64 in flight
		// overall and 16 to one host. Blocking execute calls are not held back by them.
		Dispatcher dispatcher = new Dispatcher();
		dispatcher.setMaxRequests(64);
		dispatcher.setMaxRequestsPerHost(16);
		builder.dispatcher(dispatcher);

		// Keeps up to 32 idle connections, each for up to 300 minutes, so later requests to the
		// same host can reuse them.
		ConnectionPool connectionPool = new ConnectionPool(32, 300, TimeUnit.MINUTES);
		builder.connectionPool(connectionPool);

		// As a network interceptor it runs once a connection exists, which is why
		// chain.connection() can be read for the remote address.
		builder.networkInterceptors().add(new Interceptor() {
			@Override
			public Response intercept(final Interceptor.Chain chain) throws IOException {
				Request request = chain.request();
				Response response = chain.proceed(request);

				// The cast relies on send and asyncSend always tagging their requests with a
				// MetaTag. Since proceed returns once the headers arrive, the logged duration
				// excludes reading the body.
				MetaTag tag = (MetaTag) request.tag();
				tag.endTime = System.currentTimeMillis();

				tag.ip = chain.connection().socket().getRemoteSocketAddress().toString();

				ResponseBody rb = response.body();
				MediaType mt = rb != null ? rb.contentType() : null;
				// contentLength is -1 when the server gives no length, and 0 is used when there is
				// no body at all.
				long contentLength = rb != null ? rb.contentLength() : 0;

				String s = String.format("URI[%s] ContentType:%s ContentLength:%d Duration:%dms From:%s", response.request().url().uri().toString(),
						mt != null ? mt.toString() : null, contentLength, tag.getDuration(), tag.ip);

				logger.log(9990, s);

				return response;
			}

		});

		X509TrustManager tm = systemDefaultTrustManager();
		SSLSocketFactory ssf = systemDefaultSslSocketFactory(tm);

		builder.sslSocketFactory(ssf, tm);

		builder.connectTimeout(10, TimeUnit.SECONDS); // connect timeout
		builder.readTimeout(30, TimeUnit.SECONDS); // socket timeout
		// A write timeout of 0 means no limit on how long writing a request body may take.
		builder.writeTimeout(0, TimeUnit.SECONDS); // write timeout

		httpClient = builder.build();
	}

	/**
	 * Returns "ICodeJava (<os.name> <os.arch> <os.version>) Java/<java.version>", rebuilt from
	 * system properties on each request.
	 */
	private String userAgent() {
		String javaVersion = "Java/" + System.getProperty("java.version");
		String os = System.getProperty("os.name") + " " + System.getProperty("os.arch") + " " + System.getProperty("os.version");
		String sdk = "ICodeJava";
		return sdk + " (" + os + ") " + javaVersion;
	}

	/**
	 * Affects only requests built after this call, because bodies are encoded when post or
	 * asyncPost runs.
	 */
	public void setCharset(Charset charset) {
		this.charset = charset;
	}

	/**
	 * Callers change request headers by mutating this map directly; there is no setter.
	 */
	public Map<String, String> getHeaders() {
		return headers;
	}

	/**
	 * Send HTTP GET request return HTTP body
	 *
	 * @param url
	 * @return ResponseHandler to manage StatusCode and Response Body.
	 * @throws IOException
	 */
	public ResponseHandler get(String url) throws IOException {
		Request.Builder requestBuilder = new Request.Builder().get().url(url);
		return send(requestBuilder);
	}

	/**
	 * Send HTTP POST request return HTTP body
	 *
	 * @param url
	 * @param body
	 * @param mimeType
	 * @return ResponseHandler to manage StatusCode and Response Body.
	 * @throws IOException
	 */
	public ResponseHandler post(String url, String body, String mimeType) throws IOException {
		// A null or empty body becomes a zero-length byte array, so the POST still carries a body.
		byte[] bts = body != null && body.length() > 0 ? body.getBytes(charset) : new byte[0];
		// MediaType.parse yields null for a malformed type, which leaves the body without a
		// content type.
		MediaType t = MediaType.parse(mimeType);
		RequestBody rbody = RequestBody.create(t, bts);

		Request.Builder requestBuilder = new Request.Builder().url(url).post(rbody);

		return send(requestBuilder);
	}

	/**
	 * Send HTTP POST request return HTTP body
	 *
	 * @param url
	 * @param params
	 * @return ResponseHandler to manage StatusCode and Response Body.
	 * @throws IOException
	 */
	public ResponseHandler post(String url, Map<String, String> params) throws IOException {
		// Each entry is added as an encoded field in the map's own iteration order, using the
		// configured charset.
		FormBody.Builder f = new FormBody.Builder(charset);
		if (params != null) {
			for (String key : params.keySet()) {
				f.add(key, params.get(key));
			}
		}

		Request.Builder requestBuilder = new Request.Builder().url(url).post(f.build());

		return send(requestBuilder);
	}

	/*
	 @param requestBuilder
	 @return
	 @throws IOException
	 */
	private ResponseHandler send(Request.Builder requestBuilder) throws IOException {
		// Custom headers go first, so the User-Agent set after them replaces any User-Agent placed
		// in the map, since header() overwrites values of the same name.
		if (headers != null) {
			for (String key : headers.keySet()) {
				requestBuilder.header(key, headers.get(key));
			}
		}

		requestBuilder.header("User-Agent", userAgent());

		// The tag travels with the request so the network interceptor can compute the duration
		// from this start time.
		MetaTag tag = new MetaTag();
		tag.startTime = System.currentTimeMillis();

		Request req = null;
		Response res = null;
		try {
			req = requestBuilder.tag(tag).build();
			res = httpClient.newCall(req).execute();
		} catch (IOException e) {
			logger.log(400, e);
			throw e;
		}

		int httpStatus = res.code();
		// Statuses outside 200 to 299 are only logged; the caller still gets a handler and must
		// check the code itself.
		if (!res.isSuccessful()) {
			logger.log(400, "请求 " + req.url().encodedPath() + " 失败，HTTP Status：" + httpStatus);
		}
		ResponseBody rb = res.body();

		// The body is handed over unread and is not closed here.
		return new ResponseHandler(httpStatus, rb);
	}

	public void asyncGet(String url, AsyncCallback cb) throws IOException {
		Request.Builder requestBuilder = new Request.Builder().get().url(url);

		asyncSend(requestBuilder, cb);
	}

	public void asyncPost(String url, String body, String mimeType, AsyncCallback cb) throws IOException {
		byte[] bts = body != null && body.length() > 0 ? body.getBytes(charset) : new byte[0];
		MediaType t = MediaType.parse(mimeType);
		RequestBody rbody = RequestBody.create(t, bts);

		Request.Builder requestBuilder = new Request.Builder().url(url).post(rbody);

		asyncSend(requestBuilder, cb);
	}

	public void asyncPost(String url, Map<String, String> params, AsyncCallback cb) throws IOException {
		FormBody.Builder f = new FormBody.Builder(charset);
		if (params != null) {
			for (String key : params.keySet()) {
				f.add(key, params.get(key));
			}
		}

		Request.Builder requestBuilder = new Request.Builder().url(url).post(f.build());

		asyncSend(requestBuilder, cb);
	}

	/*
	 @param requestBuilder
	 @param cb
	 */
	private void asyncSend(Request.Builder requestBuilder, AsyncCallback cb) {
		if (headers != null) {
			for (String key : headers.keySet()) {
				requestBuilder.header(key, headers.get(key));
			}
		}

		requestBuilder.header("User-Agent", userAgent());

		MetaTag tag = new MetaTag();
		tag.startTime = System.currentTimeMillis();

		// enqueue returns at once; the callbacks run later on OkHttp's dispatcher threads.
		httpClient.newCall(requestBuilder.tag(tag).build()).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// A call that fails reaches cb with HTTP status 0 and no body.
				e.printStackTrace();
				cb.complete(new ResponseHandler(0, null));
			}

			@Override
			public void onResponse(Call call, final Response response) throws IOException {
				int httpStatus = response.code();
				if (!response.isSuccessful()) {
					logger.log(400, "请求 " + call.request().url().encodedPath() + " 失败，HTTP Status：" + httpStatus);
				}

				ResponseHandler rh = new ResponseHandler(httpStatus, response.body());
				// Runs on a dispatcher thread, not the thread that called asyncSend.
				cb.complete(rh);
			}
		});

	}

	/**
	 * Builds a TLS context that trusts exactly the given trust manager and supplies no client key
	 * managers.
	 */
	private static SSLSocketFactory systemDefaultSslSocketFactory(X509TrustManager xtm) {
		SSLContext sslContext = null;
		try {
			sslContext = SSLContext.getInstance("SSL");
			sslContext.init(null, new TrustManager[] { xtm }, new SecureRandom());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}

		return sslContext.getSocketFactory();
	}

	/**
	 * Takes the first X509TrustManager from the platform's default TrustManagerFactory; any
	 * failure becomes an IllegalStateException that aborts the HttpClient constructor.
	 */
	private static X509TrustManager systemDefaultTrustManager() {
		try {
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// null selects the JVM's default trust store
			trustManagerFactory.init((KeyStore) null);
			for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
				if (trustManager instanceof X509TrustManager) {
					return (X509TrustManager) trustManager;
				}
			}
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}

		throw new IllegalStateException("No X509TrustManager available");
	}

	/**
	 * Per-request timing record: send or asyncSend set startTime, and the interceptor sets endTime
	 * and ip.
	 */
	private static class MetaTag {
		public long startTime = 0;
		public long endTime = 0;
		public String ip = null;

		/**
		 * Milliseconds cast to int; for example, a start of 1000 and an end of 1250 give 250.
		 */
		public int getDuration() {
			return (int) (endTime - startTime);
		}
	}

}

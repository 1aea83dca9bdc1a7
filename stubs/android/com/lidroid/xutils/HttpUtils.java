/*
 * Runs requests on a shared thread pool and posts the callbacks to the main looper. Unlike xUtils
 * 2, send and download return no HttpHandler, so a caller cannot cancel a request.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Stand-in for xUtils 2's HttpUtils (not served by any registry): real requests through Apache
 * HttpClient on a worker thread, callbacks on the main looper. A configured cookie store goes with
 * each request; null means the client's own store. Only GET answers would be cached, and this app
 * sends none, so the cache expiry changes nothing here. Downloads are fetched whole, under the given name.
 */
@SuppressWarnings("deprecation")
public class HttpUtils {

	private static final ExecutorService POOL = Executors.newCachedThreadPool();
	private final DefaultHttpClient httpClient = new DefaultHttpClient(new PoolingClientConnectionManager());
	private final Handler main = new Handler(Looper.getMainLooper());
	private CookieStore cookieStore;

	public DefaultHttpClient getHttpClient() {
		return httpClient;
	}

	public HttpUtils configCookieStore(CookieStore store) {
		cookieStore = store;
		return this;
	}

	public HttpUtils configCurrentHttpCacheExpiry(long expiry) {
		return this;
	}

	public void send(HttpRequest.HttpMethod method, String url, RequestParams params,
			final RequestCallBack<String> callBack) {
		// Always a POST, whatever the method argument says, whereas xUtils 2 sends with the
		// HttpMethod it is given.
		HttpPost post = new HttpPost(url);
		post.setEntity(params.getEntity());
		run(post, params, null, callBack);
	}

	public void download(String url, String target, boolean autoResume, boolean autoRename,
			final RequestCallBack<File> callBack) {
		run(new HttpGet(url), null, new File(target), callBack);
	}

	@SuppressWarnings("unchecked")
	private <T> void run(final HttpUriRequest request, RequestParams params, final File target,
			final RequestCallBack<T> callBack) {
		if (params != null) {
			params.applyHeaders(request);
		}
		final HttpContext context = new BasicHttpContext();
		if (cookieStore != null) {
			context.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		}
		main.post(new Runnable() {
			public void run() {
				callBack.onStart();
			}
		});
		POOL.execute(new Runnable() {
			public void run() {
				try {
					HttpResponse response = httpClient.execute(request, context);
					HttpEntity entity = response.getEntity();
					int status = response.getStatusLine().getStatusCode();
					if (status >= 300) {
						EntityUtils.consumeQuietly(entity);
						throw new IOException(response.getStatusLine().toString());
					}
					final Object result;
					final long length;
					if (target == null) {
						String text = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
						length = text.length();
						result = text;
					} else {
						target.getParentFile().mkdirs();
						OutputStream out = new FileOutputStream(target);
						try {
							entity.writeTo(out);
						} finally {
							out.close();
						}
						length = target.length();
						result = target;
					}
					main.post(new Runnable() {
						public void run() {
							// Reports progress once, after the whole body has been read, with
							// total equal to current. xUtils 2 reports progress while the transfer
							// runs.
							callBack.onLoading(length, length, false);
							callBack.onSuccess(new ResponseInfo<T>((T) result));
						}
					});
				} catch (final IOException | RuntimeException e) {
					main.post(new Runnable() {
						public void run() {
							callBack.onFailure(new HttpException(e.getMessage(), e), e.getMessage());
						}
					});
				}
			}
		});
	}
}

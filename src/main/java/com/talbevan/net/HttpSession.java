/*
 * Holds one DefaultHttpClient with its cookie store and a thread-safe pool of at most three
 * connections, and posts requests for ApiTask. The constructor sets HTTP/1.1, UTF-8, the app's
 * user agent, timeouts, RFC 2109 cookies and the http and https schemes, and turns retries off.
 * The session registers itself as response interceptor, so process can wrap gzip-encoded entities
 * before callers read them. Both post methods ask for gzip and close the connection after each
 * request. Cookies can be saved as SerializableCookie objects with getCookies and restored with
 * setCookies.
 */
package com.talbevan.net;

import com.talbevan.meet4u.MeetApp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public class HttpSession implements HttpResponseInterceptor {
	private static final String TAG = HttpSession.class.getSimpleName();
	private final DefaultHttpClient client;

	public HttpSession() {
		final HttpParams params = new BasicHttpParams();

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		HttpProtocolParams.setUserAgent(params, MeetApp.getUserAgent());
		// Without expect-continue the body goes out at once rather than after a 100 Continue
		// reply.
		HttpProtocolParams.setUseExpectContinue(params, false);

		// Allows 20 s to connect and 21 s of socket silence per read. postLongPoll() overrides both
		// for its request.
		HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);
		HttpConnectionParams.setSoTimeout(params, 21 * 1000);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		HttpClientParams.setCookiePolicy(params, CookiePolicy.RFC_2109);

		// At most three connections at once, and all three may go to the same host.
		params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 3);
		params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(3));

		final SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		final ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(params, registry);

		client = new DefaultHttpClient(connectionManager, params);
		// Zero retries and no retry of requests already sent, so a failed post surfaces as an
		// IOException straight away.
		client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
		// Every response passes through process before the caller sees it.
		client.addResponseInterceptor(this);
	}

	/**
	 * Sends an HttpPost with no entity. acceptType only sets the Accept header.
	 */
	public HttpResponse postLongPoll(final String url, final String acceptType) throws IOException {
		final HttpPost post = new HttpPost(url);
		post.setHeader("Connection", "close");
		// These parameters apply to this request only: 1000 * 30 * 60 = 1,800,000 ms (30 minutes)
		// to connect and 1,860,000 ms (31 minutes) of socket silence.
		HttpConnectionParams.setConnectionTimeout(post.getParams(), ((1000 * 30) * 60));
		HttpConnectionParams.setSoTimeout(post.getParams(), (((1000 * 30) * 60) + 60 * 1000));
		post.setHeader("Accept", acceptType);
		post.setHeader("Accept-Encoding", "gzip");
		return client.execute(post);
	}

	public HttpResponse post(final String url, final String contentType, final String acceptType, final String content)
			throws IOException {
		final HttpPost post = new HttpPost(url);
		post.setHeader("Accept", acceptType);
		post.setHeader("Accept-Encoding", "gzip");
		post.setHeader("Connection", "close");
		// Null or empty content sends no entity; otherwise the text goes out as a UTF-8
		// StringEntity with the given content type.
		if ((content != null) && (content.length() > 0)) {
			StringEntity entity = null;
			try {
				entity = new StringEntity(content, HTTP.UTF_8);
			} catch (final UnsupportedEncodingException e) {
			}
			entity.setContentType(contentType);
			post.setEntity(entity);
		}
		return client.execute(post);
	}

	/**
	 * Adds each cookie to the client's store, so later requests send them back.
	 */
	public void setCookies(final List<SerializableCookie> cookies) {
		final CookieStore store = client.getCookieStore();
		for (final SerializableCookie cookie : cookies) {
			store.addCookie(cookie.toCookie());
		}
	}

	/**
	 * One "name=value" string per stored cookie, in store order, e.g. "sid=abc"; an empty array
	 * when the store is empty.
	 */
	public String[] getCookieStrings() {
		final CookieStore store = client.getCookieStore();
		final List<Cookie> cookies = store.getCookies();
		final String[] apCookies = new String[cookies.size()];
		for (int i = 0; i < apCookies.length; i++) {
			final Cookie cookie = cookies.get(i);
			apCookies[i] = cookie.getName() + "=" + cookie.getValue();
		}
		return apCookies;
	}

	/**
	 * Responses without an entity or Content-Encoding header are left alone; the first gzip
	 * element replaces the entity so getContent returns decompressed bytes.
	 */
	@Override
	public void process(final HttpResponse response, final HttpContext context) {
		final HttpEntity entity = response.getEntity();
		final Header header = null == entity ? null : entity.getContentEncoding();
		if (null != header) {
			for (final HeaderElement element : header.getElements()) {
				if ("gzip".equalsIgnoreCase(element.getName())) {
					response.setEntity(new GzipEntity(response.getEntity()));
					break;
				}
			}
		}
	}

	/**
	 * Converts each stored cookie with SerializableCookie.fromCookie into a new list in store
	 * order.
	 */
	public List<SerializableCookie> getCookies() {
		final CookieStore store = client.getCookieStore();
		final List<Cookie> clientCookies = store.getCookies();
		final List<SerializableCookie> apCookies = new ArrayList<SerializableCookie>(clientCookies.size());
		for (final Cookie clientCookie : clientCookies) {
			final SerializableCookie cookie = SerializableCookie.fromCookie(clientCookie);
			apCookies.add(cookie);
		}
		return apCookies;
	}
}

/*
 * Runs one HTTP POST off the UI thread through an HttpSession and parses a 200 reply into the
 * ApiResponse given at construction, reporting to an ApiListener. A start method fills session,
 * content type, accept type and body, calls listener.onStart, and hands the task to
 * UiUtils.executeTask. doInBackground then posts, records the status code and reason phrase, and
 * on 200 parses the entity as JSON or XML according to acceptType. Back on the UI thread, deliver
 * reports success or error, then onFinished, and clears every reference; cancellation reports code
 * -1 instead. Parameters added with addParam are form-encoded into the body by execute and
 * executeWithAcceptType.
 */
package com.talbevan.net;

import android.os.AsyncTask;
import android.util.Log;

import com.talbevan.meet4u.UiUtils;
import com.talbevan.meet4u.server.ApiResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Single use: configure the task, start it with execute, executeWithBody, postXml or
 * executeWithAcceptType, then deliver calls clear(), which drops every reference.
 */
public class ApiTask extends AsyncTask<String, Integer, Void> {
	private static final String TAG = ApiTask.class.getSimpleName();
	/**
	 * HTTP status of the reply, or -2 when the post threw an IOException; written in
	 * doInBackground and read in deliver on the UI thread.
	 */
	protected volatile int statusCode;
	/**
	 * Reason phrase of the reply or the exception message; passed to onError when the status is
	 * not 200.
	 */
	protected volatile String message;
	/**
	 * Filled by parse on the background thread and handed to onSuccess; null after clear.
	 */
	protected ApiResponse apiResponse;
	protected ApiListener listener;
	/**
	 * Pairs collected by addParam; clear sets it to null, so parameters must be added before a
	 * start method runs.
	 */
	private List<NameValuePair> params;
	protected HttpSession session;
	/**
	 * Content-Type of the body; never set by postXml, which sends no body.
	 */
	private String contentType;
	private String body;
	/**
	 * Sent as the Accept header and also picks the parser in parse.
	 */
	protected String acceptType;
	/**
	 * Set only by postXml; chooses session.postLongPoll over session.post.
	 */
	private boolean longPoll;

	/**
	 * listener must not be null, since every start method calls onStart on it.
	 */
	public ApiTask(final ApiListener listener, final ApiResponse apiResponse) {
		this.listener = listener;
		this.apiResponse = apiResponse;
		params = new ArrayList<NameValuePair>();
	}

	/**
	 * Runs after the listener has heard the result or the cancellation; with listener null the
	 * task cannot report again. longPoll, statusCode and message are not reset.
	 */
	private void clear() {
		listener = null;
		apiResponse = null;
		params = null;
		session = null;
		contentType = null;
		body = null;
		acceptType = null;
	}

	/**
	 * Only url[0] is used; any further arguments are ignored.
	 */
	@Override
	protected Void doInBackground(final String... url) {
		HttpResponse response = null;
		try {
			// Only postXml sets longPoll and goes through session.postLongPoll. Every other start
			// posts body.
			if (longPoll) {
				response = session.postLongPoll(url[0], acceptType);
			} else {
				response = session.post(url[0], contentType, acceptType, body);
			}
		} catch (final IOException e) {
			// onError(Exception) is empty in this class; the -2 status makes deliver report an
			// error carrying the exception message.
			onError(e);
			statusCode = -2;
			message = e.getMessage();
		}
		// With no response the -2 status and message set above stand.
		if (null != response) {
			final StatusLine status = response.getStatusLine();
			statusCode = status.getStatusCode();
			message = status.getReasonPhrase();
			// Only a 200 body is parsed; any other status leaves apiResponse untouched and deliver
			// reports the code and reason phrase.
			if (statusCode == 200) {
				final HttpEntity e = response.getEntity();
				try {
					// A parse failure reaches only onError(Exception); statusCode stays 200, so
					// deliver still calls onSuccess with whatever apiResponse holds.
					parse(e.getContent());
				} catch (final IOException exc) {
					onError(exc);
				} finally {
					try {
						// Runs even when parsing failed so the rest of the entity is consumed; its
						// own failure is ignored.
						e.consumeContent();
					} catch (final IOException exc) {
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the live list, not a copy; null once clear has run.
	 */
	protected List<NameValuePair> getParams() {
		return params;
	}

	/**
	 * Form-encodes the collected parameters and asks for JSON.
	 */
	public void execute(final HttpSession session, final String url) {
		executeWithAcceptType(session, url, "application/json");
	}

	/**
	 * Sends param as a JSON body; parameters collected with addParam are not used.
	 */
	public void executeWithBody(final HttpSession session, final String url, final String param) {
		this.session = session;
		contentType = "application/json";
		acceptType = "application/json";
		body = param;
		// onStart runs synchronously on the calling thread before the task is queued.
		listener.onStart(this);
		UiUtils.executeTask(this, url);
	}

	/**
	 * Matching is by exact string; any other accept type leaves apiResponse unparsed. JSON is read
	 * into a string first, XML is parsed from the stream.
	 */
	protected void parse(final InputStream stream) {
		if ("application/json".equals(acceptType)) {
			final String reply = readStream(stream);
			parseJson(reply);
		} else if ("application/xml".equals(acceptType)) {
			parseXmlStream(stream);
		}
	}

	protected void onError(final Exception e) {
	}

	/**
	 * Invalid JSON goes to onError and apiResponse.parse is skipped.
	 */
	protected final void parseJson(final String json) {
		JSONObject root = null;
		try {
			root = new JSONObject(json);
		} catch (final JSONException e) {
			onError(e);
		}
		if (null != root) {
			apiResponse.parse(root);
		}
	}

	/**
	 * Each typed overload converts with the wrapper's toString and funnels into addParam(String,
	 * String); for example true becomes "true" and 1.5 becomes "1.5".
	 */
	public final void addParam(final String param, final double value) {
		addParam(param, Double.toString(value));
	}

	public void addParam(final String param, final int value) {
		addParam(param, Integer.toString(value));
	}

	public final void addParam(final String param, final long value) {
		addParam(param, Long.toString(value));
	}

	/**
	 * Duplicate names are kept, and call order is the order of pairs in the encoded body.
	 */
	public void addParam(final String param, final String value) {
		params.add(new BasicNameValuePair(param, value));
	}

	public final void addParam(final String param, final boolean value) {
		addParam(param, Boolean.toString(value));
	}

	/**
	 * Called from onPostExecute on the UI thread. Any status other than 200, including -2, goes to
	 * onError with the message; onFinished follows either way, then clear.
	 */
	protected void deliver(final Void reply) {
		if (statusCode == 200) {
			listener.onSuccess(this, apiResponse);
		} else {
			listener.onError(this, statusCode, message);
		}
		listener.onFinished(this);
		clear();
	}

	/**
	 * Reports code -1 with a null message; onFinished is not called on this path.
	 */
	@Override
	protected void onCancelled() {
		listener.onError(this, -1, null);
		clear();
	}

	@Override
	protected void onPostExecute(final Void reply) {
		deliver(reply);
	}

	/**
	 * Builds a DOM from the stream; any exception, including parser configuration failures, goes
	 * to onError and skips apiResponse.parse.
	 */
	protected final void parseXmlStream(final InputStream stream) {
		Element root = null;
		try {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// refuse DOCTYPE declarations where the parser supports it
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (final ParserConfigurationException e) {
			}
			// Entity references are left unexpanded in the tree.
			factory.setExpandEntityReferences(false);
			final DocumentBuilder builder = factory.newDocumentBuilder();
			final Document document = builder.parse(stream);
			root = document.getDocumentElement();
		} catch (final Exception e) {
			onError(e);
		}
		if (null != root) {
			apiResponse.parse(root);
		}
	}

	/**
	 * Decodes as UTF-8 through a 32 KB buffer and appends '\n' after every line, so "a\r\nb"
	 * becomes "a\nb\n". A read error is logged and the text read so far is returned; closing the
	 * reader also closes the stream.
	 */
	protected final String readStream(final InputStream stream) {
		final StringBuilder body = new StringBuilder();
		BufferedReader r = null;
		try {
			r = new BufferedReader(new InputStreamReader(stream, "UTF-8"), 32 * 1024);
			String s;
			while ((s = r.readLine()) != null) {
				body.append(s).append('\n');
			}
		} catch (final IOException e) {
			Log.e(TAG, "", e);
		} finally {
			if (r != null) {
				try {
					r.close();
				} catch (final IOException e) {
					Log.e(TAG, "", e);
				}
			}
		}
		return body.toString();
	}

	/**
	 * Long poll: no body, XML accepted, collected parameters unused; HttpSession.postLongPoll
	 * supplies the longer timeouts.
	 */
	public void postXml(final HttpSession session, final String url) {
		this.session = session;
		longPoll = true;
		acceptType = "application/xml";
		listener.onStart(this);
		UiUtils.executeTask(this, url);
	}

	public void executeWithAcceptType(final HttpSession session, final String url, final String acceptType) {
		this.session = session;
		contentType = "application/x-www-form-urlencoded";
		this.acceptType = acceptType;
		// With no parameters body stays null and post sends no entity; pairs a=1 and b=2 encode as
		// "a=1&b=2".
		if (params.size() > 0) {
			body = URLEncodedUtils.format(params, "UTF-8");
		}
		listener.onStart(this);
		UiUtils.executeTask(this, url);
	}

	/**
	 * Same as parseXmlStream, but reads the document from a string through a StringReader.
	 */
	protected final void parseXml(final String s) {
		Element root = null;
		try {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// refuse DOCTYPE declarations where the parser supports it
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (final ParserConfigurationException e) {
			}
			factory.setExpandEntityReferences(false);
			final DocumentBuilder builder = factory.newDocumentBuilder();
			final InputSource source = new InputSource(new StringReader(s));
			final Document document = builder.parse(source);
			root = document.getDocumentElement();
		} catch (final Exception e) {
			onError(e);
		}
		if (null != root) {
			apiResponse.parse(root);
		}
	}
}

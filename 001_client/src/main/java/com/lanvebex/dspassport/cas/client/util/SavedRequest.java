/*
 * Captures one servlet request so it can be replayed later: its method, query string, URI,
 * dispatcher path, full body bytes, headers and parameters, plus a timestamp that storage cleanup
 * compares against. buildFromRequest reads all of these from a live request and is the usual way
 * to create an instance. The body array is copied both on construction and in getData, so the
 * stored bytes cannot be changed through either. The header and parameter maps are kept as passed
 * in.
 */
package com.lanvebex.dspassport.cas.client.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class SavedRequest {

	private final String queryString;

	private final String requestUrl;

	private final String requestUri;

	private final byte[] data;

	private final String method;

	private final String dispatcherUrl;

	private final long timestamp;

	private final Map<String, List<String>> headers;

	/** The parameters of the query string and of a form body, which the container reads before the filter saves the body. */
	private final Map<String, String[]> parameters;

	public SavedRequest(final String queryString, final String requestUrl, final String requestUri, final byte[] data,
	        final String method, final String dispatcherUrl, final long timestamp, final Map<String, List<String>> headers,
	        final Map<String, String[]> parameters) {
		this.queryString = queryString;
		this.requestUrl = requestUrl;
		this.requestUri = requestUri;
		this.method = method;
		this.dispatcherUrl = dispatcherUrl;
		// data must not be null, since its length is read here; buildFromRequest always supplies
		// an array.
		this.data = Arrays.copyOf(data, data.length);
		this.timestamp = timestamp;
		this.headers = headers;
		this.parameters = parameters;
	}

	public String getDispatcherUrl() {
		return this.dispatcherUrl;
	}

	public static final SavedRequest buildFromRequest(final String filterServiceUrl, final HttpServletRequest request,
	        final HttpServletResponse response, final long timestamp) {
		final String qs = request.getQueryString();

		// The path after the context path, plus the query string; for URI "/app/orders/save",
		// context "/app" and query "a=1" this gives "/orders/save?a=1".
		String dispatcherUrl = request.getRequestURI().substring(request.getContextPath().length());
		if (null != qs) {
			dispatcherUrl += "?" + qs;
		}
		byte[] data = null;

		try {
			final InputStream is = request.getInputStream();
			// Reads the whole remaining body into memory and consumes the request stream, so later
			// readers of the live request get nothing more from it.
			data = IOUtils.toByteArray(is);
		} catch (final IOException e) {
			throw new UncheckedIOException("The body of the request to save could not be read", e);
		}

		final Map<String, List<String>> headers = new HashMap<String, List<String>>();

		final Enumeration<?> names = request.getHeaderNames();
		while (names.hasMoreElements()) {
			final String name = (String) names.nextElement();
			final List<String> values = Collections.list(request.getHeaders(name));
			headers.put(name, values);
		}

		// A new HashMap copy of the container's parameter map; the String[] values inside are the
		// same arrays.
		@SuppressWarnings("unchecked")
		final Map<String, String[]> parameters = new HashMap<String, String[]>(request.getParameterMap());

		// requestUrl is filled with the filter's service URL rather than the live request URL, so
		// a replayed request reports that service URL.
		return new SavedRequest(qs, filterServiceUrl, request.getRequestURI(), data, request.getMethod(), dispatcherUrl,
		        timestamp, headers, parameters);
	}

	public String getMethod() {
		return this.method;
	}

	public String getQueryString() {
		return this.queryString;
	}

	public String getRequestUri() {
		return this.requestUri;
	}

	public byte[] getData() {
		return Arrays.copyOf(this.data, this.data.length);
	}

	public String getRequestUrl() {
		return this.requestUrl;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public Map<String, List<String>> getHeaders() {
		return this.headers;
	}

	public Map<String, String[]> getParameters() {
		return this.parameters;
	}
}

/*
 * For a POST that arrives with no CAS assertion in the session, records the request in a
 * SavedRequestStorage and redirects the browser to the same service URL with a savedRequestId
 * parameter. When a request comes back with that id and an assertion is present, the stored
 * request is fetched and removed, and the chain continues with a wrapper that replays the saved
 * method, URLs, body, parameters and selected headers. initInternal installs an in-memory store
 * and starts a scheduled task that discards entries older than five minutes, and destroy stops it.
 * requestStorage must be set before the task first runs and before doFilter is called.
 */
package com.lanvebex.dspassport.cas.client.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.jasig.cas.client.validation.Assertion;

/**
 * Cas filter that saves http POST request. POST requests are saved so that they could be played again.
 *
 */
public class SavedRequestFilter extends DynamicServiceUrlAbstractCasFilter {

	/** The logger. */
	private static final Logger logger = Logger.getLogger(SavedRequestFilter.class);

	/**
	 * Query parameter that carries the storage id; appended to the redirect URL and read back in
	 * doFilter.
	 */
	private static final String SAVED_REQUESTID_PARAM = "savedRequestId";

	private SavedRequestStorage requestStorage;

	/**
	 * Thread pool used to run the cleanup thread.
	 */
	private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

	@Override
	protected void initInternal(final FilterConfig filterConfig) throws ServletException {
		// When init configuration is ignored, no store is created and no cleanup is scheduled
		// here, so setRequestStorage and start have to be called by other means.
		if (!isIgnoreInitConfiguration()) {
			super.initInternal(filterConfig);
			// The store is set before start because the task runs at once (initial delay 0) and
			// dereferences requestStorage.
			setRequestStorage(new InMemorySavedRequestStorage());
			start();
		}
	}

	@PostConstruct
	public void start() {
		// The cleanup thread will run every minute
		this.executorService.scheduleAtFixedRate(new Runnable() {
			/**
			 * Clean saved request older than 5 minutes.
			 *
			 * @see java.lang.Runnable#run()
			 */
			public void run() {
				// With now = 1,000,000 ms the limit is 700,000; since clean removes timestamps at
				// or below the limit, an entry stamped 700,000 is dropped.
				final long currentTimeMillis = System.currentTimeMillis();

				// Delete every single request older than 5 minutes
				requestStorage.clean(currentTimeMillis - 5 * 60 * 1000);
			}
		}, 0, 1, TimeUnit.MINUTES);
	}

	@PreDestroy
	public void stop() {
		// shutdown lets no new runs start; awaitTermination waits at most one second, and if the
		// task has not finished by then nothing further is done or logged.
		this.executorService.shutdown();
		boolean shutdown;
		try {
			shutdown = this.executorService.awaitTermination(1, TimeUnit.SECONDS);
		} catch (final InterruptedException e) {
			throw new RuntimeException("interruption while shutting down thread pool is not expected", e);
		}
		if (shutdown) {
			logger.info("cleanup thread pool successfully shut down.");
		}
	}

	/**
	 * Processes request.
	 *
	 * @param request
	 *            the request
	 * @param response
	 *            the response
	 * @param filterChain
	 *            the filter chain
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @throws ServletException
	 *             the servlet exception
	 */
	public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain filterChain)
	        throws IOException, ServletException {

		if (!(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse)) {
			throw new ServletException("This filter only works for HTTP servlets");
		}

		final HttpServletRequest httpRequest = (HttpServletRequest) request;
		final HttpServletResponse httpResponse = (HttpServletResponse) response;

		final String requestMethod = httpRequest.getMethod();
		final String savedRequestId = httpRequest.getParameter(SAVED_REQUESTID_PARAM);

		// Only GET and POST are examined; every other method passes through untouched.
		if ("POST".equals(requestMethod) || "GET".equals(requestMethod)) {
			// false means no session is created here, so a visitor without one is treated as
			// having no assertion.
			final HttpSession session = httpRequest.getSession(false);
			final String serviceUrl = constructServiceUrl(httpRequest, httpResponse);

			if (logger.isDebugEnabled()) {
				logger.debug("Received request to process (original_url=" + serviceUrl + " - localaddress="
				        + request.getRemoteAddr() + " - localhost=" + request.getRemoteHost() + " - localport="
				        + request.getRemotePort() + ")");
			}

			final Assertion assertion = session != null ? (Assertion) session.getAttribute(CONST_CAS_ASSERTION) : null;

			// We must be into this filter after cas stuff
			if (null != assertion) {
				// If savedRequestId is not null, then we must have a saved request
				if (null != savedRequestId) {
					// fetch removes the entry, so reusing an id or arriving after cleanup yields
					// null and a ServletException; a non-numeric id makes parseInt throw
					// NumberFormatException.
					final SavedRequest savedRequest = requestStorage.fetch(Integer.parseInt(savedRequestId));

					if (null == savedRequest) {
						logger.error("ERROR: Saved request does not exist (requestid=" + savedRequestId + ")");
						throw new ServletException("Saved request does not exist (requestid=" + savedRequestId + ")");
					}

					if (logger.isDebugEnabled()) {
						logger.debug("Found saved request (requestid=" + savedRequestId + " - url = "
						        + savedRequest.getRequestUrl()
						        + "). Chain to next filter with wrapped saved request");
					}

					// The wrapper does not override getSession, so the assertion attribute is
					// written to the live request's session.
					final HttpServletRequestWrapper wrappedSavedRequest = new WrappedSavedRequest(httpRequest, savedRequest);
					wrappedSavedRequest.getSession().setAttribute(CONST_CAS_ASSERTION, assertion);
					filterChain.doFilter(wrappedSavedRequest, response);
				} else {
					// Authenticated requests without an id pass unchanged.
					filterChain.doFilter(request, response);
				}
			} else if ("POST".equals(requestMethod) && null == savedRequestId) {
				// I will only save 'POST' params for now
				final SavedRequest savedRequest = SavedRequest.buildFromRequest(serviceUrl, httpRequest, httpResponse,
				        System.currentTimeMillis());

				// An unauthenticated POST without an id is stored with the current time, and the
				// chain is not called; the response is only a redirect.
				final int requestId = this.requestStorage.put(savedRequest);

				// the service url already holds the query string
				final String destUrl = serviceUrl + (serviceUrl.contains("?") ? "&" : "?")
				        + SAVED_REQUESTID_PARAM + "=" + requestId;

				httpResponse.sendRedirect(destUrl);

				if (logger.isDebugEnabled()) {
					logger.debug("Request saved (requestid=" + requestId + " - url=" + destUrl + ")");
				}
			} else {
				// An unauthenticated GET, or a POST that already carries an id, passes through
				// unchanged.
				filterChain.doFilter(request, response);
			}
		} else {
			filterChain.doFilter(request, response);
		}
	}

	/**
	 * Cleaning code to do when filter destroyed (should be called by container)
	 */
	@Override
	public void destroy() {
		this.stop();
	}

	public SavedRequestStorage getRequestStorage() {
		return this.requestStorage;
	}

	public void setRequestStorage(final SavedRequestStorage requestStorage) {
		this.requestStorage = requestStorage;
	}

	/**
	 * Request wrapper that obtains data from a saved Request
	 *
	 */
	private static final class WrappedSavedRequest extends HttpServletRequestWrapper {

		/**
		 * The wrapper answers method, query string, URI, URL, body and parameters from this saved
		 * request. Headers come from it only for names starting with content, accept or cookie;
		 * all other calls go to the live request.
		 */
		private final SavedRequest savedRequest;

		public WrappedSavedRequest(final HttpServletRequest request, final SavedRequest savedRequest) {
			super(request);
			this.savedRequest = savedRequest;
		}

		@Override
		public String getMethod() {
			return this.savedRequest.getMethod();
		}

		@Override
		public String getQueryString() {
			return this.savedRequest.getQueryString();
		}

		@Override
		public String getRequestURI() {
			return this.savedRequest.getRequestUri();
		}

		@Override
		public StringBuffer getRequestURL() {
			// A new buffer on each call, so a caller that appends to it does not change later
			// results.
			return new StringBuffer(this.savedRequest.getRequestUrl());
		}

		/**
		 * The formats used to parse a date value, tried in order.
		 */
		static final ThreadLocal<SimpleDateFormat[]> threadLocalDateFormats = new ThreadLocal<SimpleDateFormat[]>() {
			// SimpleDateFormat is not thread-safe, so each thread gets its own array, built on its
			// first get; parsing tries the formats in this order.
			protected SimpleDateFormat[] initialValue() {
				return new SimpleDateFormat[] { new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US),
				        new SimpleDateFormat("EEEEEE, dd-MMM-yy HH:mm:ss zzz", Locale.US),
				        new SimpleDateFormat("EEE MMMM d HH:mm:ss yyyy", Locale.US) };
			}
		};

		/**
		 * A case-insensitive prefix test: "Content-Type", "Accept-Language" and "Cookie" match,
		 * "User-Agent" does not, so the live value is used for that one.
		 */
		private boolean isValidSavedHeaderName(final String headerName) {
			return null != headerName
			        && (headerName.toLowerCase().startsWith("content") || headerName.toLowerCase().startsWith("accept") || headerName
			                .toLowerCase().startsWith("cookie"));
		}

		@Override
		public long getDateHeader(final String name) {
			final String value = getHeader(name);
			if (value == null) {
				return (-1L);
			}
			final DateFormat[] formats = threadLocalDateFormats.get();

			Date date = null;
			// Stops at the first format that parses; if none do, the raw value is thrown as an
			// IllegalArgumentException. A missing header gives -1 instead.
			for (int i = 0; (i < formats.length) && (date == null); i++) {
				final DateFormat format = formats[i];
				try {
					date = format.parse(value);
				} catch (final Exception e) {
				}
			}
			if (date == null) {
				throw new IllegalArgumentException(value);
			}
			return (date.getTime());

		}

		@Override
		public String getHeader(final String name) {
			final List<String> values = getHeaderValues(name);
			if (values == null || values.isEmpty()) {
				return null;
			} else {
				return values.get(0);
			}
		}

		protected List<String> getHeaderValues(final String name) {
			List<String> values = null;
			// The loop keeps going after a match, so if saved keys differ only by case, the one
			// iterated last wins.
			if (isValidSavedHeaderName(name)) {
				for (final Map.Entry<String, List<String>> header : this.savedRequest.getHeaders().entrySet()) {
					if (header.getKey().equalsIgnoreCase(name)) {
						values = header.getValue();
					}
				}
			}
			// Falls back to the live request when the name is not in the allowed set or the saved
			// request lacks it. A replayed POST therefore keeps its saved Content-Type even though
			// the live request is a GET.
			if (values == null) {
				final Enumeration<?> e = super.getHeaders(name);
				if (e != null) {
					values = new ArrayList<String>();
					while (e.hasMoreElements()) {
						values.add((String) e.nextElement());
					}
				}
			}
			return values;
		}

		@Override
		public Enumeration<?> getHeaderNames() {
			final List<String> values = new ArrayList<String>();
			final Enumeration<?> parentHeaderNames = super.getHeaderNames();
			while (parentHeaderNames.hasMoreElements()) {
				values.add((String) parentHeaderNames.nextElement());
			}
			// Saved names are appended after the live ones without removing duplicates, so a name
			// present in both is listed twice.
			values.addAll(this.savedRequest.getHeaders().keySet());
			return Collections.enumeration(values);
		}

		@Override
		public Enumeration<?> getHeaders(final String name) {
			final List<String> values = getHeaderValues(name);
			if (values == null) {
				// An absent header yields an empty enumeration, not null.
				return Collections.enumeration(Collections.<String> emptyList());
			} else {
				return Collections.enumeration(values);
			}
		}

		@Override
		public int getIntHeader(final String name) {
			final String value = getHeader(name);
			if (value == null) {
				return (-1);
			}
			// A present but non-numeric value makes parseInt throw NumberFormatException.
			return (Integer.parseInt(value));
		}

		@Override
		public ServletInputStream getInputStream() throws IOException {
			// Each call wraps a fresh copy of the saved body, so the body can be read again from
			// the start.
			final InputStream is = new ByteArrayInputStream(this.savedRequest.getData());
			return new RequestInputStream(is);
		}

		@Override
		public BufferedReader getReader() throws IOException {
			// getCharacterEncoding is not overridden, so the charset comes from the live request,
			// with ISO-8859-1 used when it reports none.
			return new BufferedReader(new InputStreamReader(getInputStream(),
			        null != getCharacterEncoding() ? getCharacterEncoding() : "ISO-8859-1"));
		}

		@Override
		public String getParameter(final String name) {
			final String[] values = getParameterValues(name);
			return null == values ? null : values[0];
		}

		@Override
		public Map<String, String[]> getParameterMap() {
			// Parameters come only from the saved request, so live query parameters, including
			// savedRequestId, are not visible to later filters; the view is read-only.
			return Collections.unmodifiableMap(this.savedRequest.getParameters());
		}

		@Override
		public Enumeration<String> getParameterNames() {
			return Collections.enumeration(this.savedRequest.getParameters().keySet());
		}

		@Override
		public String[] getParameterValues(final String name) {
			return this.savedRequest.getParameters().get(name);
		}

		/**
		 * Adapts the byte-array stream to ServletInputStream by forwarding read() alone.
		 */
		private static final class RequestInputStream extends ServletInputStream {
			private final InputStream is;

			private RequestInputStream(final InputStream is) {
				this.is = is;
			}

			@Override
			public int read() throws IOException {
				return this.is.read();
			}
		}
	}
}

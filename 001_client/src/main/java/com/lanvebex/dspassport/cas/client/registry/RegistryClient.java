/*
 * Fetches platform and service settings over HTTP and caches the results in memory, keyed by user
 * name, tenant id or the literal "public". The single instance is created lazily through a holder
 * class, and setUrl must be called before any service call, because every URL check reads
 * serverUrl directly. Each public lookup first validates its inputs, then reads the cache or
 * computes a value through a Requester, which is given the cache and a key. The private builders
 * call setRegsitryServer on that shared Requester just before the request runs, so each call's
 * builder decides how the next execute is treated. Every lower-level exception is rethrown as a
 * RegistryClientException with a matching error code and the original stack trace.
 */
package com.lanvebex.dspassport.cas.client.registry;

import com.lanvebex.dspassport.cas.client.registry.InMemoryCacheV2.CacheObject;
import com.lanvebex.dspassport.cas.client.registry.exceptions.CircuitBreakerActiveException;
import com.lanvebex.dspassport.cas.client.registry.exceptions.CompassServerException;
import com.lanvebex.dspassport.cas.client.registry.exceptions.InputException;
import com.lanvebex.dspassport.cas.client.registry.exceptions.RegistryClientCacheException;
import com.lanvebex.dspassport.cas.client.registry.exceptions.RegistryServerException;
import com.lanvebex.dspassport.cas.client.registry.tools.Requester;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Random;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class RegistryClient helps to retrieve applications settings from
 * 3DCompass like tenant and app data.</br>
 * 
 * <p>
 * The initialization of this client is fixed to getting the CompassServer url
 * and an authentication ticket from 3DPassport CAS Server as input, so than the
 * caller can get all needed info about the tenant based on the ticket given as
 * input.</br>
 * 
 * This class is based on the singleton pattern, and then instantiation work
 * only when getInstance() called. </br>
 * 
 * The response is cached</br>
 */
public class RegistryClient implements IRegistryClient {

	private static final Logger logger = LoggerFactory.getLogger(RegistryClient.class);

	/**
	 * Base URL of the remote service; it stays null until setUrl or setCompassUrl is called. Its
	 * substrings "apps", "registry" or a trailing "3DSPACE" pick the routing in the request
	 * builders.
	 */
	private String serverUrl;

	/**
	 * The fixed path segments below are appended to serverUrl in the order base path, then API
	 * suffix.
	 */
	private String compassServiceManagementBaseUrl;
	private String getServicesUrlSuffix;
	@Deprecated
	private String user;
	private String getPublicServicesUrlSuffix;
	/**
	 * One shared cache serves every lookup, so user names, tenant ids and the key "public" all
	 * share a single key space.
	 */
	private InMemoryCacheV2<String, CacheObject> cacheV2;

	/**
	 * Replaceable through setRequester; the request builders change its registry flag before each
	 * execute.
	 */
	private Requester requester;

	/**
	 * Private so that instances come only from the holder; all URL pieces and the cache are fixed
	 * here, and serverUrl is left unset.
	 */
	private RegistryClient() {
		logger.trace("Start init client from RegistryClient");

		compassServiceManagementBaseUrl = "/resources/AppsMngt";
		getServicesUrlSuffix = "/api/v1/services";
		getPublicServicesUrlSuffix = "/api/v1/public/services";
		cacheV2 = new InMemoryCacheV2<>();
		requester = new Requester();

		logger.trace("End init client from RegistryClient");
	}

	/**
	 * Lazy holder of the singleton instance
	 */
	private static class Holder {

		/**
		 * The JVM initialises this class on the first call to getInstance, which makes the
		 * creation lazy and done exactly once without explicit locking.
		 */
		private static final RegistryClient registryClient = new RegistryClient();

	}

	/**
	 * Method to access the instance of RegistryClient
	 * 
	 * @return registry client as RegistryClient
	 */
	public static RegistryClient getInstance() {
		return Holder.registryClient;
	}

	/**
	 * 
	 * @param String
	 *            user name
	 * @param String
	 *            ticket
	 * @return PlatformsDTO(List of ThreeDSpaceDTO of ThreeDSpaceDTO of the Tenant)
	 *         or null.
	 * @throws RegistryClientException
	 */
	@Override
	@Deprecated
	public synchronized PlatformsDTO getServices(String userName, String ticket) throws RegistryClientException {

		logger.info("Using Registry client : to retrieve services for the authenticated user with name, {}", 
				userName);

		// The URL check runs before input validation, so a client without a URL reports that error
		// even when the arguments are also bad.
		try {
			checkClient();
		} catch (InputException e) {
			RegistryClientException newE = new RegistryClientException(
					RegistryClientException.ErrorCodes.INPUT_ERROR, e.getMessage());
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		}

		try {
			InputValidator.check(userName, ticket);
		} catch (InputException e) {
			RegistryClientException newE = new RegistryClientException(
					RegistryClientException.ErrorCodes.INPUT_ERROR, e.getMessage());
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		}

		// With cache and proxy ticket, an existing result is removed from the
		// cache and computed again.

		CacheObject cachedObject;
		try {
			// A plain read that computes nothing; it only decides whether an earlier result exists
			// whose last-modified value can be sent with the new request.
			cachedObject = cacheV2.getValue(userName);
		} catch (RegistryClientCacheException e) {
			logger.error("Failed to get cache object for authenticated user name as key : {} caused by {}", userName, e);
			RegistryClientException newE = new RegistryClientException(
					RegistryClientException.ErrorCodes.REGISTRY_CACHE_ERROR, e.getMessage());
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		}

		CacheObject result;
		// On a first call the previous object is null, so no last-modified value is sent and the
		// fresh result is always kept.
		if (cachedObject == null) {
			try {
				result = cacheV2.getValueAndComputeIfAbsent(userName,
						() -> computePlatformsForAuthenticatedUser(ticket, null, userName));
			} catch (RegistryClientCacheException e) {
				logger.error("Failed to get or compute value from cache for the authenticated user as key : {}",
						userName);
				RegistryClientException newE = new RegistryClientException(
						RegistryClientException.ErrorCodes.REGISTRY_CACHE_ERROR, e.getMessage());
				newE.setStackTrace(e.getStackTrace());
				throw newE;
			}

		} else {

			// The lambda below needs an effectively final copy of the entry that was removed.
			CacheObject finalCachedObject = cachedObject;

			// Compute cached object with the last-modified date
			try {
				logger.debug(
						"Remove temporarily the cache object that could be expired with key : {}, and last modified date : {}",
						userName, this.getLastModified(finalCachedObject));
				// The entry is removed before getValueAndComputeIfAbsent, because a key that is
				// still present would return the old value without running the computation.
				cacheV2.remove(userName, cachedObject);

				result = cacheV2.getValueAndComputeIfAbsent(userName,
						() -> computePlatformsForAuthenticatedUser(ticket, finalCachedObject, userName));
			} catch (RegistryClientCacheException e) {
				logger.error("Failed to remove a cache object or compute if absent with key : {}", 
						userName);
				RegistryClientException newE = new RegistryClientException(
						RegistryClientException.ErrorCodes.REGISTRY_CACHE_ERROR, e.getMessage());
				newE.setStackTrace(e.getStackTrace());
				throw newE;
			}
		}

		logger.info("Retrieve services for the authenticated user with name {} : done",
				userName);
		// The cached object holds the platforms; on an unchanged response this is the same object
		// that was in the cache before.
		return result.getPlatforms();
	}

	/**
	 * By platform id : 1.,// Check cache and get the result based on the
	 * LastModified header if existing. 2.,// Compared with cache expiration, if
	 * expired, The cached should be removed, then the re-compute get the result
	 * based on the LastModified header if existing.
	 * 
	 * @param tenantId
	 * @return PlatformsDTO(List of ThreeDSpaceDTO of ThreeDSpaceDTO of the Tenant)
	 *         or null.
	 * @throws RegistryClientException
	 */
	@Override
	public synchronized PlatformsDTO getServicesByPlatformNoAuth(String tenantId) throws RegistryClientException {

		logger.info("Using Registry client : to retrieve services with public id for the platform : {}", 
				tenantId);

		try {
			// The tenant path validates in the same order as getServices: client URL first, then a
			// one-element list holding the tenant id.
			checkClient();
		} catch (InputException e) {
			RegistryClientException newE = new RegistryClientException(
					RegistryClientException.ErrorCodes.INPUT_ERROR, e.getMessage());
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		}

		try {
			InputValidator.check(Collections.singletonList(tenantId));
		} catch (InputException e) {
			RegistryClientException newE = new RegistryClientException(
					RegistryClientException.ErrorCodes.INPUT_ERROR, e.getMessage());
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		}

		CacheObject result;
		try {
			// On a miss this builds the request (which probes the registry health route when the
			// URL contains "apps" or "registry") and executes it.
			result = cacheV2.getValueAndComputeIfAbsent(tenantId,
					() -> computePlatformsUsingAPIPublic(tenantId));
		} catch (RegistryClientCacheException e) {
			logger.error("Failed to get or compute value from cache for tenant as key : {}", tenantId);
			RegistryClientException newE = new RegistryClientException(
					RegistryClientException.ErrorCodes.REGISTRY_CACHE_ERROR, e.getMessage());
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		}

		// Expiry depends on the entry's last-modified value, so even a value just computed can be
		// judged expired when the server reports an old date.
		if (isExpired(result)) {
			// to force recalculation (getLastModified)
			try {
				// The expired entry is removed first so that the following compute call really
				// runs the request again instead of returning the stale value.
				cacheV2.remove(tenantId, result);
				result = cacheV2.getValueAndComputeIfAbsent(tenantId,
						() -> computePlatformsUsingAPIPublic(tenantId));
			} catch (RegistryClientCacheException e) {
				logger.error("Failed to remove a expired cache object and then get or compute value from cache for tenant as key : {}", 
						tenantId);
				RegistryClientException newE = new RegistryClientException(
						RegistryClientException.ErrorCodes.REGISTRY_CACHE_ERROR, e.getMessage());
				newE.setStackTrace(e.getStackTrace());
				throw newE;
			}
		}

		logger.info("Retrieve services for the platform {} with public id : done",
				tenantId);
		return result.getPlatforms();
	}

	/**
	 * Looks up one application within a tenant. It is not synchronized and does not call
	 * checkClient itself; the client check runs only on a cache miss, inside the one-argument
	 * overload.
	 */
	@Override
	public PlatformsDTO getServicesByPlatformNoAuth(String tenantId, String appId)
			throws RegistryClientException {

		try {
			InputValidator.check(Arrays.asList(tenantId, appId));
		} catch (InputException e) {
			RegistryClientException newE = new RegistryClientException(
					RegistryClientException.ErrorCodes.INPUT_ERROR, e.getMessage());
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		}
		CacheObject value;

		try {
			value = cacheV2.getValue(tenantId);
		} catch (RegistryClientCacheException e) {
			logger.error("Failed to get the value from cache for tenant as key : {}", tenantId);
			RegistryClientException newE = new RegistryClientException(
					RegistryClientException.ErrorCodes.REGISTRY_CACHE_ERROR, e.getMessage());
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		}

		// A cached entry is used as is, without the expiry check the one-argument overload
		// applies.
		if (null != value && null != value.getPlatforms()) {
			logger.debug("Result retrieved from cache with key : {}", tenantId);
			return value.getPlatforms().findService(tenantId, appId);
		}
		logger.debug("Result not found in cache with key : {}, computation will be triggered", tenantId);
		// On a miss the one-argument overload fills the cache, and the lookup runs on its result.
		PlatformsDTO platformDTO = this.getServicesByPlatformNoAuth(tenantId);
		return platformDTO.findService(tenantId, appId);
	}

	/*
	 * get the result from the public 3DRegistry or 3DCompass service, depending
	 * on the server url and the registry service availability
	 */
	private CacheObject computePlatformsUsingAPIPublic(String tenantId)
			throws RegistryClientException {
		// Building the request can throw a RegistryClientException before anything is sent, for
		// example when a registry URL fails its health check.
		final HttpGet request = buildGetPlatformInstanceRequest(tenantId);
		try {
			// The tenant id is passed on as the cache key, so the requester works on the same
			// entry that getValueAndComputeIfAbsent is filling.
			return requester.execute(request, cacheV2, tenantId);
		} catch (CircuitBreakerActiveException e) {
			logger.error("Requester execute threw exception", e);
			RegistryClientException newE = new RegistryClientException(
					RegistryClientException.ErrorCodes.CIRCUIT_BREAKER_OPEN, e.getMessage());
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		} catch (IOException e) {
			logger.error("Requester execute threw exception", e);
			RegistryClientException newE = new RegistryClientException(
					RegistryClientException.ErrorCodes.REGISTRY_CLIENT_ERROR, e.getMessage());
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		} catch (CompassServerException e) {
			logger.error("Requester execute threw exception", e);
			RegistryClientException newE = new RegistryClientException(
					RegistryClientException.ErrorCodes.COMPASS_SERVER_ERROR, e.getMessage());
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		} catch (RegistryClientCacheException e) {
			logger.error("Requester execute threw exception", e);
			RegistryClientException newE = new RegistryClientException(
					RegistryClientException.ErrorCodes.REGISTRY_CACHE_ERROR, e.getMessage());
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		} catch (RegistryServerException e) {
			logger.error("Requester execute threw exception", e);
			RegistryClientException newE = new RegistryClientException(
					RegistryClientException.ErrorCodes.REGISTRY_SERVER_ERROR, e.getMessage());
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		}
	}

	/**
	 * Builds the authenticated request with the ticket in the query string and decides whether the
	 * fresh response or the previous cached object is returned. A URL containing "registry" is
	 * rejected before the "apps" test, so a URL that contains both words is rejected too.
	 */
	@Deprecated
	private CacheObject computePlatformsForAuthenticatedUser(String ticket, CacheObject cachedObject,
			String userName) throws RegistryClientException {

		String serverUrl_ = "";
		boolean isCompassServerUrl = isCompassServerUrl();
		boolean isRegistryServerUrl = isRegistryServerUrl();
		
		String requestUrl = "";
		
		if (isRegistryServerUrl) {
			logger.debug("The current server url is set to 3DRegistry service url : {}", serverUrl);
			throw new RegistryClientException(RegistryClientException.ErrorCodes.INPUT_ERROR,
					"The given server url is 3DRegistry, currently only 3DCompass service url is accepted for authenticated calls. The current server url is : "
							+ serverUrl);
		}
		if (isCompassServerUrl) {
			logger.debug("The current server url is set to 3DCompass service url : {}", serverUrl);
			serverUrl_ = serverUrl;
			requestUrl = serverUrl_ + compassServiceManagementBaseUrl + getServicesUrlSuffix + "?ticket=" + ticket;
			
		} else {
			throw new RegistryClientException(RegistryClientException.ErrorCodes.INPUT_ERROR,
					"The given server url is invalide, 3DRegistry or 3DCompass service url is accepted. The current server url is : "
							+ serverUrl);
		}
		
		// The authenticated route always goes to the apps server, so the requester's registry flag
		// is cleared before executing.
		requester.setRegsitryServer(false);
		
		// Null when there is no previous object; the header is then set with a null value.
		String lastModified = this.getLastModified(cachedObject);

		final HttpGet request = new HttpGet(requestUrl);
		request.setHeader("last-modified", lastModified);

		if (logger.isDebugEnabled()) {
			// the ticket is left out of the logged url
			logger.debug("Final url computed for this request is : {}",
					serverUrl_ + compassServiceManagementBaseUrl + getServicesUrlSuffix);
			logger.debug("Header last modified set to : {}", lastModified);
		}

		CacheObject result;
		try {
			// An empty key is passed here, unlike the tenant path, which passes the tenant id.
			result = requester.execute(request, this.cacheV2, "");

			// Return the new result if the content is new or was modified
			if (null == lastModified || 
					lastModified.isEmpty() || 
					(null != result && 
					null != result.getLastModified() && 
					!result.getLastModified().isEmpty() && 
					!result.getLastModified().equalsIgnoreCase(lastModified))) {
				logger.debug(
						"Content has been modified or new content for the user {}, last modified date is now set to : {}",
						userName, this.getLastModified(result));
				// The fresh result is kept when no previous date was sent, or when the server's
				// date is non-empty and differs ignoring case; for example, old "Mon" against new
				// "Tue" keeps the new result.
				return result;
			} else {
				logger.debug("The cache object with key {} was up to date, last modified date is still : {}",
						userName, this.getLastModified(cachedObject));
				// Reached when both dates are equal ignoring case, or when the new result or its
				// date is null or empty; the earlier object is then reused unchanged.
				return cachedObject;
			}
		} catch (CircuitBreakerActiveException e) {
			logger.error("Requester execute threw exception", e);
			RegistryClientException newE = new RegistryClientException(
					RegistryClientException.ErrorCodes.CIRCUIT_BREAKER_OPEN, e.getMessage());
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		} catch (IOException e) {
			logger.error("Requester execute threw exception", e);
			RegistryClientException newE = new RegistryClientException(
					RegistryClientException.ErrorCodes.REGISTRY_CLIENT_ERROR, e.getMessage());
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		} catch (CompassServerException e) {
			logger.error("Requester execute threw exception", e);
			RegistryClientException newE = new RegistryClientException(
					RegistryClientException.ErrorCodes.COMPASS_SERVER_ERROR, e.getMessage());
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		} catch (RegistryClientCacheException e) {
			logger.error("Requester execute threw exception", e);
			RegistryClientException newE = new RegistryClientException(
					RegistryClientException.ErrorCodes.REGISTRY_CACHE_ERROR, e.getMessage());
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		} catch (RegistryServerException e) {
			logger.error("Requester execute threw exception", e);
			RegistryClientException newE = new RegistryClientException(
					RegistryClientException.ErrorCodes.REGISTRY_SERVER_ERROR, e.getMessage());
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		}

	}

	private boolean isExpired(CacheObject value) {

		// The last-modified value is expected in the Date.toString layout that the format below
		// parses.
		String lastModifiedAsDate = this.getLastModified(value);

		Date dateNow = new Date();
		Date dateOfCache = new Date();
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");
		try {
			// When the value is null or unparsable, dateOfCache keeps the current time, so the
			// difference is about zero and the entry counts as fresh.
			dateOfCache = format.parse(lastModifiedAsDate);
		} catch (ParseException | NullPointerException e) {
			logger.error("RegistryClient failed to parse lastModified value : {}", e.getMessage());
		}

		// compute the difference in milliseconds
		final long difference = dateNow.getTime() - dateOfCache.getTime();

		// Cache expiration time (milliseconds), randomly between 47h and 48h
		final long maxAge = getCacheLifeTime(172800000, 169200000);

		// A date in the future gives a negative difference, which never exceeds maxAge.
		final boolean hasExpired = difference > maxAge;

		if (hasExpired) {
			logger.debug("Cache value expired : {} ms", difference);
		} else {
			logger.debug("Cache value is valid : {} ms", difference);
		}
		return hasExpired;
	}

	/**
	 * 
	 * @param max
	 * @param min
	 * @return random integer between min and max value
	 */
	public int getCacheLifeTime(int max, int min) {
		Random r = new Random();

		// nextInt bound is max minus min plus one, so both ends are reachable; for 172800000 and
		// 169200000 the bound is 3600001, giving 169200000 to 172800000 ms, a fresh random value
		// on every call.
		return r.nextInt((max - min) + 1) + min;
	}

	/**
	 * Probes serverUrl plus "/service/health" and returns true only for HTTP 200; every other
	 * status or failure gives false, so callers fall back or throw.
	 */
	private boolean checkServiceRegistryHealth(String serverUrl) {
		final String healthRouteSuffix = "/service/health";
		final HttpGet request = new HttpGet(serverUrl + healthRouteSuffix);

		if (logger.isDebugEnabled()) {
			logger.debug("Registry service health check url computed is : {}", request.getURI());
		}
		try {
			// The probe goes through the shared requester and so through its circuit breaker.
			int statusCode = requester.executeAndResturnStatusCode(request);

			if (statusCode == HttpStatus.SC_OK) {
				if (logger.isDebugEnabled()) {
					logger.debug("Registry service is up and running");
				}
				return true;
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("Registry service is unavailable, status code is : {}", statusCode);
				}
				return false;
			}
		} catch (CircuitBreakerActiveException e) {
			logger.debug("Failed to check registry service health, caused by : service breaker is open due to multiple attempt, is Service 3DRegistry alive ?");
			// On a failed probe the breaker is reset before returning false, so the probe's
			// failure does not carry over to the request that follows.
			requester.getBreaker().reset();
			return false;
		} catch (Exception e) {
			logger.error("Failed to check registry service health, caused by : ", e);
			requester.getBreaker().reset();
			return false;
		}
	}

	private void checkClient() throws InputException {

		// A blank URL made only of whitespace is rejected just like null.
		if (serverUrl == null || serverUrl.trim().isEmpty()) {
			final String message = "RegistryClient : server url not set, please set it with the method setUrl(String serverUrl) !";
			logger.error(message);
			throw new InputException(message);
		}
	}

	private String getLastModified(CacheObject result) {

		try {
			// Returns null for a null object instead of throwing, which lets callers pass the
			// result of a cache miss directly.
			return result.getLastModified();
		} catch (NullPointerException e) {
			return null;
		}
	}

	private String sha1(String input) throws RegistryClientException {
		MessageDigest mDigest;
		try {
			mDigest = MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException e) {
			logger.error(e.getMessage());
			RegistryClientException newE = new RegistryClientException(
					RegistryClientException.ErrorCodes.REGISTRY_CLIENT_ERROR, e.getMessage());
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		}
		// The input is encoded as UTF-8, so the same string always yields the same digest on any
		// platform.
		byte[] result = mDigest.digest(input.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();

		for (byte b : result) {
			// Adding 0x100 forces three hex digits and substring drops the leading "1", leaving
			// two zero-padded digits per byte; byte 0x0a gives 266, which is "10a", then "0a".
			sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
		}

		return sb.toString();
	}

	/**
	 * Chooses the endpoint from serverUrl in a fixed order: "apps" first, then "registry", then a
	 * trailing "3DSPACE", then a default. It sets the requester's registry flag as a side effect,
	 * so it must run immediately before execute.
	 */
	private HttpGet buildGetPlatformInstanceRequest(String tenantId) throws RegistryClientException {

		String serverUrl_ = "";
		boolean isCompassServerUrl = isCompassServerUrl();
		boolean isRegistryServerUrl = isRegistryServerUrl();
		boolean isOnPremiseCompassServerUrl = isCompassOnPremiseUrl();
		boolean isRegistryUrlAlive = false;

		String requestUrl = "";
		
		if (isCompassServerUrl) {
			logger.debug("The current server url is set to 3DCompass service url : {}",
					serverUrl);

			// Derives the registry base: every "apps" becomes "registry" and everything from the
			// last slash onward is cut off, so a URL ending in "/path" loses that last segment.
			String registryUrl = serverUrl.replace("apps", "registry");
			registryUrl = registryUrl.substring(0, registryUrl.lastIndexOf("/"));

			// Check Registry service availability
			isRegistryUrlAlive = checkServiceRegistryHealth(registryUrl);

			// The flag follows the health check, so a failed probe routes the request and its
			// later handling to the apps path.
			requester.setRegsitryServer(isRegistryUrlAlive);

			if (isRegistryUrlAlive) {
				// The url to set as string for registry service
				serverUrl_ = registryUrl;
				requestUrl = serverUrl_ + "/api/v1/platform/instance?id=" + tenantId;
			} else {
				// The url to set as string for compass service including the /resources/AppsMngt
				serverUrl_ = serverUrl;
				requestUrl =  serverUrl_ + compassServiceManagementBaseUrl + getPublicServicesUrlSuffix
						+ "/platform?platform=" + tenantId;
			}

		} else if (isRegistryServerUrl) {
			// A registry URL has no fallback; when the health check fails, the call fails instead
			// of trying another server.
			logger.debug("The current server url is set to 3DRegistry service url : {}",
					serverUrl);

			// Check Registry service availability
			isRegistryUrlAlive = checkServiceRegistryHealth(serverUrl);

			requester.setRegsitryServer(isRegistryUrlAlive);
			if (isRegistryUrlAlive) {
				serverUrl_ = serverUrl;
				requestUrl = serverUrl_ + "/api/v1/platform/instance?id=" + tenantId;
			} else {
				throw new RegistryClientException(RegistryClientException.ErrorCodes.REGISTRY_SERVER_ERROR,
						"3DRegistry Service is not available, please retry later or contact a administrator.");
			}
		} else if (isOnPremiseCompassServerUrl) {
			// URLs ending in "3DSPACE", with or without a trailing slash and in any case, skip the
			// health probe and use the public apps path directly.
			logger.debug("The current server url is set to On Premise 3DCompass service url : {}", serverUrl);

			isRegistryUrlAlive = false;

			requester.setRegsitryServer(isRegistryUrlAlive);

			// The url to set as string for compass onpremise service including the /resources/AppsMngt
			serverUrl_ = serverUrl;
			requestUrl = serverUrl_ + compassServiceManagementBaseUrl + getPublicServicesUrlSuffix + "/platform?platform="
					+ tenantId;

		} else {
			// Any other URL is not rejected; it gets the same public apps path with the registry
			// flag off.
			logger.warn(
					"The current server url is set with an invalide service url : {}, it will be considered as 3DCompass url by default",
					serverUrl);

			isRegistryUrlAlive = false;

			requester.setRegsitryServer(isRegistryUrlAlive);

			// The url to set as string for compass service including the /resources/AppsMngt
			serverUrl_ = serverUrl;
			requestUrl =  serverUrl_ + compassServiceManagementBaseUrl + getPublicServicesUrlSuffix + "/platform?platform="
					+ tenantId;
		}

		final HttpGet request = new HttpGet(requestUrl);

		if (logger.isDebugEnabled()) {
			logger.debug("Final url computed for this request is : {}", request.getURI());

		}
		// Requests sent to the registry carry no extra header; every other route gets a SHA-1
		// header computed from a fixed key followed by the tenant id.
		if (!isRegistryUrlAlive) {
			// Add X-3DCOMPASS header for 3DCompass public service only (no header will be
			// added for unauthenticated access to 3DRegistry service)
			String headerKey = "<X_3DCOMPASS_KEY>";
			// The digest comes out as 40 lowercase hex characters, and it changes per tenant
			// because the tenant id is appended to the key.
			String headerValue = sha1(headerKey + tenantId);
			request.setHeader("X-3DCOMPASS", headerValue);
		}

		return request;
	}


	private boolean isCompassServerUrl() {
		// A plain substring test, so "apps" anywhere in the URL, including in a path, counts.
		if (this.serverUrl.contains("apps")) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isCompassOnPremiseUrl() {
		// Upper-casing first makes the suffix test ignore case.
		if (this.serverUrl.toUpperCase().endsWith("3DSPACE") || this.serverUrl.toUpperCase().endsWith("3DSPACE/")) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isRegistryServerUrl() {
		// Also a substring test; the builders check "apps" before this, so a URL containing both
		// words counts as an apps URL there.
		if (this.serverUrl.contains("registry")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Clear the local cache
	 */
	public void clearCache() {
		logger.info("Clear Cache method called explicitely by Client user");
		// Swaps in a new empty cache without locking; a caller holding the instance returned by
		// getCache keeps the old one.
		this.cacheV2 = new InMemoryCacheV2<>();
	}

	/**
	 * @return the compassUrl
	 */
	@Deprecated
	public String getCompassUrl() {
		return serverUrl;
	}

	/**
	 * @return the server url
	 */
	public String getUrl() {
		return serverUrl;
	}

	/**
	 * @param serverUrl the compassUrl to set
	 */
	@Deprecated
	public void setCompassUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}


	/**
	 * @param serverUrl the server url to set
	 */
	@Override
	public void setUrl(String serverUrl) {
		// Takes effect on the next call; cached entries built with a previous URL are not cleared.
		this.serverUrl = serverUrl;
	}

	/**
	 * @return the user
	 */
	@Deprecated
	public String getUser() {
		return user;
	}

	/**
	 * Package-private access to the live cache instance, which is replaced whenever clearCache
	 * runs.
	 */
	InMemoryCacheV2<String, CacheObject> getCache() {
		return cacheV2;
	}

	public Requester getRequester() {
		return requester;
	}

	/**
	 * The replacement receives the registry flag from the next request builder, so it needs no
	 * prior setup from this class.
	 */
	public void setRequester(Requester requester) {
		this.requester = requester;
	}

	/**
	 * @return the url of the services api for authenticated users
	 */
	@Deprecated
	public String getServicesForAuthenticatedUserApi() {
		if (isRegistryServerUrl()) {
			logger.warn("The current server url is set to 3DRegistry service url : {}",
					serverUrl);
		}

		// Only warns for a registry URL and still returns the apps-management path built on it.
		return serverUrl + compassServiceManagementBaseUrl + getServicesUrlSuffix;
	}
	/**
	 * Fetches the public service list from the apps path under the cache key "public". It is not
	 * synchronized and, unlike the other lookups, does not compute into the cache itself; the
	 * cache and key are handed to the requester.
	 */
	PlatformsDTO getServicesByPlatformNoAuth() throws RegistryClientException {

		logger.info("Using Registry client : to retrieve services public");

		// Writing this shared field is the only way getUser returns a value other than null.
		user = "public";

		try {
			checkClient();
		} catch (InputException e) {
			RegistryClientException newE = new RegistryClientException(
					RegistryClientException.ErrorCodes.INPUT_ERROR, e.getMessage());
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		}
		
		String requestUrl = serverUrl + compassServiceManagementBaseUrl + getPublicServicesUrlSuffix;

		
		CacheObject cachedObject;
		try {
			// The cached entry is read only to supply its last-modified value for the request
			// header.
			cachedObject = cacheV2.getValue(user);
		} catch (RegistryClientCacheException e) {
			logger.error("Failed to get cache object for user as key : {} caused by {}", user, e);
			RegistryClientException newE = new RegistryClientException(
					RegistryClientException.ErrorCodes.REGISTRY_CACHE_ERROR, e.getMessage());
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		}

		final String lastModified = this.getLastModified(cachedObject);

		final HttpGet request = new HttpGet(requestUrl);
		// With no cached entry the header value is null, as on the authenticated path.
		request.setHeader("last-modified", lastModified);

		try {
			// Unlike the authenticated path, the response is returned without comparing dates
			// against the cached object.
			return requester.execute(request, this.cacheV2, "public").getPlatforms();
		} catch (CircuitBreakerActiveException e) {
			logger.error("Requester execute threw exception", e);
			RegistryClientException newE = new RegistryClientException(
					RegistryClientException.ErrorCodes.CIRCUIT_BREAKER_OPEN, e.getMessage());
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		} catch (IOException e) {
			logger.error("Requester execute threw exception", e);
			RegistryClientException newE = new RegistryClientException(
					RegistryClientException.ErrorCodes.REGISTRY_CLIENT_ERROR, e.getMessage());
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		} catch (CompassServerException e) {
			logger.error("Requester execute threw exception", e);
			RegistryClientException newE = new RegistryClientException(
					RegistryClientException.ErrorCodes.COMPASS_SERVER_ERROR, e.getMessage());
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		} catch (RegistryClientCacheException e) {
			logger.error("Requester execute threw exception", e);
			RegistryClientException newE = new RegistryClientException(
					RegistryClientException.ErrorCodes.REGISTRY_CACHE_ERROR, e.getMessage());
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		} catch (RegistryServerException e) {
			logger.error("Requester execute threw exception", e);
			RegistryClientException newE = new RegistryClientException(
					RegistryClientException.ErrorCodes.REGISTRY_SERVER_ERROR, e.getMessage());
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		}
	}
}

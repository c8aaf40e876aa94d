package com.lanvebex.dspassport.cas.client.registry.tools;

import com.lanvebex.dspassport.cas.client.registry.InMemoryCacheV2;
import com.lanvebex.dspassport.cas.client.registry.InMemoryCacheV2.CacheObject;
import com.lanvebex.dspassport.cas.client.registry.PlatformsDTO;
import com.lanvebex.dspassport.cas.client.registry.exceptions.CircuitBreakerActiveException;
import com.lanvebex.dspassport.cas.client.registry.exceptions.CompassServerException;
import com.lanvebex.dspassport.cas.client.registry.exceptions.RegistryClientCacheException;
import com.lanvebex.dspassport.cas.client.registry.exceptions.RegistryServerException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Useful class to execute HTTP request
 *
 */
public class Requester {
	private final static Logger logger = LoggerFactory.getLogger(Requester.class);
	private CloseableHttpClient client;
	/**
	 * Define the type of request to do
	 */
	public boolean isRegsitryServer = true;
	/**
	 * Default connection timeout value
	 * 
	 * Value expressed in milliseconds
	 */
	private int connectTimeout = 5000;
	
	/**
	 * Default Socket timeout value
	 * 
	 * Value expressed in milliseconds
	 */
	private int socketTimeout = 5000;
	
	/**
	 * Default connection request timeout value
	 * 
	 * Value expressed in milliseconds
	 */
	private int connectionRequestTimeout = 5000;

	/**
	 * Default maximum value for a request, including all tries
	 * 
	 * Value expressed in milliseconds
	 */
	@Deprecated
	private int globalTimeout = 25000;
	
	/**
	 * Default maximum retry number for a failed request
	 */
	private int retryNb = 2;
	
	/**
	 * Circuit breaker active an average use of client
	 */
	private CircuitBreaker breaker;
	
	/**
	 * Mapper Utility class to parse content from 3DCompass server
	 */
	private MapperUtil mapper;
	
	public void setRegsitryServer(boolean isRegsitryServer) {
		this.isRegsitryServer = isRegsitryServer;
	}

	public MapperUtil getMapper() {
		return mapper;
	}

	public void setMapper(MapperUtil mapper) {
		this.mapper = mapper;
	}

	private HttpRequestRetryHandler retryHandler = (exception, executionCount, context) -> {	
		// Automatically retry the request
		
		// Increment circuit breaker failure number
		breaker.failure();
		if(breaker.isOpen()) {
			// CircuitBreaker is active, the client should abandon refresh
			logger.debug("Circuit Breaker is activated, retry later !");
			throw new CircuitBreakerActiveException("Circuit Breaker is activated, retry later !");
		} else {
			logger.debug("Retry count : {}",executionCount);
			if (executionCount <= retryNb) {
				return true;
			}
			return false;
		}
	};
	
	public Requester(){
		this.initDefaultCircuitBreaker();
	};
	
	public Requester(CloseableHttpClient client){
		this.client = client;
		this.initDefaultCircuitBreaker();
	};
	
	public Requester(CircuitBreaker circuitBreaker) {
		this.breaker = circuitBreaker;
	};
	
	public Requester(int connectTimeout, int socketTimeout, int connectionRequestTimeout, int globalTimeout, int failedRequestRetryNumber){
		this.connectTimeout = connectTimeout;
		this.socketTimeout = socketTimeout;
		this.connectionRequestTimeout = connectionRequestTimeout;
		this.globalTimeout = globalTimeout;
		this.retryNb = failedRequestRetryNumber;
		this.initDefaultCircuitBreaker();		
	};
	
	public Requester(CloseableHttpClient client, CircuitBreaker circuitBreaker) {
		this.client = client;
		this.breaker = circuitBreaker;
	};
	
	public Requester(int connectTimeout, int socketTimeout, int connectionRequestTimeout, int globalTimeout, int failedRequestRetryNumber, CircuitBreaker circuitBreaker){
		this.connectTimeout = connectTimeout;
		this.socketTimeout = socketTimeout;
		this.connectionRequestTimeout = connectionRequestTimeout;
		this.globalTimeout = globalTimeout;
		this.retryNb = failedRequestRetryNumber;
		this.breaker = circuitBreaker;
	};
	
	public int getConnectTimeout() {
		return connectTimeout;
	}

	public int getSocketTimeout() {
		return socketTimeout;
	}

	public int getConnectionRequestTimeout() {
		return connectionRequestTimeout;
	}

	public int getGlobalTimeout() {
		return globalTimeout;
	}

	public CircuitBreaker getBreaker() {
		return breaker;
	}

	public CloseableHttpClient getClient() {
		return client;
	}

	public void setClient(CloseableHttpClient client) {
		this.client = client;
	}

	public int getRetryNb() {
		return retryNb;
	}

	private CloseableHttpClient initClient() {
		RequestConfig config = RequestConfig.custom()
				.setConnectionRequestTimeout(connectionRequestTimeout)
				.setConnectTimeout(connectTimeout)
				.setSocketTimeout(socketTimeout).build();
		logger.debug("Connect timeout: {}ms",connectTimeout);
		logger.debug("Socket timeout: {}ms",socketTimeout);
		logger.debug("Connection request timeout: {}ms",connectionRequestTimeout);
		return HttpClientBuilder.create()
				.setDefaultRequestConfig(config)
				.setRetryHandler(retryHandler)
				.build();
	}
	
	private void initDefaultCircuitBreaker() {
		breaker = new CircuitBreaker();
	}
		
	/**
	 * Execute the HTTP Request
	 * @param request : Http Request which want to be executed
	 * @param cache : Cache containing registered Platform
	 * @param requestedPlatform : The name of the requested platform which have been asked
	 * @return the <b>CacheObject</b> which have been grab from the registry, 3DCompass or the cache.
	 * @throws IOException 
	 * @throws CompassServerException 
	 * @throws RegistryClientCacheException 
	 * @throws RegistryServerException 
	 */
	public CacheObject execute(HttpUriRequest request, InMemoryCacheV2<String, CacheObject> cache, String requestedPlatform) throws IOException, CompassServerException, RegistryClientCacheException, RegistryServerException{
		if(null==this.client) {
			try (CloseableHttpClient client = this.initClient()){
				try (CloseableHttpResponse response = client.execute(request)){
					if(this.isRegsitryServer) {
						return this.registryResponseHandler(response, requestedPlatform);
					} else {
						return this.compassResponseHandler(response, cache, requestedPlatform);
					}
				}
			}
		}else {
			try {
				try (CloseableHttpResponse response = this.client.execute(request)){
					if(this.isRegsitryServer) {
						return this.registryResponseHandler(response, requestedPlatform);
					} else {
						return this.compassResponseHandler(response, cache, requestedPlatform);
					}
				}
			}finally {
				try {
					this.client.close();
				}catch(IOException ioe) {
					// Close the given httpclient to release every connection
					logger.warn("Fail to close given custom HttpClient");
					logger.warn(ioe.getMessage());
					logger.warn(Arrays.toString(ioe.getStackTrace()));
				}
			}
		}
	}
	
	public int executeAndResturnStatusCode(HttpUriRequest request) throws IOException, RegistryServerException {
		if(null==this.client) {
			try(CloseableHttpClient client = this.initClient()){
				try(CloseableHttpResponse response = client.execute(request)){
					return retrieveStatusCode(response);
				}
			}
		}else {
			try {
				try (CloseableHttpResponse response = this.client.execute(request)){
					return retrieveStatusCode(response);
				}
			}finally {
				try {
					this.client.close();
				}catch(IOException ioe) {
					// Close the given httpclient to release every connection
					logger.warn("Fail to close given custom HttpClient");
					logger.warn(ioe.getMessage());
					logger.warn(Arrays.toString(ioe.getStackTrace()));
				}
			}
		}
	}
	
	private int retrieveStatusCode(CloseableHttpResponse response) throws RegistryServerException {
		try {
			int code = response.getStatusLine().getStatusCode();
			logger.debug("Registry service health check response status code : {}",code);
			return code;
		} catch(NullPointerException e) {
			throw new RegistryServerException("Response from registry server do not contain status code");
		}
	}
	
	
	/**
	 * <p>Method use for handling response from CASPlatformRegistry and sent it back to the CASClientRegistry</p>
	 * @param response : the response from CASPlatformRegistry
	 * @param requestedPlatform : the name of the requested platform 
	 * @return the <b>CacheObject</b> corresponding to the requested platform. If the platform is not registered, an exception is raised
	 * @throws RegistryServerException : if the requested platform is not registered on the this CASPlatformRegistry
	 * @throws UnsupportedOperationException : unable to read the response content cause by an {@link IllegalStateException}
	 * @throws IOException : unable to read the response content cause by {@link IOException}
	 */
	private CacheObject registryResponseHandler(CloseableHttpResponse response, String requestedPlatform) throws RegistryServerException, UnsupportedOperationException, IOException{
		int statusCode = -1;
		try {
			statusCode = response.getStatusLine().getStatusCode();
			logger.debug("Registry service api response status code : {}",statusCode);
		} catch(NullPointerException e) {
			// NPE when calling the getStatusLine or getStatusCode
			String erroMessage = "Response from registry server do not contain response status code";
			logger.error(erroMessage);
			throw new RegistryServerException(erroMessage);
		}
		switch(statusCode) {
			case HttpStatus.SC_OK : {
				logger.debug("Content retrieved from Registry service");
				HttpEntity entity = response.getEntity();
				String content = convertStreamToString(entity.getContent());
				if(content.equalsIgnoreCase("{}")) {
					// This mean the requested platform does not be registered into the CAS Platform Registry
					String erroMessage = "The requested platform "+requestedPlatform+" is not listed in Registry service";
					logger.error(erroMessage);
					throw new RegistryServerException(erroMessage);
				} else {
					try {
						PlatformsDTO platforms = new PlatformsDTO(content); 
						return new CacheObject(platforms, new Date().toString());
					} catch(Exception e) {
						logger.error("Parsing response content from Registry server failed : parsing {} caused by",content,e);
						RegistryServerException expt = new RegistryServerException("Parsing " + content + " error : "+e.getMessage());
						expt.setStackTrace(e.getStackTrace());
						throw expt;
					}
				}
			}
		default: {
			logger.error("Registry server error : {}",statusCode);
			String content = convertStreamToString(response.getEntity().getContent());
			logger.error(content);
			throw new RegistryServerException("Status code : " + statusCode + ", caused by : " + content);
		}
		}
	}
	
	/**
	 * <p>Method use for handling response from 3DCompass and sent it back to the CASClientRegistry</p>
	 * @param response : the response from 3DCompass
	 * @param cache : the cache containing registered platform into the CAS Registry
	 * @param requestedPlatform : the name of the requested platform 
	 * @return the <b>CacheObject</b> corresponding to the requested platform. If the platform is not registered, an exception is raised
	 * @throws IOException : 
	 * @throws CompassServerException :
	 * @throws RegistryClientCacheException : This is raised when we try to grab the requested platform from the given cache cause by NPE
	 */
	private CacheObject compassResponseHandler(HttpResponse response, InMemoryCacheV2<String, CacheObject> cache, String requestedPlatform) throws IOException, CompassServerException, RegistryClientCacheException{
		int statusCode = -1;
		try {
			statusCode = response.getStatusLine().getStatusCode();
			logger.debug("3DCompass api response status code : {}",statusCode);
		} catch(NullPointerException e) {
			// NPE when calling the getStatusLine or getStatusCode
			String erroMessage = "Response from 3DCompass server do not contain response status code";
			logger.error(erroMessage);
			throw new CompassServerException(erroMessage);
		}
		switch(statusCode){
		case HttpStatus.SC_NO_CONTENT :
		case HttpStatus.SC_NOT_MODIFIED : {
					logger.debug("No modification of content since last Modified date : retrieve content from cache");
					// The request was successful, but no content can be retrieved, we must return
					// previous content from the cache
					return cache.getValue(requestedPlatform);
				}
		case HttpStatus.SC_OK : {
					logger.debug("Content has been modified since last Modified date or new content: content retrieved from 3DCompass");
					String lastModified = null;
					try {
						lastModified = response.getHeaders("last-modified")[0].getValue();
					} catch(Exception e) {
						lastModified = new Date().toString();
					}
					HttpEntity entity = response.getEntity();
					String content = convertStreamToString(entity.getContent());
					if(null==mapper) {
						mapper = new MapperUtil();
					} 
					try {
						PlatformsDTO platforms = mapper.fromJson(content);
						return new CacheObject(platforms, lastModified);
					}catch(Exception e) {
						logger.error("Error  when parsing response content from 3DCompass : parsing {} caused by", content, e);
						CompassServerException expt = new CompassServerException("Parsing " + content + " error : "+e.getMessage());
						expt.setStackTrace(e.getStackTrace());
						throw expt;
					}
				}
		default : {
					logger.error("3DCompass server error : {}",statusCode);
					String content = convertStreamToString(response.getEntity().getContent());
					logger.error(content);
					throw new CompassServerException(content);
				}
		}
	}
	
	/**
	 * Method used for converting InputStream from HttpResponse into a String
	 * @param stream : InputStream to convert
	 * @return the content of the stream into a string.
	 * @throws IOException when the stream can't be read to its end
	 */
	private String convertStreamToString(InputStream stream) throws IOException {
		StringBuilder content = new StringBuilder();
		String line;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))){
			while ((line = reader.readLine()) != null) {
				content.append(line);
			}
		} catch(IOException e) {
			logger.error(e.getMessage());
			throw e;
		}
		return content.toString();
	}
	
}

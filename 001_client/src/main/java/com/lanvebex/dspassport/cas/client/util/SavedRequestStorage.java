package com.lanvebex.dspassport.cas.client.util;

/**
 * Interface that describe a Storage for saved requests.
 *
 */
public interface SavedRequestStorage {

	/**
	 * Stores a request in the storage.
	 * 
	 * @param request
	 *            the request to store
	 * @return the request identifier to use in order fetching it back.
	 */
	int put(SavedRequest request);

	/**
	 * Gets a request from its identifier.
	 * 
	 * @param requestId
	 *            the identifier of the request
	 * @return the corresponding saved request
	 */
	SavedRequest fetch(int requestId);

	/**
	 * Clean requests older than a limit timestamp.
	 * 
	 * @param limit
	 *            the limit timestamp
	 */
	void clean(final long limit);
}

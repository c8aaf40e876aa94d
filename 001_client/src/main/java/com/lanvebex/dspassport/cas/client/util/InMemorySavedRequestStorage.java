/*
 * Keeps saved requests in a HashMap keyed by random positive ints, guarded by the map's own lock.
 * fetch removes the entry it returns, so each id can be redeemed only once, and clean drops
 * entries by timestamp.
 */
package com.lanvebex.dspassport.cas.client.util;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Request storage implementation that store saved request in memory.
 *
 */
public class InMemorySavedRequestStorage implements SavedRequestStorage {

	private final Map<Integer, SavedRequest> map = new HashMap<>();

	private final SecureRandom random = new SecureRandom();

	public SavedRequest fetch(final int requestid) {
		SavedRequest result = null;
		synchronized (map) {
			result = this.map.get(requestid);
			if (null != result) {
				map.remove(requestid);
			}
		}
		return result;
	}

	public int put(final SavedRequest request) {
		Integer result;
		synchronized (map) {
			do {
				// nextInt(MAX_VALUE - 1) yields 0 to MAX_VALUE - 2, so adding 1 gives ids 1 to
				// MAX_VALUE - 1; zero and negatives never occur.
				result = Integer.valueOf(this.random.nextInt(Integer.MAX_VALUE - 1) + 1);
			} while (map.containsKey(result));
			map.put(result, request);
		}
		return result.intValue();
	}

	public void clean(final long limit) {
		synchronized (map) {
			// Keys are collected first because removing from the map while iterating its entry set
			// would throw ConcurrentModificationException.
			final Set<Integer> toDelete = new HashSet<>();
			for (final Map.Entry<Integer, SavedRequest> entry : map.entrySet()) {
				if (entry.getValue().getTimestamp() <= limit) {
					toDelete.add(entry.getKey());
				}
			}
			for (final Integer id : toDelete) {
				map.remove(id);
			}
		}
	}
}

/*
 * Declares a keyed store of InMemoryCacheV2.CacheObject entries, exposed as a ConcurrentHashMap,
 * with lookup, size and clearing.
 */
package com.lanvebex.dspassport.cas.client.registry;

import java.util.concurrent.ConcurrentHashMap;

public interface Cache {

    ConcurrentHashMap<String, InMemoryCacheV2.CacheObject> getContent();
    InMemoryCacheV2.CacheObject get(String key);

    long size();

    void clearCache();

}

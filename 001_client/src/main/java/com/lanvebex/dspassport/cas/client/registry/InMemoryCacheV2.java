/*
 * Computes each key's value once and keeps it as a Future in a concurrent map. The first caller
 * for a key claims it with putIfAbsent and runs the computation on its own thread, while
 * concurrent callers for that key get the same Future and block in get until it finishes. A
 * computation that fails is dropped from the map, so the next call for that key computes again.
 * Each new insertion also checks the map's size and evicts entries when it has grown past a
 * threshold. CacheObject pairs a PlatformsDTO with a lastModified string.
 */
package com.lanvebex.dspassport.cas.client.registry;

import com.lanvebex.dspassport.cas.client.registry.exceptions.RegistryClientCacheException;

import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <h1>InMemoryCacheV2</h1>
 *
 * In-memory cache of values computed once per key.
 *
 * @param <K> key
 * @param <V> value
 */
public class InMemoryCacheV2<K, V> {
    private static final Logger logger = LoggerFactory.getLogger(InMemoryCacheV2.class);

    /**
     * Stores Futures rather than values so a key is claimed before its value exists, letting
     * concurrent callers share one computation instead of each running it.
     */
    private final ConcurrentMap<K,Future<V>> cache = new ConcurrentHashMap<>();

    /**
     * Reads first to avoid building a task on a hit, then uses putIfAbsent because another thread
     * may insert between the read and the write; only the thread whose putIfAbsent returns null
     * runs the task, and every other thread gets the winner's Future.
     */
    private Future<V> createFutureIfAbsent(K key, Callable<V> callableToComputeValue){
        Future<V> futureValue = cache.get(key);
        if (futureValue == null) {
            FutureTask<V> ft = new FutureTask<>(callableToComputeValue);
            futureValue = cache.putIfAbsent(key,ft);
            if (futureValue == null) {
                futureValue = ft;
                if(logger.isDebugEnabled()) {
                    logger.debug("Run computing cache value task");
                }
                // Once the cache holds more than 19999 entries, evict entries to bring it back to about 15999
                int numberOfCacheEntryToClean = cache.size()-15999;
                // The new task is already in the map, so size counts it: with 20000 entries the
                // count is 4001, and up to 4001 entries are removed, leaving 15999; with 19999
                // entries the count is 4000 and nothing is removed.
                if (numberOfCacheEntryToClean > 4000) {
                    HashSet<K> keysAlreadyRemoved = new HashSet<>();
                    // ConcurrentHashMap iteration is weakly consistent, so removing entries during
                    // forEach does not throw; entries go in the map's iteration order, not by age.
                    cache.forEach((cacheKey, cacheValue) -> {
                        if (keysAlreadyRemoved.size() < numberOfCacheEntryToClean) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Cleaning the cache object with key: {} because max cache size reached", cacheKey);
                            }
                            // The two-argument remove deletes the entry only if the key still maps
                            // to the Future seen during iteration.
                            cache.remove(cacheKey, cacheValue);
                            keysAlreadyRemoved.add(cacheKey);
                        }
                    });
                }
                // Runs the computation on the calling thread after the task is published, so other
                // threads waiting on this Future block until it completes; any exception thrown by
                // the callable is kept in the Future and surfaces later from get.
                ft.run();
                if (logger.isDebugEnabled()) {
                    logger.debug("Cache value computed with key : {}", key);
                }
                return futureValue;
            }
        }
        if(logger.isDebugEnabled()) {
            logger.debug("Value retrieved from cache : {}", key);
        }
        return futureValue;
    }

    public V getValueAndComputeIfAbsent(K key, Callable<V> callableToComputeValue) throws RegistryClientCacheException {
        Future<V> future = createFutureIfAbsent(key, callableToComputeValue);
        return get(key, future);
    }

    /**
     * Never starts a computation: returns null for an unknown key, but blocks if the key's value
     * is still being computed.
     */
    public V getValue(K key) throws RegistryClientCacheException {
        Future<V> future = cache.get(key);
        if(null == future){
            return null;
        }else{
            return get(key, future);
        }
    }

    /**
     * Wraps the value in a callable; if the key already has an entry, the given value is discarded
     * and the existing one is kept.
     */
    public void setValueIfAbsent(K key, V value) {
        createFutureIfAbsent(key, () -> value);
    }

    /**
     * Waits for the stored value and compares it with equals, then removes the entry only if the
     * key still maps to the same Future, so a value stored concurrently in its place is left
     * untouched.
     */
    public boolean remove(K key, V value) throws RegistryClientCacheException {
        Future<V> future = cache.get(key);
        if(null == future){
            return false;
        }else{
            if(get(key, future).equals(value)) {
                logger.debug("Removing the cache object with key : {}", key);
                return cache.remove(key, future);
            }else{
                return false;
            }
        }
    }

    /**
     * On interruption the thread's interrupt flag is set again before throwing; on a failed
     * computation the entry is removed only if it still holds this Future, so the next lookup
     * recomputes. Both paths copy the cause's stack trace into the new exception instead of
     * chaining the cause.
     */
    private V get(K key, Future<V> future) throws RegistryClientCacheException {
        try {
            return future.get();
        } catch (InterruptedException e) {
            logger.error("Failed to get value from future, thread was interrupted caused by :", e);
            Thread.currentThread().interrupt();
            RegistryClientCacheException registryClientCacheException = new RegistryClientCacheException(
                    "Failed to get value from future, thread was interrupted");
            registryClientCacheException.setStackTrace(e.getStackTrace());
            throw registryClientCacheException;
        } catch (ExecutionException | RuntimeException e) {
            logger.error("Failed to get value from future, computation of key :{} threw an exception caused by :", key, e);
            logger.debug("Remove failed future object with key : {} and future value : {}", key, future);
            cache.remove(key, future);
            RegistryClientCacheException registryClientCacheException = new RegistryClientCacheException(
                    "Failed to get value from future, computation of key " + key + " threw an exception with message : " + e.getMessage());
            registryClientCacheException.setStackTrace(e.getStackTrace());
            throw registryClientCacheException;
        }
    }

    public int size(){
        return this.cache.size();
    }

    /**
     * Package-private fields hold a platforms result and its lastModified text; this is the value
     * type exposed by the Cache interface.
     */
    public static class CacheObject {
        PlatformsDTO platforms;
        String lastModified;

        public CacheObject(PlatformsDTO platforms, String lastModified) {
            this.platforms = platforms;
            this.lastModified = lastModified;
        }

        public PlatformsDTO getPlatforms() {
            return platforms;
        }

        public String getLastModified() {
            return lastModified;
        }
    }
}

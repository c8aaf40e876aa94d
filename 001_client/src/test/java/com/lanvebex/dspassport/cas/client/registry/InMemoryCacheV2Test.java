/*
 * Tests that InMemoryCacheV2 runs the supplier only on a miss, and that a failing supplier leaves
 * no entry behind.
 */
package com.lanvebex.dspassport.cas.client.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanvebex.dspassport.cas.client.registry.exceptions.RegistryClientCacheException;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class InMemoryCacheV2Test {

    @Test
    void valueIsComputedOnceAndAFailedComputationIsDropped() throws Exception {
        InMemoryCacheV2<String, String> cache = new InMemoryCacheV2<>();
        AtomicInteger calls = new AtomicInteger();

        assertEquals("v1", cache.getValueAndComputeIfAbsent("k", () -> "v" + calls.incrementAndGet()));
        assertEquals("v1", cache.getValueAndComputeIfAbsent("k", () -> "v" + calls.incrementAndGet()));
        // A single call proves that the second lookup was served from the cache.
        assertEquals(1, calls.get());

        // The supplier's IllegalStateException reaches the caller wrapped as
        // RegistryClientCacheException.
        assertThrows(RegistryClientCacheException.class, () -> cache.getValueAndComputeIfAbsent("bad", () -> {
            throw new IllegalStateException("server down");
        }));
        assertNull(cache.getValue("bad"));
        assertEquals("ok", cache.getValueAndComputeIfAbsent("bad", () -> "ok"));
        // The size counts k and bad, so the failed attempt added no entry of its own and the retry
        // stored ok.
        assertEquals(2, cache.size());
    }
}

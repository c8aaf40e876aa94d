/*
 * Checks that a circuit breaker opens once failures reach its trigger count, closes again on
 * reset, and closes by itself after its open duration.
 */
package com.lanvebex.dspassport.cas.client.registry.tools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CircuitBreakerTest {

    @Test
    void opensAtTheTriggerAndResets() {
        // With a trigger of 3, two failures leave the breaker closed and the third opens it.
        CircuitBreaker breaker = new CircuitBreaker(3, 60000, 60000);
        breaker.failure();
        breaker.failure();
        assertFalse(breaker.isOpen());
        breaker.failure();
        assertTrue(breaker.isOpen());
        breaker.reset();
        assertFalse(breaker.isOpen());
    }

    @Test
    void closesOnceTheOpenDurationHasPassed() throws InterruptedException {
        CircuitBreaker breaker = new CircuitBreaker(1, 50, 60000);
        breaker.failure();
        assertTrue(breaker.isOpen());
        // Sleeping 120 ms, more than twice the 50 ms given, lets the open state run out before
        // isOpen is checked.
        Thread.sleep(120);
        assertFalse(breaker.isOpen());
    }
}

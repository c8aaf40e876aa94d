/*
 * Counts failures, opens once a set number is reached, and closes itself again after a time. Each
 * call to isOpen or failure first runs refreshParameters, which clears everything once the last
 * failure is older than lifeTime, and then refreshState, which clears everything once the circuit
 * has been open longer than openDuration. Timestamps hold Long.MAX_VALUE to mean "never", so the
 * elapsed time comes out negative and cannot exceed either duration. The no-argument constructor
 * uses a trigger of 3 and 15000ms for both durations.
 */
package com.lanvebex.dspassport.cas.client.registry.tools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CircuitBreaker {
	private final static Logger logger = LoggerFactory.getLogger(CircuitBreaker.class);
	private int failureCount;
	private int failureCountTrigger;
	private int openDuration;
	private int lifeTime;
	private long openedAt;
	private long lastFailureAt;
	private boolean state;
	
	CircuitBreaker() {
		failureCount = 0;
		failureCountTrigger = 3;
		openDuration = 15000; // in milliseconds
		lifeTime = 15000; // in milliseconds
		// Now minus Long.MAX_VALUE is negative, so refreshState never resets on this sentinel.
		openedAt = Long.MAX_VALUE;
		lastFailureAt = Long.MAX_VALUE;
		state = false;
	}
	
	public CircuitBreaker(int failTrigger, int durationOpen, int durationLife) {
		failureCount = 0;
		failureCountTrigger = failTrigger;
		openDuration = durationOpen;
		lifeTime = durationLife;
		openedAt = Long.MAX_VALUE;
		lastFailureAt = Long.MAX_VALUE;
		state = false;
	}
	
	/**
	 * Both refreshes run before reading, so a stale failure history or an expired open period is
	 * cleared before the state is returned.
	 */
	boolean isOpen() {
		this.refreshParameters();
		this.refreshState();
		logger.debug("Circuit Breaker is open : {}",state);
		return state;
	}
	
	void failure() {
		this.refreshParameters();
		this.refreshState();
		lastFailureAt = System.currentTimeMillis();
		++failureCount;
		logger.debug("Current failure count : {} (Trigger open circuit after {})",failureCount, failureCountTrigger);
		// Only a closed circuit is opened, so later failures do not push openedAt forward. With
		// the defaults, a third failure, each within 15000ms of the one before, opens it.
		if(failureCount>=failureCountTrigger && state==false) {
			logger.debug("Open circuit breaker triggered");
			this.openCircuit();
		}
	}
	
	private void openCircuit() {
		openedAt = System.currentTimeMillis();
		logger.debug("Open circuit breaker");
		state = true;
	}
	
	private void refreshState() {
		long currentTime = System.currentTimeMillis();
		long timeFromOpen = currentTime-openedAt;
		if(timeFromOpen<0) {
			logger.debug("Circuit is closed.");
		} else {
			logger.debug("Circuit is opened for : {}ms",timeFromOpen);
		}
		// Opened at t=1000 with openDuration 15000, a check at t=16001 sees 15001 > 15000 and
		// resets.
		if(timeFromOpen>openDuration) {
			logger.debug("reset circuit breaker");
			this.reset();
		} else {
			logger.debug("Circuit Breaker : current state are still valid");
		}
	}
	
	private void refreshParameters() {
		long currentTime = System.currentTimeMillis();
		long timeFromFailure = currentTime-lastFailureAt;
		if(timeFromFailure<0) {
			logger.debug("Last failure was : nc");
		} else {
			logger.debug("Last failure was : {}ms ago",timeFromFailure);
		}
		if(timeFromFailure>lifeTime) {
			this.reset();
		} else {
			logger.debug("Circuit Breaker : current parameters are still valid");
		}
	}

	public void reset() {
		logger.debug("Circuit Breaker : reset parameters");
		failureCount = 0;
		logger.debug("failureCount : {}",failureCount);
		openedAt = Long.MAX_VALUE;
		logger.debug("openedAt : {}",openedAt);
		lastFailureAt = Long.MAX_VALUE;
		logger.debug("lastFailureAt : {}",lastFailureAt);
		state = false;
		logger.debug("state : {}",state);
	}
	
	int getFailureCount() {
		return failureCount;
	}
	
	int getFailureCountTrigger() {
		return failureCountTrigger;
	}
	
	int getOpenDuration() {
		return openDuration;
	}
	
	int getLifeTime() {
		return lifeTime;
	}
	
	long getOpenedAt() {
		return openedAt;
	}
	
	long getLastFailureAt() {
		return lastFailureAt;
	}
}

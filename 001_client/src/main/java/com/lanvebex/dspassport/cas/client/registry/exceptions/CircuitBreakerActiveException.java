/*
 * Unchecked exception carrying only a message, so it can be thrown where no checked exceptions are
 * declared.
 */
package com.lanvebex.dspassport.cas.client.registry.exceptions;

public class CircuitBreakerActiveException extends RuntimeException{

	public CircuitBreakerActiveException(String message) {
		super(message);
	}

	private static final long serialVersionUID = 4887209896406343244L;

}

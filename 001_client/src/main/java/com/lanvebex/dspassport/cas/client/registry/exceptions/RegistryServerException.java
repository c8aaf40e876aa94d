/*
 * Checked exception with a message only and no state of its own.
 */
package com.lanvebex.dspassport.cas.client.registry.exceptions;

public class RegistryServerException extends Exception {

	public RegistryServerException(String s) {
		super(s);
	}

	private static final long serialVersionUID = -2796996790206897835L;

}

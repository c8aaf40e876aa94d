/*
 * Checked exception that passes its single string to the superclass as its message.
 */
package com.lanvebex.dspassport.cas.client.registry.exceptions;

public class RegistryClientCacheException extends Exception {
	
	public RegistryClientCacheException(String string) {
		super(string);
	}

	private static final long serialVersionUID = -7649731247232607634L;

}

/*
 * Checked exception holding just the message it is given.
 */
package com.lanvebex.dspassport.cas.client.registry.exceptions;

public class InputException extends Exception{
	
	public InputException(String s) {
		super(s);
	}

	private static final long serialVersionUID = -4052625147876372966L;

}

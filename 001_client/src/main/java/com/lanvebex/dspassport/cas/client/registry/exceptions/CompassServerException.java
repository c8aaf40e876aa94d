/*
 * Checked exception that carries only a message and adds no fields.
 */
package com.lanvebex.dspassport.cas.client.registry.exceptions;

public class CompassServerException extends Exception {

	public CompassServerException(String s){
		super(s);
	}

	private static final long serialVersionUID = 516299739745755898L;

}

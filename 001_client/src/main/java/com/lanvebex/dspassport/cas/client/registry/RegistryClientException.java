/*
 * Checked exception that carries one of six numbered error categories; its message starts with the
 * category's number, and getErrorCode returns that number.
 */
package com.lanvebex.dspassport.cas.client.registry;

public class RegistryClientException extends Exception {

	public enum ErrorCodes {
		
		INPUT_ERROR(1), 
		COMPASS_SERVER_ERROR(2), 
		REGISTRY_CLIENT_ERROR(3), 
		CIRCUIT_BREAKER_OPEN(4),
		REGISTRY_CACHE_ERROR(5),
		REGISTRY_SERVER_ERROR(6);
		
		ErrorCodes(int errorcode){
			this.errorCode = errorcode;
		}
		
		public int errorCode=0;
	}
	
	private ErrorCodes code;
	
	RegistryClientException(ErrorCodes code, String message){
		// With INPUT_ERROR and message "bad", the text becomes "Status code : 1 caused by : bad".
		super(String.format("Status code : %s caused by : %s", code.errorCode, message));
		this.code = code;
	}

	private static final long serialVersionUID = -486787771270618360L;

	public int getErrorCode(){
		return this.code.errorCode;
	}
}

/*
 * A checked, package-private exception, built either empty or with a message and its underlying
 * cause.
 */
package com.valvotia.sdk.android.presing;

class PreSingException extends Exception {
	private static final long serialVersionUID = 710209205257127850L;

	PreSingException(){
		super();
	}

	PreSingException(String Message, Throwable cause){
		super(Message, cause);
	}
}

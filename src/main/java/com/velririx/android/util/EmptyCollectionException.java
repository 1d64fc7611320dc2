/*
 * Exception with a no-argument constructor and a message constructor, both building on
 * LogException.
 */
package com.velririx.android.util;

public class EmptyCollectionException extends LogException {

	private static final long serialVersionUID = 1118766925544655136L;
	
	public EmptyCollectionException() {
		
	}
	
	public EmptyCollectionException(String msg) {
		super(msg);
	}

}

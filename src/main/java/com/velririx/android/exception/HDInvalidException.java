/*
 * Signals an invalid condition as a LogException subtype, created with or without a message.
 */
package com.velririx.android.exception;

import com.velririx.android.util.LogException;

public class HDInvalidException  extends LogException {

	private static final long serialVersionUID = 2823874604417446777L;

	public HDInvalidException() {
		super();
	}
	public HDInvalidException(String message) {
		super(message);
	}
	
}

package com.velririx.android.util;

/**
 * Thrown when a singleton is used before its init method was called.
 */
public class UninitException extends LogException {
	private static final long serialVersionUID = -2658447542386434337L;

	/**
	 * Carries no message; the other constructor hands one to LogException.
	 */
	public UninitException() {
	}

	public UninitException(String msg) {
		super(msg);
	}
}

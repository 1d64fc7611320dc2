/*
 * Exception that carries only a detail message, passed unchanged to LogException.
 */
package com.velririx.android.base;

import com.velririx.android.util.LogException;

public class ServerAlternationException extends LogException {

	private static final long serialVersionUID = -2802763801665667131L;

	public ServerAlternationException(String detailMessage) {
		super(detailMessage);
	}

}

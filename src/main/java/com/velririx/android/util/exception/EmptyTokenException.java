/*
 * Signals that a fetched token was empty, adding nothing beyond LogException.
 */
package com.velririx.android.util.exception;

import com.velririx.android.util.LogException;

/**
 * 获取的Token为空
 */
public class EmptyTokenException extends LogException {

	private static final long serialVersionUID = 1922704219847123189L;

}

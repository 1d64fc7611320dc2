package com.velririx.android.push;

import java.util.List;

/**
 * The push service's reply (PushNao): the pushed applications, or a status and an error.
 */
public class PushMessageRoot {

	private String status;
	private String error;
	private String message;
	private List<PushApp> pushApps;

	public String getStatus() {
		return status;
	}

	public String getError() {
		return error;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Null when the reply has no pushApps; no empty list is put in its place.
	 */
	public List<PushApp> getPushApps() {
		return pushApps;
	}
}

package com.velririx.android.requestservice.data;

/**
 * The reply of the device token service (device/get): the device code and the server's clock.
 */
public class DeviceData {

	private String devicecode;
	private String status;
	/** Server time in milliseconds; null when the reply had none. */
	private Long datetime;
	private String error;
	private String message;

	public String getDevicecode() {
		return devicecode;
	}

	public void setDevicecode(String devicecode) {
		this.devicecode = devicecode;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Boxed, so callers must check for null before unboxing; a reply without a time would
	 * otherwise throw NullPointerException.
	 */
	public Long getDatetime() {
		return datetime;
	}

	public void setDatetime(Long datetime) {
		this.datetime = datetime;
	}

	public void setError(String error) {
		this.error = error;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}

package com.velririx.android.push;

/**
 * One pushed application of the push reply: the package to download and the notification that
 * offers its install.
 */
public class PushApp {

	/** The push message id, sent back with the install status (PushNao.replyStatus). */
	private String msgId;
	private String appName;
	/** The notification text. */
	private String content;
	/** Where the package is downloaded from. */
	private String url;
	/** Lower-case hex MD5 of the package. */
	private String checksum;

	public String getMsgId() {
		return msgId;
	}

	public String getAppName() {
		return appName;
	}

	public String getContent() {
		return content;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * MD5Util.getFileMD5String also gives lower-case hex, so the two can be compared with equals.
	 */
	public String getChecksum() {
		return checksum;
	}
}

/*
 * Talks to the push server over HTTP POST. getPushAppsByHttp fetches the push apps for an app
 * mark, and replyStatus reports a status for one message. Both build the shared form fields from
 * getNameValuesForAdvertisement, add a protocol code and their own fields, and pass the list
 * through stripNulls with the device token. They then post it to URL_PUSH through the inherited
 * HTTP client, buffer the whole body, gunzip it when the response header says so, and parse it as
 * PushMessageRoot. Any failure aborts the request, is logged and is rethrown to the caller.
 */
package com.velririx.android.push;

import android.content.Context;

import com.fenvoto.di.json.JSONDeserializer;
import com.velririx.android.base.BaseNao;
import com.velririx.android.base.ServerAlternationException;
import com.velririx.android.util.DeviceTokenUtil;
import com.velririx.android.util.Logger;
import com.velririx.android.util.NDConfigure;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class PushNao extends BaseNao {

	private static final String TAG = "PushNao";
	/**
	 * Looked up in configuration under the key URL_PUSH, with the literal address passed as the
	 * default argument.
	 */
	private static final String URL_PUSH = NDConfigure.getProperty("URL_PUSH","http://192.168.3.230:8080/ndpull/pull");

	/**
	 * Private, so the service obtains an instance through the inherited getInstance(PushNao.class,
	 * context) call.
	 */
	private PushNao(Context context) {
		super(context);
	}

	/**
	 * Sends protocol 70001 with the app mark. A non-200 HTTP status throws ConnectException whose
	 * message is the code; for example, a 503 reply gives "503". Apps are returned only when the
	 * parsed reply lists at least one app and carries no error. Otherwise
	 * ServerAlternationException is thrown with the server's message.
	 */
	public List<PushApp> getPushAppsByHttp(Context ctx, String appmark) throws Exception {
		Logger.getInstance().d(TAG, "httpDesktopConf!");

		long timestart = System.currentTimeMillis();

		HttpPost httpPost = new HttpPost(URL_PUSH);
		InputStream inputStream = null;
		ByteArrayOutputStream os = null;

		try {
			try {
				List<BasicNameValuePair> nameValuePairs = getNameValuesForAdvertisement(ctx);
				nameValuePairs.add(new BasicNameValuePair("protocol", "70001"));
				nameValuePairs.add(new BasicNameValuePair("appmark", appmark));
				nameValuePairs.add(new BasicNameValuePair("gzip", "true"));
				// The list returned by stripNulls is the one that is encoded and logged below.
				nameValuePairs = stripNulls(nameValuePairs, DeviceTokenUtil.getDeviceToken(ctx));

				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
				httpPost.setEntity(entity);
				// 执行请求
				HttpResponse httpResponse = getHttpClient().execute(httpPost);
				StatusLine statusLine = httpResponse.getStatusLine();
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				StringBuilder sb = new StringBuilder();
				int i = 0;
				// Rebuilds the form as a query string only for the debug log. The loop stops one
				// short so the last pair gets no trailing ampersand; for example, pairs a=1 and
				// b=2 give "a=1&b=2".
				for (; i < nameValuePairs.size() - 1; i++) {
					BasicNameValuePair valuePair = nameValuePairs.get(i);
					sb.append(valuePair.getName() + "=" + valuePair.getValue() + "&");
				}
				BasicNameValuePair pair = nameValuePairs.get(i);
				sb.append(pair.getName() + "=" + pair.getValue());

				Logger.getInstance().d(TAG, "url:" + URL_PUSH + "?" + sb.toString());

				// The status is checked after logging, so the request is logged even when the
				// server rejects it.
				if (statusCode != HttpStatus.SC_OK) {
					// 连接失败
					System.err.println("Method failed: " + statusLine);
					throw new ConnectException(statusCode + "");
				}
				// 读内容
				inputStream = httpResponse.getEntity().getContent();
				os = new ByteArrayOutputStream();
				byte[] bytes = new byte[1024];
				int bytesRead = -1;
				// Copies the body in 1 KB chunks until read returns -1, so the whole reply sits in
				// memory before decoding.
				while ((bytesRead = inputStream.read(bytes, 0, bytes.length)) != -1) {
					os.write(bytes, 0, bytesRead);
				}
				// Decoded with the platform default charset. This text is replaced below when the
				// body is gzip.
				String responseBody = os.toString();
				Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
				// The header value is compared case-insensitively, so "GZIP" also triggers
				// decompression. Without the header, the raw bytes are used as text.
				if (contentEncoding != null && "gzip".equalsIgnoreCase(contentEncoding.getValue())) {
					responseBody = new String(unGZip(os.toByteArray()));
				}

				Logger.getInstance().d(TAG, "------------------------------------------------\n\n" + responseBody);
				Logger.getInstance().d(TAG, "------------------------------------------------\n");

				PushMessageRoot result = JSONDeserializer.getInstance().deserialize(PushMessageRoot.class, responseBody);

				Logger.getInstance().d(TAG, "getPushMessageRootByHttp time used : " + (System.currentTimeMillis() - timestart));
				
				// A reply with an empty app list counts as a failure even when it has no error
				// field.
				if (result.getPushApps().size()!=0 && result.getError() == null) {
					return result.getPushApps();
				} else {
					throw new ServerAlternationException(result.getMessage());
				}
			} finally {
				if (inputStream != null) {
					inputStream.close();
				}
				if (os != null) {
					os.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Aborts the request on any failure, including the server rejections thrown above. The
			// same exception is then rethrown unchanged.
			httpPost.abort();
			Logger.getInstance().e(TAG, "getPushMessageRootByHttp", e);
			throw e;
		}
	}

	/**
	 * Sends protocol 70002 with msgId and status; the service sends status 2 after launching the
	 * installer. Nothing is returned, and success is signalled only by not throwing.
	 */
	public void replyStatus(Context ctx, String msgId, int status) throws Exception {
		Logger.getInstance().d(TAG, "replyStatus!");
		long timestart = System.currentTimeMillis();
		
		HttpPost httpPost = new HttpPost(URL_PUSH);
		InputStream inputStream = null;
		ByteArrayOutputStream os = null;
		
		try {
			try {
				List<BasicNameValuePair> nameValuePairs = getNameValuesForAdvertisement(ctx);
				nameValuePairs.add(new BasicNameValuePair("protocol", "70002"));
				nameValuePairs.add(new BasicNameValuePair("msgId", msgId));
				nameValuePairs.add(new BasicNameValuePair("status", status+""));
				nameValuePairs.add(new BasicNameValuePair("gzip", "true"));
				nameValuePairs = stripNulls(nameValuePairs, DeviceTokenUtil.getDeviceToken(ctx));
				
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
				httpPost.setEntity(entity);
				// 执行请求
				HttpResponse httpResponse = getHttpClient().execute(httpPost);
				StatusLine statusLine = httpResponse.getStatusLine();
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				StringBuilder sb = new StringBuilder();
				int i = 0;
				for (; i < nameValuePairs.size() - 1; i++) {
					BasicNameValuePair valuePair = nameValuePairs.get(i);
					sb.append(valuePair.getName() + "=" + valuePair.getValue() + "&");
				}
				BasicNameValuePair pair = nameValuePairs.get(i);
				sb.append(pair.getName() + "=" + pair.getValue());

				Logger.getInstance().d(TAG, "url:" + URL_PUSH + "?" + sb.toString());

				if (statusCode != HttpStatus.SC_OK) {
					// 连接失败
					System.err.println("Method failed: " + statusLine);
					throw new ConnectException(statusCode + "");
				}
				// 读内容
				inputStream = httpResponse.getEntity().getContent();
				os = new ByteArrayOutputStream();
				byte[] bytes = new byte[1024];
				int bytesRead = -1;
				while ((bytesRead = inputStream.read(bytes, 0, bytes.length)) != -1) {
					os.write(bytes, 0, bytesRead);
				}
				String responseBody = os.toString();
				Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
				if (contentEncoding != null && "gzip".equalsIgnoreCase(contentEncoding.getValue())) {
					responseBody = new String(unGZip(os.toByteArray()));
				}
				
				Logger.getInstance().d(TAG, "------------------------------------------------\n\n" + responseBody);
				Logger.getInstance().d(TAG, "------------------------------------------------\n");
				
				PushMessageRoot result = JSONDeserializer.getInstance().deserialize(PushMessageRoot.class, responseBody);
				
				Logger.getInstance().d(TAG, "getPushMessageRootByHttp time used : " + (System.currentTimeMillis() - timestart));
				
				// Unlike the fetch, this checks the body's own status string, which must equal
				// "200". Any other value, or any error, throws with the server's message.
				if (!"200".equals(result.getStatus()) || result.getError() != null) {
					throw new ServerAlternationException(result.getMessage());
				}
			} finally {
				if (inputStream != null) {
					inputStream.close();
				}
				if (os != null) {
					os.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			httpPost.abort();
			Logger.getInstance().e(TAG, "getPushMessageRootByHttp", e);
			throw e;
		}
	}
}

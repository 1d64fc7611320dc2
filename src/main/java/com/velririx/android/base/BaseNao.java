/*
 * Base for request classes: it gathers device identifiers, builds signed parameter lists for HTTP
 * requests, and supplies gzip decoding and a shared HTTP client. The constructor starts a
 * background thread that reads the serial number through a shell, and reads the real display size
 * on the calling thread. getNameValuesForAdvertisement waits on the instance monitor until the
 * serial field is set, then collects hardware, network and app fields. stripNulls drops pairs with
 * null values, puts the key first and appends a signature over the rest. getInstance builds the
 * requested subclass once by reflection and returns that same object afterward.
 */
package com.velririx.android.base;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.velririx.android.requestservice.signatures.Signatures;
import com.velririx.android.util.Logger;
import com.velririx.android.util.StringUtil;
import com.velririx.android.util.SystemUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class BaseNao {
	private static final String TAG = "BaseNao";
	/**
	 * One instance for the whole hierarchy: the first getInstance call decides the subclass, and
	 * later calls with another type cast that same object.
	 */
	private static BaseNao instance;
	/**
	 * Null until the shell thread ends; its finally block then sets it to at least "" so waiters
	 * know reading is over.
	 */
	private String DEVICESNO;
	private String RESOLUTION;

	public static synchronized <T extends BaseNao> T getInstance(
			Class<T> type, Context context) {
		try {
			if (instance == null) {
				// The subclass needs a declared constructor taking a Context, which setAccessible
				// lets be non-public; without one, the exception is printed and null is returned.
				Constructor<T> c = type.getDeclaredConstructor(Context.class);
				c.setAccessible(true);
				instance = c.newInstance(context);
			}
			return (T) instance;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public BaseNao(final Context context) {
		new Thread() {
			@Override
			public void run() {
				Process p = null;
				DataOutputStream os = null;
				InputStream is = null;
				try {
					// Starts an interactive shell and feeds it the getprop command through its
					// input stream.
					p = Runtime.getRuntime().exec(
							new String[] { "sh", "-c", "/system/bin/sh" });
					os = new DataOutputStream(p.getOutputStream());
					is = p.getInputStream();
					byte[] buffer = new byte[1024];
					StringBuffer sb = new StringBuffer();
					int len = 0;
					os.writeBytes("getprop ro.serialno\n");
					os.flush();
					// Keeps reading while a read fills the whole 1024-byte buffer, so 1500 bytes
					// of output take two reads; a shorter read ends the loop.
					do {
						len = is.read(buffer);
						sb.append(new String(buffer, 0, len));
					} while (len >= 1024);
					DEVICESNO = sb.toString().trim();
					// Any "SN:" text is removed from the value.
					if (!TextUtils.isEmpty(DEVICESNO)
							&& DEVICESNO.indexOf("SN:") != -1) {
						DEVICESNO = DEVICESNO.replace("SN:", "");
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						// The field is set and notifyAll is called under the same monitor that
						// getNameValuesForAdvertisement waits on, so a woken waiter sees a
						// non-null value; this runs even when the shell failed.
						synchronized (BaseNao.this) {
							if (DEVICESNO == null) {
								DEVICESNO = "";
							}
							BaseNao.this.notifyAll();
						}
						if (os != null) {
							os.close();
						}
						if (is != null) {
							is.close();
						}
						if (p != null) {
							p.destroy();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();

		try {
			WindowManager windowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			DisplayMetrics dm = new DisplayMetrics();
			// getRealMetrics is called by reflection; if that fails, RESOLUTION stays null.
			Method getRealMetrics = Display.class.getDeclaredMethod("getRealMetrics",
					DisplayMetrics.class);
			getRealMetrics.invoke(display, dm);
			Logger.getInstance().d(TAG, "metrics:" + dm);
			// Larger side first, so 1080 by 1920 in either orientation becomes "1920*1080".
			RESOLUTION = dm.widthPixels > dm.heightPixels ? dm.widthPixels
					+ "*" + dm.heightPixels : dm.heightPixels + "*"
					+ dm.widthPixels;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the list to send plus a name=value& string over the same non-null pairs in input
	 * order; the key goes to index 0 of the list but is not part of the signed string.
	 */
	protected List<BasicNameValuePair> stripNulls(
			List<BasicNameValuePair> params, String key)
			throws UnsupportedEncodingException {

		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		StringBuilder builder = new StringBuilder();

		for (int i = 0; i < params.size(); i++) {
			BasicNameValuePair p = params.get(i);
			if (p.getValue() != null) {
				list.add(new BasicNameValuePair(p.getName(), p.getValue()));
				builder.append(p.getName() + "=");
				builder.append(p.getValue() + "&");
			} // end if
		} // end for
		list.add(0, new BasicNameValuePair("key", key));
		// 加入签名认证
		if (builder.length() > 0) {
			String pairs = builder.toString();
			String signValue = Signatures.signature(
					pairs.substring(0, pairs.length() - 1), key);
			list.add(new BasicNameValuePair("sign", signValue));
		} else if (builder.length() == 0) {
			String signValue = Signatures.signature("", key);
			list.add(new BasicNameValuePair("sign", signValue));
		}

		return list;
	}

	protected synchronized List<BasicNameValuePair> getNameValuesForAdvertisement(
			Context context) {
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();

		// If the shell thread has not finished, this waits on the instance monitor; the method is
		// synchronized, so wait releases the lock that the finally block needs.
		if (DEVICESNO == null) {
			try {
				wait();
			} catch (InterruptedException e1) {
				e1.printStackTrace();

			}
		}
		// An empty serial is replaced with fixed marker text.
		list.add(new BasicNameValuePair("devicesno",
				TextUtils.isEmpty(DEVICESNO) ? "devicesno_is_null"
						: DEVICESNO));

		// Colons are stripped from the MAC address.
		String deviceMacAddress = StringUtil.replaceAll(
				SystemUtil.getLocalMacAddress(context), ":", "");
		list.add(new BasicNameValuePair("mac", deviceMacAddress));

		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Falls back to fixed text when the device id is null or blank.
		String deviceID = tm.getDeviceId();
		if (deviceID == null || "".equals(deviceID.trim())) {
			deviceID = "IMEI-S9V1";
		}
		list.add(new BasicNameValuePair("imei", deviceID));
		list.add(new BasicNameValuePair("product", android.os.Build.PRODUCT));
		list.add(new BasicNameValuePair("cpuabi", android.os.Build.CPU_ABI));
		list.add(new BasicNameValuePair("model", android.os.Build.MODEL));
		list.add(new BasicNameValuePair("sdk", android.os.Build.VERSION.SDK));
		list.add(new BasicNameValuePair("device", android.os.Build.DEVICE));
		list.add(new BasicNameValuePair("display", android.os.Build.DISPLAY));
		list.add(new BasicNameValuePair("brand", android.os.Build.BRAND));
		list.add(new BasicNameValuePair("board", android.os.Build.BOARD));
		list.add(new BasicNameValuePair("manufacturer",
				android.os.Build.MANUFACTURER));
		list.add(new BasicNameValuePair("resolution", RESOLUTION));
		list.add(new BasicNameValuePair("appname", SystemUtil
				.getPackageName(context)));
		list.add(new BasicNameValuePair("appver", SystemUtil
				.getAppVersionName(context)));
		return list;
	}

	/**
	 * Inflates in 1024-byte chunks; on any error, such as input that is not gzip, it returns null,
	 * which callers must handle.
	 */
	public static byte[] unGZip(byte[] data) {
		byte[] b = null;
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			GZIPInputStream gzip = new GZIPInputStream(bis);
			byte[] buf = new byte[1024];
			int num = -1;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while ((num = gzip.read(buf, 0, buf.length)) != -1) {
				baos.write(buf, 0, num);
			}
			b = baos.toByteArray();
			baos.flush();
			baos.close();
			gzip.close();
			bis.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return b;
	}

	protected static HttpClient httpClient;

	public static HttpClient getHttpClient() {
		if (httpClient == null) {
			SchemeRegistry supportedSchemes = new SchemeRegistry();

			SocketFactory sf = PlainSocketFactory.getSocketFactory();
			supportedSchemes.register(new Scheme("http", sf, 80));
			supportedSchemes.register(new Scheme("https", SSLSocketFactory
					.getSocketFactory(), 443));

			HttpParams httpParams = new BasicHttpParams();

			// Connect timeout 3 s, read timeout 60 s, stale checking off, and redirects not
			// followed, so a 3xx response reaches the caller as is.
			HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
			HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
			HttpConnectionParams.setSoTimeout(httpParams, 60000);
			HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
			HttpClientParams.setRedirecting(httpParams, false);

			// The thread-safe connection manager lets this one shared client serve requests from
			// several threads.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					httpParams, supportedSchemes);

			httpClient = new DefaultHttpClient(ccm, httpParams);
		}
		return httpClient;
	}

}

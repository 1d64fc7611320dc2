/*
 * Obtains a device code: one already stored in preferences is returned as is, otherwise one is
 * requested from a server and saved. The request is a UTF-8 form POST of the MAC, device ID and
 * Build fields, with a key hashed from the MAC and device ID and a signature over the fields added
 * by stripNulls. It is sent through one lazily built HttpClient. The JSON reply is read field by
 * field through reflection, and failures inside the request surface as EmptyTokenException.
 */
package com.velririx.android.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.velririx.android.requestservice.data.DeviceData;
import com.velririx.android.requestservice.signatures.MD5;
import com.velririx.android.requestservice.signatures.Signatures;
import com.velririx.android.requestservice.util.PreferencesUtil;
import com.velririx.android.util.exception.EmptyTokenException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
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
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class DeviceTokenUtil {


	private static final String NDSERVER_TOKEN_URL = "http://api.service.example/device/get"; 
	private static HttpClient httpClient;
	private static final String TAG = DeviceTokenUtil.class.getSimpleName();

	/**
	 * Synchronized on the class, so concurrent callers of this method run one at a time. The
	 * httpClient parameter shadows the static field. Any getToken exception is rethrown after its
	 * stack trace is printed, and a DeviceData it returns always holds a non-empty code.
	 */
	public synchronized static String getDeviceToken(Context context, HttpClient httpClient) throws Exception{

		String deviceToken = StringUtil.toString(PreferencesUtil.getDeviceCode(context));
		DeviceData deviceInfo = null;

		if(TextUtils.isEmpty(deviceToken)) {
			try {
				deviceInfo = getToken(context, httpClient, NDSERVER_TOKEN_URL);
			} catch(Exception e) {
				deviceInfo = null;
				e.printStackTrace();
				throw e;
			}

			if(!TextUtils.isEmpty(deviceInfo.getDevicecode())) {
				PreferencesUtil.saveServerDate(
						context, 
						deviceInfo);
			}

			deviceToken = deviceInfo.getDevicecode();
		}

		return deviceToken;
	}

	
	public static String getDeviceToken(Context context)throws Exception{
		return getDeviceToken(context, DeviceTokenUtil.getHttpClient());
	}

	public static DeviceData getToken(Context context, HttpClient httpClient, String url) throws Exception{

		HttpPost httpPost = new HttpPost(url);

		try {
			
			// Entries with null values are dropped, the key pair is placed first and the signature
			// last, and the list is then form-encoded as UTF-8.
			httpPost.setEntity(new UrlEncodedFormEntity(stripNulls(getNameValues(context), deviceKey(context)), HTTP.UTF_8));
			HttpResponse response = httpClient.execute(httpPost);

			StatusLine statusLine = response.getStatusLine();
			// A non-200 status is only printed; the body is still read and parsed, so a body that
			// is not JSON fails in the JSONObject constructor and ends in the outer catch.
			if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
				System.err.println("Method failed: " + statusLine);
			}

			InputStream inputStream = response.getEntity().getContent();
			ByteArrayOutputStream os =new ByteArrayOutputStream();

			try {
				byte[] buf = new byte[1024];
				int bytesRead = 0;

				while((bytesRead = inputStream.read(buf, 0, buf.length)) != -1) {
					os.write(buf, 0, bytesRead);
				}

				// The collected bytes are decoded with the platform default charset.
				String content = os.toString();
				JSONObject jsonObject = new JSONObject(content);
				
				DeviceData deviceData = new DeviceData();
				// A missing devicecode becomes null through getJsonAttr and is rejected below, as
				// is the literal -100.
				deviceData.setDevicecode((String)getJsonAttr(jsonObject, "devicecode", String.class));
				
				//异常检测!
				if( TextUtils.isEmpty( deviceData.getDevicecode() ) || 
					"-100".equals( deviceData.getDevicecode() ) ){
					
					throw new EmptyTokenException();
				}
				
				// getJsonAttr yields null for any of these keys that is missing.
				deviceData.setStatus((String)getJsonAttr(jsonObject, "status", String.class));
				deviceData.setDatetime((Long)getJsonAttr(jsonObject, "datetime", Long.class));
				deviceData.setError((String)getJsonAttr(jsonObject, "error", String.class));
				deviceData.setMessage((String)getJsonAttr(jsonObject, "message", String.class));

				return deviceData;

			} finally {
				// The streams are closed even when the token check throws.
				if (inputStream !=null) {
					inputStream.close();
				}
				if (os !=null) {
					os.close();
				}
			}
		} catch(Exception e) {
			// Every exception in the try block, including the token check, is logged and replaced
			// by a new EmptyTokenException after the post is aborted, so callers never see the
			// original exception type.
			e.printStackTrace();
			Logger.getInstance().e(TAG, "获取token失败！", e);
			
			httpPost.abort();
			
			throw new EmptyTokenException();
		}
	}

	private static Object getJsonAttr(JSONObject jsonObject, String key, Class<?> attrType) {
		Object value = null;
		try {
			// Looks up JSONObject's getter named after the type's simple name, so String maps to
			// getString and Long to getLong, whose primitive result invoke boxes. A missing key or
			// failed lookup prints the trace and returns null.
			Method getter = JSONObject.class.getDeclaredMethod("get"+attrType.getSimpleName(), String.class);
			value = getter.invoke(jsonObject, key);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	
	
	public static List<NameValuePair> stripNulls(List<NameValuePair> nameValuePairs,String key) throws UnsupportedEncodingException{
		
		List<NameValuePair>    params = new ArrayList<NameValuePair>();
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < nameValuePairs.size(); i++) {
			NameValuePair param = nameValuePairs.get(i);
			if (param.getValue() != null) {
				params.add(new BasicNameValuePair(param.getName(), param.getValue()));
				// Only non-null pairs take part, in list order, as name=value& without URL
				// encoding, and the trailing & is cut before signing. Example: mac=A and imei=B
				// sign the string mac=A&imei=B.
				builder.append(param.getName()+"=");
				builder.append(param.getValue()+"&");
			}
		}
		// The key pair goes to index 0 but is not part of the signed string.
		params.add(0,new BasicNameValuePair("key", key));
		if( builder.length()>0 ){
			String pairs = builder.toString();
			String signValue = Signatures.signature(pairs.substring(0, pairs.length()-1),key);
			params.add(new BasicNameValuePair("sign",signValue));

		}else if(builder.length()==0){//没传任何参数的签名
			// With no non-null values, the empty string is signed.
			String signValue = Signatures.signature("",key);
			params.add(new BasicNameValuePair("sign",signValue));
		}
		return params;
	}

	public static String deviceKey(Context context) {
		// Joins the colon-free MAC with the device ID, or a fixed constant when that is null or
		// blank, and hashes the result with MD5; these are the same values getNameValues sends as
		// mac and imei.
		String deviceMacAddress = StringUtil.replaceAll(SystemUtil.getLocalMacAddress(context), ":", "");

		TelephonyManager telephonyManager = (TelephonyManager) 
		context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceID = telephonyManager.getDeviceId();

		if (deviceID == null || "".equals(deviceID.trim())) {
			deviceID = "IMEI-S9V1";
		}

		return MD5.hash(deviceMacAddress + deviceID);
	}

	
	public static List<NameValuePair> getNameValues(Context context) {
		// The order of these entries fixes the order of the string stripNulls signs.
		List<NameValuePair> list = new ArrayList<NameValuePair>();

		String deviceMacAddress = StringUtil.replaceAll(SystemUtil.getLocalMacAddress(context), ":", "");
		list.add(new BasicNameValuePair("mac", deviceMacAddress));

		TelephonyManager telephonyManager = (TelephonyManager) 
		context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceID = telephonyManager.getDeviceId();

		if (deviceID == null || "".equals(deviceID.trim())) {
			deviceID = "IMEI-S9V1";
		}

		list.add(new BasicNameValuePair("imei", deviceID));

		list.add(new BasicNameValuePair("product",android.os.Build.PRODUCT));
		list.add(new BasicNameValuePair("cpuabi",android.os.Build.CPU_ABI));
		list.add(new BasicNameValuePair("model", android.os.Build.MODEL));
		list.add(new BasicNameValuePair("sdk", android.os.Build.VERSION.SDK));

		list.add(new BasicNameValuePair("device", android.os.Build.DEVICE));
		list.add(new BasicNameValuePair("display", android.os.Build.DISPLAY));
		list.add(new BasicNameValuePair("brand", android.os.Build.BRAND));
		list.add(new BasicNameValuePair("board", android.os.Build.BOARD));
		list.add(new BasicNameValuePair("fingerprint", android.os.Build.FINGERPRINT));
		list.add(new BasicNameValuePair("id", android.os.Build.PRODUCT));
		list.add(new BasicNameValuePair("manufacturer", android.os.Build.MANUFACTURER));
		list.add(new BasicNameValuePair("user", android.os.Build.USER));
		return list;
	}

	

	@SuppressWarnings("deprecation")
	public static HttpClient getHttpClient() {

		// Built on first call and reused afterwards; the thread-safe connection manager lets the
		// one client serve concurrent requests.
		if(httpClient == null) {

			SchemeRegistry supportedSchemes = new SchemeRegistry();
			SocketFactory sf = PlainSocketFactory.getSocketFactory();

			supportedSchemes.register(new Scheme("http", sf, 80));
			SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
			
			supportedSchemes.register(new Scheme("https", sslSocketFactory, 443));

			HttpParams httpParams = new BasicHttpParams();

			// HTTP connection
			HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
			// Connections must open within 3 seconds and reads may wait up to 60 seconds;
			// redirects are not followed, so a redirect reaches getToken as a non-200 status.
			HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
			HttpConnectionParams.setSoTimeout(httpParams, 60000);
			HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
			HttpClientParams.setRedirecting(httpParams, false);

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, 
					supportedSchemes);

			httpClient = new DefaultHttpClient(ccm, httpParams);
		}

		return httpClient;
	}
}

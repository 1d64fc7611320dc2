/*
 * Posts feedback to a fixed HTTP endpoint, signing each request with a device key that is fetched
 * once from a second endpoint and cached in SharedPreferences. sendMsg reads the cached key. When
 * it is empty, sendMsg calls getDeviceKey, which posts the device identity with a signature, reads
 * "devicecode" from the JSON reply, and stores whatever it got. Both requests sign the same way: a
 * parameter string ending in "&kek=" plus the hex of getKEK is hashed with SHA-1 and
 * Base64-encoded. The kek itself is never sent; only the signature and the plain parameters go in
 * the body.
 */
package com.velririx.android.feedback;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class FeedBackUtil {
	/**
	 * Name of the preferences file; the key is stored inside it under "deviceKey".
	 */
	private static final String DEVICEKEY = "DEVICEKEY";
    private static  String SERVER_ADDRESS = "http://service.feedback.example/feedback/put";
    private static  String SERVER_ADDRESS_GET_DEVICE_INFO = "http://service.feedback.example/device/get";
    
	/**
	 * Returns true only when a device key is available, the exchange throws nothing and no
	 * response line contains "error"; result starts true and each of these cases can clear it.
	 */
	public static boolean  sendMsg(Context context, String appName,  String mac ,String imei ,String version,String msg){
		boolean result = true;
    	try {
			URL postUrl = new URL(SERVER_ADDRESS);
			//"key"、"mac"、"sign"、"app"、"version"、"content"
			HttpURLConnection connection = (HttpURLConnection) postUrl.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("POST");
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(true);
			connection.setRequestProperty("Content-Type",  
	        		"application/x-www-form-urlencoded");

			byte[] data;
			 
			// An empty stored value means no key yet; a failed fetch also returns "", which is
			// stored and so retried on the next call.
			String deviceKey = fetchDeviceKey(context);
			if(deviceKey.equals("")){
				deviceKey = getDeviceKey(mac,imei);
				storeDeviceKey(context,deviceKey); 
			}
	         
			Log.e("deviceKey==>>", "deviceKey ==>>" + (deviceKey.equals("") ? "empty" : "present"));
			// Without a key nothing is written to the connection and the call reports failure.
			if(!deviceKey.equals("")){
		        // writing the information to the server
		  		DataOutputStream out = new DataOutputStream(connection.getOutputStream());
		  		
		  		//set the sign
		  		String key_src = deviceKey;
				byte[] kek = getKEK(key_src);
				
				//md5 xor seed = kek  sha1+base64 = sign 
				String content = "key=" + key_src + "&mac=" + mac +
						"&app=" + appName +  
						"&version=" + version +  
						"&content=" + msg +  
						"&kek=" + getByteArrayToString(kek);
				
				String signedContent = getSHA1Base64digest(content.getBytes());
				
				//send the content and sign and key
				String sendContent = "sign=" + URLEncoder.encode(signedContent,"utf-8") + "&key=" + URLEncoder.encode(key_src,"utf-8") + "&mac=" + URLEncoder.encode(mac,"utf-8") +
						"&app=" + URLEncoder.encode(appName,"utf-8") +  
						"&version=" + URLEncoder.encode(version,"utf-8") +  
						"&content=" + URLEncoder.encode(msg,"utf-8");
				
				Log.e("sendContent==>>", "=======" + sendContent.length());
		  		
		  		data = (sendContent).getBytes("utf-8");

		  		// writing the content
		  		out.write(data);
		  		out.flush();
		  		out.close();

		  		//reading the result from the server
		  		 BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		  		String line ="";
	            // The whole response is read, and any single line containing "error" marks the
	            // send as failed.
	            while( (line = reader.readLine()) != null){
	            	Log.e("feed back ==>>", line);
	            	if(line.contains("error")){
	            		result = false;
	            	}
	            	
	            }
	            Log.e("feed back ==>>","line ==>>"+ line);
	      		reader.close();
	      		out.close();
			
			}else{
				result = false;
			}
	  		
		} catch (Exception e) {
			// Any failure, whether network, encoding or I/O, turns the result into false instead
			// of propagating.
			try {
				e.printStackTrace();
				result = false;
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		return result;
    }

    /**
     * XORs two 16-byte MD5 digests index by index. Both digests have the same length, so
     * keys.length bounds both arrays, and the result is 16 bytes.
     */
    public static byte[] getKEK(String key) {
		byte []keys = getMD5Str(key);
		byte []MD5SEED = getMD5Str("KEK_SEED_PLACEHOLDER");
		for(int i=0;i<keys.length;i++){
			keys[i] = (byte) (keys[i] ^ MD5SEED[i]);
		}
		return keys;
	}
	/**
	 * Returns the 16-byte MD5 of the UTF-8 bytes; if the MD5 algorithm is unavailable, the process
	 * exits.
	 */
	public static byte[] getMD5Str(String str) {
		MessageDigest messageDigest = null;
	     
	     try {
	    	 messageDigest = MessageDigest.getInstance("MD5");
	     
	     	messageDigest.reset();
	     
	     	messageDigest.update(str.getBytes("UTF-8"));
	     }catch (NoSuchAlgorithmException e) {
	    	 System.out.println("NoSuchAlgorithmException caught!");
		     System.exit(-1);
	     }catch (UnsupportedEncodingException e) {
	    	 e.printStackTrace();
	     }
	 
	     byte[] byteArray = messageDigest.digest();
	 
	     return byteArray;
	}
	
	/**
	 * Produces lowercase hex, two characters per byte: 0x0A gives "0a" through the padding branch
	 * and -1 masks to 0xFF giving "ff", so a 16-byte digest yields 32 characters.
	 */
	public static String getByteArrayToString(byte[] md5Bytes) {
		StringBuffer md5StrBuff = new StringBuffer();
		
		for (int i = 0; i < md5Bytes.length; i++) {  
			if(Integer.toHexString(0xFF & md5Bytes[i]).length() == 1){
				md5StrBuff.append("0").append(Integer.toHexString(0xFF& md5Bytes[i]));
			}
			else{
				md5StrBuff.append(Integer.toHexString(0xFF & md5Bytes[i]));
			}
		}
	 
		return md5StrBuff.toString();
   }
	
	/**
	 * Hashes with SHA-1 into 20 bytes and returns their Base64 text.
	 */
	public static String getSHA1Base64digest(byte[] datas) {
		MessageDigest messageDigest = null;
	     try {
	         messageDigest = MessageDigest.getInstance("SHA-1");
	     } catch (NoSuchAlgorithmException e) {
	         e.printStackTrace();
	     }
	     byte[] bytes = messageDigest.digest(datas);
	     
	     return Base64.encodeBytes(bytes);
	}
	
	/**
	 * Each field begins with '&', so the fragment appends directly after "key=..."; the values are
	 * not URL-encoded and are placed both in the signed text and in the sent body.
	 */
	public static  String getDeviceIdentity(String mac ,String imei) {
		String deviceInfo = "";

		deviceInfo += ("&mac=" + mac);
		deviceInfo += ("&imei=" + imei);
		
		deviceInfo += "&product=" + android.os.Build.PRODUCT;//手机产品 
		deviceInfo += "&cpuabi=" + android.os.Build.CPU_ABI;//cpu架构 
		deviceInfo += "&model=" + android.os.Build.MODEL;//手机模板 
		deviceInfo += "&sdk=" + android.os.Build.VERSION.SDK;//Android SDK 
		deviceInfo += "&device=" + android.os.Build.DEVICE;//设备参数 
		deviceInfo += "&display=" + android.os.Build.DISPLAY;
		deviceInfo += "&brand=" + android.os.Build.BRAND;
		deviceInfo += "&board=" + android.os.Build.BOARD;
		deviceInfo += "&fingerprint=" + android.os.Build.FINGERPRINT;
		deviceInfo += "&id=" + android.os.Build.PRODUCT;
		deviceInfo += "&manufacturer=" + android.os.Build.MANUFACTURER;
		deviceInfo += "&user=" + android.os.Build.USER;
		return deviceInfo;
	}
	/**
	 * Returns "" whenever the request, the response or parsing fails, which leaves the caller
	 * without a key.
	 */
	private static String getDeviceKey(String mac,String imei) {
        String deviceKey = "";
         try {
 			URL postUrl = new URL(SERVER_ADDRESS_GET_DEVICE_INFO);
 			HttpURLConnection connection = (HttpURLConnection) postUrl.openConnection();
 			connection.setDoOutput(true);
 			connection.setDoInput(true);
 			connection.setRequestMethod("POST");
 			connection.setUseCaches(false);
 			connection.setInstanceFollowRedirects(true);
 			connection.setRequestProperty("Content-Type",  
 	        		"application/x-www-form-urlencoded");

 			byte[] data;
 			
 	        // writing the information to the server
 	  		DataOutputStream out = new DataOutputStream(connection.getOutputStream());
 	  		
 	  		//set the sign
			byte[] key = getMD5Str(mac + imei);
			// The request key is the 32-character hex MD5 of mac and imei concatenated, for
			// example "020000000000" followed by the device ID.
			String key_src = getByteArrayToString(key);
			byte[] kek = getKEK(key_src);
			
			//md5 xor seed = kek  sha1+base64 = sign 
			String content = "key=" + key_src + 
					getDeviceIdentity(mac,imei) +  
					"&kek=" + getByteArrayToString(kek);
			
			String signedContent = getSHA1Base64digest(content.getBytes());
			
			//send the content and sign and key
			String sendContent = "sign=" + URLEncoder.encode(signedContent,"utf-8") + 
					"&key=" + URLEncoder.encode(key_src,"utf-8") + 
					getDeviceIdentity(mac,imei);
			
	  		data = (sendContent).getBytes("utf-8");

	  		// writing the content
	  		out.write(data);
	  		out.flush();
	  		out.close();

	  		//reading the result from the server
	  		 BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	  		String line ="";
	  		JSONObject jsonObject ;
            while( (line = reader.readLine()) != null){
            	Log.e("feed back ==>>", "line length ==>>" + line.length());
            	// Each non-error line is parsed as JSON and the last one read wins; a parse
            	// failure jumps to the catch and keeps any value set earlier.
            	if(!line.contains("error")){
            		jsonObject = new JSONObject(line);
            		deviceKey = jsonObject.getString("devicecode");
            	}
            	
            }
      		reader.close();
      		out.close();
 		} catch (Exception e) {
 			e.printStackTrace();
 		}
         Log.e("feed back deviceKey==>>", "deviceKey ==>>" + (deviceKey.equals("") ? "empty" : "present"));
         return deviceKey;
	}
	
	
	/**
	 * commit writes synchronously, so a following fetchDeviceKey sees the new value; an empty key
	 * is stored too and reads back as "no key".
	 */
	public static  void storeDeviceKey(Context context ,String deviceKey){
		
		SharedPreferences settings = context.getSharedPreferences(DEVICEKEY, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putString("deviceKey", deviceKey);
		
		editor.commit();
		
	}
	
	public static  String fetchDeviceKey(Context context){
		SharedPreferences settings = context.getSharedPreferences(DEVICEKEY, Context.MODE_PRIVATE);
		//the first time user load the deviceKey is empty so need to get the key from the server 
		String deviceKey = settings.getString("deviceKey","");
		return deviceKey;
	}
	
}

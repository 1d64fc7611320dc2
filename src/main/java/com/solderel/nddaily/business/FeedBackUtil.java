/*
 * Sends user feedback as a signed form POST. The key is the hex MD5 of mac plus imei, the kek is
 * that hex string's MD5 XORed with the MD5 of a fixed seed, and the signature is a Base64 SHA-1
 * over a plain-text field string that includes the kek. The posted body carries URL-encoded sign,
 * key, mac, app, version and content, but neither the kek nor the imei itself. sendMsg reports
 * failure on any exception or any response line containing "error".
 */
package com.solderel.nddaily.business;

import android.util.Log;

import com.velririx.android.feedback.Base64;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FeedBackUtil {

  private static String SERVER_ADDRESS = "http://feedback-service.example/feedback/put";

  /**
   * Posts the signed feedback message to the server.
   *
   * @return false if the request failed or the response contains an error
   */
  public static boolean sendMsg(String appName, String mac, String imei, String version,
      String msg) {

    // Starts true; only an exception or an error line in the response turns it false, so an empty
    // response counts as success.
    boolean success = true;
    try {
      // Send data
      URL postUrl = new URL(SERVER_ADDRESS);
      HttpURLConnection connection = (HttpURLConnection) postUrl.openConnection();
      // Setup the request
      connection.setDoOutput(true);
      connection.setDoInput(true);
      connection.setRequestMethod("POST");
      connection.setUseCaches(false);
      connection.setInstanceFollowRedirects(true);
      connection.setRequestProperty("Content-Type",
          "application/x-www-form-urlencoded");
      DataOutputStream out = new DataOutputStream(connection.getOutputStream());

      // The 16 MD5 bytes become a 32-character lowercase hex key_src, which is hashed again to
      // derive the kek.
      byte[] key_byte = getMD5Str(mac + imei);
      String key_src = getByteArrayToString(key_byte);

      // Converting the same bytes again gives the same string as key_src.
      byte[] kek_byte = getKEK(getByteArrayToString(key_byte));
      String kek = getByteArrayToString(kek_byte);
      // Values are joined unencoded for signing, while the body below encodes each one, so the
      // signed text and the sent fields differ in escaping.
      String content = "key=" + key_src + "&mac=" + mac + "&app=" + appName + "&version=" + version
          + "&content=" + msg + "&kek=" + kek;

      // getBytes without a charset uses the platform default charset.
      String signedContent = getSHA1Base64digest(content.getBytes());
      String sendContent =
          "sign=" + URLEncoder.encode(signedContent, "utf-8") + "&key="
              + URLEncoder.encode(key_src, "utf-8") + "&mac=" + URLEncoder.encode(mac, "utf-8")
              + "&app=" + URLEncoder.encode(appName, "utf-8") + "&version="
              + URLEncoder.encode(version, "utf-8") + "&content="
              + URLEncoder.encode(msg, "utf-8");
      Log.e("feed back sendContent==>>", "=======" + sendContent);
      out.write(sendContent.getBytes("utf-8"));
      // send the params to the server
      out.flush();
      out.close();
      // Get the response
      BufferedReader reader =
          new BufferedReader(new InputStreamReader(connection.getInputStream()));
      String line = null;
      while ((line = reader.readLine()) != null) {
        // Process line...
        Log.e("feed back ==>>", line);
        // Any line containing the substring marks the request as failed, wherever it appears in
        // the line.
        if (line.contains("error")) {
          success = false;
        }
      }
      Log.e("feed back ==>>", "line ==>>" + line);
      reader.close();
      out.close();
    } catch (Exception e) {
      e.printStackTrace();
      success = false;
    }
    return success;
  }

  /**
   * KEK = MD5(key) XOR MD5(seed)
   *
   * @param key
   * @return
   */
  public static byte[] getKEK(String key) {

    // Both arrays are 16-byte MD5 digests, so the indexes match one to one.
    byte[] keys = getMD5Str(key);
    byte[] MD5SEED = getMD5Str("KEK_SEED_PLACEHOLDER");
    for (int i = 0; i < keys.length; i++) {
      keys[i] = (byte) (keys[i] ^ MD5SEED[i]);
    }
    return keys;
  }

  //MD5进行加密

  public static byte[] getMD5Str(String str) {

    MessageDigest messageDigest = null;

    try {
      messageDigest = MessageDigest.getInstance("MD5");
      messageDigest.reset();
      messageDigest.update(str.getBytes("UTF-8"));
    } catch (NoSuchAlgorithmException e) {
      System.out.println("NoSuchAlgorithmException caught!");
      // A missing MD5 algorithm ends the whole process with status -1 instead of throwing.
      System.exit(-1);
    } catch (UnsupportedEncodingException e) {
      // If UTF-8 encoding failed, the digest below would cover no input bytes.
      e.printStackTrace();
    }
    byte[] byteArray = messageDigest.digest();
    return byteArray;
  }

  //加密后的字符数组——>字符串
  public static String getByteArrayToString(byte[] md5Bytes) {

    StringBuffer md5StrBuff = new StringBuffer();
    // Each byte is masked to 0..255 and written as two lowercase hex digits: 0x0A gives "0a" and
    // -1 gives "ff".
    for (int i = 0; i < md5Bytes.length; i++) {
      if (Integer.toHexString(0xFF & md5Bytes[i]).length() == 1)
        md5StrBuff.append("0").append(Integer.toHexString(0xFF & md5Bytes[i]));
      else
        md5StrBuff.append(Integer.toHexString(0xFF & md5Bytes[i]));
    }
    return md5StrBuff.toString();
  }

  //对要提交的数据进行SHA1加密

  public static String getSHA1Base64digest(byte[] datas) {

    MessageDigest messageDigest = null;
    try {
      messageDigest = MessageDigest.getInstance("SHA-1");
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    // digest resets the MessageDigest afterwards, so it hashes exactly the given bytes.
    byte[] bytes = messageDigest.digest(datas);

    // URLEncoder in sendMsg escapes the +, / and = characters that Base64 output can contain.
    return Base64.encodeBytes(bytes);
  }
}

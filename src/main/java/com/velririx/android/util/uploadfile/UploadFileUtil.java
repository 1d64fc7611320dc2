/*
 * Uploads one local file to a URL as a form part named file, with type application/octet-stream,
 * together with extra form fields, by passing a FormFile to SocketHttpRequester.post. The result
 * is true only when post returns true. An empty path or URL logs an error and gives false, and any
 * exception is logged and gives false.
 */
package com.velririx.android.util.uploadfile;

import com.velririx.android.util.Log;
import com.velririx.android.util.StringUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 上传文件工具类。 <br>
 * 调用 {@code UploadFileUtil.uploadFile(filePath, requestURL, params);}
 * 方法即可。
 */
public class UploadFileUtil {

	private static final String LOG_TAG = UploadFileUtil.class.getName();

	/**
	 * 向Remote端上传文件
	 * 
	 * @param filePath
	 *            要上传文件的全路径。
	 * @param requestURL
	 *            上传文件的地址，不能为空。
	 * @param uploadParamsMap
	 *            上传时附带的Map属性,相当于Form。
	 * @return 上传是否成功
	 */
	public static boolean uploadFile(String filePath, String requestURL, Map<String, String> uploadParamsMap) {

		Log.debug(LOG_TAG, "upload start");

		boolean success = false;

		try {

			if (uploadParamsMap == null) {
				// A null map is replaced with an empty one, so post always receives a map.
				uploadParamsMap = new HashMap<String, String>();
			}

			boolean uploadReturn = false;

			if (!StringUtil.isEmpty(filePath) && !StringUtil.isEmpty(requestURL)) {

				File tempFile = new File(filePath);
				// Only the file name is taken from the path; the file's existence is not checked
				// here.
				FormFile tempFormFile = new FormFile(tempFile.getName(), tempFile, "file", "application/octet-stream");

				uploadReturn = SocketHttpRequester.post(requestURL, uploadParamsMap, tempFormFile);

				if (uploadReturn) {
					success = true;
					Log.debug(LOG_TAG, "upload success");
				}
			} else {
				Log.e(LOG_TAG, "上传文件路径[" + filePath + "]或文件上传地址[" + requestURL + "]为空.");
			}

		} catch (Exception e) {
			Log.e(LOG_TAG, "upload file[" + filePath + "] to [" + requestURL + "] error!", e);
			e.printStackTrace();
			Log.debug(LOG_TAG, "upload end");
			return false;
		}

		return success;
	}
}

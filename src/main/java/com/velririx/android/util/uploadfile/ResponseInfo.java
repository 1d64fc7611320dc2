package com.velririx.android.util.uploadfile;

/**
 * The server's answer to an upload, handed to {@link UploadListener}.
 */
public class ResponseInfo {
}

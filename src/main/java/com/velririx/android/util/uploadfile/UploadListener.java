package com.velririx.android.util.uploadfile;

/**
 * 上传文件监听
 */
public interface UploadListener {
    
    /**
     * 上传成功
     */
    public void uploadSuccess(ResponseInfo info);
    
    /**
     * 上传失败
     */
    public void uploadFailure(ResponseInfo info);

}

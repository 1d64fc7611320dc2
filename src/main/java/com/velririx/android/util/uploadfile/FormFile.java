/*
 * Immutable description of one file part of a multipart upload: the local file whose bytes are
 * sent, plus the header values for its part.
 */
package com.velririx.android.util.uploadfile;

import java.io.File;

/**
 * A file sent as one part of a multipart/form-data request.
 */
public class FormFile {
	/** 上传时的文件名 */
	private final String fileName;
	/** 要上传的文件 */
	private final File file;
	/** 表单字段名 */
	private final String parameterName;
	/** 内容类型 */
	private final String contentType;

	/**
	 * fileName is the name written into the part header, which need not match file's own name.
	 */
	public FormFile(String fileName, File file, String parameterName, String contentType) {
		this.fileName = fileName;
		this.file = file;
		this.parameterName = parameterName;
		this.contentType = contentType;
	}

	public String getFileName() {
		return fileName;
	}

	public File getFile() {
		return file;
	}

	public String getParameterName() {
		return parameterName;
	}

	public String getContentType() {
		return contentType;
	}
}

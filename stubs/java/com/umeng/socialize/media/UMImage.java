// Stand-in for the Umeng social SDK's com.umeng.socialize.media.UMImage: an image to share.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
	private final byte[] data;

	public UMImage(Context context, byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}

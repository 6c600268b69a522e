// Stand-in for the Umeng social SDK's image (com.umeng.socialize.media.UMImage), which cannot be
// had here: encoded image bytes, or an image's path or URL.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
	final byte[] bytes;
	final String path;

	public UMImage(Context context, byte[] bytes) {
		this.bytes = bytes;
		this.path = null;
	}

	public UMImage(Context context, String path) {
		this.bytes = null;
		this.path = path;
	}
}

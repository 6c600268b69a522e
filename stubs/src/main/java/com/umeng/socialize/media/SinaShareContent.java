// Stand-in for the Umeng social SDK's Sina Weibo share (com.umeng.socialize.media.SinaShareContent),
// which cannot be had here.
package com.umeng.socialize.media;

public class SinaShareContent extends BaseShareContent {
	public void setShareImage(UMImage image) {
		setShareMedia(image);
	}
}

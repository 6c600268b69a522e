// Stand-in for the Umeng social SDK's QQ share (com.umeng.socialize.media.QQShareContent), which
// cannot be had here.
package com.umeng.socialize.media;

public class QQShareContent extends BaseShareContent {
	/** Starts with this share text, until setShareContent replaces it. */
	public QQShareContent(String content) {
		setShareContent(content);
	}
}

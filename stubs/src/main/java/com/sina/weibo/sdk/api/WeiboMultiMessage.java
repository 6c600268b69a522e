// Stand-in for the Weibo SDK's WeiboMultiMessage (com.sina.weibo.sdk.api.WeiboMultiMessage), which
// cannot be had here: what a Weibo share holds (text, image, linked page).
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
	public TextObject textObject;
	public ImageObject imageObject;
	public WebpageObject mediaObject;
}

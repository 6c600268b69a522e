// Stand-in for the Weibo SDK's ImageObject (com.sina.weibo.sdk.api.ImageObject), which cannot be had
// here: the image of a Weibo share, by its path.
package com.sina.weibo.sdk.api;

public class ImageObject {
	public String imagePath;
}

// Stand-in for the Weibo SDK's WebpageObject (com.sina.weibo.sdk.api.WebpageObject), which cannot be
// had here: the web page a Weibo share links to.
package com.sina.weibo.sdk.api;

public class WebpageObject {
	public String title;
	public String description;
	public String actionUrl;
}

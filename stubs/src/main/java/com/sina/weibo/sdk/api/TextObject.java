// Stand-in for the Weibo SDK's TextObject (com.sina.weibo.sdk.api.TextObject), which cannot be had
// here: the text of a Weibo share.
package com.sina.weibo.sdk.api;

public class TextObject {
	public String title;
	public String text;
}

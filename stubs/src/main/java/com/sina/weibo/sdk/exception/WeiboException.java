// Stand-in for the Weibo SDK's WeiboException (com.sina.weibo.sdk.exception.WeiboException), which
// cannot be had here: the error a Weibo request or sign-in answers with.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
	public WeiboException(String message) {
		super(message);
	}
}

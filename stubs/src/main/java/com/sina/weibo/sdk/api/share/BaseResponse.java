// Stand-in for the Weibo SDK's BaseResponse (com.sina.weibo.sdk.api.share.BaseResponse), which cannot
// be had here: the Weibo client's answer to a share (a WBConstants.ErrorCode and a message).
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
	public String transaction;
	public int errCode;
	public String errMsg;
}

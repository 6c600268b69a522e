// Stand-in for the Weibo SDK's IWeiboHandler (com.sina.weibo.sdk.api.share.IWeiboHandler), which
// cannot be had here: what receives the Weibo client's answer to a share.
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {
	interface Response {
		void onResponse(BaseResponse response);
	}
}

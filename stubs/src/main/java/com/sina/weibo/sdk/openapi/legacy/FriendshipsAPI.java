// Stand-in for the Weibo SDK's FriendshipsAPI (com.sina.weibo.sdk.openapi.legacy.FriendshipsAPI),
// which cannot be had here: the friendships/friends/bilateral request of the Weibo web API.
package com.sina.weibo.sdk.openapi.legacy;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboParameters;
import com.sina.weibo.sdk.net.RequestListener;

public class FriendshipsAPI extends AbsOpenAPI {
	public FriendshipsAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	/** One page of the user's mutual friends. */
	public void bilateral(long uid, int count, int page, RequestListener listener) {
		WeiboParameters params = new WeiboParameters();
		params.add("uid", String.valueOf(uid));
		params.add("count", String.valueOf(count));
		params.add("page", String.valueOf(page));
		requestAsync(API_SERVER + "/friendships/friends/bilateral.json", params, "GET", listener);
	}
}

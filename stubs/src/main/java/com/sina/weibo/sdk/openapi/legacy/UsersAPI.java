// Stand-in for the Weibo SDK's UsersAPI (com.sina.weibo.sdk.openapi.legacy.UsersAPI), which cannot be
// had here: the users/show request of the Weibo web API.
package com.sina.weibo.sdk.openapi.legacy;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboParameters;
import com.sina.weibo.sdk.net.RequestListener;

public class UsersAPI extends AbsOpenAPI {
	public UsersAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	/** The user's profile. */
	public void show(long uid, RequestListener listener) {
		WeiboParameters params = new WeiboParameters();
		params.add("uid", String.valueOf(uid));
		requestAsync(API_SERVER + "/users/show.json", params, "GET", listener);
	}
}

// Stand-in for the Weibo SDK's AbsOpenAPI (com.sina.weibo.sdk.openapi.legacy.AbsOpenAPI), which
// cannot be had here: a request to https://api.weibo.com/2 signed with the user's access token.
package com.sina.weibo.sdk.openapi.legacy;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboParameters;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;

public abstract class AbsOpenAPI {
	protected static final String API_SERVER = "https://api.weibo.com/2";
	protected final Oauth2AccessToken accessToken;

	public AbsOpenAPI(Oauth2AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	protected void requestAsync(String url, WeiboParameters params, String httpMethod, RequestListener listener) {
		params.add("access_token", accessToken.getToken());
		AsyncWeiboRunner.request(url, params, httpMethod, listener);
	}
}

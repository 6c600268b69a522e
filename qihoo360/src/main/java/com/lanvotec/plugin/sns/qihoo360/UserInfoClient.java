/*
 * Fetches the profile fields for an access token from the 360 user endpoint and parses them into
 * UserInfo, keeping one fetch in flight.
 */
package com.lanvotec.plugin.sns.qihoo360;

import android.content.Context;

public class UserInfoClient {
	private static HttpTask currentTask;

	public static synchronized void fetchUserInfo(final Context context,String accessToken, String appKey,final UserInfoCallback listener) {
		String uri = "https://openapi.360.cn/user/me.json?access_token=" + accessToken + "&appkey=" + appKey + "&fields=id,name,avatar,sex,area,nick";

		// Cancelling the previous task makes its listener receive onFailure, so an earlier caller
		// is told its fetch ended.
		if (currentTask != null) {
			currentTask.cancel(true);
		}
		currentTask = new HttpTask(context);
		currentTask.startRequest(new TextCallback() {
			public void onResponse(String response) {
				UserInfo result = UserInfo.parseUserInfo(response,context);
				listener.onUserInfo(result);

				UserInfoClient.currentTask = null;
			}

			public void onFailure() {
				listener.onFailure();
				UserInfoClient.currentTask = null;
			}
		}, uri);
	}

}

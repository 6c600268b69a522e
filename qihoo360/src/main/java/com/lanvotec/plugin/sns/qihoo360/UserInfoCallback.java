/*
 * Receives the parsed UserInfo or a failed-request signal.
 */
package com.lanvotec.plugin.sns.qihoo360;

public interface UserInfoCallback {

	void onFailure();

	void onUserInfo(UserInfo userInfo);
	
}

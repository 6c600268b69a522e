package com.lanvotec.plugin.sns.qihoo360;

public abstract interface UserInfoCallback {

	public abstract void onFailure();

	public abstract void onUserInfo(UserInfo userInfo);
	
}

package com.lanvotec.plugin.sns.qihoo360;

public abstract interface TokenCallback {

	public abstract void onTokenInfo(TokenInfo tokenInfo);
	
}

package com.lanvotec.plugin.sns.qihoo360;

public abstract interface TextCallback {

	public abstract void onFailure();

	public abstract void onResponse(String paramString);
	
}

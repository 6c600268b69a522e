/*
 * Callback interface through which the Qihoo 360 code delivers a TokenInfo result.
 */
package com.lanvotec.plugin.sns.qihoo360;

public interface TokenCallback {

	void onTokenInfo(TokenInfo tokenInfo);
	
}

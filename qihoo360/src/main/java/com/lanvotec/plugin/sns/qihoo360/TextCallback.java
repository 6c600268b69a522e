/*
 * Callback for HttpTask results: the response text or a failure.
 */
package com.lanvotec.plugin.sns.qihoo360;

public interface TextCallback {

	void onFailure();

	void onResponse(String response);
	
}

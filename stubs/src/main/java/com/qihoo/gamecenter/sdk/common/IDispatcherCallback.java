// Stand-in for the Qihoo 360 SDK's callback interface (com.qihoo.gamecenter.sdk.common.IDispatcherCallback),
// which cannot be had here: the SDK answers its calls through it with a JSON text.
package com.qihoo.gamecenter.sdk.common;

public interface IDispatcherCallback {
	void onFinished(String data);
}

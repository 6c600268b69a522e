// Stand-in for the Tencent Open SDK's IUiListener (com.tencent.tauth.IUiListener), which cannot be
// had here: how the SDK answers a login, a share or an API call.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}

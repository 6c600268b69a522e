// Stand-in for the WeChat SDK's BaseReq (com.tencent.mm.sdk.modelbase.BaseReq), which cannot be had
// here: a request an app sends to the WeChat client.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
	public String transaction;
}

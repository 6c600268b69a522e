// Stand-in for the WeChat SDK's SendAuth (com.tencent.mm.sdk.modelmsg.SendAuth), which cannot be had
// here: a sign-in request and the WeChat client's answer, a code the app exchanges for a token.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {
	private SendAuth() {
	}

	public static class Req extends BaseReq {
		public String scope;
		public String state;
	}

	public static class Resp extends BaseResp {
		public String code;
		public String state;
	}
}

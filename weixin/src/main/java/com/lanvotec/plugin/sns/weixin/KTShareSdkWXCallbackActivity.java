/*
 * Base activity for WeChat callbacks: a show-message request goes to the listener that the last
 * share put in WXListenerHolder, and a get-message request is ignored.
 */
package com.lanvotec.plugin.sns.weixin;

import cn.sharesdk.wechat.utils.WXMediaMessage;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;

public abstract class KTShareSdkWXCallbackActivity extends WechatHandlerActivity {
    @Override
    public void onGetMessageFromWXReq(WXMediaMessage msg) {
        // do nothing.
    }
    
    @Override
    public void onShowMessageFromWXReq(WXMediaMessage msg) {
        if (WXListenerHolder.listener != null) {
            WXListenerHolder.listener.handleMessage(msg);
        }
    }
}

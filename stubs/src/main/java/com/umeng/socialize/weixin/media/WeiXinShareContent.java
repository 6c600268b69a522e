// Stand-in for the Umeng social SDK's WeChat chat share
// (com.umeng.socialize.weixin.media.WeiXinShareContent), which cannot be had here.
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;

public class WeiXinShareContent extends BaseShareContent {
}

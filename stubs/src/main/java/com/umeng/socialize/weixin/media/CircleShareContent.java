// Stand-in for the Umeng social SDK's WeChat Moments share
// (com.umeng.socialize.weixin.media.CircleShareContent), which cannot be had here.
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;

public class CircleShareContent extends BaseShareContent {
}

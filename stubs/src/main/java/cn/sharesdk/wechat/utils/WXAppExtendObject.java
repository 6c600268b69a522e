// Stand-in for ShareSDK's WXAppExtendObject (cn.sharesdk.wechat.utils.WXAppExtendObject), which
// cannot be had here: an app message's own data.
package cn.sharesdk.wechat.utils;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {
	public String extInfo;
}

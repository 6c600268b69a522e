// Stand-in for ShareSDK's WXMediaMessage (cn.sharesdk.wechat.utils.WXMediaMessage), which cannot be
// had here: a message WeChat hands to the app.
package cn.sharesdk.wechat.utils;

public class WXMediaMessage {
	public IMediaObject mediaObject;

	public interface IMediaObject {
	}
}

// Stand-in for the Umeng social SDK's share record (com.umeng.socialize.bean.SocializeEntity),
// which cannot be had here: what a share sent.
package com.umeng.socialize.bean;

public class SocializeEntity {
	private final String shareContent;

	public SocializeEntity(String shareContent) {
		this.shareContent = shareContent;
	}

	public String getShareContent() {
		return shareContent;
	}
}

// Stand-in for the Umeng social SDK's friend (com.umeng.socialize.bean.UMFriend), which cannot be
// had here: a friend's id on the platform and screen name.
package com.umeng.socialize.bean;

public class UMFriend {
	private final String usid;
	private final String name;

	public UMFriend(String usid, String name) {
		this.usid = usid;
		this.name = name;
	}

	public String getUsid() {
		return usid;
	}

	public String getName() {
		return name;
	}
}

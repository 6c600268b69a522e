// Stand-in for the Wandoujia SDK's user (com.wandoujia.sdk.plugin.paydef.User), which cannot be had
// here: the Wandoujia account a login gives, with its token.
package com.wandoujia.sdk.plugin.paydef;

public class User {
	private final long uid;
	private final String nick;
	private final String username;
	private final String token;

	public User(long uid, String nick, String username, String token) {
		this.uid = uid;
		this.nick = nick;
		this.username = username;
		this.token = token;
	}

	public long getUid() {
		return uid;
	}

	public String getNick() {
		return nick;
	}

	public String getUsername() {
		return username;
	}

	public String getToken() {
		return token;
	}

	@Override
	public String toString() {
		return "User{uid=" + uid + ", nick=" + nick + ", username=" + username + "}";
	}
}

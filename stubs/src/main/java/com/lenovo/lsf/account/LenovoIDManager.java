// Stand-in for the Lenovo ID account manager (com.lenovo.lsf.account.LenovoIDManager), which cannot
// be had here: it answers from the Lenovo users of standin.Accounts.
package com.lenovo.lsf.account;

import android.accounts.Account;
import android.content.Context;

import org.json.JSONObject;

import standin.Accounts;

public class LenovoIDManager {
	private LenovoIDManager() {
	}

	public static LenovoIDManager get(Context context) {
		return new LenovoIDManager();
	}

	/** The Lenovo account signed in on the device, or none. */
	public Account[] getAccounts() {
		JSONObject user = Accounts.signedIn("lenovo");
		if (user == null) {
			return new Account[0];
		}
		return new Account[]{new Account(user.optString("name"), "com.lenovo.lsf")};
	}

	/** The id of the user the token was issued for, or null for a token never issued. */
	public String getUserId(String token, String realmToken) {
		return Accounts.holder("lenovo", "token", token);
	}
}

/*
 * Turns a Qihoo 360 user JSON reply into a UserInfo, then into the shared KTSNSUser form.
 * parseUserInfo stores the application context in a static field, which toSnsUser later uses to
 * compare sex against localized strings. A UserInfo is therefore only converted after some
 * parseUserInfo call.
 */
package com.lanvotec.plugin.sns.qihoo360;

import android.content.Context;
import android.text.TextUtils;

import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.qihoo360.res.R;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
	private String userId,name,avatar,sex,area,nick;
	/**
	 * Shared by all instances and replaced on every parse; toSnsUser throws if no parse has run.
	 */
	private static Context context;
	public static UserInfo parseUserInfo(String json,Context ctx) {
		context=ctx.getApplicationContext();
		UserInfo ret = null;
		if (!TextUtils.isEmpty(json)) {
			try {
				JSONObject jsonObj = new JSONObject(json);
				// This is a text search of the raw reply, so "id" or "name" anywhere passes it. If
				// "id", "name" or "avatar" is then missing, getString throws, the catch logs it
				// and null is returned.
				if ((json.indexOf("id") != -1) && (json.indexOf("name") != -1)) {
					String userId = jsonObj.getString("id");
					String name = jsonObj.getString("name");
					String avatar = jsonObj.getString("avatar");
					ret = new UserInfo();
					ret.setUserId(userId);
					ret.setName(name);
					ret.setAvatar(avatar);
					
					if(jsonObj.has("sex")){
						ret.setSex(jsonObj.getString("sex"));
					}
					if(jsonObj.has("area")){
						ret.setArea(jsonObj.getString("area"));
					}
					if(jsonObj.has("nick")){
						ret.setNick(jsonObj.getString("nick"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public void setSex(String sex) {
		this.sex = sex;
	}
	public void setArea(String area) {
		this.area = area;
	}
	
	public void setNick(String nick) {
		this.nick = nick;
	}
	
	public KTSNSUser toSnsUser(String snsId){
		KTSNSUser user=new KTSNSUser();
		user.setAvatarUrl(avatar);
		user.setLargeAvatarUrl(avatar);
		user.setUserId(userId);
		user.setCity(area);
		// Uses the nickname when the reply had "nick", and falls back to name otherwise.
		user.setNickname((nick==null)?name:nick);
		user.setScreenName(name);
		// 0 unknown, 1 male, 2 female
		int gender=0;
		// Sex counts only when it exactly matches the localized male or female string; any other
		// or missing value stays 0.
		if(context.getString(R.string.male).equals(sex)){
			gender=1;
		}else if(context.getString(R.string.female).equals(sex)){
			gender=2;
		}
		user.setGender(gender);
		user.setSnsType(snsId);
		return user;
	}
	
}

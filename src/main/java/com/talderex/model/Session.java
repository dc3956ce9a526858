/*
 * Keeps one login session in a private SharedPreferences file. save copies the user id and tokens
 * from a JSON response and stamps the current time, get rebuilds a Session from the stored values,
 * and clear wipes them.
 */
package com.talderex.model;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class Session {
	public final long userId;
	public final String accessToken;
	public final String refreshToken;
	public final long expiresIn;
	public final long create;
	
	public static Session get(Context context) {
		SharedPreferences pref = 
				context.getSharedPreferences("douban_session", 
						Context.MODE_PRIVATE);
		long userId = pref.getLong("douban_user_id", 0);
		// A missing or non-positive user id means there is no session, so get returns null.
		if (userId > 0)
			return new Session(userId, 
					pref.getString("access_token", ""), 
					pref.getString("refresh_token", ""), 
					pref.getLong("expires_in", 0), 
					pref.getLong("create", 0));
		else
			return null;
	}
	
	private Session(long userId, String accessToken, String refreshToken, 
			long expiresIn, long create) {
		this.userId = userId;
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.expiresIn = expiresIn;
		this.create = create;
	}

	public boolean isExpired() {
		long now = System.currentTimeMillis() / 1000;
		// Both times are in seconds: a session created at 1000 with expiresIn 3600 counts as
		// expired once now exceeds 4600.
		return create + expiresIn < now;
	}
	
	public static void save(Context context, JSONObject json) {
		SharedPreferences pref = 
				context.getSharedPreferences("douban_session", 
						Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong("douban_user_id", json.optLong("douban_user_id", 0));
		editor.putString("access_token", json.optString("access_token", ""));
		editor.putString("refresh_token", json.optString("refresh_token", ""));
		editor.putLong("expires_in", json.optLong("expires_in", 0));
		// The creation time is the save time in seconds, not a value taken from the response.
		editor.putLong("create", System.currentTimeMillis() / 1000);
		editor.commit();
	}
	
	public static void clear(Context context) {
		SharedPreferences pref = 
				context.getSharedPreferences("douban_session", 
						Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear().commit();
	}

	@Override
	public String toString() {
		return "[Session user=" + userId + ", " +
		"access=" + accessToken + ", " +
		"refresh=" + refreshToken + "]";
	}
}

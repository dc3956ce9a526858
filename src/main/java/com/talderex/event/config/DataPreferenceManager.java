/*
 * Wraps one private shared preferences file named prefs for typed string, int and boolean values,
 * and reads tokens and the user id from Session. The single instance is made by
 * getInstance(Context); the no-argument getInstance returns null until then.
 */
package com.talderex.event.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.talderex.event.model.DouUserEntry;
import com.talderex.model.Session;

import org.json.JSONException;
import org.json.JSONObject;

public class DataPreferenceManager {

	public static DataPreferenceManager instance = null;
	
	SharedPreferences pref;
	public Context context;

	public static DataPreferenceManager getInstance(Context ctx) {
		if (instance == null) {
			// Only the first context is kept; contexts passed on later calls are ignored.
			instance = new DataPreferenceManager(ctx);
		}
		return instance;
	}

	public static DataPreferenceManager getInstance() {
		return instance;
	}

	public DataPreferenceManager(Context ctx) {
		this.context = ctx;
		pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
	}
	
	public void savePerference(String key, String val){
		// commit writes synchronously before returning.
		pref.edit().putString(key, val).commit();
	}
	
	public void savePerference(String key, int val){
		pref.edit().putInt(key, val).commit();
	}
	
	public void savePerference(String key, boolean val){
		pref.edit().putBoolean(key, val).commit();
	}
	
	public String loadPrefenence(String key){
		// A missing key gives null here, false for booleans, and 0 or the given default for ints.
		return pref.getString(key, null);
	}
	
	public boolean loadBooleanPreference(String key){
		return pref.getBoolean(key, false);
	}
	
	public int loadIntPreference(String key){
		return loadIntPreference(key, 0);
	}
	public int loadIntPreference(String key, int defaultValue){
		return pref.getInt(key, defaultValue);
	}
	
	public String loadToken(){
		Session session = Session.get(context);
		return session!=null?session.accessToken:null;
	}
	
	public String loadRefreshTokem(){
		Session session = Session.get(context);
		return session!=null?session.refreshToken:null;
	}
	
	public String loadUserId(){
		Session session = Session.get(context);
		return session!=null?String.valueOf(session.userId):null;
	}
	
	public boolean isLogined(){
		// Signed in here means Session holds an access token, unlike AppDataManager.isLogined,
		// which checks for a user object.
		return loadToken()!=null;
	}

	public DouUserEntry loadUser() {
		DouUserEntry ret = null;
		String strJson = loadPrefenence("k_uuuusser");
		if(strJson!=null){
			try {
				JSONObject obj = new JSONObject(strJson);
				// Malformed JSON leaves the result null, but if onParser throws after this line,
				// the partly filled object is returned.
				ret = new DouUserEntry();
				ret.onParser(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
}

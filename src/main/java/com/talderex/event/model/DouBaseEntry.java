/*
 * Base for JSON-backed model entries: the JSONObject constructor runs the subclass's onParser
 * first and then stores the object's string form, while an optional map holds extra key/value
 * pairs added by callers.
 */
package com.talderex.event.model;

import java.util.Hashtable;

import org.json.JSONObject;

public abstract class DouBaseEntry {

	private Hashtable<String, String> mAdditions;

	private String jsonStr;

	public DouBaseEntry() {

	}

	public DouBaseEntry(JSONObject obj) {
		onParser(obj);
		jsonStr = obj.toString();
	}

	public void addAddition(String key, String val) {
		if (mAdditions == null) {
			mAdditions = new Hashtable<String, String>();
		}
		mAdditions.put(key, val);
	}

	public String getAddition(String key) {
		// Returns null when no addition was ever stored or the key is absent.
		return mAdditions != null && mAdditions.containsKey(key) ? mAdditions
				.get(key) : null;
	}

	public abstract void onParser(JSONObject obj);

	public String getJsonStr() {
		return jsonStr;
	}

	public void setJsonStr(String jsonStr) {
		this.jsonStr = jsonStr;
	}

}

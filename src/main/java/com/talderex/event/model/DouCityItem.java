/*
 * Holds a city's id and name, set directly or by onParser from a JSON entry whose db:uid supplies
 * the id and db:attribute the name.
 */
package com.talderex.event.model;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 城市item model类
 */
public class DouCityItem extends DouBaseEntry implements DouEntryParserListener,
		Serializable {
	private static final long serialVersionUID = 1L;
	
	private String cityId; //城市id
	private String name; //城市名称

	public DouCityItem() {
	}

	public DouCityItem(JSONObject jsonObj) {
		super(jsonObj);
	}

	public DouCityItem(String cityId, String name) {
		this.cityId = cityId;
		this.name = name;
	}

	public String getCityName() {
		return name;
	}

	public void setCityName(String cityName) {
		this.name = cityName;
	}

	public String getCityId() {
		return cityId;
	}

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	@Override
	public void onParser(JSONObject obj) {
		try {
			cityId = obj.getJSONObject("db:uid").optString("$t");
			// The attribute may be a single object, whose $t is the name, or an array, where only
			// an element whose @name is name supplies it; any other type leaves name unset.
			Object ob = obj.get("db:attribute");
			if (ob instanceof JSONObject) {
				name = obj.getJSONObject("db:attribute").optString("$t");
			} else if (ob instanceof JSONArray) {
				JSONArray tmpArray = obj.getJSONArray("db:attribute");
				for (int i = 0; i < tmpArray.length(); i++) {
					JSONObject tempJson = tmpArray.getJSONObject(i);
					String attr = tempJson.getString("@name");
					if (attr != null && attr.equals("name")) {
						name = tempJson.optString("$t");
					}
				}
			}

		} catch (JSONException e) {
			// A missing db:uid or db:attribute, or an array element without @name, stops parsing
			// here and keeps whatever was set so far.
			e.printStackTrace();
		}
	}

}

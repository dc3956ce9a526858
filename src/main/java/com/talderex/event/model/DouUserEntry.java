/*
 * Models a user read from a JSON entry: onParser takes the title, the icon and self links, the
 * content, an id trimmed to its last path segment, and a db:location turned into a DouCityItem.
 */
package com.talderex.event.model;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 豆瓣活动用户model类
 */
public class DouUserEntry extends DouBaseEntry implements DouEntryParserListener,Serializable {

	private static final long serialVersionUID = 1L;

	private String userid;// 用户id
	private String title; // 用户名称
	private String content;// 个人简介
	private String pageUrl; // 用户主页
	private String homepage; // 用户个人网站
	private String averatorImageUrl; // 用户头像

	private DouCityItem cityLocation;// 用户所在城市信息

	public DouUserEntry() {
	}

	public DouUserEntry(JSONObject jsonObj) {
		super(jsonObj);
	}

	public DouCityItem getCityLocation() {
		return cityLocation;
	}

	public void setCityLocation(DouCityItem cityLocation) {
		this.cityLocation = cityLocation;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPageUrl() {
		return pageUrl;
	}

	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}

	public String getHomepage() {
		return homepage;
	}

	public void setHomepage(String homepage) {
		this.homepage = homepage;
	}

	public String getAveratorImageUrl() {
		return averatorImageUrl;
	}

	public void setAveratorImageUrl(String averatorImageUrl) {
		this.averatorImageUrl = averatorImageUrl;
	}

	@Override
	public void onParser(JSONObject obj) {

		// Any exception, including a null returned by optJSONObject for a missing key, ends
		// parsing silently, so fields after the failing step keep their prior values.
		try {
			title = obj.optJSONObject("title").getString("$t");

			JSONArray tmpArray = obj.getJSONArray("link");

			for (int j = 0; j < tmpArray.length(); j++) {
				JSONObject tmpJson = tmpArray.optJSONObject(j);
				String attr = tmpJson.getString("@rel");
				if (attr.equals("icon")) {
					// A later link with the same rel replaces an earlier one.
					averatorImageUrl = tmpJson.getString("@href");
				} else if (attr.equals("self")) {
					homepage = tmpJson.getString("@href");
				}
			}

			content = obj.optJSONObject("content").getString("$t");

			String tmpStr = obj.optJSONObject("id").getString("$t");
			// For an id like a/b/123, lastIndexOf finds the final slash and userid becomes 123;
			// with no slash userid is left unchanged.
			int lastIndex = tmpStr.lastIndexOf("/");
			if (lastIndex >= 0)
				userid = tmpStr.substring(lastIndex + 1);

			JSONObject tmpJson = obj.optJSONObject("db:location");
			// The city object is assigned before its fields are read, so a location missing @id,
			// or missing db:location entirely, leaves an empty DouCityItem, and one missing $t
			// leaves it with only an id.
			cityLocation = new DouCityItem();
			cityLocation.setCityId(tmpJson.getString("@id"));
			cityLocation.setCityName(tmpJson.getString("$t"));

		} catch (Exception e) {
		}

	}

}

package com.talderex.event.model;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动相册照片 model类
 */
public class DouPhotoEntry extends DouBaseEntry implements
		DouEntryParserListener, Serializable {

	private static final long serialVersionUID = 1L;

	private String content; // 照片描述
	private String imageUrl; // 照片大图链接
	private String thumbUrl; // 照片缩略图链接

	public DouPhotoEntry(JSONObject obj) {
		super(obj);
	}

	/**
	 * 获取照片描述
	 * @return
	 */
	public String getContent() {
		return content;
	}

	/**
	 * 获取照片大图链接
	 * @return
	 */
	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * 获取照片缩略图链接
	 * @return
	 */
	public String getThumbUrl() {
		return thumbUrl;
	}

	@Override
	public void onParser(JSONObject obj) {
		try {
			// A photo may have no caption; then content is "".
			JSONObject tempJson = obj.optJSONObject("content");
			// optString gives "" when "$t" is missing, so content is never null once this line has
			// run.
			content = tempJson != null ? tempJson.optString("$t") : "";

			// "image" is the large picture, "thumb" the small one; other rels are ignored.
			JSONArray tmpArray = obj.getJSONArray("link");
			for (int j = 0; j < tmpArray.length(); j++) {
				tempJson = tmpArray.getJSONObject(j);
				String attr = tempJson.getString("@rel");
				// When a rel appears more than once, its last entry wins.
				if (attr.equals("image"))
					imageUrl = tempJson.getString("@href");
				else if (attr.equals("thumb"))
					thumbUrl = tempJson.getString("@href");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}

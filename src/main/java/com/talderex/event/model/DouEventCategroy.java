/*
 * Maps a JSON category entry to English and Chinese names, either by matching its @term against
 * the category list held by AppDataManager or by reading title and a cname attribute.
 */
package com.talderex.event.model;

import com.talderex.event.config.AppDataManager;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动分类model类
 */
public class DouEventCategroy extends DouBaseEntry implements
		DouEntryParserListener, Serializable {

	private static final long serialVersionUID = 1L;

	public String cnName;
	public String enName;

	@Override
	public void onParser(JSONObject obj) {
		try {
			if (obj.optString("@term") != null
					&& !obj.optString("@term").equals("")) {
				enName = obj.getString("@term");
				AppDataManager pManager = AppDataManager.getInstance();
				if (pManager != null) {
					ArrayList<DouEventCategroy> array = pManager
							.getCategoryList();
					// A null list counts as empty, leaving enName as the raw term and cnName
					// unset. Each entry whose enName occurs inside the term overwrites both names,
					// so when several entries match, the last in list order wins.
					int i = array != null ? array.size() : 0;
					for (int j = 0; j < i; j++) {
						DouEventCategroy tmpCat = array.get(j);
						if (enName.indexOf(tmpCat.enName) >= 0) {
							enName = tmpCat.enName;
							cnName = tmpCat.cnName;
						}
					}
				}
			} else {
				JSONObject tmp = obj.optJSONObject("title");
				if (tmp != null) {
					enName = tmp.getString("$t");
				}
				// Without a db:attribute array this throws, so the cname search is skipped and
				// only enName may be set.
				JSONArray jArray = obj.getJSONArray("db:attribute");
				for (int i = 0; i < jArray.length(); i++) {
					tmp = jArray.optJSONObject(i);
					if (tmp != null) {
						String tmpStr = tmp.getString("@name");
						if (tmpStr != null && tmpStr.equals("cname"))
							cnName = tmp.getString("$t");
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}

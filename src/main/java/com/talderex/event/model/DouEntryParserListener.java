package com.talderex.event.model;

import org.json.JSONObject;

/**
 * 解析json数据的接口
 *
 */
public interface DouEntryParserListener {
	
	/**
	 * 解析json对象
	 * 
	 * @param obj
	 *            JSONObject对象
	 */
	public void onParser(JSONObject obj);
}

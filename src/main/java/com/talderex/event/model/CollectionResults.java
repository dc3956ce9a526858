package com.talderex.event.model;

import java.util.ArrayList;

/**
 * One page of a collection reply: the entries parsed from it, the raw JSON text, the start index
 * of the following page and the total the server reports.
 */
public class CollectionResults<T> {

	private final String jsonStr;
	private final ArrayList<T> array;
	private final int nextStart;
	private final int total;

	/**
	 * The list is stored and returned as given, not copied, so changing it changes this result.
	 */
	public CollectionResults(String jsonStr, ArrayList<T> array, int nextStart, int total) {
		this.jsonStr = jsonStr;
		this.array = array;
		this.nextStart = nextStart;
		this.total = total;
	}

	public ArrayList<T> getArray() {
		return array;
	}

	public String getJsonStr() {
		return jsonStr;
	}

	/**
	 * The start index to ask for when fetching the following page.
	 */
	public int getNextStart() {
		return nextStart;
	}

	public int getTotal() {
		return total;
	}
}

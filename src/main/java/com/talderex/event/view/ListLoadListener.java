/*
 * Lets a list create its load-more view and trigger fetching more results.
 */
package com.talderex.event.view;

import android.view.View;

public interface ListLoadListener {
	public View makeLoadMoreView();
	public void loadMoreResult();
}

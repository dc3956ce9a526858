package com.talderex.event.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Poster image of a hot event page (event_poster); HotEventView fills it with the rounded poster
 * bitmap.
 */
public class HotImageView extends ImageView {

	/**
	 * The only constructor takes attributes, so the view is made by inflating a layout.
	 */
	public HotImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

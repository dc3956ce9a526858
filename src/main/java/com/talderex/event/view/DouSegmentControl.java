/*
 * Horizontal row of tappable text segments that tracks one selected index and repaints segment
 * backgrounds to show it. setSegmentItems builds one TextView per item, tagged with its index as a
 * string, then calls updateView, which reads those children back by position. A click maps the tag
 * to selectedIndex, notifies the single listener and repaints; tapping the segment that is already
 * selected returns early without notifying.
 */
package com.talderex.event.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talderex.event.R;

public class DouSegmentControl extends LinearLayout implements OnClickListener {

	/**
	 * Set to 0 by init, so the first segment shows as selected before any click.
	 */
	protected int selectedIndex;
	protected String[] segmentItems;
	
	public DouSegmentControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		init();
	}

	public DouSegmentControl(Context context) {
		this(context, null);
	}

	public void init() {
		selectedIndex = 0;
	}

	/**
	 * Children are appended without clearing earlier ones, and updateView treats child i as item
	 * i; items must be non-null.
	 */
	public void setSegmentItems(String[] items) {
		this.segmentItems = items;
		final int nCount = items.length;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		for (int i=0; i<nCount; i++) {
			TextView tv = new TextView(getContext());
			tv.setText("    " + items[i] + "    ");
			tv.setGravity(Gravity.CENTER);
			// The index as a string, e.g. "1", which onClick compares against.
			tv.setTag("" + i);
			tv.setTextColor(0xffffffff);
			tv.setOnClickListener(this);
			addView(tv, params);
		}

		updateView();
	}

	public void updateView() {
		final int nCount = segmentItems.length;

		for (int i=0; i<nCount; i++) {
			TextView tv = (TextView)(getChildAt(i));
			// Only the first and last positions get the end backgrounds: with two items, index 0
			// uses the _l pair and index 1 the _r pair.
			if (i == 0) {
				if (selectedIndex == i) {
					tv.setBackgroundResource(R.drawable.btn_nav_my_activated_l);
				} else {
					tv.setBackgroundResource(R.drawable.btn_nav_my_default_l);
				}
			} else if (i ==nCount-1) {
				if (selectedIndex == i) {
					tv.setBackgroundResource(R.drawable.btn_nav_my_activated_r);
				} else {
					tv.setBackgroundResource(R.drawable.btn_nav_my_default_r);
				}
			}
		}
	}


	@Override
	public void onClick(View v) {
		if (v.getTag().equals("0")) {
			if (selectedIndex == 0) {
				return;
			} else {
				selectedIndex = 0;
			}
		} else if (v.getTag().equals("1")) {
			if (selectedIndex == 1) {
				return;
			} else {
				selectedIndex = 1;
			}
		}
		// The listener receives the new index before the backgrounds are repainted.
		if (listener != null) {
			listener.onSegmentItemClicked(this, selectedIndex);
		}
		updateView();
	}
	
    public OnSegmentItemClickListener listener;
    
    /**
     * 分段控件选项点击处理接口
     */
    public interface OnSegmentItemClickListener {

        /**
         * When the segment item clicked
         * @param segmentControl the view
         * @param index index of the selected segment item
         */
        public void onSegmentItemClicked(DouSegmentControl segmentControl, int index);
    }        

    /**
     * 添加分段控件点击项的监听器
     * @param l 监听器
     */
    public void addOnSegmentItemClickListener(OnSegmentItemClickListener l) {
    	listener = l;
    }

    /**
     * 清除分段控件点击项的监听器
     */
    public void removeOnSegmentItemClickListener() {
    	listener = null;
    }
}

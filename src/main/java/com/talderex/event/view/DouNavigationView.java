package com.talderex.event.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talderex.event.R;

/**
 * Top bar of a screen: a left and a right item container from the navigation layout and a
 * centred title, either plain text or a view of the caller's. The bar draws no background of its
 * own; the screen's layout gives it one.
 */
public class DouNavigationView extends RelativeLayout {

	protected LinearLayout leftNavItem;
	protected LinearLayout rightNavItem;
	protected TextView titleText;
	protected View titleView;
	protected DouNavigationOnClickListener navigationListener;

	public DouNavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void init() {
		// Inflating with this as root makes the layout's views children of the bar, so the item
		// containers are found in it.
		LayoutInflater.from(getContext()).inflate(R.layout.navigation, this);
		leftNavItem = (LinearLayout) findViewById(R.id.leftnavitem);
		rightNavItem = (LinearLayout) findViewById(R.id.righnavitem);

		titleText = new TextView(getContext());
		titleText.setTextColor(Color.WHITE);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		titleText.setSingleLine(true);
		// titleView is still null here, so nothing is removed and the text title becomes the first
		// title view.
		setTitleView(titleText);

		// Taps land on the containers, since the item views put into them are not clickable.
		leftNavItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (navigationListener != null)
					navigationListener.onLeftNavigationClicked(DouNavigationView.this);
			}
		});
		rightNavItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (navigationListener != null)
					navigationListener.onRightNavigationClicked(DouNavigationView.this);
			}
		});
	}

	public void setTitle(String title) {
		// Once setTitleView has put in another view, this changes only the detached text view and
		// nothing on screen.
		titleText.setText(title);
	}

	/**
	 * Replaces the current title (the text title at first) with view, centred in the bar.
	 */
	public void setTitleView(View view) {
		// The previous title is taken out, so only one view sits in the centre.
		if (titleView != null)
			removeView(titleView);
		titleView = view;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(view, params);
	}

	public void setLeftNavItem(View view) {
		// Each container holds one item; a new item replaces the earlier one.
		leftNavItem.removeAllViews();
		leftNavItem.addView(view);
	}

	public void setRightNavItem(View view) {
		rightNavItem.removeAllViews();
		rightNavItem.addView(view);
	}

	public void addNavigationOnClickListener(DouNavigationOnClickListener listener) {
		// One listener only. With null, taps on the containers do nothing.
		navigationListener = listener;
	}
}

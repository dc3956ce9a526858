package com.talderex.event.view;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talderex.event.R;
import com.talderex.event.model.DouEventEntry;
import com.sydedex.mapapi.ItemizedOverlay;
import com.sydedex.mapapi.MapView;
import com.sydedex.mapapi.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Map markers for events (or the user's location). Tapping a marker opens a balloon with the
 * item's title and snippet above it; the balloon's close button hides it. The map holds one
 * balloon, shared by all overlays of this kind.
 */
public class EventItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	private final MapView mapView;
	private final List<OverlayItem> items = new ArrayList<OverlayItem>();
	/** The events behind the items. */
	private List<DouEventEntry> events;
	/** Pixels between the item's point and the bottom of the balloon. */
	private int balloonBottomOffset;

	/**
	 * @param defaultMarker drawn for items without their own marker, centred on the point
	 *            horizontally with its bottom edge on it
	 */
	public EventItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(boundCenterBottom(defaultMarker));
		this.mapView = mapView;
		// Until told otherwise the balloon sits just above the default marker.
		balloonBottomOffset = defaultMarker.getIntrinsicHeight();
		// populate runs after every change to items, since the overlay reads them through size and
		// createItem. Here the list is empty and size is 0.
		populate();
	}

	public void setEvents(List<DouEventEntry> events) {
		this.events = events;
	}

	public void addOverlay(OverlayItem item) {
		items.add(item);
		populate();
	}

	public void setBalloonBottomOffset(int pixels) {
		balloonBottomOffset = pixels;
	}

	@Override
	protected OverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	protected boolean onTap(int index) {
		OverlayItem item = items.get(index);
		// The balloon is found by id in the map, so one view serves every tap and every overlay;
		// it is inflated and added only when none exists.
		View balloon = mapView.findViewById(R.id.balloon_main_layout);
		if (balloon == null) {
			balloon = LayoutInflater.from(mapView.getContext()).inflate(R.layout.balloon_overlay, mapView, false);
			final View shown = balloon;
			// Close only hides the balloon. It stays in the map for the next tap.
			balloon.findViewById(R.id.close_img_button).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					shown.setVisibility(View.GONE);
				}
			});
			mapView.addView(balloon);
		}
		((TextView) balloon.findViewById(R.id.balloon_item_title)).setText(item.getTitle());
		TextView snippet = (TextView) balloon.findViewById(R.id.balloon_item_snippet);
		snippet.setText(item.getSnippet());
		// TextUtils.isEmpty covers null too; an empty snippet hides its line instead of leaving a
		// blank row.
		snippet.setVisibility(TextUtils.isEmpty(item.getSnippet()) ? View.GONE : View.VISIBLE);
		// New layout params on every tap anchor the balloon to this item's point, raised by
		// balloonBottomOffset.
		balloon.setLayoutParams(new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint(), balloonBottomOffset));
		balloon.setVisibility(View.VISIBLE);
		// true reports the tap as handled.
		return true;
	}
}

/*
 * Fragment that shows one event as a poster page, chosen by its position in the hosting
 * HotEventActivity's eventDataArray. newInstance stores the position in the arguments bundle,
 * onCreate reads it back, and onCreateView inflates the poster layout and hands it to init. init
 * fills the layout only when the activity already holds events; otherwise it asks the activity to
 * load data and leaves the layout unfilled. The host must be a HotEventActivity, because every
 * lookup casts getActivity() to it.
 */
package com.talderex.event.view;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talderex.event.R;
import com.talderex.event.app.HotEventActivity;
import com.talderex.event.model.DouEventEntry;
import com.talderex.event.utils.Tool;

import natalya.net.AsyncImageLoader;

public class HotEventView extends Fragment {
	
	/**
	 * Index into the activity's eventDataArray, read from the arguments in onCreate.
	 */
	private int position = 0;
	public HotEventView() {position = 0;}
	/**
	 * The position goes into the arguments Bundle, which Android restores when it re-creates the
	 * fragment, while a plain field would be reset.
	 */
	public static HotEventView newInstance(int num) {
		HotEventView f = new HotEventView();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("position", num);
		f.setArguments(args);

		return f;
	}
	
	/**
	 * Holds the poster's child views, found once in init and stored as the root view's tag; the
	 * image attacher keeps using it after init returns.
	 */
	public class PageViewHolder {
		public TextView posterEventCategroyTextView;
		public TextView posterEventTitleTextView;
		public HotImageView posterEventImageView;
		public TextView posterEventAddressTextView;
		public TextView posterEventDateTextView;
		public TextView posterEventInterestTextView;
		public TextView posterEventJoinTextView;
		public TextView posterEventStatusTextView;
		public ImageView posterEventStatusImageView;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing arguments, as with the bare constructor, fall back to page 0.
        position = getArguments() != null ? getArguments().getInt("position") : 0;
    }
	
	@Override  
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		HotEventActivity act = (HotEventActivity)getActivity();
		Log.i("HotEventFragment","onCreateView act="+act+", .size()="+act.eventDataArray.size()+" obj="+act.eventDataArray);
		
		// Inflated with no parent, so it is not attached to container here; the fragment framework
		// adds the returned view.
		ViewGroup rootView=(ViewGroup) inflater.inflate(R.layout.event_poster, null);

		init(rootView);
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.i("HotEventFragment","onResume act=");

	}
	
	private void init(ViewGroup rootView) {
		HotEventActivity act = (HotEventActivity)getActivity();
		Log.i("HotEventFragment","init act="+act+", .size()="+act.eventDataArray.size()+" obj="+act.eventDataArray);
		
		
		// With no events yet, the page stays an empty layout after loadData is triggered.
		if (act.eventDataArray.size()==0) {
			act.loadData();
		} else {
			final PageViewHolder pageViewHolder = new PageViewHolder();
			rootView.setTag(pageViewHolder);
			pageViewHolder.posterEventCategroyTextView = (TextView) rootView.findViewById(R.id.poster_categroy);
			pageViewHolder.posterEventTitleTextView = (TextView) rootView.findViewById(R.id.poster_title);
			pageViewHolder.posterEventImageView = (HotImageView) rootView.findViewById(R.id.poster_image);
			pageViewHolder.posterEventAddressTextView = (TextView) rootView.findViewById(R.id.poster_address_text);
			pageViewHolder.posterEventDateTextView = (TextView) rootView.findViewById(R.id.poster_date_text);
			pageViewHolder.posterEventInterestTextView = (TextView) rootView.findViewById(R.id.poster_event_interest);
			pageViewHolder.posterEventJoinTextView = (TextView) rootView.findViewById(R.id.poster_event_join);
			pageViewHolder.posterEventStatusTextView = (TextView) rootView.findViewById(R.id.event_poster_status_textlabel);
			pageViewHolder.posterEventStatusImageView = (ImageView) rootView.findViewById(R.id.eventstautsimage);
			
			// position must be below eventDataArray.size(), or get throws.
			DouEventEntry e = act.eventDataArray.get(position);
			pageViewHolder.posterEventCategroyTextView.setText(e.getEventCategroy().cnName);
			pageViewHolder.posterEventTitleTextView.setText(e.getEventTitle());
			pageViewHolder.posterEventAddressTextView.setText(e.getEventAddress());
			pageViewHolder.posterEventDateTextView.setText(Tool.getTimeNoSecond(e.getEventStartTime(), e.getEventEndTime()));
			
			// The count follows the title after three spaces; with an 8-character title and 12
			// wishers the string is 13 characters long and "12" starts at index 11, so the spans
			// cover 11 to 13.
			String lsStr = act.getString(R.string.interest_title)+"   "+e.getEventWishers();
			SpannableStringBuilder ssb = new SpannableStringBuilder(lsStr);
			int lnIdx = lsStr.indexOf(String.valueOf(e.getEventWishers()));
			// A positive index means the count was found after the title; only the count then
			// turns orange, 16dp and bold.
			if (lnIdx>0) {
	        	ssb.setSpan(new ForegroundColorSpan(0xFFDD603A),lnIdx, lnIdx+String.valueOf(e.getEventWishers()).length(),//设置指定位置文字的颜色
	        	        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        	ssb.setSpan(new AbsoluteSizeSpan(16,true), lnIdx, lnIdx+String.valueOf(e.getEventWishers()).length(),
	        			Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        	ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), lnIdx, lnIdx+String.valueOf(e.getEventWishers()).length(),
	        			Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
			pageViewHolder.posterEventInterestTextView.setText(ssb);
			// The participant count uses the same layout and styling as the wish count above.
			String lsStr2 = act.getString(R.string.join_title)+"   "+e.getEventParticipants();
			SpannableStringBuilder ssb2 = new SpannableStringBuilder(lsStr2);
			int lnIdx2 = lsStr2.indexOf(String.valueOf(e.getEventParticipants()));
			if (lnIdx2>0) {
	        	ssb2.setSpan(new ForegroundColorSpan(0xFFDD603A),lnIdx2, lnIdx2+String.valueOf(e.getEventParticipants()).length(),//设置指定位置文字的颜色
	        	        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        	ssb2.setSpan(new AbsoluteSizeSpan(16,true), lnIdx2, lnIdx2+String.valueOf(e.getEventParticipants()).length(),
	        			Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        	ssb2.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), lnIdx2, lnIdx2+String.valueOf(e.getEventParticipants()).length(),
	        			Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
			pageViewHolder.posterEventJoinTextView.setText(ssb2);
			
			// A rounded placeholder is shown first, so the page has an image while the remote one
			// downloads.
			Bitmap defaultImage = Tool.getRoundedCornerBitmap(act, R.drawable.p3, 8.0f, 8.0f, 0, 0);
			if (defaultImage!=null)
				pageViewHolder.posterEventImageView.setImageBitmap(defaultImage);
			AsyncImageLoader.loadImage(act, e.getEventLMobileImageUrl(),
					new AsyncImageLoader.ImageAttacher() {
				@Override
				public Bitmap prepare(Bitmap bm) {
					if(bm != null)
						return Tool.getRoundedCornerBitmap(new BitmapDrawable(bm), 8.0f, 8.0f, 0, 0);
					else 
						return null;
				}

				@Override
				public void attach(Bitmap bm) {
					// A null result leaves the placeholder in place.
					if(bm != null)
						pageViewHolder.posterEventImageView.setImageBitmap(bm);
				}
			});
			// The status text comes from the start and end times, separate from the user's own
			// stamp below.
			pageViewHolder.posterEventStatusTextView.setText(Tool.getEventStatus(e.getEventStartTime(), e.getEventEndTime()));
			String strStatus = e.getEventStatus();
			// The user's relation to the event picks the stamp: "wish" and "participate" each have
			// their own image, any other non-null value shows the check-in stamp, and null clears
			// the image.
			if (strStatus!=null) {
				if (strStatus.equals("wish")) {
					pageViewHolder.posterEventStatusImageView.setImageResource(R.drawable.stamp_like);
				} else if (strStatus.equals("participate")){
					pageViewHolder.posterEventStatusImageView.setImageResource(R.drawable.stamp_join);
				} else {
					pageViewHolder.posterEventStatusImageView.setImageResource(R.drawable.stamp_checkin);
				}
			} else {
				pageViewHolder.posterEventStatusImageView.setImageDrawable(null);
			}
			
			OnClickListener ocl = new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The activity is fetched at click time; gotoEventDetail takes no argument, so
					// which event opens is up to the activity.
					HotEventActivity mainActivity = (HotEventActivity)HotEventView.this.getActivity();
					mainActivity.gotoEventDetail();
				}
				
			};
			
			rootView.findViewById(R.id.view_event).setOnClickListener(ocl);
		}
	}
}

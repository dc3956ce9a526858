/*
 * Shows a pull-to-refresh, paged list of events fetched for the session's user, where each row can
 * drop the event or pick a date to participate. setupViews wires the list, nav bar, error view and
 * pull frame, then fills arrayList from AppDataManager's cache. loadData calls getExpiredEvents
 * off the main thread and posts the result's JSON string as MSG_UPDATE_LIST, or message 100 on
 * failure, to onHandleMessage, which parses entries into arrayList. The list's hasMore flag is
 * shared state that decides, across onPreExecute, onPostExecute and the handler, whether a load
 * replaces rows or appends to them. Deleting or participating removes a row locally only after its
 * API call succeeds.
 */
package com.talderex.event.app;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talderex.event.R;
import com.talderex.event.config.AppDataManager;
import com.talderex.event.model.CollectionResults;
import com.talderex.event.model.DouEventEntry;
import com.talderex.event.utils.Tool;
import com.talderex.event.view.DouCalendDialog;
import com.talderex.event.view.DouCalendView;
import com.talderex.event.view.DouErrorView;
import com.talderex.event.view.DouListView;
import com.talderex.event.view.DouNavigationOnClickListener;
import com.talderex.event.view.DouNavigationView;
import com.talderex.event.view.ListLoadListener;
import com.talderex.event.view.ListPullFrame;
import com.talderex.model.Session;

import java.util.ArrayList;
import java.util.Date;

import natalya.net.AsyncImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with the pull frame as its listener, so a pull gesture lands in onPullRefresh.
 */
public class EventExpandListActivity extends DouActivity implements ListPullFrame.PullRefreshListener {
	
	private ListPullFrame pullFrame;
	private DouListView operationListView;
	private OpeartionEventAdapter adapter;
	private DouNavigationView navBar;
	private DouErrorView errorView;
	/**
	 * Holds the latest calendar dialog so its listener can dismiss it; each showCalendDialog call
	 * replaces it.
	 */
	private DouCalendDialog dialog;
	
	/**
	 * List数据
	 */
	private ArrayList<DouEventEntry> arrayList = new ArrayList<DouEventEntry>();

	/**
	 * Receives the messages that loadData's onPostExecute sends: 100 for a failed fetch, or
	 * MSG_UPDATE_LIST with the fetched JSON under the key "data".
	 */
	@Override
	protected void onHandleMessage(Message msg) {
		
		switch(msg.what) {
		
			// Posted by a failed load. The refresh header is closed first, then the list is marked
			// as having more so it can be retried.
			case 100: {
				activityUpdate();
				updateUI(false);
			}
			
			break;
			
		    case MSG_UPDATE_LIST: {
			
			try {
				
				String content = msg.getData().getString("data");
		    
				JSONObject json = new JSONObject(content);
				
				// True means this page is a load-more, so entries are appended; false means a
				// first load or a refresh, so the old rows are dropped before parsing.
				boolean bMore = operationListView.isHasMore();
				
				if (!bMore) {
					arrayList.clear();
				}
				
				// A missing "entry" array throws JSONException, which is caught below, so
				// updateUI, activityUpdate and the hasMore reset are all skipped for that page.
				JSONArray jsonArray = json.getJSONArray("entry");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject tmp = jsonArray.getJSONObject(i);
					DouEventEntry evt = new DouEventEntry();
					evt.onParser(tmp);
                    arrayList.add(evt);
				}
			
			    // Fewer than 10 entries is taken as the last page: 7 entries turn load-more off,
			    // while exactly 10 leave it on.
			    if (jsonArray.length()<10) {
			    	operationListView.setNoMoreResult(true);
			    }
			
			    updateUI(true);
			
			    // Runs before hasMore is reset, so the pull header is closed only after a refresh,
			    // while the adapter is notified in both cases.
			    activityUpdate();
			    // Reset after each parsed page, so the next load counts as a refresh unless the
			    // list sets hasMore again.
			    operationListView.setHasMore(false);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception je) {
				je.printStackTrace();
			}
		
		}
		
		break;
	
		default:
			break;
			
		}
	}

	/**
	 * The adapter is attached before loadLocalData, and getCount reads arrayList directly, so
	 * cached rows appear on the first layout pass. This method starts no network load; fresh data
	 * comes from a pull refresh or a load-more.
	 */
	@Override
	protected void setupViews() {
		
		setContentView(R.layout.event_unoperate);
		
		operationListView = (DouListView)this.findViewById(R.id.operationeventlist);
		operationListView.setDivider(null);
		operationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				gotoEventDetail(position);
			}
		});
		
		operationListView.addListLoadListener(new ListLoadListener() {
			
			@Override
			public View makeLoadMoreView() {
				return null;
			}
			
			@Override
			public void loadMoreResult() {
				// The start offset is the row count plus one: with 10 rows loaded, the next
				// request starts at 11, while a refresh starts at 0.
				loadData(arrayList.size()+1);
			}
		});
		
		navBar = (DouNavigationView)this.findViewById(R.id.eventoperationnav);
		navBar.setTitle(getString(R.string.eventnavneedhandle));
		// The back arrow is built in code and placed as the left nav item; tapping it finishes the
		// activity.
		ImageView left = new ImageView(EventExpandListActivity.this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		left.setLayoutParams(params);
		left.setImageResource(R.drawable.icon_nav_back);
		navBar.setLeftNavItem(left);
		navBar.addNavigationOnClickListener(new DouNavigationOnClickListener() {
			@Override
			public void onLeftNavigationClicked(DouNavigationView aView) {
				finish();
			}
			@Override
			public void onRightNavigationClicked(DouNavigationView aView) {
			}
		});
		
		errorView = (DouErrorView)this.findViewById(R.id.operationeventlisterrview);
		
		pullFrame = (ListPullFrame)this.findViewById(R.id.eventoperationpullframe);
		pullFrame.addPullRefreshListener(this);
		
		adapter = new OpeartionEventAdapter(this);
		operationListView.setAdapter(adapter);
		
		loadLocalData();
	}
	
	/**
	 * Replaces the rows with AppDataManager's cached events; a null cache leaves arrayList as it
	 * was. The adapter is not notified here.
	 */
	public void loadLocalData() {
		final ArrayList<DouEventEntry> temp = AppDataManager.getInstance().getUnhandlerEventArray();
		if (temp != null) {
			arrayList.clear();
			arrayList.addAll(temp);
		}
	}
	
	/**
	 * The pull header is closed only outside a load-more, but the adapter is always notified so
	 * that getView rereads arrayList.
	 */
	@Override
	public void activityUpdate() {
		
		boolean bMore = operationListView.isHasMore();
		if (!bMore) {
			pullFrame.closeRefresh();
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * On success, toggles the empty-state view by row count; on failure, restores the footer,
	 * marks the list as having more and shows a network-error toast.
	 */
	public void updateUI(boolean success) {
		if (success) {
			int nCount = arrayList.size();
			if (nCount == 0) {
				errorView.showNullView("未找到数据");
			} else {
				errorView.setVisible(false);
			}
		} else {
			operationListView.updateListFooter(true);
			// Left true until a pull refresh or a parsed page resets it, so the next loadData
			// shows the footer rather than the loading dialog and appends rather than clears.
			operationListView.setHasMore(true);
			showToast("网络错误，请稍后重试...");
		}
	}

	@Override
	public void onPullRefresh() {
		// hasMore is cleared before loadData so onPreExecute sees a refresh, and the MSG_UPDATE_LIST
		// handler clears the old rows rather than appending to them.
		operationListView.setHasMore(false);
		loadData(0);
		// Cleared so that load-more can fire again; the handler sets it again if the new first
		// page has fewer than 10 entries.
		operationListView.setNoMoreResult(false);
	}
	
	/**
	 * Fetches one page starting at start, and routes both success and failure through messages to
	 * onHandleMessage, so every update to arrayList happens in the handler.
	 */
	public void loadData(final int start) {
		new AsyncTask<Void,Void,CollectionResults<DouEventEntry>>() {
			
			@Override
			protected void onPreExecute() {
				
				boolean bMore = operationListView.isHasMore();
				// On a refresh, the blocking dialog is shown only when there are no rows yet;
				// otherwise the pull header is the only indicator.
				if (!bMore) {
					
					if (arrayList.size() == 0) {
						showLoadingDialog(null);
					}
					
				} else {
					operationListView.updateListFooter(false);
				}
			}

			@Override
			protected CollectionResults<DouEventEntry> doInBackground(Void... params) {
				CollectionResults<DouEventEntry> expiredEvents;
				try {
					
				    // The session's user id is turned into a string by concatenation.
				    String userId = Session.get(getApplicationContext()).userId + "";
				    expiredEvents = getSharedApplication().doubanApi.getExpiredEvents(userId,start);
				    
				} catch (Exception e) {
					// Any exception is passed to handleApiError with this activity, and the null
					// result makes onPostExecute send message 100.
					getSharedApplication().handleApiError(e, EventExpandListActivity.this);
					expiredEvents = null;
				}
				
				return expiredEvents;
			}
			
			// Undoes the footer change made in onPreExecute when this was a load-more, and clears
			// the list's loading state before handing the result on.
			protected void onPostExecute(CollectionResults<DouEventEntry> events) {
				dismissDialog();
				
				boolean bMore = operationListView.isHasMore();
				if (bMore) {
					operationListView.updateListFooter(true);
				}
			    operationListView.setLoading(false);
			    
			    if (events != null) {
			    	Message msg = new Message();
			    	msg.what = MSG_UPDATE_LIST;
			    	Bundle bundle = new Bundle();
			    	// Only the JSON string travels in the message; the handler parses it again
			    	// into DouEventEntry objects.
			    	bundle.putString("data", events.getJsonStr());
			    	msg.setData(bundle);
			    	sendMessage(msg);
			    } else {
			    	Message msg = new Message();
			    	msg.what = 100;
			    	sendMessage(msg);
			    }
			}
			
		}.execute();
	}
	
	/**
	 * Reads the outer arrayList directly. getItem returns null, so callers index arrayList by
	 * position, as gotoEventDetail does.
	 */
	public class OpeartionEventAdapter extends BaseAdapter {

		private final LayoutInflater mInflater;
		
		public OpeartionEventAdapter(Context ctx) {
			mInflater = LayoutInflater.from(ctx);
		}
		
		@Override
		public int getCount() {
			return arrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Each child view is looked up once at inflation and kept in the tag. Because recycled
		 * views keep their old state, every visibility and text below is set again on each bind.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			OperationEventViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new OperationEventViewHolder();
				convertView = mInflater.inflate(R.layout.event_listitem, null);
				viewHolder.eventImageref = (ImageView) convertView.findViewById(R.id.eventimageref);
				viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.eventtitle);
				viewHolder.addressTextView = (TextView) convertView.findViewById(R.id.eventaddresstextview);
				viewHolder.dateTextView = (TextView) convertView.findViewById(R.id.eventdatetextview);
				viewHolder.joinedTextView = (TextView) convertView.findViewById(R.id.eventjoinedtextview);
				viewHolder.interestTextView = (TextView) convertView.findViewById(R.id.eventinteresttextview);
				viewHolder.closedTextView = (TextView) convertView.findViewById(R.id.eventclosedtextview);
				
				viewHolder.eventAttendDateFrameLayout = (FrameLayout) convertView.findViewById(R.id.event_attend_framelayout);
				viewHolder.eventAttendDayLabel = (TextView) convertView.findViewById(R.id.event_atend_date_label);
				viewHolder.eventAttendMonthLabel = (TextView) convertView.findViewById(R.id.event_atend_date_month_label);
				
				viewHolder.eventAttendDateFrameLayoutEx = (FrameLayout) convertView.findViewById(R.id.event_attend_framelayoutex);
				viewHolder.eventAttendDayLabelEx = (TextView) convertView.findViewById(R.id.event_atend_date_labelex);
				viewHolder.eventAttendMonthLabelEx = (TextView) convertView.findViewById(R.id.event_atend_date_month_labelex);
				
				viewHolder.eventAttendLineaer = (LinearLayout) convertView.findViewById(R.id.attendlinear);
				viewHolder.eventInterestLinear = (LinearLayout) convertView.findViewById(R.id.interestlinear);
				
				viewHolder.attendAddressText = (TextView) convertView.findViewById(R.id.attend_address);
				
				viewHolder.eventOtherLinear = (LinearLayout) convertView.findViewById(R.id.eventotherlayout);
				viewHolder.eventOtherFrame = (FrameLayout) convertView.findViewById(R.id.eventotherframe);
                viewHolder.eventOtherStatusText = (TextView) convertView.findViewById(R.id.eventotherstatuslabel);
                viewHolder.eventStatusImage = (ImageView) convertView.findViewById(R.id.event_attend_status_image);
                   
                viewHolder.ingoreTextView = (TextView) convertView.findViewById(R.id.eventingore);
				viewHolder.changeDateTextView = (TextView) convertView.findViewById(R.id.eventchangedate);
		
				// Made visible only at inflation; recycled views keep it visible.
				LinearLayout expand = (LinearLayout)convertView.findViewById(R.id.eventexpandlayout);
				expand.setVisibility(View.VISIBLE);
				
				convertView.setTag(viewHolder);	
			} else {
				viewHolder = (OperationEventViewHolder) convertView.getTag();
			}
			
            // Final so that the click listeners capture this row's entry rather than its position,
            // which shifts when rows are removed.
            final DouEventEntry tmp = arrayList.get(position);
			
			viewHolder.addressTextView.setText(tmp.getEventAddress());
			viewHolder.attendAddressText.setText(tmp.getEventAddress());
			viewHolder.dateTextView.setText(Tool.getTimeNoSecond(tmp.getEventStartTime(),tmp.getEventEndTime()));
			viewHolder.titleTextView.setText(tmp.getEventTitle());
			viewHolder.joinedTextView.setText("" + tmp.getEventParticipants());
			viewHolder.interestTextView.setText("" + tmp.getEventWishers());
			viewHolder.closedTextView.setText("" + Tool.getEventStartByDay(tmp.getEventEndTime()));
			
			AsyncImageLoader.loadImage(getApplicationContext(), tmp.getEventImageUrl(), viewHolder.eventImageref, R.drawable.pic_listitem_null, false);
			
			//默认设置
			viewHolder.eventAttendDateFrameLayout.setVisibility(View.VISIBLE);
			// In this list the alternate date frame and the attend row are always hidden, and the
			// interest row is always shown.
			viewHolder.eventAttendDateFrameLayoutEx.setVisibility(View.GONE);
			
			viewHolder.eventInterestLinear.setVisibility(View.VISIBLE);
			viewHolder.eventAttendLineaer.setVisibility(View.GONE);
			
			// INVISIBLE rather than GONE keeps the hidden view's space, so the row height does not
			// change between events that have ended and those that have not.
			if (!Tool.isEnded(tmp.getEventEndTime())) {
				viewHolder.eventOtherLinear.setVisibility(View.VISIBLE);
				viewHolder.eventOtherStatusText.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.eventOtherLinear.setVisibility(View.INVISIBLE);
				viewHolder.eventOtherStatusText.setVisibility(View.VISIBLE);
			}
			
			// A null join date shows the "unsure" string alone. A date today shows only the day
			// string. Any other date puts the month string in the day label and the day string in
			// the month label.
			final Date date = tmp.getJoinDate();
			if (date == null) {
				viewHolder.eventAttendDayLabel.setText(getString(R.string.eventstatusunsure));
				viewHolder.eventAttendMonthLabel.setVisibility(View.GONE);
			} else {
				if (Tool.isTaday(date)) {
					viewHolder.eventAttendDayLabel.setText(Tool.getEventJoinDateDayString(date));
					viewHolder.eventAttendMonthLabel.setVisibility(View.GONE);
				} else {
					viewHolder.eventAttendDayLabel.setText(Tool.getEventJoinDateMonthString(date));
					viewHolder.eventAttendMonthLabel.setText(Tool.getEventJoinDateDayString(date));
					viewHolder.eventAttendMonthLabel.setVisibility(View.VISIBLE);
				}
			}
			
			// Title left padding is the icon's intrinsic width plus 10 raw pixels: a 48 px icon
			// gives 58 px, with 6 px above and below.
			int attendWidth = getResources().getDrawable(R.drawable.icon_attend_date).getIntrinsicWidth();
			viewHolder.titleTextView.setPadding(attendWidth+10, 6, 0, 6);
			
			viewHolder.eventStatusImage.setVisibility(View.VISIBLE);
			viewHolder.eventStatusImage.setImageResource(R.drawable.stamp_join);
			
			// Listeners are replaced on each bind, so a recycled view always acts on its current
			// entry.
			viewHolder.ingoreTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteParticipateEvent(tmp);
				}
			});
			
			viewHolder.changeDateTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the calendar in DISPLAY_LOW style for this entry; choosing a date
					// leads to participateEvent.
					showCalendDialog(DouCalendView.DISPLAY_LOW,tmp);
				}
			});
			
			return convertView;	
		}
	}
	
	public final class OperationEventViewHolder {
		public ImageView eventImageref;
		public TextView titleTextView;
		public TextView addressTextView;
		public TextView dateTextView;
		public TextView joinedTextView;
		public TextView interestTextView;
		public TextView closedTextView;
		
		public FrameLayout eventAttendDateFrameLayout;
		public TextView eventAttendDayLabel;
		public TextView eventAttendMonthLabel;
		public FrameLayout eventAttendDateFrameLayoutEx;
		public TextView eventAttendDayLabelEx;
		public TextView eventAttendMonthLabelEx;
		
		public LinearLayout eventAttendLineaer; 
		public LinearLayout eventInterestLinear;
		
		public TextView attendAddressText;
		
		public LinearLayout eventOtherLinear;
		public FrameLayout eventOtherFrame;
		public TextView eventOtherStatusText;
		public ImageView eventStatusImage;
		
		public TextView ingoreTextView;
		public TextView changeDateTextView;
	}
	
	/**
	 * A fresh dialog is built on each call. Choosing a date starts participateEvent and then
	 * dismisses the dialog, while cancelling only dismisses it.
	 */
	public void showCalendDialog(int style,final DouEventEntry event) {
		dialog = new DouCalendDialog(EventExpandListActivity.this);
		dialog.setEvent(event);
		dialog.setCalendStyle(style);
		dialog.addOnClickedListener(new DouCalendDialog.CalendarDialogOnClickedListener() {
			@Override
			public void CalendarDialogOnSelected(Date date) {
				participateEvent(event,date);
				dialog.dismiss();
			}
			
			@Override
			public void CalendarDialogOnNoSelected() {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * index is used directly as an arrayList index, so an index outside the list throws. The entry
	 * reaches the next screen through AppDataManager's current event, not through the Intent.
	 */
	public void gotoEventDetail(int index) {
		
		DouEventEntry item = arrayList.get(index);
		if (item != null) {
			AppDataManager.getInstance().setCurrentEvent(item);
			Intent intent = new Intent(EventExpandListActivity.this,EventDetailActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * The row is removed only after the API call succeeds; remove(Object) matches the entry by
	 * equals. If the list becomes empty, updateUI(true) then shows the empty view.
	 */
	public void deleteParticipateEvent(final DouEventEntry event) {
		
		new AsyncTask<Void,Void,Exception>() {
			@Override
			protected void onPreExecute() {
				showLoadingDialog(null);
			}
			
			@Override
			protected Exception doInBackground(Void... params) {
				
				try {
					
					getSharedApplication().doubanApi.deleteParticipateEvent(event.getEventId());
					
				} catch (Exception e) {
                    getSharedApplication().handleApiError(e, EventExpandListActivity.this);
                    // The exception is returned as the result so that onPostExecute can choose
                    // between the success path and the toast.
                    return e;
				}
				
				return null;
			}
			
			protected void onPostExecute(Exception e) {
				dismissDialog();
				if (e == null) {
					
					arrayList.remove(event);
					updateUI(true);
					
					sendUpdateMessage();
				} else {
					showToast("网络错误，请稍后重试...");
				}
			}
		}.execute();
	}
	
	/**
	 * Sends the chosen date for this event. On success the row leaves this list, following the
	 * same pattern as deleteParticipateEvent.
	 */
	public void participateEvent(final DouEventEntry event,final Date participateDate) {
		
        new AsyncTask<Void,Void,Exception>() {
			
			@Override
			protected void onPreExecute() {
				showLoadingDialog(null);
			}
			

			@Override
			protected Exception doInBackground(Void... params) {
				try {
					
					getSharedApplication().doubanApi.participateEvent(event.getEventId(), participateDate);
					
				} catch (Exception e) {
					getSharedApplication().handleApiError(e, EventExpandListActivity.this);
					return e;
				}
				
				return null;
			}
			
			protected void onPostExecute(Exception e) {
				dismissDialog();
				
			    if (e == null) {
			    	
			    	arrayList.remove(event);
			    	updateUI(true);
			    	sendUpdateMessage();
			    	
			    } else {
			    	showToast("网络错误，请稍后重试...");
			    }
			}
			
		}.execute();
	}
	
}

/*
 * Shows a paged list of events for the current city, filtered by the period, category and district
 * the user picks from dialogs. setupViews fills the filter lists, builds the list and navigation
 * bar, and starts loadDistricts and loadEvents(0). loadEvents runs the search in the background
 * and posts the raw JSON as MSG_UPDATE_LIST, which onHandleMessage parses into eventArray and
 * shows through updateUI and EventAdapter. The list view's hasMore flag tells a page append, which
 * keeps the rows, from a new query, which clears them. isRequesting makes further loadEvents calls
 * return while one search is running.
 */
package com.talderex.event.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talderex.event.R;
import com.talderex.event.config.AppDataManager;
import com.talderex.event.config.AppDataStore;
import com.talderex.event.config.DouError;
import com.talderex.event.model.CollectionResults;
import com.talderex.event.model.DouCityItem;
import com.talderex.event.model.DouEventCategroy;
import com.talderex.event.model.DouEventEntry;
import com.talderex.event.model.EventPeriod;
import com.talderex.event.utils.GPSManager;
import com.talderex.event.utils.Tool;
import com.talderex.event.view.DouErrorView;
import com.talderex.event.view.DouListView;
import com.talderex.event.view.DouNavigationOnClickListener;
import com.talderex.event.view.DouNavigationView;
import com.talderex.event.view.ListLoadListener;
import com.talderex.event.view.ListPullFrame;

import java.util.ArrayList;

import natalya.net.AsyncImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event list screen filtered by period, category and district. Results arrive as MSG_UPDATE_LIST on
 * the handler, and pages are appended when the list asks for more.
 */
public class EventListActivity extends DouActivity implements ListPullFrame.PullRefreshListener {

	private DouNavigationView navbarView;
	private ListPullFrame pullFrame;
	private TextView tv_eventPeriod;
	private TextView tv_eventCategory;
	private TextView tv_eventLoc;
	/**
	 * Filter choices for the dialogs; the cur...Pos indexes below point into these lists and all
	 * start at 0, so each list must hold at least one entry before setupViews sets the labels.
	 */
	private ArrayList<DouEventCategroy> categoryList = new ArrayList<DouEventCategroy>();
	private ArrayList<EventPeriod> periodList = new ArrayList<EventPeriod>();
	private ArrayList<DouCityItem> districtList = new ArrayList<DouCityItem>();
	/**
	 * Selected indexes into periodList, categoryList and districtList. The period and category
	 * indexes come from rows of resource arrays, so those arrays must line up by position with the
	 * lists.
	 */
	private int curEventPeriodPos;
	private int curEventCategroyPos;
	private int curEventDistrictPos;

	private DouErrorView errorView;
	/**
	 * Rows shown by EventAdapter: cleared on a new query and appended to on a page load, each
	 * change followed by notifyDataSetChanged.
	 */
	private ArrayList<DouEventEntry> eventArray;
	private DouListView eventListView;
	private EventAdapter eventAdapter;
	/**
	 * Set when loadEvents starts a search and cleared in its onPostExecute and after a parsed
	 * reply; while it is set, loadEvents returns without doing anything.
	 */
	private boolean isRequesting;

	/**
	 * City id the districts were last requested for; onResume compares it with the current city to
	 * decide on a reload.
	 */
	private String lastCurrentCityId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Turns the JSON string posted by loadEvents into rows: each object of the reply's "entry"
	 * array becomes a DouEventEntry added to eventArray.
	 */
	@Override
	protected void onHandleMessage(Message msg) {
		switch (msg.what) {
		case MSG_UPDATE_LIST:
			try {
				String content = msg.getData().getString("data");
				// hasMore is read before anything changes it: true means this reply is a next page
				// and its rows go after the current ones; false means a new query, so the rows are
				// cleared first.
				boolean bMore = eventListView.isHasMore();
				if (!bMore) {
					eventArray.clear();
				}
				JSONArray jsonArray = new JSONObject(content).getJSONArray("entry");
				
				// save it if got result
				if(jsonArray.length() > 0){
					// The raw reply is stored under the selected category only when it holds at
					// least one entry, so an empty reply is never passed to the store.
					AppDataStore appDs=getSharedApplication().getDataStore();
					if(appDs!=null){
						appDs.saveCategroyEvents(categoryList.get(curEventCategroyPos), content);
					}
				}
				
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject tmp = jsonArray.getJSONObject(i);
					DouEventEntry evt = new DouEventEntry();
					evt.onParser(tmp);
					eventArray.add(evt);
				}

				// Fewer than 10 entries is taken as the last page, e.g. a reply of 7 rows sets the
				// no-more flag; a reply of exactly 10 leaves the flag as it was.
				if (jsonArray.length() < 10) {
					eventListView.setNoMoreResult(true);
				}
				updateUI(true);
				// For a page append the footer is updated again once the new rows are shown.
				if (bMore) {
					eventListView.updateListFooter(true);
				}
				eventListView.setLoading(false);
				// Both flags are cleared when parsing succeeds; a JSONException shows the failure
				// state over the rows kept so far.
				eventListView.setHasMore(false);
				isRequesting = false;
			} catch (JSONException e) {
				// A malformed reply keeps the current rows; updateUI(false) then sets hasMore to
				// true, so the next reply is appended unless a new query resets it.
				e.printStackTrace();
				eventListView.setLoading(false);
				updateUI(false);
				eventAdapter.notifyDataSetChanged();
			}
			break;
		}
	}

	/**
	 * Builds the screen and starts the first loads. The filter lists and the two default districts
	 * are filled before the labels are set, because each label reads the entry at its current
	 * index.
	 */
	@Override
	protected void setupViews() {
		setContentView(R.layout.event_list);

		categoryList.clear();
		categoryList.addAll(AppDataManager.getInstance().getCategoryList());
		periodList.clear();
		periodList.addAll(AppDataManager.getInstance().getPeriodList());

		// add all district and nearby district
		fillUpDefaultDistrict();

		this.tv_eventPeriod = (TextView) findViewById(R.id.tv_eventPeriod);
		this.tv_eventCategory = (TextView) findViewById(R.id.tv_eventCategory);
		this.tv_eventLoc = (TextView) findViewById(R.id.tv_eventLoc);

		this.tv_eventPeriod.setText(periodList.get(curEventPeriodPos).cnName);
		this.tv_eventCategory.setText(categoryList.get(curEventCategroyPos).cnName);
		this.tv_eventLoc.setText(districtList.get(curEventDistrictPos).getCityName());

		// eventArray is created before the load listener, the adapter and loadEvents(0) can reach
		// it.
		eventArray = new ArrayList<DouEventEntry>();
		eventListView = (DouListView) findViewById(R.id.categroyeventlist);
		eventListView.setDivider(null);
		eventListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				gotoEventDetail(position);
			}
		});
		// Returning true consumes long presses so they are not also handled as a click.
		eventListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				return true;
			}
		});

		eventListView.addListLoadListener(new ListLoadListener() {
			@Override
			public void loadMoreResult() {
				// The next page is requested from the current row count plus one, e.g. after 10
				// rows the request starts at 11.
				loadEvents(eventArray.size() + 1);
			}

			@Override
			public View makeLoadMoreView() {
				return null;
			}
		});

		navbarView = (DouNavigationView) findViewById(R.id.catrgroyeventnavbar);
		navbarView.setTitle(getResources().getString(R.string.categtoy_title));
		{
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			ImageView rightNavImageView = new ImageView(this);
			rightNavImageView.setLayoutParams(params);
			rightNavImageView.setImageResource(R.drawable.icon_nav_search);
			navbarView.setRightNavItem(rightNavImageView);
		}
		navbarView.addNavigationOnClickListener(new DouNavigationOnClickListener() {
			@Override
			public void onLeftNavigationClicked(DouNavigationView navigationBar) {

			}

			@Override
			public void onRightNavigationClicked(DouNavigationView navigationBar) {
				gotoSearchAvtivity();
			}
		});

		pullFrame = (ListPullFrame) findViewById(R.id.eventpullframe);
		pullFrame.addPullRefreshListener(this);

		// Districts and the first page load side by side; the page request reads
		// curEventDistrictPos, which is 0 here, so it does not need districtList from the district
		// reply.
		loadDistricts();
		loadEvents(0);
		// The loading dialog is dismissed in loadEvents' onPostExecute.
		showLoadingDialogEx(null);

		// The adapter and errorView are set after the search starts but before its reply can be
		// handled, since onPostExecute runs on the UI thread only after setupViews returns.
		eventAdapter = new EventAdapter(this);
		eventListView.setAdapter(eventAdapter);

		errorView = (DouErrorView) findViewById(R.id.categroyeventlisterrview);
	}

	/**
	 * Reloads the districts only when the current city's id differs from the one they were last
	 * requested for; a null city or id leaves them as they are. The event list is not reloaded
	 * here.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		DouCityItem currentCity = AppDataManager.getInstance().getCurrentCity();
		if (currentCity != null && currentCity.getCityId() != null) {
			if (!currentCity.getCityId().equals(lastCurrentCityId)) {
				loadDistricts();
			}
		}
	}

	/**
	 * Hands the tapped row to the detail screen through AppDataManager's current event, not
	 * through the intent; the list position maps straight to eventArray.
	 */
	protected void gotoEventDetail(int index) {
		AppDataManager.getInstance().setCurrentEvent(eventArray.get(index));
		Intent intent = new Intent(this, EventDetailActivity.class);
		startActivity(intent);
	}

	protected void gotoSearchAvtivity() {
		Intent intent = new Intent(this, EventSearchActivity.class);
		startActivity(intent);
	}

	/**
	 * Fetches the districts of the current city in the background. lastCurrentCityId is set before
	 * the request, so onResume does not retry a failed request for the same city.
	 */
	public void loadDistricts() {
		final DouCityItem currentCity = AppDataManager.getInstance().getCurrentCity();
		if (currentCity == null) {
			return;
		}
		lastCurrentCityId = currentCity.getCityId();
		new AsyncTask<Void, Void, CollectionResults<DouCityItem>>() {
			@Override
			protected CollectionResults<DouCityItem> doInBackground(Void... params) {
				CollectionResults<DouCityItem> districts = null;
				try {
					districts = getSharedApplication().doubanApi.getDistricts(currentCity.getCityId());
				} catch (Exception e) {
					e.printStackTrace();
				}
				return districts;
			}

			@Override
			protected void onPostExecute(CollectionResults<DouCityItem> districts) {
				// The list is rebuilt as "all" and "nearby" first, then the server districts, so
				// the position 0/1 meanings in loadEvents hold, and the choice goes back to "all".
				// On failure, the old list is kept.
				if (districts != null) {
					districtList.clear();
					fillUpDefaultDistrict();
					districtList.addAll(districts.getArray());
					curEventDistrictPos = 0;
					tv_eventLoc.setText(districtList.get(curEventDistrictPos).getCityName());
				} else {
					showToast("网络错误，请稍后重试...");
				}
			}
		}.execute();
	}

	/**
	 * Starts a search for the current city and filters, beginning at row start: 0 means a new
	 * query that replaces the list, any other value a page to append. Without a current city, or
	 * while another search runs, nothing happens.
	 */
	public void loadEvents(int start) {
		final int curStart = start;
		final DouCityItem city = AppDataManager.getInstance().getCurrentCity();
		if (city == null) return;

		if (!isRequesting) {
			isRequesting = true;
		} else {
			return;
		}
		// A new query replaces the list, also after a failed request left hasMore set.
		if (start == 0) eventListView.setHasMore(false);
		new AsyncTask<Void, Void, CollectionResults<DouEventEntry>>() {
			@Override
			protected void onPreExecute() {
				// The footer is updated before the request only when a page is being appended.
				boolean bMore = eventListView.isHasMore();
				if (bMore) {
					eventListView.updateListFooter(false);
				}

				// A new query scrolls the list back to the top.
				if (curStart == 0) {
					eventListView.setSelection(0);
				}
			}

			@Override
			protected CollectionResults<DouEventEntry> doInBackground(Void... params) {
				CollectionResults<DouEventEntry> results = null;
				String district = null;
				String lat = null;
				String lng = null;
				// position 0 is all districts, position 1 is nearby
				if (curEventDistrictPos == 0) {
					district = null;
				} else if (curEventDistrictPos == 1) {
					// Nearby needs a location fix; without one the error is reported and null is
					// returned, which onPostExecute handles as a failed load.
					Location nLoc = GPSManager.getLocation();
					if (nLoc == null) {
						DouError error = new DouError(10001,"user deny location");
						getSharedApplication().handleApiError(error,EventListActivity.this);
						return results;
					}
					lat = String.valueOf(nLoc.getLatitude());
					lng = String.valueOf(nLoc.getLongitude());
				} else {
					// Any other position is a server district whose id is sent as the district
					// filter, with no coordinates.
					district = districtList.get(curEventDistrictPos).getCityId();
				}

				// Category and period are sent by their enName values.
				String type = categoryList.get(curEventCategroyPos).enName;
				String dayType = periodList.get(curEventPeriodPos).enName;
				try {
					results = getSharedApplication().doubanApi.getSearchEvents(city.getCityId(), type, dayType,
							district, lat, lng, curStart);
				} catch (Exception e) {
					// Errors are reported through the application's handler and leave the result
					// null.
					getSharedApplication().handleApiError(e,EventListActivity.this);
					e.printStackTrace();
				}
				return results;
			}

			@Override
			protected void onPostExecute(CollectionResults<DouEventEntry> events) {
				// The dialog is dismissed whether or not the search succeeded.
				dismissDialog();
				if (events != null) {
					// The raw JSON goes through the handler as MSG_UPDATE_LIST, so parsing and
					// list changes happen in onHandleMessage.
					Message msg = new Message();
					msg.what = MSG_UPDATE_LIST;
					Bundle bundle = new Bundle();
					bundle.putString("data", events.getJsonStr());
					msg.setData(bundle);
					sendMessage(msg);
					// Only a new query shows a toast with the server's total count, not each
					// appended page.
					if (curStart == 0) {
						showToast("共找到" + events.getTotal() + "个活动");
					}
				} else {
					updateUI(false);
				}
				// Cleared here as well, so a null result also lets the next loadEvents run.
				isRequesting = false;
			}
		}.execute();
	}

	/**
	 * Refreshes the rows without changing hasMore; the pull-to-refresh header closes only when no
	 * page append is pending.
	 */
	@Override
	public void activityUpdate() {
		boolean bMore = eventListView.isHasMore();
		if (!bMore) {
			pullFrame.closeRefresh();
		}
		eventAdapter.notifyDataSetChanged();
	}

	/**
	 * Shows the outcome of a load. On success an empty eventArray swaps the list for the error
	 * view's empty message, and any rows show the list again; on failure updateListFooter(true) is
	 * called and hasMore is set to true.
	 */
	public void updateUI(boolean success) {
		boolean bMore = eventListView.isHasMore();
		if (!bMore) {
			pullFrame.closeRefresh();
		}
		if (success) {
			int nCount = eventArray.size();
			if (nCount == 0) {
				Log.i("TTT", "empty");
				pullFrame.setVisibility(View.GONE);
				errorView.setVisibility(View.VISIBLE);
				errorView.showNullView("未找到数据");
			} else {
				pullFrame.setVisibility(View.VISIBLE);
				errorView.setVisibility(View.GONE);
			}
			eventAdapter.notifyDataSetChanged();
		} else {
			eventListView.updateListFooter(true);
			eventListView.setHasMore(true);
		}
	}

	/**
	 * Pull-to-refresh runs a new query from row 0 and clears the no-more flag so paging can start
	 * again.
	 */
	@Override
	public void onPullRefresh() {
		eventListView.setHasMore(false);
		loadEvents(0);
		eventListView.setNoMoreResult(false);
	}

	/**
	 * Opens a choice dialog for the tapped filter; picking an entry stores its index, updates the
	 * label and starts a new query from row 0 with the loading dialog shown.
	 */
	public void onClickHandler(View view) {
		AlertDialog.Builder dialogBuilder = null;
		switch (view.getId()) {
		case R.id.vg_eventPeriod:
			dialogBuilder = new AlertDialog.Builder(this).setItems(R.array.events_period_name, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					curEventPeriodPos = which;
					tv_eventPeriod.setText(periodList.get(curEventPeriodPos).cnName);
					loadEvents(0);
					showLoadingDialogEx(null);
				}
			});
			dialogBuilder.create().show();
			break;
		case R.id.vg_eventCategory:
			dialogBuilder = new AlertDialog.Builder(this).setItems(R.array.events_type_name, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					curEventCategroyPos = which;
					tv_eventCategory.setText(categoryList.get(curEventCategroyPos).cnName);
					loadEvents(0);
					showLoadingDialogEx(null);
				}
			});
			dialogBuilder.create().show();
			break;
		case R.id.vg_eventLoc:
			// The district names are taken from districtList as it is when the dialog opens, so
			// the index picked matches that list.
			String[] names = new String[districtList.size()];
			for (int i = 0; i < districtList.size(); i++) {
				names[i] = districtList.get(i).getCityName();
			}
			dialogBuilder = new AlertDialog.Builder(this).setItems(names, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					curEventDistrictPos = which;
					tv_eventLoc.setText(districtList.get(curEventDistrictPos).getCityName());
					loadEvents(0);
					showLoadingDialogEx(null);
				}
			});
			dialogBuilder.create().show();
			break;
		}
	}

	/**
	 * Appends the "all" and "nearby" entries with only a name set; loadEvents relies on them
	 * sitting at positions 0 and 1, so each caller runs it on an empty districtList.
	 */
	private void fillUpDefaultDistrict() {
		DouCityItem allCity = new DouCityItem();
		allCity.setCityName(getString(R.string.all_district));
		districtList.add(allCity);

		DouCityItem nearbyCity = new DouCityItem();
		nearbyCity.setCityName(getString(R.string.nearby));
		districtList.add(nearbyCity);
	}

	/**
	 * Adapter over eventArray; its row count and rows are read straight from that list.
	 */
	public class EventAdapter extends BaseAdapter {

		private final LayoutInflater inflater;

		public EventAdapter(Context ctx) {
			inflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return eventArray.size();
		}

		@Override
		public Object getItem(int position) {
			return eventArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			EventViewHolder viewHolder;
			// Row views are inflated only when none is recycled; their children are cached in an
			// EventViewHolder kept as the view's tag.
			if (convertView == null) {
				viewHolder = new EventViewHolder();
				convertView = inflater.inflate(R.layout.event_listitem, null);
				viewHolder.eventImageref = (ImageView) convertView.findViewById(R.id.eventimageref);
				viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.eventtitle);
				viewHolder.addressTextView = (TextView) convertView.findViewById(R.id.eventaddresstextview);
				viewHolder.dateTextView = (TextView) convertView.findViewById(R.id.eventdatetextview);
				viewHolder.joinedTextView = (TextView) convertView.findViewById(R.id.eventjoinedtextview);
				viewHolder.interestTextView = (TextView) convertView.findViewById(R.id.eventinteresttextview);
				viewHolder.closedTextView = (TextView) convertView.findViewById(R.id.eventclosedtextview);
				viewHolder.catalogTextView = (TextView) convertView.findViewById(R.id.eventcatalogtextview);
				viewHolder.catalogLayout = (LinearLayout) convertView.findViewById(R.id.eventcatlayout);
				viewHolder.eventAttendStatusImage = (ImageView) convertView.findViewById(R.id.event_attend_status_image);
				viewHolder.closedTextLabel = (TextView) convertView.findViewById(R.id.eventcolsedtextlabel);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (EventViewHolder) convertView.getTag();
			}
			DouEventEntry tmp = eventArray.get(position);
			viewHolder.addressTextView.setText(tmp.getEventAddress());
			viewHolder.dateTextView.setText(Tool.getTimeNoSecond(tmp.getEventStartTime(), tmp.getEventEndTime()));
			viewHolder.titleTextView.setText(tmp.getEventTitle());
			viewHolder.joinedTextView.setText("" + tmp.getEventParticipants());
			viewHolder.interestTextView.setText("" + tmp.getEventWishers());
			viewHolder.closedTextView.setText(Tool.getEventStartByDayString(tmp.getEventEndTime()));
			// The label next to the closing text depends on whether the event's end time falls
			// after two days.
			if (Tool.isEventStartAfter2Day(tmp.getEventEndTime())) {
				viewHolder.closedTextLabel.setText(getString(R.string.eventclose));
			} else {
				viewHolder.closedTextLabel.setText(getString(R.string.eventdayclose));
			}
			// The category badge shows only when the "all" category is selected; otherwise it is
			// invisible but still takes its space.
			if (categoryList.get(curEventCategroyPos).enName.equals("all")) {
				viewHolder.catalogTextView.setText(tmp.getEventCategroy().cnName);
				viewHolder.catalogLayout.setVisibility(View.VISIBLE);
			} else {
				viewHolder.catalogTextView.setText(tmp.getEventCategroy().cnName);
				viewHolder.catalogLayout.setVisibility(View.INVISIBLE);
			}

			// use stamp to label attend and wish
			String strStatus = tmp.getEventStatus();
			// "wish" and "participate" get their own stamps, any other non-null status gets the
			// check-in stamp, and null clears the image so a recycled row keeps no old stamp.
			if (strStatus != null) {
				if (strStatus.equals("wish")) {
					viewHolder.eventAttendStatusImage.setImageResource(R.drawable.stamp_like);
				} else if (strStatus.equals("participate")) {
					viewHolder.eventAttendStatusImage.setImageResource(R.drawable.stamp_join);
				} else {
					viewHolder.eventAttendStatusImage.setImageResource(R.drawable.stamp_checkin);
				}
			} else {
				viewHolder.eventAttendStatusImage.setImageDrawable(null);
			}

			// The event image loads into the row's image view, with a placeholder drawable.
			AsyncImageLoader.loadImage(getApplicationContext(), tmp.getEventImageUrl(), viewHolder.eventImageref,
					R.drawable.pic_listitem_null, false);

			return convertView;
		}
	}

	/**
	 * Child views of one row, cached so getView does not look them up again for recycled rows.
	 */
	public final class EventViewHolder {
		public ImageView eventImageref;
		public TextView titleTextView;
		public TextView addressTextView;
		public TextView dateTextView;
		public TextView joinedTextView;
		public TextView interestTextView;
		public TextView closedTextView;

		public TextView catalogTextView;

		public LinearLayout catalogLayout;

		public ImageView eventAttendStatusImage;
		public TextView closedTextLabel;
	}
}

/*
 * Shows the signed-in user's events in two tabs: events joined (ongoing) and events marked as
 * wished. Each tab has its own list view, adapter, pull-to-refresh frame and backing ArrayList.
 * Each tab's load method runs an AsyncTask that calls the shared API off the main thread and posts
 * the raw JSON back as a Message. onHandleMessage parses that JSON's "entry" array into
 * DouEventEntry objects, replaces or extends the tab's list, then calls updateUI and
 * activityUpdate to choose between the list and the error view. isRequesting lets only one tab
 * load run at a time, while loadExpiredEvents runs alongside and feeds the unhandled-event banner;
 * onResume and onEnter pick from AppDataManager's login status whether to load, switch the host's
 * tab or start LoginActivity.
 */
package com.talderex.event.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talderex.event.R;
import com.talderex.event.config.AppDataManager;
import com.talderex.event.config.DataPreferenceManager;
import com.talderex.event.model.CollectionResults;
import com.talderex.event.model.DouEventEntry;
import com.talderex.event.model.DouUserEntry;
import com.talderex.event.utils.Tool;
import com.talderex.event.view.DouErrorView;
import com.talderex.event.view.DouListView;
import com.talderex.event.view.DouNavigationOnClickListener;
import com.talderex.event.view.DouNavigationView;
import com.talderex.event.view.DouSegmentControl;
import com.talderex.event.view.ListLoadListener;
import com.talderex.event.view.ListPullFrame;
import com.talderex.model.Session;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import natalya.net.AsyncImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives the navigation bar's right-button click, segment taps that switch tabs, and
 * pull-to-refresh callbacks from both pull frames.
 */
public class DescribeActivity extends DouActivity implements DouNavigationOnClickListener, DouSegmentControl.OnSegmentItemClickListener,
        ListPullFrame.PullRefreshListener {
    private DouErrorView errorView;
	/**
	 * Backing list for the wished tab; being final, it is cleared and refilled in place, so
	 * interestAdapter and gotoEventDetail always read the same instance.
	 */
	private final ArrayList<DouEventEntry> myEventInterestArrayList = new ArrayList<DouEventEntry>();
	/**
	 * Backing list for the join tab; after every successful response the whole list is re-sorted,
	 * not just the new page.
	 */
	private final ArrayList<DouEventEntry> myEventJoinArrayList = new ArrayList<DouEventEntry>();
	private ListPullFrame interestPullFrame;
	private ListPullFrame joinPullFrame;
	private DouNavigationView navigationBar;
	private EventAdapter interestAdapter;
	private EventAdapter joinAdapter;
	private DouListView interestListView;
	private DouListView joinListView;

	/**
	 * Current tab: decides which tab updateUI and activityUpdate report on, which list
	 * gotoEventDetail indexes and how EventAdapter lays out rows, whichever adapter is drawing.
	 * setupViews starts it at EMyEvent_Join.
	 */
	private EMyEventTab tabIndex;
	/**
	 * True only while onEnter starts loads under login status 2; AsyncTask.execute runs
	 * onPreExecute synchronously on the calling thread, so loadWishingEvents reads it before
	 * onEnter sets it back to false.
	 */
	private boolean refresh;
	/**
	 * Recomputed by onEnter as the inverse of the stored login flag, so it selects onEnter's
	 * signed-out branch.
	 */
	private boolean isFirstLoading ;
	private DouSegmentControl segmentView;
	private TextView expandTextView;
	private RelativeLayout expandLayout;

	/**
	 * Hosting HomeActivity, used to switch its tabs; set in onCreate and read by onResume and
	 * onEnter.
	 */
	private HomeActivity parent;
	/**
	 * Set when loadWishingEvents or loadOngoingEvents starts. It is cleared by the 100,
	 * MSG_UPDATE_LIST and MSG_UPDATE_WISH_LIST messages, also when parsing in MSG_UPDATE_LIST or
	 * MSG_UPDATE_WISH_LIST throws.
	 */
	private boolean isRequesting;
	/**
	 * Message code posted after a wishing-events response. MSG_UPDATE_LIST is posted for ongoing
	 * events and code 100 for a failed request.
	 */
	public static final int MSG_UPDATE_WISH_LIST = 202;
	/**
	 * setupViews and onSegmentItemClicked only ever set EMyEvent_Join or EMyEvent_Interest;
	 * EventAdapter also has a row layout for EMyEvent_Attend.
	 */
	public enum EMyEventTab {
		EMyEvent_Interest, EMyEvent_Join, EMyEvent_Attend,
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Requires embedding in a HomeActivity: a null parent fails at setDescribeActivity and any
        // other parent type fails the cast.
        parent = (HomeActivity) this.getParent();
        parent.setDescribeActivity(this);
        isFirstLoading = true;
	}

	protected int maxJoin;
	protected int maxInterest;

	@Override
	protected void onHandleMessage(Message msg) {
		// Messages come from onPostExecute of loadWishingEvents and loadOngoingEvents; each case
		// must clear isRequesting or every later tab load is skipped.
		switch (msg.what) {
		// Code 100 means the API returned null because the call threw and went to handleApiError;
		// the failure footer and toast are shown for the current tab.
		case 100:
			isRequesting = false;
        	updateUI(false);
			activityUpdate();
			break;
		case MSG_UPDATE_LIST: {
			try {
				String retData = msg.getData().getString("data");
				JSONObject jsonObj = new JSONObject(retData);
				boolean bMore = joinListView.isHasMore();
				// The list is replaced unless the view reports a pending load-more and the end has
				// not been reached; pull refresh clears hasMore first, so its response replaces,
				// while a load-more page is appended.
				if (bMore == false || joinListView.isNoMoreResult()) {
					myEventJoinArrayList.clear();
				}
				JSONArray arr = jsonObj.getJSONArray("entry");
				for (int i = 0; i < arr.length(); i++) {
					JSONObject tmp = arr.getJSONObject(i);
					DouEventEntry evt = new DouEventEntry();
					evt.onParser(tmp);
					myEventJoinArrayList.add(evt);
				}
				// A page shorter than 10 entries marks the end: 7 entries set noMoreResult, while
				// exactly 10 leave it clear, so one more request may come back empty.
				if (arr.length() < 10) {
					joinListView.setNoMoreResult(true);		
				} else {
					joinListView.setNoMoreResult(false);
				}
				{
                    // Sorts by DouEventEntry's natural ordering; Arrays.sort on Object[] throws
                    // ClassCastException for entries that are not Comparable, and the catch below
                    // would report that as a failed load.
                    Object[] obj = myEventJoinArrayList.toArray();
                    Arrays.sort(obj);
                    myEventJoinArrayList.clear();
                    for (int i = 0; i < obj.length; i++) {
                        myEventJoinArrayList.add((DouEventEntry) obj[i]);
                    }
                }
				// updateUI and activityUpdate act on the current tab, which differs from this
				// response's tab if the user switched while it loaded.
				updateUI(true);
				activityUpdate();
                joinListView.setLoading(false);
                // hasMore is reset after every response, so the next response replaces the list
                // unless the list view sets hasMore again for a load-more.
                joinListView.setHasMore(false);
				isRequesting = false;
			}  
			catch (Exception e) {
				e.printStackTrace();
				joinListView.setLoading(false);
				isRequesting = false;
				updateUI(false);
				activityUpdate();
			}
			break;
		}
		case MSG_UPDATE_WISH_LIST:
			
			{
				try {
					String retData = msg.getData().getString("data");
					JSONObject jsonObj = new JSONObject(retData);
					boolean bMore = interestListView.isHasMore();
					if (bMore == false || interestListView.isNoMoreResult()) {
						myEventInterestArrayList.clear();
					}
					// Taken after the optional clear, so only the new page is reversed: 10 kept
					// entries plus a page A, B, C end as the ten old entries followed by C, B, A.
					int first = myEventInterestArrayList.size();
					JSONArray arr = jsonObj.getJSONArray("entry");
					for (int i = 0; i < arr.length(); i++) {
						JSONObject tmp = arr.getJSONObject(i);
						DouEventEntry evt = new DouEventEntry();
						evt.onParser(tmp);
						myEventInterestArrayList.add(evt);
					}
					if (arr.length() < 10) {
						interestListView.setNoMoreResult(true);		
					} else {
						interestListView.setNoMoreResult(false);
					}
					{
                        // Reverse the order of the page just added; earlier pages keep theirs
                        Object[] obj = myEventInterestArrayList.subList(first, myEventInterestArrayList.size()).toArray();
                        // Clearing the subList view removes those entries from the backing list
                        // itself before they are re-added in reverse.
                        myEventInterestArrayList.subList(first, myEventInterestArrayList.size()).clear();
                        for (int i = obj.length - 1; i >= 0; i--) {
                            myEventInterestArrayList.add((DouEventEntry) obj[i]);
                        }
                    }
					updateUI(true);
					activityUpdate();
	                interestListView.setLoading(false);
				    interestListView.setHasMore(false);
					isRequesting = false;
				}  
				catch (Exception e) {
					e.printStackTrace();
					interestListView.setLoading(false);
					isRequesting = false;
					updateUI(false);
					activityUpdate();
				}
            }
			break;
		default:
			break;
		}

	}

	@Override
	protected void setupViews() {
		// Builds both tabs' views and adapters; every later method assumes these fields are set,
		// and the Join tab is selected when it ends.
		refresh = false;
		this.setContentView(R.layout.describe);
		expandTextView = (TextView) findViewById(R.id.expandtext);
		expandLayout = (RelativeLayout) findViewById(R.id.expandlayout);
		expandLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(DescribeActivity.this, "myevent_unhandle");
				Intent intent = new Intent(DescribeActivity.this,
						EventExpandListActivity.class);
				startActivity(intent);
			}
		});
		navigationBar = (DouNavigationView) this.findViewById(R.id.douNavigationView1);
		View view = LayoutInflater.from(this).inflate(
				R.layout.myevent_titlt_segment, null);
		segmentView = (DouSegmentControl) view.findViewById(R.id.myenvet_segment);
		// Segment order fixes the indices onSegmentItemClicked checks: 0 is join, 1 is interest.
		String[] segments = new String[] { this
				.getString(R.string.myevent_join), this
				.getString(R.string.myevent_interest) };
		segmentView.setSegmentItems(segments);
		segmentView.addOnSegmentItemClickListener(this);
		navigationBar.setTitleView(view);


		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ImageView rightNavImageView = new ImageView(this);
		rightNavImageView.setLayoutParams(params);
		rightNavImageView.setImageResource(R.drawable.icon_nav_setting);
		navigationBar.setRightNavItem(rightNavImageView);
		navigationBar.addNavigationOnClickListener(this);
		// Both pull frames report to onPullRefresh, which reloads the current tab rather than the
		// frame that was pulled.
		interestPullFrame = (ListPullFrame) this.findViewById(R.id.pullframe);
		interestPullFrame.addPullRefreshListener(this);
		joinPullFrame = (ListPullFrame) this.findViewById(R.id.pullframe1);
		joinPullFrame.addPullRefreshListener(this);
		
		interestListView = (DouListView) this
				.findViewById(R.id.douPullRefreshListView1);
		interestListView.setDivider(null);
		// Both lists call gotoEventDetail, which picks its list by tabIndex rather than by which
		// list was clicked.
		interestListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				gotoEventDetail(position);
			}
		});
		interestListView.addListLoadListener(new ListLoadListener() {
			
			@Override
			public void loadMoreResult() {
				// The next page starts one past the current count: with 10 entries loaded the
				// request asks for start 11, while first loads and refreshes use 0.
				loadWishingEvents(myEventInterestArrayList.size() +1);
			}

			@Override
			public View makeLoadMoreView() {
				return null;
			}
		});

		joinListView = (DouListView) this
				.findViewById(R.id.douPullRefreshListView2);

		joinListView.setDivider(null);
		joinListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				gotoEventDetail(position);
			}
		});
        joinListView.addListLoadListener(new ListLoadListener() {

            @Override
            public void loadMoreResult() {
                loadOngoingEvents(myEventJoinArrayList.size() + 1);
            }

            @Override
            public View makeLoadMoreView() {
                return null;
            }
        });
		// Two instances of one adapter class; each finds its list by comparing itself with
		// joinAdapter, so both fields must be set before the lists draw.
		interestAdapter = new EventAdapter(this);
		joinAdapter     = new EventAdapter(this);
		interestListView.setAdapter(interestAdapter);
		joinListView.setAdapter(joinAdapter);
		errorView = (DouErrorView) this.findViewById(R.id.myeventlisterrview);
		tabIndex = EMyEventTab.EMyEvent_Join;
		showLoadingDialogEx(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Login status 1 sends the host to tab 0 and clears the status, 2 runs onEnter, and any
		// other value, 0 included, asks the host to show tab 2.
		AppDataManager pManager = AppDataManager.getInstance();
		if (pManager != null) {
			int lStatus = pManager.getLgoinStatus();
			if (lStatus == 1) {
				parent.switchTab(0);
				pManager.setLgoinStatus(0);
			} else if (lStatus == 2) {
				onEnter();
			} else {
				parent.switchTab(2);
			}
		}
			
	}

	public void onEnter() {
		AppDataManager pManager = AppDataManager.getInstance();
		if (pManager != null) {
			int lStatus = pManager.getLgoinStatus();
			// Only statuses 0 and 2 load; status 1 is handled as in onResume.
			if (lStatus == 0 || lStatus == 2) {

				DataPreferenceManager preferenceManager = DataPreferenceManager.getInstance();
				boolean logined = preferenceManager.isLogined();
				// isFirstLoading is true exactly when the user is not logged in, so the first
				// branch handles a signed-out user and the else branch reloads for a signed-in
				// one.
				isFirstLoading = logined ? false : true;
            	if(isFirstLoading){
            		if (preferenceManager != null) {
            			if (logined) {
            					if (tabIndex == EMyEventTab.EMyEvent_Join) {
            						if (lStatus == 2) {
            							refresh = true;
            						}
            						if (myEventJoinArrayList.size() <= 0) {
            							loadOngoingEvents(0);
            							loadExpiredEvents(0);
            						}
            					} else if (tabIndex == EMyEventTab.EMyEvent_Interest) {
            						if (lStatus == 2) {
            							refresh = true;
            						}
            						if (myEventInterestArrayList.size() <= 0) {
            							loadWishingEvents(0);
            							loadExpiredEvents(0);
            						}
            					}
            					refresh = false;
            				
            				
            			} else {
            				// Signed out: both lists are emptied and hidden, the login source 11
            				// is stored in AppDataManager, and LoginActivity starts with request
            				// code 100, which onActivityResult checks.
            				reset();
            				
            				AppDataManager.getInstance().setRequestLoginFrom(11);
            				
            				Intent loginIntent = new Intent(this, LoginActivity.class);
            				startActivityForResult(loginIntent, 100);
            			}
            		}

            	}else{
            		
					if (lStatus == 2) {
						refresh = true;
					}
					 // The Join tab reloads ongoing events plus the unhandled events behind the
					 // banner; the Interest tab reloads wished events only.
					 if (tabIndex == EMyEventTab.EMyEvent_Join) {
							loadOngoingEvents(0);
							loadExpiredEvents(0);
					 } else if (tabIndex == EMyEventTab.EMyEvent_Interest) {
								loadWishingEvents(0);
					  }
					refresh = false;
            	}
			} else if (lStatus == 1) {
				parent.switchTab(0);
				pManager.setLgoinStatus(0);
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("requestCode=" + requestCode + ", resultCode = " + resultCode);
		// Request 100 is the login started by onEnter; result code 200 reloads the Join list from
		// start 0.
		switch(requestCode){
		case 100:{
			if(200==resultCode){
				loadOngoingEvents(0);
				showLoadingDialog(null);
			}
		}
		default:break;
		}
		
	}
	
	/**
	 * Empties both lists and hides both lists and the banner, then notifies the adapters so no row
	 * reads a cleared position.
	 */
	public void reset() {
		myEventInterestArrayList.clear();
		myEventJoinArrayList.clear();
		interestListView.setVisibility(View.INVISIBLE);
		joinListView.setVisibility(View.INVISIBLE);
		expandLayout.setVisibility(View.INVISIBLE);
		joinAdapter.notifyDataSetChanged();
		interestAdapter.notifyDataSetChanged();
	}

	/**
	 * Reports on the current tab only: success with an empty list shows the error view's empty
	 * state with tab-specific text, success with entries hides it, and failure marks the footer
	 * and shows a network-error toast.
	 */
	public void updateUI(boolean success) {	
		if (tabIndex == EMyEventTab.EMyEvent_Interest) {
			if (success) {
				int nCount = myEventInterestArrayList.size();
				if (nCount == 0) {
					errorView.showNullView("没有活动");
				} else {
					errorView.setVisible(false);
				}
			} else {
				interestListView.updateListFooter(true);
				showToast("网络错误，请稍后重试...");
			}
		} else {
			if (success) {
				int nCount = myEventJoinArrayList.size();
				if (nCount == 0) {
					errorView.showNullView("未找到数据");
				} else {
					errorView.setVisible(false);
				}
			} else {
				joinListView.updateListFooter(true);
				showToast("网络错误，请稍后重试...");
			}
		}
	}

	/**
	 * Returns at once without a user in AppDataManager or while any tab load is running, so a
	 * load-more or refresh issued meanwhile is dropped, not queued.
	 */
	public void loadWishingEvents(int start) {
		final DouUserEntry user = AppDataManager.getInstance().getUser();
		
		if (user == null || isRequesting) {
			return ;
		}
		isRequesting = true;
		new AsyncTask<Void, Void, CollectionResults<DouEventEntry>>() {
			@Override
			protected void onPreExecute() {
				// A fresh load shows the blocking dialog only when the list is empty or onEnter
				// asked for a refresh; a load-more updates the list footer instead.
				boolean bMore = interestListView.isHasMore();

				if (bMore == false) {
					if (myEventInterestArrayList.size() == 0 || refresh) {
						showLoadingDialog(null);
					}
				} else {
					interestListView.updateListFooter(false);
				}
			}

			@Override
			protected CollectionResults<DouEventEntry> doInBackground(
					Void... arg0) {
				CollectionResults<DouEventEntry> events = null;
				try {
						// Any API exception goes to handleApiError and leaves a null result, which
						// onPostExecute reports as code 100.
						events = DescribeActivity.this.getSharedApplication().doubanApi.getWishingEvents(user.getUserid(), start);
				} catch (Exception e) {
					DescribeActivity.this.getSharedApplication().handleApiError(e, DescribeActivity.this);
				}
				return events;
			}

			@Override
			protected void onPostExecute(CollectionResults<DouEventEntry> events) {
				// The JSON is passed on as a Message and not parsed here, so lists change only in
				// onHandleMessage; isRequesting stays set until that message is handled.
				dismissDialog();
				boolean bMore = interestListView.isHasMore();

				if (bMore) {
					interestListView.updateListFooter(true);
				}
				if (events != null) {
					try {
						Message msg = new Message();
						msg.what = MSG_UPDATE_WISH_LIST;
						Bundle bundle = new Bundle();
						bundle.putString("data", events.getJsonStr());
						msg.setData(bundle);
						DescribeActivity.this.sendMessage(msg);
						

					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Message msg = new Message();
					msg.what = 100;
					DescribeActivity.this.sendMessage(msg);
				}
			}

		}.execute();
	}

	/**
	 * Follows loadWishingEvents, but the user id comes from Session, so there is no user check; it
	 * shares isRequesting, so it is skipped while a wished-events load runs.
	 */
	public void loadOngoingEvents(int start) {
		if(isRequesting == true){
			return;
		}
		isRequesting = true;
		new AsyncTask<Void, Void, CollectionResults<DouEventEntry>>() {
			@Override
			protected void onPreExecute() {
				boolean bMore = joinListView.isHasMore();

				if (false == bMore) {
					if (myEventJoinArrayList.size() != 0 && refresh) {
					}
				} else {
					joinListView.updateListFooter(false);
				}
			}

			@Override
			protected CollectionResults<DouEventEntry> doInBackground(Void... arg0) {
				CollectionResults<DouEventEntry> events = null;
				try {
				        Session session = Session.get(getApplicationContext());
				        String userId = String.valueOf(session.userId);
						events = DescribeActivity.this.getSharedApplication().doubanApi.getOngoingEvents(
								userId, start);	
				} catch (Exception e) {
					DescribeActivity.this.getSharedApplication().handleApiError(e, DescribeActivity.this);
				}
				return events;
			}

			@Override
			protected void onPostExecute(CollectionResults<DouEventEntry> events) {
				dismissDialog();
				boolean bMore = joinListView.isHasMore();
				if (bMore == true) {
					joinListView.updateListFooter(true);
				}
				if (events != null) {
					try {
						Message msg = new Message();
						msg.what = MSG_UPDATE_LIST;
						Bundle bundle = new Bundle();
						bundle.putString("data", events.getJsonStr());
						msg.setData(bundle);
						DescribeActivity.this.sendMessage(msg);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Message msg = new Message();
					msg.what = 100;
					DescribeActivity.this.sendMessage(msg);
				}

			}

		}.execute();
	}

	/**
	 * Not guarded by isRequesting and posts no list message: a non-null result replaces
	 * AppDataManager's unhandled-event array, which updateExpand counts; a null result keeps the
	 * previous array.
	 */
	public void loadExpiredEvents(int start) {
		final DouUserEntry user = AppDataManager.getInstance().getUser();
		if (user != null) {
			new AsyncTask<Void, Void, CollectionResults<DouEventEntry>>() {
				@Override
				protected void onPreExecute() {

				}

				@Override
				protected CollectionResults<DouEventEntry> doInBackground(
						Void... arg0) {
					CollectionResults<DouEventEntry> events = null;
					try {
							events = DescribeActivity.this
								.getSharedApplication().doubanApi
								.getExpiredEvents(user
										.getUserid(), start);
					} catch (Exception e) {
						DescribeActivity.this.getSharedApplication()
								.handleApiError(e, DescribeActivity.this);
					}
					return events;
				}

				@Override
				protected void onPostExecute(
						CollectionResults<DouEventEntry> events) {
					if (events != null) {
						try {
							AppDataManager.getInstance().setUnhandlerEventArray(
									events.getArray());
							updateUI(true);
							sendUpdateMessage();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

				}

			}.execute();
		}
	}
	@Override
	public void activityUpdate() {
		if(errorView.getVisibility()==View.VISIBLE){
			interestListView.setVisibility(View.INVISIBLE);	
			joinListView.setVisibility(View.INVISIBLE);
			if (tabIndex == EMyEventTab.EMyEvent_Interest) {
				if(myEventInterestArrayList.size()>0){
					joinListView.setVisibility(View.INVISIBLE);
					interestListView.setVisibility(View.VISIBLE);
					errorView.setVisible(false);
				}

			}else{
				if(myEventJoinArrayList.size()>0){
					interestListView.setVisibility(View.INVISIBLE);
					joinListView.setVisibility(View.VISIBLE);
					errorView.setVisible(false);
				}
			}
		}
		else if (tabIndex == EMyEventTab.EMyEvent_Interest) {
					joinListView.setVisibility(View.INVISIBLE);
					interestPullFrame.closeRefresh();
					interestListView.setVisibility(View.GONE);
					interestAdapter.notifyDataSetChanged();
					interestListView.setVisibility(View.VISIBLE);
		}
		else{
            joinPullFrame.closeRefresh();
            interestListView.setVisibility(View.INVISIBLE);
            joinListView.setVisibility(View.GONE);
            joinAdapter.notifyDataSetChanged();
            joinListView.setVisibility(View.VISIBLE);
		}
		updateExpand();
		
	}

	@Override
	public void onLeftNavigationClicked(DouNavigationView aView) {
	}

	@Override
	public void onRightNavigationClicked(DouNavigationView aView) {
		
		DataPreferenceManager preferenceManager = DataPreferenceManager.getInstance();
		// Settings open only for a signed-in user; otherwise the tap does nothing.
		if(preferenceManager.isLogined()){
			MobclickAgent.onEvent(DescribeActivity.this, "myevent_setting");
			Intent it = new Intent(this, SettingActivity.class);
			startActivity(it);
		}
	}

	@Override
	public void onPullRefresh() {
		if (tabIndex == EMyEventTab.EMyEvent_Interest) {
			interestListView.setHasMore(false);
			loadWishingEvents(0);
			interestListView.setNoMoreResult(true);
		} else if (tabIndex == EMyEventTab.EMyEvent_Join) {
			joinListView.setHasMore(false);
			loadOngoingEvents(0);
			joinListView.setNoMoreResult(true);
		}
        
	}

	/**
	 * One per tab: the join tab's adapter reads the join list and the other the interest list, so
	 * a hidden list's count does not change with tabIndex.
	 */
	public class EventAdapter extends BaseAdapter {

		private final LayoutInflater mInflater;

		public EventAdapter(Context ctx) {
			this.mInflater = LayoutInflater.from(ctx);
		}

		public void loadData(ArrayList<DouEventEntry> aArray) {
			int nCount = aArray.size();
			
			for (int i = 0; i < nCount; i++) {
				myEventInterestArrayList.add(aArray.get(i));
			}
		}

		@Override
		public int getCount() {
		    return this == joinAdapter ? myEventJoinArrayList.size() : myEventInterestArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: the holder built for a newly inflated view is stored as its tag,
			// so the lookups below run once per inflated row.
			EventViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new EventViewHolder();
				convertView = mInflater.inflate(R.layout.event_listitem,null);
				viewHolder.eventImageref = (ImageView) convertView.findViewById(R.id.eventimageref);
				viewHolder.titleTextView = (TextView)convertView.findViewById(R.id.eventtitle);	
				viewHolder.addressTextView = (TextView)convertView.findViewById(R.id.eventaddresstextview);
				viewHolder.dateTextView = (TextView)convertView.findViewById(R.id.eventdatetextview);
				viewHolder.joinedTextView = (TextView)convertView.findViewById(R.id.eventjoinedtextview);
				viewHolder.interestTextView = (TextView)convertView.findViewById(R.id.eventinteresttextview);
				viewHolder.closedTextView = (TextView)convertView.findViewById(R.id.eventclosedtextview);
				viewHolder.eventAttendDateFrameLayout   = (FrameLayout) convertView.findViewById(R.id.event_attend_framelayout);
				viewHolder.eventAttendDayLabel   = (TextView) convertView.findViewById(R.id.event_atend_date_label);
				viewHolder.eventAttendMonthLabel = (TextView) convertView.findViewById(R.id.event_atend_date_month_label);
				viewHolder.eventAttendDateFrameLayoutEx   = (FrameLayout) convertView.findViewById(R.id.event_attend_framelayoutex);
				viewHolder.eventAttendDayLabelEx   = (TextView) convertView.findViewById(R.id.event_atend_date_labelex);
				viewHolder.eventAttendMonthLabelEx = (TextView) convertView.findViewById(R.id.event_atend_date_month_labelex);
				
				viewHolder.eventAttendLineaer = (LinearLayout) convertView.findViewById(R.id.attendlinear);
				viewHolder.eventInterestLinear = (LinearLayout) convertView.findViewById(R.id.interestlinear);
				viewHolder.attendAddressText = (TextView) convertView.findViewById(R.id.attend_address);
				
				viewHolder.eventOtherLinear = (LinearLayout) convertView.findViewById(R.id.eventotherlayout);
				viewHolder.eventOtherFrame = (FrameLayout) convertView.findViewById(R.id.eventotherframe);
				viewHolder.eventOtherStatusText = (TextView) convertView.findViewById(R.id.eventotherstatuslabel);
				viewHolder.eventStatusImage = (ImageView) convertView.findViewById(R.id.event_attend_status_image);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (EventViewHolder) convertView.getTag();
			}
			
			DouEventEntry tmp;
			// The data list follows the adapter's identity, while the layout chosen below follows
			// the current tabIndex.
			if(this == joinAdapter){
				tmp = myEventJoinArrayList.get(position);
			}else{
				tmp = myEventInterestArrayList.get(position);
			}
			viewHolder.addressTextView.setText(tmp.getEventAddress());
			viewHolder.attendAddressText.setText(tmp.getEventAddress());
			viewHolder.dateTextView.setText(Tool.getTimeNoSecond(tmp.getEventStartTime(),tmp.getEventEndTime()));
			viewHolder.titleTextView.setText(tmp.getEventTitle());
			viewHolder.joinedTextView.setText(tmp.getEventParticipants()+"");
			viewHolder.interestTextView.setText(tmp.getEventWishers()+"");
			viewHolder.closedTextView.setText(Tool.getEventStartByDay(tmp.getEventEndTime())+"");
			AsyncImageLoader.loadImage(getApplicationContext(), tmp.getEventImageUrl(), viewHolder.eventImageref, R.drawable.pic_listitem_null, false) ;
			
			if (tabIndex == EMyEventTab.EMyEvent_Join) {
				viewHolder.eventAttendDateFrameLayout.setVisibility(View.VISIBLE);
				viewHolder.eventAttendDateFrameLayoutEx.setVisibility(View.GONE);
				viewHolder.eventInterestLinear.setVisibility(View.VISIBLE);
				viewHolder.eventAttendLineaer.setVisibility(View.GONE);
			} else if (tabIndex == EMyEventTab.EMyEvent_Attend) {
				viewHolder.eventAttendDateFrameLayout.setVisibility(View.GONE);
				viewHolder.eventAttendDateFrameLayoutEx.setVisibility(View.VISIBLE);
				viewHolder.eventAttendLineaer.setVisibility(View.VISIBLE);
				viewHolder.eventInterestLinear.setVisibility(View.GONE);
			} else if(tabIndex == EMyEventTab.EMyEvent_Interest) {
				viewHolder.eventAttendDateFrameLayout.setVisibility(View.GONE);
				viewHolder.eventInterestLinear.setVisibility(View.VISIBLE);
				viewHolder.eventAttendLineaer.setVisibility(View.GONE);
			}
			// Events not yet ended show the other-info row; ended ones hide it but keep its space
			// (INVISIBLE) and show the status text.
			if (Tool.isEnded(tmp.getEventEndTime()) == false) {
				viewHolder.eventOtherLinear.setVisibility(View.VISIBLE);
				viewHolder.eventOtherStatusText.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.eventOtherLinear.setVisibility(View.INVISIBLE);
				viewHolder.eventOtherStatusText.setVisibility(View.VISIBLE);
			}
			{
				// No join date shows a fixed placeholder with the month label hidden; a date today
				// shows only the day string; any other date puts the month string in the day label
				// and the day string in the month label.
				Date date = tmp.getJoinDate();
				if (date == null) {
					viewHolder.eventAttendDayLabel.setText("待定");
					viewHolder.eventAttendMonthLabel.setVisibility(View.GONE);
				} else {
					if (Tool.isTaday(date)) {
						viewHolder.eventAttendDayLabel.setText(Tool
								.getEventJoinDateDayString(date));
						viewHolder.eventAttendMonthLabel.setVisibility(View.GONE);
					} else {
						viewHolder.eventAttendDayLabel.setText(Tool
								.getEventJoinDateMonthString(date));
						viewHolder.eventAttendMonthLabel.setText(Tool
								.getEventJoinDateDayString(date));
						viewHolder.eventAttendMonthLabel.setVisibility(View.VISIBLE);	
					}
				}
			}
			// Join rows indent the title by the attend-date icon's intrinsic width plus 10 px to
			// clear the date frame shown above; a 40-px icon gives a left padding of 50.
			int attendWidth = DescribeActivity.this.getResources()
				.getDrawable(R.drawable.icon_attend_date)
				.getIntrinsicWidth();
			if (tabIndex == EMyEventTab.EMyEvent_Join) {
				viewHolder.titleTextView
						.setPadding(attendWidth + 10, 6, 0, 6);
				viewHolder.eventStatusImage.setVisibility(View.VISIBLE);
				viewHolder.eventStatusImage
						.setImageResource(R.drawable.stamp_join);
			} else {
				viewHolder.titleTextView.setPadding(10, 6, 0, 6);
				viewHolder.eventStatusImage.setVisibility(View.VISIBLE);
				viewHolder.eventStatusImage
						.setImageResource(R.drawable.stamp_like);
			}
			return convertView;
		}
		
	}

	/**
	 * Holds one row's child views so getView can rebind a recycled row without looking them up
	 * again.
	 */
	public final class EventViewHolder {
		public ImageView eventImageref;
		public TextView titleTextView;
		
		public TextView addressTextView;
		public TextView dateTextView;
		public TextView joinedTextView;
		public TextView interestTextView;
		public TextView closedTextView;
		public FrameLayout eventAttendDateFrameLayout;
		public FrameLayout eventAttendDateFrameLayoutEx;
		public TextView eventAttendDayLabel;
		public TextView eventAttendMonthLabel;
        public TextView eventAttendDayLabelEx;
        public TextView eventAttendMonthLabelEx;
		public TextView attendAddressText;
		public LinearLayout eventAttendLineaer;
		public LinearLayout eventInterestLinear;
		
		public LinearLayout eventOtherLinear;
		public FrameLayout eventOtherFrame;
		public TextView eventOtherStatusText;
		public ImageView eventStatusImage;
	}

	/**
	 * Counts join-list entries that Tool.isExpiredEvent reports for their join date and end time;
	 * an empty list gives 0.
	 */
	protected int countExpiredEvents() {
		int nRet = 0;
		if (myEventJoinArrayList != null) {
			int nCount = myEventJoinArrayList.size();
			for (int i = 0; i < nCount; i++) {
				DouEventEntry tmp = myEventJoinArrayList.get(i);
				if (Tool.isExpiredEvent(tmp.getJoinDate(),tmp.getEventEndTime())) {
					nRet++;
				}
			}
		}
		return nRet;
	}

	/**
	 * The count is the size of AppDataManager's unhandled-event array, or 0 when it is null: 3
	 * entries show the eventunhandle string formatted with 3, while 0 hides the banner but keeps
	 * its space.
	 */
	public void updateExpand() {
		int nCount = 0;
		if (AppDataManager.getInstance().getUnhandlerEventArray() != null)
			nCount += AppDataManager.getInstance().getUnhandlerEventArray()
					.size();
		if (nCount > 0) {
			expandLayout.setVisibility(View.VISIBLE);
			String expandStr = this.getString(R.string.eventunhandle, nCount);
			expandTextView.setText(expandStr);
		} else {
			expandLayout.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onSegmentItemClicked(DouSegmentControl control, int selectItem) {
		if (selectItem == 1) {
			tabIndex = EMyEventTab.EMyEvent_Interest;
			MobclickAgent.onEvent(DescribeActivity.this, "myevent_interest");
			if (myEventInterestArrayList.size() <= 0) {
				loadWishingEvents(0);
				this.activityUpdate();
			} else {
				this.activityUpdate();
			}
		} else if (selectItem == 0) {
			MobclickAgent.onEvent(DescribeActivity.this, "myevent_join");
			tabIndex = EMyEventTab.EMyEvent_Join;
			if (myEventJoinArrayList.size() <= 0) {
				loadOngoingEvents(0);
				this.activityUpdate();
			} else {
				this.activityUpdate();
			}
		}

	}

	
 	/**
 	 * index is the clicked row position, applied to the current tab's list; the chosen event
 	 * reaches EventDetailActivity through AppDataManager rather than the Intent.
 	 */
 	public void gotoEventDetail(int index) {
		DouEventEntry item = null;
		if (tabIndex == EMyEventTab.EMyEvent_Join) {
			item = myEventJoinArrayList.get(index);
		} else if (tabIndex == EMyEventTab.EMyEvent_Interest) {
			item = myEventInterestArrayList.get(index);
		}
		if (item != null) {
			AppDataManager.getInstance().setCurrentEvent(item);
			Intent intent = new Intent(DescribeActivity.this,
					EventDetailActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Back asks for confirmation before finishing; the dialog is not shown once the activity is
	 * already finishing.
	 */
	@Override
	public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name)
				.setIcon(R.drawable.icon)
				.setMessage(R.string.quit_hint)
				.setPositiveButton(R.string.button_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								DescribeActivity.this.finish();
							}
						}).setNegativeButton(R.string.cancel, null);
		if (!DescribeActivity.this.isFinishing()) {
			builder.show();
		}
	}

}

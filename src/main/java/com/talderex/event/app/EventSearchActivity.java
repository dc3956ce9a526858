/*
 * Searches events by keyword in the current city and lists them with paging. The search button
 * resets the list view's paging flags and calls searchEvent, which runs loadData's background
 * task; the task fetches results through the shared application's API object and hands the raw
 * JSON text to onHandleMessage as an MSG_UPDATE_LIST message. The handler replaces or appends to
 * eventList depending on the list view's hasMore flag, then refreshes through updateUI, and
 * EventAdapter renders eventList as rows. The list's load-more callback re-runs the same search
 * with an offset taken from eventList's size.
 */
package com.talderex.event.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talderex.event.R;
import com.talderex.event.config.AppDataManager;
import com.talderex.event.model.CollectionResults;
import com.talderex.event.model.DouCityItem;
import com.talderex.event.model.DouEventEntry;
import com.talderex.event.utils.Tool;
import com.talderex.event.view.DouErrorView;
import com.talderex.event.view.DouListView;
import com.talderex.event.view.DouNavigationOnClickListener;
import com.talderex.event.view.DouNavigationView;
import com.talderex.event.view.ListLoadListener;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;

import natalya.net.AsyncImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search Event Activity, user can search event from douban server
 * 
 */
public class EventSearchActivity extends DouActivity implements DouNavigationOnClickListener{

    private DouNavigationView navbarView;
    private EditText          searchBar;
    /**
     * Single backing store for results: filled by onHandleMessage, read by EventAdapter for count
     * and rows, by gotoEventDetail by position, and by the load-more callback to compute the next
     * start offset.
     */
    private ArrayList<DouEventEntry> eventList     = new ArrayList<DouEventEntry>();
    private EventAdapter eventAdapter;
    private DouListView               resultListView;
    private DouErrorView              errView;

    private TextView searchBtn;
    
    @Override
    protected void onHandleMessage(Message msg) {

        switch (msg.what) {
            case MSG_UPDATE_LIST:
                try {
                    // The payload is the JSON text that loadData's onPostExecute put under "data";
                    // malformed text ends in the JSONException branch below.
                    JSONObject json = new JSONObject(msg.getData().getString("data"));
                    // hasMore false means a fresh search (the search button clears it), so the old
                    // results are dropped; when it is true the new page is appended to what is
                    // already loaded.
                    boolean bMore = resultListView.isHasMore();
                    if (!bMore) {
                        eventList.clear();
                    }
                    JSONArray jsonArray = json.getJSONArray("entry");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject tmp = jsonArray.getJSONObject(i);
                        DouEventEntry evt = new DouEventEntry();
                        evt.onParser(tmp);
                        eventList.add(evt);
                    }
                    
                    // An empty page ends paging. The size check below uses the total loaded count,
                    // not this page's count: a first search with 7 hits stops paging because 7 <
                    // 10, but after pages of 10 and 3 the total 13 passes, so only a later empty
                    // page ends it.
                    if (jsonArray.length() == 0 ) {
                        resultListView.setNoMoreResult(true);
                    }
                    // fewer than a page of results means there is no next page
                    if (eventList.size() < 10) {
                        resultListView.setNoMoreResult(true);
                    }

                    updateUI(true);

                    // hasMore is reset to false after every handled page, so a later message
                    // replaces the list unless the flag has been set again by then.
                    resultListView.setLoading(false);
                    resultListView.setHasMore(false);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // On bad JSON the loaded entries stay as they are; updateUI(false) updates the
                    // list footer and sets hasMore true.
                    resultListView.setLoading(false);
                    updateUI(false);
                    eventAdapter.notifyDataSetChanged();
                }
                break;
        }
    }
    
    @Override
    protected void setupViews() {
        setContentView(R.layout.search);
        navbarView = (DouNavigationView) this.findViewById(R.id.searchnavbar);
        navbarView.setTitle(this.getString(R.string.eventnavsearch));
        navbarView.addNavigationOnClickListener(this);
        
        // left navigation
        ImageView left = new ImageView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        left.setLayoutParams(params);
        left.setImageResource(R.drawable.icon_nav_back);
        navbarView.setLeftNavItem(left);
        
        searchBar = (EditText)this.findViewById(R.id.searcheventedit);
        // setCompoundDrawables requires the drawable's bounds to be set first; shifting both left
        // and right edges by 12 px moves the icon inward, e.g. a 30 px wide icon spans 12 to 42.
        int iconOffset = 12;
        Drawable d = this.getResources().getDrawable(R.drawable.icon_searchbar_search);
        d.setBounds(iconOffset, 0, d.getMinimumWidth()+iconOffset, d.getMinimumHeight());
        searchBar.setCompoundDrawablePadding(20);
        searchBar.setCompoundDrawables(d, null, null, null);

        resultListView = (DouListView)this.findViewById(R.id.eventresultlist);
        resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The click position indexes eventList directly.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                gotoEventDetail(position);
            }
        });

        eventAdapter = new EventAdapter(this);
        searchBtn = (TextView)this.findViewById(R.id.searchbtn);
        searchBtn.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                MobclickAgent.onEvent(EventSearchActivity.this, "serach_action");
                InputMethodManager imm = (InputMethodManager) EventSearchActivity.this
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                // getCurrentFocus returns null when no view holds focus; then no keyboard is open.
                View focus = EventSearchActivity.this.getCurrentFocus();
                if (focus != null) {
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // Clearing both flags makes onPreExecute show the full loading dialog and
                // onHandleMessage replace the list, and lets paging resume after an earlier search
                // ran out; start 0 also triggers the total-count toast.
                resultListView.setHasMore(false);
                resultListView.setNoMoreResult(false);
                searchEvent(searchBar.getText().toString(), 0);
            }
            
        });
        resultListView.addListLoadListener(new ListLoadListener() {
            public void loadMoreResult() {
                // The offset is one past the loaded count, e.g. 10 loaded entries request start
                // 11.
                searchEvent(searchBar.getText().toString(), eventList.size() + 1);
            }

            public View makeLoadMoreView() {
                return null;
            }
        });

        resultListView.setAdapter(eventAdapter);

        errView = (DouErrorView) this.findViewById(R.id.errView);

    }

    public void gotoEventDetail(int index) {
        // The intent carries no extras; the chosen entry travels only through the AppDataManager
        // singleton.
        AppDataManager.getInstance().setCurrentEvent(eventList.get(index));
        Intent intent = new Intent(this, EventDetailActivity.class);
        startActivity(intent);
    }
    
    @Override
    public void activityUpdate() {
        // An empty list hides the list view and shows the empty-results message; otherwise the
        // adapter is set again so the list rebinds to eventList.
        if (eventList.size() == 0) {
            errView.showNullView("无搜索结果");
            resultListView.setVisibility(View.GONE);
        } else {
            errView.setVisible(false);
            resultListView.setVisibility(View.VISIBLE);
            resultListView.setAdapter(eventAdapter);
        }
    }
    
    public void searchEvent(String keyword, int start) {
        loadData(keyword, start);
    }
    
    public void updateUI(boolean success) {
        // On success the empty view reflects whether eventList has entries and the adapter
        // redraws; on failure the footer is updated and hasMore set true, leaving loaded entries
        // untouched.
        if (success) {
            int nCount = eventList.size();
            if (nCount == 0) {
                errView.showNullView("未找到数据");
            } else {
                errView.setVisible(false);
            }
            eventAdapter.notifyDataSetChanged();
        } else {
            resultListView.updateListFooter(true);
            resultListView.setHasMore(true);
        }
    }


    
    /**
     * Results are not parsed here; the JSON text goes through the message handler (MSG_UPDATE_LIST)
     * so list updates happen in onHandleMessage.
     */
    public void loadData(final String keyword, final int start) {
        // onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker
        // thread, so the network call stays off the UI thread while all view changes stay on it.
        new AsyncTask<Void, Void, CollectionResults<DouEventEntry>>() {

            @Override
            protected void onPreExecute() {
                // A fresh search (hasMore false) blocks with the loading dialog; a load-more only
                // updates the list footer.
                boolean bMore = resultListView.isHasMore();
                if (!bMore) {
                    showLoadingDialog(null);
                } else {
                    resultListView.updateListFooter(false);
                }
            }

            @Override
            protected CollectionResults<DouEventEntry> doInBackground(Void... params) {
                CollectionResults<DouEventEntry> searchEvents;
                try {
                    // The search is scoped to the current city's id; any exception here, including
                    // from the API call, goes to handleApiError and turns the result into null.
                    DouCityItem city = AppDataManager.getInstance().getCurrentCity();
                    String location = city.getCityId();
                                   
                    searchEvents = getSharedApplication().doubanApi.getSearchEvents(
                            location, keyword, start);
                } catch (Exception e) {
                    getSharedApplication().handleApiError(e, EventSearchActivity.this);
                    searchEvents = null;
                }
                return searchEvents;
            }

            @Override
            protected void onPostExecute(final CollectionResults<DouEventEntry> events) {
                // Dismissed on both the success and the failure path.
                dismissDialog();

                if (events != null) {

                    // Only the JSON text crosses into the handler, which parses it again; the
                    // CollectionResults object is used here just for the total count.
                    Message msg = new Message();
                    msg.what = MSG_UPDATE_LIST;
                    Bundle bundle = new Bundle();
                    bundle.putString("data", events.getJsonStr());
                    msg.setData(bundle);
                    sendMessage(msg);

                    // Only the first page, start 0, announces the total number of matches.
                    if (start == 0) {
                        showToast("共找到" + events.getTotal() + "个活动");
                    }
                } else {
                    // A null result, from any background exception, shows a network-error toast
                    // and the failure state of updateUI.
                    showToast("网络错误，请稍后重试...");
                    updateUI(false);
                }
            }
        }.execute();
    }
    @Override
    public void onLeftNavigationClicked(DouNavigationView view) {
        // The back arrow on the left closes the search screen.
        this.finish();
    }

    @Override
    public void onRightNavigationClicked(DouNavigationView view) {
        
    }
    
    /**
     * Renders eventList rows from the event_listitem layout, reusing recycled rows through
     * EventViewHolder.
     */
    public class EventAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;

        public EventAdapter(Context ctx) {
            mInflater = LayoutInflater.from(ctx);
        }

        public int getCount() {
            return eventList.size();
        }

        public Object getItem(int position) {
            // Returns null; the activity reads eventList by position instead, as gotoEventDetail
            // does.
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            EventViewHolder viewHolder;
            // A new row is inflated and its child views looked up once, then cached in the tag; a
            // recycled row gets its cached holder back.
            if (convertView == null) {
                viewHolder = new EventViewHolder();

                convertView = mInflater.inflate(R.layout.event_listitem, null);
                // The event image reference
                viewHolder.eventImageref = (ImageView)convertView.findViewById(R.id.eventimageref);
                viewHolder.titleTextView = (TextView)convertView.findViewById(R.id.eventtitle);
                viewHolder.addressTextView = (TextView)convertView.findViewById(R.id.eventaddresstextview);
                viewHolder.dateTextView = (TextView)convertView.findViewById(R.id.eventdatetextview);
                viewHolder.joinedTextView = (TextView)convertView.findViewById(R.id.eventjoinedtextview);
                viewHolder.interestTextView = (TextView)convertView.findViewById(R.id.eventinteresttextview);
                viewHolder.closedTextView = (TextView)convertView.findViewById(R.id.eventclosedtextview);
                viewHolder.catalogTextView = (TextView)convertView.findViewById(R.id.eventcatalogtextview);
                viewHolder.catalogLayout = (LinearLayout)convertView.findViewById(R.id.eventcatlayout);
                viewHolder.eventAttendStatusImage = (ImageView) convertView
                .findViewById(R.id.event_attend_status_image);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (EventViewHolder) convertView.getTag();
            }
            
            DouEventEntry tmp = eventList.get(position);
            viewHolder.addressTextView.setText(tmp.getEventAddress());
            viewHolder.dateTextView.setText(Tool.getTimeNoSecond(tmp.getEventStartTime(),tmp.getEventEndTime()));

            viewHolder.titleTextView.setText(tmp.getEventTitle());
            viewHolder.joinedTextView.setText(tmp.getEventParticipants() + "");
            viewHolder.interestTextView.setText(tmp.getEventWishers() + "");
            viewHolder.closedTextView.setText((Tool.getEventStartByDay(tmp.getEventEndTime()) + ""));
            viewHolder.catalogTextView.setText(tmp.getEventCategroy().cnName);
            viewHolder.catalogLayout.setVisibility(View.VISIBLE);
            // Every branch sets the stamp, including clearing it for a null status, because a
            // recycled row would otherwise keep the previous event's stamp. Any non-null status
            // other than "wish" or "participate" gets the check-in stamp.
            String strStatus = tmp.getEventStatus();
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
    
            // The row image loads asynchronously with pic_listitem_null as placeholder, using the
            // application context rather than the activity.
            AsyncImageLoader.loadImage(EventSearchActivity.this.getApplicationContext(),
                    tmp.getEventImageUrl(), viewHolder.eventImageref, R.drawable.pic_listitem_null,
                    false);

            return convertView;
        }
    }
    

    
    /**
     * Caches a row's child views in the row's tag so getView skips repeated findViewById lookups
     * on recycled rows.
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
    }
}

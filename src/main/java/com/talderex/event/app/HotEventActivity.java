/*
 * Shows a swipeable gallery of up to ten hot events, picked at random for the current city, with a
 * dot indicator that follows the page. onCreate builds the views and then calls loadData. loadData
 * fetches events on an AsyncTask, refills eventDataArray on the UI thread and calls updateUI,
 * which shows the dots or an empty message and refreshes the pager. The adapter's page count and
 * gotoEventDetail both read eventDataArray. The login and city-change screens are opened for a
 * result with request codes 100 and 101, and a matching result code (200 or 201) triggers a
 * reload.
 */
package com.talderex.event.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talderex.event.R;
import com.talderex.event.config.AppDataManager;
import com.talderex.event.config.DataPreferenceManager;
import com.talderex.event.model.CollectionResults;
import com.talderex.event.model.DouCityItem;
import com.talderex.event.model.DouEventEntry;
import com.talderex.event.utils.Tool;
import com.talderex.event.view.DotView;
import com.talderex.event.view.DouErrorView;
import com.talderex.event.view.DouNavigationOnClickListener;
import com.talderex.event.view.DouNavigationView;
import com.talderex.event.view.HotEventView;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;

/**
 * 热门活动界面
 */
public class HotEventActivity extends DouFragmentActivity implements DouNavigationOnClickListener {

	private final String this_tag = "HotEvent";
	private DouNavigationView hotNavBar;
	private ImageView rightNavImageView;
	private TextView cityTextView;
	private ViewPager gallery;  
	private DotView dot;
	
	/**
	 * Events shown by the pager, in page order; cleared in setupViews and refilled by each
	 * successful load with at most ten entries.
	 */
	public ArrayList<DouEventEntry> eventDataArray = new ArrayList<DouEventEntry>();  //数据数组
	/**
	 * Its page count is eventDataArray's size; it is attached to gallery in setupViews.
	 */
	private DouPageAdapter adapter = new DouPageAdapter(getSupportFragmentManager());
	private DouErrorView errorView;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hot_event_tab);
        
        setupViews();
        loadData();
      
    }
    
    @Override
    protected void onStart() {
    	Log.i(this_tag, "onStart start...");
    	super.onStart();
    }

	@Override
	protected void onHandleMessage(Message msg) {
		
	}

	@Override
	protected void setupViews() {
		
		//初始化显示分页显示事件图片
		gallery = (ViewPager) findViewById(R.id.view_gallery);
        // Keeps the dot indicator on the selected page; invalidate forces the dots to redraw with
        // the new index.
        gallery.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageSelected(int position) {
            	dot.setDotIndex(position);
            	dot.invalidate();
            }

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}

			public void onPageScrollStateChanged(int state) {
				
			}
        });
  
		//初始化顶部导航栏
		hotNavBar = (DouNavigationView) this.findViewById(R.id.hotnavbar);
		//初始化图片分页显示控件
		dot = (DotView) this.findViewById(R.id.dotview);
		// Hidden until updateUI finds at least one event to page through.
		dot.setVisibility(View.GONE);

		//标题
		View contentView = LayoutInflater.from(this).inflate(R.layout.hot_navigation_title,null);
		cityTextView = (TextView) contentView.findViewById(R.id.hotcityname);
		//设置城市
		DouCityItem hotCity = AppDataManager.getInstance().getCurrentCity();
		// The city name and the change-city click listener are set only when a current city
		// exists; otherwise the title keeps its layout text and has no listener.
		if (hotCity != null) {
			cityTextView.setText(hotCity.getCityName());
			
			contentView.findViewById(R.id.navtitle).setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
	        		gotoChangeCityActivity();
	        	}
	        });
		}
		
		hotNavBar.setTitleView(contentView);
		hotNavBar.addNavigationOnClickListener(this);
		//右按钮
		rightNavImageView = new ImageView(this);
		int navWidth = getResources().getDimensionPixelSize(R.dimen.navbar_button_width);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, navWidth);
		rightNavImageView.setLayoutParams(params);
		rightNavImageView.setImageResource(R.drawable.icon_nav_refresh);
		hotNavBar.setRightNavItem(rightNavImageView);
		
		
		// Emptying the list before attaching the adapter makes the pager start with zero pages
		// until loadData fills it.
		eventDataArray.clear();
		gallery.setAdapter(adapter);
   
		errorView = (DouErrorView) this.findViewById(R.id.hoteventerrview);
        
        String token = DataPreferenceManager.getInstance().loadToken();
        // Sends a different analytics event depending on whether a saved token exists.
        if (token == null)
        {
        	MobclickAgent.onEvent(this, "enter_notoken");
        }else
        {
        	MobclickAgent.onEvent(this, "enter_withtoken");
        }
	}
	
	// 进入活动详情界面
	public void gotoEventDetail() 
	{
		MobclickAgent.onEvent(this, "hot_eventdetail");
		// The selected event is handed over through AppDataManager rather than the Intent. This
		// needs a non-empty eventDataArray, because the pager's current item is used as an index
		// into it.
		AppDataManager.getInstance().setCurrentEvent(eventDataArray.get(gallery.getCurrentItem()));
		Intent intent = new Intent(this, EventDetailActivity.class);
		startActivity(intent);
	}

	// 进入登录界面
    protected void gotoLoginActivity() {
    	
    	Intent loginIntent = new Intent(this, LoginActivity.class);
    	
    	AppDataManager appManager =  AppDataManager.getInstance();
        if (appManager != null )
        {
        	// Origin code 10 makes LoginActivity.backActivity return result 200 to this screen.
        	appManager.setRequestLoginFrom(10);
        }

    	// Request code 100 is matched in onActivityResult, where result 200 reloads the events.
    	startActivityForResult(loginIntent, 100);
    }
	
    //进入更换城市界面
    protected void gotoChangeCityActivity() 
    {
    	MobclickAgent.onEvent(this, "hot_changecity");
    	AppDataManager.getInstance().setRequrstChangeCityFrom(12);

    	Intent changeCityIntent = new Intent(this, ChangeCityActivity.class);
    	// Request code 101 is matched in onActivityResult, where result 201 (city changed) reloads
    	// the events.
    	startActivityForResult(changeCityIntent, 101);
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Log.i(this_tag, "onActivityResult start...");
		// Only the expected result codes reload; any other result, such as a cancelled screen,
		// leaves the current events in place.
		switch (requestCode) {
		case 100:
			if (resultCode == 200) {
				loadData();
			}
			break;
		case 101:
			if (resultCode == 201) { // 表示切换城市
				loadData();
			}
			break;
		default:
			break;
		}
	}
	
    //更新界面
	public void updateUI(boolean success) {
		Log.i(this_tag, "updateUI start...");
		DouCityItem hotCity = AppDataManager.getInstance().getCurrentCity();
		if (hotCity != null) {
			cityTextView.setText(hotCity.getCityName());
		}
		cityTextView.invalidate();
		if (success == true) {
			int nCount = eventDataArray.size();
			if (nCount > 0) {
				dot.setDotCount(nCount);
				dot.setVisibility(View.VISIBLE);
				errorView.setVisible(false);
			} else {
				dot.setVisibility(View.GONE);
				errorView.showNullView("没有热门数据");
			}
		} else {
			// 如果获取数据错误，展示错误信息
			int nCount = eventDataArray.size();
			if (nCount > 0) {
				dot.setDotCount(nCount);
				dot.setVisibility(View.VISIBLE);
				errorView.setVisible(false);
			} else {
				dot.setVisibility(View.GONE);
				errorView.showNullView("没有热门数据");
			}
		}

		//刷新adapter绑定的数据
		adapter.notifyDataSetChanged();

	}
    
    @Override
    protected void onResume() {
    	super.onResume();

    }

	/**
	 * Redraws with the current list as a successful state, without fetching again.
	 */
	public void activityUpdate() {
		updateUI(true);
	}
	
	@Override
	public void onLeftNavigationClicked(DouNavigationView aView) {

	}

	@Override
	public void onRightNavigationClicked(DouNavigationView aView) {
		// The right navigation button is the refresh icon, so a tap reloads the events.
		loadData();
	}


	//数据加载
	public void loadData() {

		// The loading dialog is shown before the request and dismissed in onPostExecute. The UI
		// changes in onPostExecute run on the main thread.
		new AsyncTask<Void, Void, CollectionResults<DouEventEntry>>() {

			protected void onPreExecute() {
				showLoadingDialog(null);
			}
			
			@Override
			protected CollectionResults<DouEventEntry> doInBackground(Void... params) {
				CollectionResults<DouEventEntry> results = null;
				try {
					DouCityItem city = AppDataManager.getInstance().getCurrentCity();
					// With no current city, this call throws. The exception is caught below and
					// null is returned, so onPostExecute takes the failure branch.
					String location = city.getCityId();
					results = getSharedApplication().doubanApi.getHotEvents(location, null);
				} catch (Exception e) {
					getSharedApplication().handleApiError(e, HotEventActivity.this);
				}
				return results;
			}
			
			protected void onPostExecute(CollectionResults<DouEventEntry> events) {
				dismissDialog();
				// Null means the request failed; eventDataArray is left untouched, so any events
				// already loaded stay on screen.
				if (events != null)
				{
					eventDataArray.clear();
					
		            //随机挑选活动
		            ArrayList<DouEventEntry> arrayEvents = events.getArray();
		            int maxCount = arrayEvents.size();  //数组总数
		            // Sampling without repeats: each pick is removed from arrayEvents and maxCount
		            // shrinks with it, so the next index comes from what remains. With 25 events,
		            // ten picks are drawn from sizes 25 down to 16; with 3 events, three picks are
		            // drawn from sizes 3, 2 and 1.
		            int tmpCount = Math.min(10, maxCount);   //最多取10个
		            int random;
		            DouEventEntry event = null;
		            while (tmpCount > 0) 
		            {
		            	random = Tool.RandomNum(maxCount);
		            	event = arrayEvents.get(random);
		            	eventDataArray.add(event);
		            	// This removes the entry from the list held by the results object itself.
		            	arrayEvents.remove(random);
		            	
		            	tmpCount--;
		            	maxCount--;
		            }
					
					updateUI(true);
					
					// After a reload the view returns to the first page and its dot.
					dot.setDotIndex(0);
					gallery.setCurrentItem(0);
				}
				else {
					updateUI(false);
				}
	
			}
		}.execute();
	}
	

	@Override
	public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name)               
	            .setIcon(R.drawable.icon)
	            .setMessage(R.string.quit_hint)
	            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {   
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	HotEventActivity.this.finish();
	                }
	            })
	            .setNegativeButton(R.string.cancel, null);
	            // The dialog is shown only while the activity is not already finishing; confirming
	            // finishes the activity, and cancel just closes the dialog.
	            if (!this.isFinishing()) builder.show();

	}

	/**
	 * Inner class, so its page count reads the activity's eventDataArray directly.
	 */
	public class DouPageAdapter extends FragmentStatePagerAdapter {
		public DouPageAdapter(FragmentManager fm) {
			super(fm);
		}
		
		public int getCount() {
			return eventDataArray.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged recreate every page, so a newly shuffled
			// list replaces the old fragments instead of leaving them cached.
			return POSITION_NONE;
		}

		@Override
		public Fragment getItem(int position) {
			// The fragment receives only its page index.
			return HotEventView.newInstance(position);
		}

	}
	
	
}

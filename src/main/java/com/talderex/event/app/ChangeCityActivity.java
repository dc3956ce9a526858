/*
 * Shows a list of cities to pick from: the GPS city first, then the current city, then server
 * search results for the text in the search bar. Each server call runs in an AsyncTask. A
 * successful search result goes as a JSON string through the base class's handler to
 * onHandleMessage, which replaces or extends cityListArray and refreshes CityAdapter, which reads
 * that same array. The isRequesting flag drops any search call made while a request is marked as
 * running. Setup shows the cached hot-cities JSON, starts a first search and looks up the GPS
 * city. Tapping a row may store the choice, then closes the screen.
 */
package com.talderex.event.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talderex.event.R;
import com.talderex.event.config.AppDataManager;
import com.talderex.event.config.DataPreferenceManager;
import com.talderex.event.model.CollectionResults;
import com.talderex.event.model.DouCityItem;
import com.talderex.event.utils.GPSManager;
import com.talderex.event.view.BorderTextView;
import com.talderex.event.view.DouErrorView;
import com.talderex.event.view.DouListView;
import com.talderex.event.view.DouNavigationOnClickListener;
import com.talderex.event.view.DouNavigationView;
import com.talderex.event.view.ListLoadListener;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeCityActivity extends DouActivity implements DouNavigationOnClickListener
{
	private EditText searchBar;
	private DouNavigationView cityNav;
	private DouErrorView errorView;
	private DouListView cityListView;
	private CityAdapter adapter;
	/**
	 * Last keyword passed to search. Load-more and the search after a GPS lookup reuse it, so both
	 * keep the current filter.
	 */
	private String keyword;
	/**
	 * Set by search and loadGPSCity. Cleared by onHandleMessage, by a failed search and by the GPS
	 * lookup's onPostExecute.
	 */
	private boolean isRequesting;
	/** Start of the server's next page of cities, as its last page reported it. */
	private int nextStart;
	
	/**
	 * Shared with CityAdapter, which reads it directly, so a row position is always an index into
	 * this list.
	 */
	private ArrayList<DouCityItem> cityListArray = new ArrayList<DouCityItem>();
		
	public ChangeCityActivity()
	{
		isRequesting = false;
	}
	
	@Override
	protected void onHandleMessage(Message msg) 
	{
		// The "data" key is the one updateCitiesList puts the JSON under.
		String content = msg.getData().getString("data");
		try
		{
			JSONObject json = new JSONObject(content);
			// Rebuilt on each call. On a fresh list it starts with the two head cities. On an
			// appended page it starts empty and only filters repeats within that page.
			HashSet<String> filterDuplicateCityMap = new HashSet<String>();
			// search clears hasMore for a start of 0, so a first page replaces the list and a
			// load-more page is appended.
			boolean bMore = cityListView.isHasMore();
			if( !bMore )
				{
				// A fresh list starts with the GPS city, then the current city
				cityListArray.clear();
				DouCityItem city = AppDataManager.getInstance().getGPSCity();
				cityListArray.add(city);	
				filterDuplicateCityMap.add( city.getCityId() );
				
				city = AppDataManager.getInstance().getCurrentCity();
				if( filterDuplicateCityMap.contains( city.getCityId() ) ==false )
				{
					cityListArray.add( city );
					filterDuplicateCityMap.add( city.getCityId() );
				}
				}
			JSONArray jsonArray = json.getJSONArray("entry");
			for( int i = 0; i < jsonArray.length(); i++ )
			{
				JSONObject tmp = jsonArray.getJSONObject(i);		
				DouCityItem cityItem = new DouCityItem();
				cityItem.onParser( tmp );
				if( filterDuplicateCityMap.contains( cityItem.getCityId() ) ==false )
				{
					cityListArray.add( cityItem );
					filterDuplicateCityMap.add( cityItem.getCityId() );	
				}
			}
			// Counts raw entries, including ones dropped as duplicates. For example, a page of 10
			// entries leaves load-more enabled, while a page of 7 turns it off.
			if( jsonArray.length() < 10 )
			{
				cityListView.setNoMoreResult( true );
			}
			else
			{
				cityListView.setNoMoreResult( false );
			}
			updateUI(true);
			cityListView.restoreLoadStatus();
			// This is cleared on a parse success, on a parse failure and on a failed request.
			isRequesting = false;
		}
		catch( Exception e )
		{
			// A parse failure leaves the list and the view as they were.
			e.printStackTrace();
			isRequesting = false;
		}
	}
	
	/**
	 * The list position is also the index into cityListArray. The chosen city
	 * is stored and result 201 is set only when the request came from source 12. Otherwise the
	 * screen just closes.
	 */
	public void backActivity(int position)
	{
		DouCityItem selectCity = cityListArray.get(position);	
		
		if( AppDataManager.getInstance().getRequrstChangeCityFrom() == 12 )
		{
			AppDataManager.getInstance().setCurrentCity(selectCity);
			Intent eventIntent = new Intent(this, HotEventActivity.class);
			// The result Intent names HotEventActivity as its component.
			setResult(201, eventIntent);
		}
		
		finish();
	}
	
	/**
	 * Empty, so HH_MSG_UPDATE messages have no effect on this screen.
	 */
	public void activityUpdate() 
	{
		
		
	}

	/**
	 * Called from DouActivity.onCreate after the handler exists, so messages sent here are queued
	 * rather than dropped.
	 */
	protected void setupViews() 
	{
		setContentView( R.layout.change_city );
		cityListView = (DouListView)findViewById( R.id.citylist );
		searchBar = (EditText)findViewById( R.id.citysearchedit );
		searchBar.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s) 
			{
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
			}

			// Every text change starts a new search from offset 0, unless a request is running.
			// Empty text searches with a null keyword, which is the unfiltered list that gets
			// cached as hot cities.
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				if( s.toString() !=null && !s.toString().equals("") )
				{
					search(s.toString(), 0 );
				}
				else
				{
					search( null, 0 );
				}
			}
		});
		cityNav = (DouNavigationView)findViewById( R.id.changecitynavbar );
		cityNav.setTitle(getResources().getString(R.string.change_city_title));
		ImageView left = new ImageView(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		left.setLayoutParams(params);
		left.setImageResource(R.drawable.icon_nav_back);
		cityNav.setLeftNavItem(left);
		cityNav.addNavigationOnClickListener(this);
		Drawable d = getResources().getDrawable(R.drawable.icon_searchbar_search);
		// Shifts the search icon 12 px right at its minimum size; the padding of 20 then separates
		// it from the text.
		d.setBounds(12, 0, d.getMinimumWidth() + 12, d.getMinimumHeight());  
		searchBar.setCompoundDrawablePadding(20);
		searchBar.setCompoundDrawables(d, null, null, null);
		
		// Puts the GPS city in place before any response arrives, so the first draw is not empty.
		cityListArray.add( AppDataManager.getInstance().getGPSCity() );
		
		search(null, 0);
		// The cached JSON goes through the handler, so onHandleMessage runs it only after
		// setupViews returns, when adapter and errorView are set.
		String hotCitiesJson = AppDataManager.getInstance().getHotCitiesJson();
		if( hotCitiesJson.length() > 0 )
			updateCitiesList( hotCitiesJson );
		
		// Must exist before any queued message is handled, because updateUI calls
		// notifyDataSetChanged on it.
		adapter = new CityAdapter(this);
		cityListView.setAdapter(adapter);
		cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			public void onItemClick(AdapterView<?> parentView, View childView,
					int position, long id) 
			{
				backActivity(position);	
			}

		});
		cityListView.addListLoadListener(new ListLoadListener() 
		{

			public void loadMoreResult() 
			{
				// The next start is the one the server's last page reported; the row count would
				// also hold the GPS and current-city rows.
				search( keyword, nextStart );
			}

			public View makeLoadMoreView() {
				
				return null;
			}
		});

		// Assigned after the first search has started. This holds because responses reach updateUI
		// only through later callbacks on the main thread.
		errorView = (DouErrorView)findViewById( R.id.cityerrView );
		loadGPSCity();
		
	}
	
	public void onLeftNavigationClicked(DouNavigationView aView) 
	{
		finish();
		
	}
	
	public void onRightNavigationClicked(DouNavigationView aView) 
	{
	}
	
	/**
	 * The keyword is stored only for a call that is not dropped. Its start is 0 for a new search
	 * and nextStart for load-more.
	 */
	public void search(String pKeyword, int start )
	{ 
		if( !isRequesting )
		{
			isRequesting = true;
			// A new keyword replaces the list, also after a failed load-more left hasMore set.
			if( start == 0 )
				cityListView.setHasMore( false );
			keyword = pKeyword;
			loadSearchCities(pKeyword, start );
		}
		
	}
	
	public void loadGPSCity()
	{
		DataPreferenceManager preferenceManager = DataPreferenceManager.getInstance( this );
		// Coordinates are cached under "lng" and "lac". A stored "0" in either one means no fix
		// yet, so a fresh location is read and saved.
		String lng = preferenceManager.loadPrefenence( "lng" );
		String lat = preferenceManager.loadPrefenence( "lac" );
		if( lng.equals( "0" ) || lat.equals( "0" ) )
		{
			Location location = GPSManager.getLocation();
			// Without a fix no lookup starts, and isRequesting is left as it was.
			if( location == null )
				return;
			lng = String.valueOf( location.getLongitude() );
			lat = String.valueOf( location.getLatitude() );
			preferenceManager.savePerference("lng", lng );
			preferenceManager.savePerference("lac", lat );
		}
		// Set even while a search is running, which blocks new searches until the GPS lookup
		// finishes.
		isRequesting = true;
		loadGPSCity(lat, lng);
	}
	
	/**
	 * Passing true shows the empty view when no rows are left, or hides it, and redraws the rows.
	 * Passing false only updates the list footer.
	 */
	public void updateUI( boolean success )
	{
		if( success )
		{
			int nCount = cityListArray.size();
			if( nCount == 0 )
			{
				errorView.showNullView("未找到数据");
			}
			else
			{
				errorView.setVisible( false );
			}
			adapter.notifyDataSetChanged();
		}
		else
		{
			cityListView.updateListFooter( true );
		}
	}
	
	/**
	 * getItem returns null and getItemId returns 0, so clicks work by position alone.
	 */
	public final class CityAdapter extends BaseAdapter  
	{
		private final LayoutInflater inflater;
		public CityAdapter(Context ctx) 
		{
			inflater = LayoutInflater.from(ctx);
		}
		
		public int getCount() 
		{
			return cityListArray.size();
		}

		public Object getItem(int position) 
		{
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses a recycled row's views through the CityHolder stored in its tag.
		 */
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			CityHolder holder=null;
			if( convertView == null )
			{
				holder = new CityHolder();
				convertView = inflater.inflate(R.layout.city_listitem, null);
				holder.cityName = (BorderTextView)convertView.findViewById( R.id.cityname );
				holder.checkImage = (ImageView)convertView.findViewById( R.id.citycheckimage );
				convertView.setTag(holder);
			}
			else
			{
				holder = (CityHolder)convertView.getTag();
			}
			
			DouCityItem item = cityListArray.get(position);
			holder.cityName.setText(item.getCityName());
			holder.checkImage.setVisibility( View.GONE );
			DouCityItem city = null;
			// The check mark is shown only for the source 12, on the row whose id equals the
			// current city's id.
			if( AppDataManager.getInstance().getRequrstChangeCityFrom() == 12 )
			{
				city = AppDataManager.getInstance().getCurrentCity();
			}
			
			if( city != null && city.getCityId() != null && city.getCityId().equals(item.getCityId()) )
			{
				holder.checkImage.setVisibility( View.VISIBLE );
			}
			else
			{
				holder.checkImage.setVisibility( View.GONE );
			}
			// Row 0 gets the "(GPS)" suffix and a top or full rounded background. The last row
			// gets the bottom background. Middle rows get borders only when there are more than 3
			// rows: with 5 rows, position 3 gets (true, true, false) and positions 1 and 2 get
			// (true, true, true). With 3 rows, position 1 gets no borders and the bottom
			// background.
			if( position == 0 )
			{
					holder.cityName.setText(item.getCityName() + "(GPS)" );
				holder.cityName.setBorder(false, false, false);
				if( getCount() == 1 )
					holder.cityName.setBackgroundResource(R.drawable.cityitem_corner);
				else
					holder.cityName.setBackgroundResource(R.drawable.cityitem_top_corner);
			}
			else if( position == getCount() - 1 )
			{
				holder.cityName.setBorder(false, false, false);
				holder.cityName.setBackgroundResource(R.drawable.cityitem_bottom_corner);
			}
			else
			{
				holder.cityName.setBackgroundResource(R.drawable.cityitem_normal_corner);
				
				if( getCount() > 3 )
				{
					if( position == getCount() - 2 )
						holder.cityName.setBorder(true, true, false);
					else
						holder.cityName.setBorder(true, true, true);
				}
				else
				{
					holder.cityName.setBorder(false, false, false);
					holder.cityName.setBackgroundResource(R.drawable.cityitem_bottom_corner);
				}
			}
			return convertView;
		}
		
	}
	
	public void loadGPSCity( final String lat, final String lng )
	{
		new AsyncTask<Void, Void, DouCityItem>()
		{
			protected void onPreExecute() 
			{
			}

			// An API error goes to handleApiError and yields null.
			protected DouCityItem doInBackground( Void... params) 
			{
				DouCityItem location = null;
				try
				{
					location = getSharedApplication().doubanApi.getLocation(lat, lng );
				}
				catch( Exception e )
				{
					getSharedApplication().handleApiError( e, ChangeCityActivity.this );
				}
				return location;
			}

			@SuppressWarnings("deprecation")
			protected void onPostExecute(DouCityItem city)
			{
				// This clears the request flag and refreshes the UI even when the lookup failed
				// and city is null. A found city is stored and the list fetched again, so that it
				// heads the list.
				isRequesting = false;
				updateUI( true );
				if( city != null )
				{
					AppDataManager.getInstance().setGPSCity( city );
					search( keyword, 0 );
				}
			}

		}.execute();
	}
	
	/**
	 * Parses the JSON in onHandleMessage, on the main thread, through the base class's handler.
	 * Both a search result and the cached hot cities take this path.
	 */
	public void updateCitiesList( String citiesJson )
	{
		Message msg = new Message();
		msg.what = MSG_UPDATE_LIST;
		Bundle bundle = new Bundle();
		bundle.putString("data", citiesJson ); 
		msg.setData(bundle);
		sendMessage(msg);
	}
	
	public void loadSearchCities( final String keyword, final int start )
	{
		new AsyncTask<Void, Void, CollectionResults<DouCityItem>>()
		{
			protected void onPreExecute() 
			{
				// The loading footer is shown only for a load-more request.
				boolean bMore = cityListView.isHasMore();
				if( bMore )
					cityListView.updateListFooter( false );
			}

			protected CollectionResults<DouCityItem> doInBackground( Void... params)
			{
				CollectionResults<DouCityItem> searchLocation = null;
				try
				{
					searchLocation = getSharedApplication().doubanApi.getSearchLocation( keyword, start );
				}
				catch( Exception e )
				{
					// On an error the result is null, which leads to the failure branch in
					// onPostExecute.
					getSharedApplication().handleApiError( e, ChangeCityActivity.this );
				}
				return searchLocation;
			}

			protected void onPostExecute(CollectionResults<DouCityItem> cities) 
			{
				boolean bMore = cityListView.isHasMore();
				if( bMore )
					cityListView.updateListFooter( true );
				if( cities != null )
					
				{
					// Stored before the list is updated, so the next load-more starts where this
					// page ended.
					nextStart = cities.getNextStart();
					updateCitiesList( cities.getJsonStr() );
					// Cache the default (unfiltered, first page) result as hot cities
					if( keyword == null && start == 0 && cities.getJsonStr().length() >0 )
					{
						AppDataManager.getInstance().setHotCitiesJson(cities.getJsonStr());
					}
				}
				else
				{
					showToast("网络错误，请稍后重试...");
					updateUI( false );
					// No message is sent on failure, so the flag is cleared here, not in
					// onHandleMessage.
					isRequesting = false;
				}
			}

		}.execute();
	}
	
	
	/**
	 * Holds one row's views between getView calls through the row's tag.
	 */
	public class CityHolder
	{
		public BorderTextView cityName;
		public ImageView checkImage;
	}
}

/*
 * Builds the about screen: the installed version name, a button that opens this app's store page,
 * and a grid of related apps. Whether the build belongs to one of two store channels is read from
 * the application's meta-data. For those channels the button is hidden and grid items get no click
 * listener. Each store link first tries a store URI and, if no activity can handle it, falls back
 * to a web address. The apps array feeds both the grid adapter and the click listener, which index
 * it by position.
 */
package com.talderex.event.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talderex.event.R;

import natalya.graphics.BitmapUtils;

public class AboutActivity extends DouActivity {
	private static final String TAG = "About";
	private TextView version;
	private Button button;
	@Override
	protected void onHandleMessage(Message msg) {
		
	}

	@Override
	public void activityUpdate() {
		
	}

	@Override
	protected void setupViews() {
		setContentView(R.layout.act_about);
		boolean isYiDongMMMarket = false;
		try {
	    	Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
	    	// The channel test is true when the meta-data value equals either name; if the package
	    	// lookup fails it stays false, so the button and grid clicks are kept.
	    	isYiDongMMMarket = "YidongMM_Market".equals(metaData.getString("UMENG_CHANNEL")) || "Manle_Market".equals(metaData.getString("UMENG_CHANNEL"));
	    } catch (PackageManager.NameNotFoundException e) {
	    	e.printStackTrace();
	    }
		
		version = (TextView) findViewById(R.id.version);
		button = (Button) findViewById(android.R.id.button1);
		final GridView gv = (GridView) findViewById(R.id.gridView1);
		if(isYiDongMMMarket)	
		{
			button.setVisibility(View.GONE);
		}
		try {
			// Any failure leaves the version view with its layout text.
			PackageInfo info = getPackageManager().getPackageInfo("com.talderex.event", 0);
			version.setText(info.versionName);
		} catch (Exception e) {
		}
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				try {
					// startActivity throws ActivityNotFoundException when nothing handles the
					// store URI, which sends the click to the web fallback.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					String url = "market://details?id=com.talderex.event" ;
					intent.setData(Uri.parse(url));
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// Open in browser app if no Market app
					Intent intent = new Intent(Intent.ACTION_VIEW);
					String url = "https://market.android.com/details?id=com.talderex.event";
					intent.setData(Uri.parse(url));
					startActivity(intent);
				}
				
			}
		});
		
		// The last entry is a "more" tile whose packageName is not a package, so the click and
		// view code find it by its app_more title id instead.
		final App[] apps = {
				new App(R.drawable.appicon_bookcart, R.string.app_bookcart, "com.talderex.bookcart"), 
				new App(R.drawable.appicon_movie, R.string.app_movie, "com.talderex.movie"), 
				new App(R.drawable.appicon_fm, R.string.app_fm, "com.talderex.radio"), 
				new App(R.drawable.appicon_artists, R.string.app_artists,
						"com.talderex.artist"), 
				new App(R.drawable.appicon_shuo, R.string.app_shuo, "com.talderex.shuo"), 
				new App(R.drawable.appicon_search, R.string.app_more, "Douban") };
		if(!isYiDongMMMarket)
		{
			gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						String url;
						// position indexes apps directly, because the adapter's items are the
						// array in order.
						if (apps[position].title == R.string.app_more) {
							url = "market://search?q=pub:Douban";
						} else {
							url = "market://details?id=" + apps[position].packageName;
						}
						intent.setData(Uri.parse(url));
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// Open in browser app if no Market app
						Intent intent = new Intent(Intent.ACTION_VIEW);
						String url = "https://market.android.com/details?id="
								+ apps[position].packageName;
						if (apps[position].title == R.string.app_more) {
							url = "https://market.android.com/search?q=pub:Douban";
						}
						intent.setData(Uri.parse(url));
						startActivity(intent);
					}
				}
	
			});
		}
		gv.setAdapter(new BaseAdapter(){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = getLayoutInflater().inflate(R.layout.item_app, null);
				ImageView iv = (ImageView) v.findViewById(android.R.id.icon);
				// The more tile keeps its plain icon with a 5-pixel margin on a wrap-content
				// layout; other icons are turned into bitmaps and given a shadow by BitmapUtils.
				if(apps[position].title == R.string.app_more){
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					int margin = 5;
					lp.setMargins(margin, margin, margin, margin);
					iv.setLayoutParams(lp);
					iv.setImageResource(apps[position].icon);
				}else{
					Bitmap bitmap = BitmapUtils.drawShadow(BitmapUtils.getBitmap(getResources().getDrawable(apps[position].icon)), 5);
					iv.setImageBitmap(bitmap);
				}
				((TextView) v.findViewById(android.R.id.title))
				.setText(apps[position].title);
				return v;
			}

			@Override
			public long getItemId(int position) {
				// The icon resource id doubles as the item id, and it differs for each entry
				// because no two entries share an icon.
				return apps[position].icon;
			}

			@Override
			public Object getItem(int position) {
				return apps[position];
			}

			@Override
			public int getCount() {
				return apps.length;
			}});
	}
	/**
	 * One grid entry: drawable and string resource ids plus the package name used to build its
	 * store link.
	 */
	private class App{
		public int icon;
		public int title;
		public String packageName;
		public App(int icon, int title, String packageName){
			this.icon = icon;
			this.title = title;
			this.packageName = packageName;
		}
	}
}

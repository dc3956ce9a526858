/*
 * Splash screen that opens the home screen either when a location lookup finishes or after a 500
 * ms timeout, whichever comes first. loadData reads the stored coordinates, asks the API for the
 * matching city and caches its JSON in the app's data store.
 */
package com.talderex.event.app;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Message;

import com.talderex.event.R;
import com.talderex.event.config.AppDataStore;
import com.talderex.event.config.DataPreferenceManager;
import com.talderex.event.model.DouCityItem;

public class SplashActivity extends DouActivity {
	
	/**
	 * Set by the timeout and by the lookup result, so each skips opening home if the other already
	 * did.
	 */
	private boolean homeOpened=false;
	
	public void gotoHomeActivity(){
		Intent intent=new Intent(this, HomeActivity.class);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onHandleMessage(Message msg) {
	}

	@Override
	protected void setupViews() {
		setContentView(R.layout.luanch);
		
		loadData();
		
		// Runs on the activity's handler, so the check and the flag update happen on the main
		// thread, just like onPostExecute.
		handler.postDelayed(
			new Runnable(){
				@Override
				public void run(){
					if(!homeOpened){// no result yet, so go to the home screen anyway
						homeOpened = true;
						gotoHomeActivity();
					}		
				}
			}, 500
		);
	}

	@Override
	public void activityUpdate() {
		gotoHomeActivity();
	}
	
	public void loadData(){
		new AsyncTask<Void, Void, String>(){
			@Override
			protected void onPreExecute() {}
			@Override
			protected String doInBackground(Void... params) { 
				try{
					String lat = DataPreferenceManager.getInstance().loadPrefenence("lac");
					String lng = DataPreferenceManager.getInstance().loadPrefenence("lng");
										
					// When either stored value is "0", no lookup is made and the task returns
					// null.
					if(!lat.equals("0") && !lng.equals("0")){
						DouCityItem city = getSharedApplication().doubanApi.getLocation(lat,lng);
						return city.getJsonStr();
					}
				}catch (Exception e){
					// Errors go to the application's shared handler, and null is returned, so the
					// timeout opens home.
					getSharedApplication().handleApiError(e, SplashActivity.this);
				}
				return null;
			}
			@Override
			protected void onPostExecute(String content){				
				if(content != null){
					try{
						// The reply is cached either way. If it came after the timeout had already
						// moved on, it serves later; if it arrived in time, the home screen opens
						// now.
						AppDataStore appDs = getSharedApplication().getDataStore();
						if(appDs != null)
							appDs.saveLocationCity(content);
						if(!homeOpened){
							gotoHomeActivity();
						}
						homeOpened = true;
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}.execute();
	}
}

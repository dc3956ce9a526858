/*
 * Holds app-wide state in one lazily created instance: the signed-in user, the chosen, GPS and
 * location cities, the current event and photos, and the category and period lists. Two
 * persistence helpers sit behind it. City reads fall through layers: the in-memory value first,
 * then the city file read through the AppDataStore given to setAppDataStore, then a built-in
 * default. Most getters and setters only swap fields, but the city and user calls also read or
 * write shared preferences through DataPreferenceManager. Both setAppDataStore and
 * DataPreferenceManager.getInstance(Context) must run before any city, user or hot-city call,
 * because those calls dereference the store or the no-argument preference instance.
 */
package com.talderex.event.config;

import android.content.Context;

import com.talderex.event.R;
import com.talderex.event.model.DouCityItem;
import com.talderex.event.model.DouEventCategroy;
import com.talderex.event.model.DouEventEntry;
import com.talderex.event.model.DouPhotoEntry;
import com.talderex.event.model.DouUserEntry;
import com.talderex.event.model.EventPeriod;

import java.util.ArrayList;

public class AppDataManager {
	
	public static AppDataManager pManager = null;
	private AppDataStore dataStore = null;
	private DouUserEntry user;
	private int requestLoginFrom;
	private DouCityItem currentCity;
	private DouCityItem gpsCity;
	private DouEventEntry currentEvent;
	private int requestChangeCityFrom;
	private ArrayList<DouPhotoEntry> currentPhotos;
	ArrayList<DouEventCategroy> categoryList = new ArrayList<DouEventCategroy>();
	ArrayList<EventPeriod> periodList = new ArrayList<EventPeriod>();
	private DouCityItem locationCity;
	private int lgoinStatus;
	private ArrayList<DouEventEntry> unhandlerEventArray;

	/**
	 * Creates the instance on the first call and returns that same instance on every later call.
	 */
	public static AppDataManager getInstance(){
		if(pManager==null)
			pManager = new AppDataManager();
		return pManager;
	}
	
	public void setAppDataStore(AppDataStore dataStore){
		this.dataStore = dataStore;
	}
	
	public ArrayList<DouPhotoEntry> getCurrentPhotos() {
		return currentPhotos;
	}

	public void setCurrentPhotos(ArrayList<DouPhotoEntry> photos) {
		this.currentPhotos = photos;
	}
	
	public void setCurrentEvent(DouEventEntry  currentEvent){
		this.currentEvent = currentEvent;
	}
	
	public DouEventEntry  getCurrentEvent(){
		return this.currentEvent;
	}

	public DouCityItem getCurrentCity() {
		// With no city chosen, this reads the city file on every call through getLocationCity.
		return currentCity==null?getLocationCity():currentCity;
	}

	public void setCurrentCity(DouCityItem mCurrentCity) {
		this.currentCity = mCurrentCity;
	}
	
	/**
	 * Falls back in order: the stored GPS city, then the city file, then getCurrentCity, which
	 * itself ends at the default city when nothing else exists.
	 */
	public DouCityItem getGPSCity(){
		DouCityItem tmpCity = null;
		if(this.gpsCity!=null){
			tmpCity = this.gpsCity;
		}else{
			tmpCity = dataStore.loadLocationCity();
			if(tmpCity==null)
				tmpCity = this.getCurrentCity();
		}
		return tmpCity;
	}
	
	public void setGPSCity(DouCityItem mGPSCity){
		this.gpsCity = mGPSCity;
		
		DataPreferenceManager preferenceManager = DataPreferenceManager.getInstance();
		// The argument must be non-null because its id and name are read here; they are saved
		// under the gpscity and gpscityname keys.
		preferenceManager.savePerference("gpscity", mGPSCity.getCityId());
		preferenceManager.savePerference("gpscityname", mGPSCity.getCityName());
		
	}
	

	public ArrayList<DouEventCategroy> getCategoryList(){
		
		return categoryList;
	}
	
	/**
	 * Pairs names[i] with values[i] by index, so the values array needs at least as many entries
	 * as names. Clearing first keeps repeated calls from duplicating entries, and the returned
	 * list is the same object that getCategoryList hands out.
	 */
	public ArrayList<DouEventCategroy> initCategoryList(Context context){
		categoryList.clear();
		String names[] = context.getResources().getStringArray(R.array.events_type_name);
		String values[] = context.getResources().getStringArray(R.array.events_type_value);
		DouEventCategroy c = null;
		for (int i = 0; i < names.length; i++) {
			c = new DouEventCategroy();
			c.cnName = names[i];
			c.enName = values[i];
			categoryList.add(c);
		}
		
		return categoryList;
	}
	public ArrayList<EventPeriod> getPeriodList(){
		
		return periodList;
	}
	
	/**
	 * Builds the period list the same way initCategoryList builds categories, from the period name
	 * and value arrays.
	 */
	public ArrayList<EventPeriod> initPeriodList(Context context){
		periodList.clear();
		String names[] = context.getResources().getStringArray(R.array.events_period_name);
		String values[] = context.getResources().getStringArray(R.array.events_period_value);
		EventPeriod c = null;
		for (int i = 0; i < names.length; i++) {
			c = new EventPeriod();
			c.cnName = names[i];
			c.enName = values[i];
			periodList.add(c);
		}
		
		return periodList;
	}
	
	public DouUserEntry getUser(){
		 // A user stored in preferences replaces the in-memory one; when none is stored, the user
		 // last passed to setUser is kept.
		 DouUserEntry usr = DataPreferenceManager.getInstance().loadUser();
		 if(usr != null) {
			user = usr;
		 }
		 return user;
	}
	
	public void setUser(DouUserEntry mUser){
		 user = mUser;
	}
	
	public boolean isLogined(){
		 // Checks only the field, so a stored user counts only after getUser or setUser has filled
		 // it.
		 return user != null;
	}

	/**
	 * Get the requestLoginFrom 
	 * @return the requestLoginFrom
	 */
	public int getRequestLoginFrom() {
		return requestLoginFrom;
	}

	/**
	 * Set the requestLoginFrom 
	 * @param requestLoginFrom the requestLoginFrom to set
	 */
	public void setRequestLoginFrom(int requestLoginFrom) {
		this.requestLoginFrom = requestLoginFrom;
	}
	
	public int getRequrstChangeCityFrom() {
		return this.requestChangeCityFrom;
	}

	public void setRequrstChangeCityFrom(int requrstChangeCityFrom) {
		this.requestChangeCityFrom = requrstChangeCityFrom;
	}

	public DouCityItem getLocationCity() {
		DouCityItem city = dataStore.loadLocationCity();
		DataPreferenceManager preferenceManager = DataPreferenceManager.getInstance();
		
		// With no city file, a new default city with id beijing is built and its id and name are
		// saved under the city and cityname keys. The file itself is not written, so each later
		// call builds a fresh default.
		if(city == null) {
			locationCity = new DouCityItem();
			locationCity.setCityId("beijing");
			locationCity.setCityName("北京");
			preferenceManager.savePerference("city", "beijing");
			preferenceManager.savePerference("cityname", "北京");

		} else {
			// This overwrites whatever setLocationCity stored, on every call.
			locationCity = city;
		}

		return locationCity;
	}


	public void setLocationCity(DouCityItem locationCity) {
		this.locationCity = locationCity;
	}


	public int getLgoinStatus() {
		return lgoinStatus;
	}

	public void setLgoinStatus(int lgoinStatus) {
		this.lgoinStatus = lgoinStatus;
	}

	public ArrayList<DouEventEntry> getUnhandlerEventArray() {
		return unhandlerEventArray;
	}

	public void setUnhandlerEventArray(
			ArrayList<DouEventEntry> unhandlerEventArray) {
		this.unhandlerEventArray = unhandlerEventArray;
	}
	
	/**
	 * Delegates to the store, which replaces the hot cities file.
	 */
	public void setHotCitiesJson(String jsonStr){
		this.dataStore.saveHotCitiesJson(jsonStr);
	}
	
	public String getHotCitiesJson(){
		return this.dataStore.getHotCitiesJson();
	}

}

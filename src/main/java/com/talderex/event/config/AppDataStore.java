/*
 * Reads and writes small JSON text files in the app's private storage: the location city, the hot
 * cities and one events file per category. write2File replaces a file outright, and loadFile
 * returns its text decoded as UTF-8. For every name except the city file, loadFile falls back to a
 * bundled raw resource. The typed methods on top either parse that text into city or event objects
 * or pass it through as a string. I/O and JSON errors are printed and swallowed, so callers see
 * null or an empty list rather than an exception.
 */
package com.talderex.event.config;

import android.content.Context;

import com.talderex.event.R;
import com.talderex.event.model.DouCityItem;
import com.talderex.event.model.DouEventCategroy;
import com.talderex.event.model.DouEventEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppDataStore {
	
	public Context mContext;
	public static final String CITY_FILE = "city.json";
	public static final String HOT_CITIES_FILE="hotCities.json";
	
	public AppDataStore(Context context){
		this.mContext = context;
	}
	
	private void write2File(String filename, String content){
		// Deleting first makes the new content replace the old; if the write then fails, the old
		// content is already gone and nothing is reported.
		mContext.deleteFile(filename);
		FileOutputStream outputStream = null;
		try {
			outputStream = mContext.openFileOutput(filename,	Context.MODE_PRIVATE);
			outputStream.write(content.getBytes());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Returns null when the file is empty or missing, except that a missing non-city file yields
	 * the bundled resource text instead.
	 */
	private String loadFile(String filename){
		File file = mContext.getFileStreamPath(filename);
		String content = null;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if(file.exists()){
			FileInputStream fis = null;
			try {
				fis = mContext.openFileInput(filename);
				// The bytes are decoded once at the end, so a multi-byte UTF-8 character split
				// across two 10 KB chunks stays whole.
				byte b[] = new byte[1024*10];
				int len = 0;
				while(fis!=null && (len = fis.read(b))>0){
					bytes.write(b, 0, len);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				if(fis!=null)
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}else {
			// only the city file has no bundled fallback
			if(filename.equals(CITY_FILE)) return content;
			// Every missing file other than the city file gets this same resource, including the
			// hot cities file on first run and any category file.
			InputStream in = mContext.getResources().openRawResource(R.raw.cat);
			byte b[] = new byte[1024*10];
			int len = 0;
			try {
				while(in!=null && (len = in.read(b))>0){
					bytes.write(b, 0, len);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				if(in!=null){
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
		}
		if(bytes.size()>0) content = new String(bytes.toByteArray(), Charset.forName("utf-8"));
		return content;
	}
	
	public DouCityItem loadLocationCity(){
		DouCityItem tmpCity = null;
		String content = loadFile(CITY_FILE);
		// Null when no city file exists; malformed JSON also ends in null.
		if(content == null) return tmpCity;
		
		if(content!=null){
			try {
				JSONObject json = new JSONObject(content);
				tmpCity = new DouCityItem(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return tmpCity;
	}

	public void saveLocationCity(String data){
		write2File(CITY_FILE, data);
	}
	
	public ArrayList<DouEventEntry> loadLocalCategroyEvents(DouEventCategroy cat){
		ArrayList<DouEventEntry> events = new ArrayList<DouEventEntry>();
		// The file name is the category's enName plus .json, matching the name saveCategroyEvents
		// writes.
		String json = loadFile(cat.enName+".json");
		if(json!=null){
			try {
				JSONObject result = new JSONObject(json);
				JSONArray jsonArray = result.getJSONArray("entry");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject tmp = jsonArray.getJSONObject(i);
					DouEventEntry evt = new DouEventEntry();
					evt.onParser(tmp);
					events.add(evt);
					// The check runs after adding, so at most four entries are kept: with ten
					// entries, indexes 0 to 3 are added and then the loop stops.
					if(i>=3) break;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
		}
		return events;
	}
	
	public void saveCategroyEvents(DouEventCategroy cat,String data){
		write2File(cat.enName+".json", data);
	}
	
	public String getHotCitiesJson()
	{
		return loadFile(HOT_CITIES_FILE);
	}
	
	public void saveHotCitiesJson(String jsonStr){
		write2File(HOT_CITIES_FILE, jsonStr);
	}
}

/*
 * Application object that builds the API client, data store and GPS manager when the process
 * starts. It seeds stored coordinates and the current city, then loads the category and period
 * lists into the shared AppDataManager. Activities pass a failed call's exception to
 * handleApiError, which turns it into an error code and posts it to exceptionHandler. The handler
 * then shows a toast, opens LoginActivity or starts a token refresh. mProgressDialog is one dialog
 * shared by every caller of showLoadingDialog and cancelLoadingDialog.
 */
package com.talderex.event;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.talderex.api.Api;
import com.talderex.api.ApiError;
import com.talderex.api.scope.EventApi;
import com.talderex.event.R;
import com.talderex.event.app.Downloader;
import com.talderex.event.app.LoginActivity;
import com.talderex.event.config.AppDataManager;
import com.talderex.event.config.AppDataStore;
import com.talderex.event.config.DataPreferenceManager;
import com.talderex.event.config.DouError;
import com.talderex.event.config.DouOAuthConfig;
import com.talderex.event.model.DouCityItem;
import com.talderex.event.model.DouUserEntry;
import com.talderex.event.utils.GPSManager;

import javax.net.ssl.SSLHandshakeException;

public class EventApplication extends Application {

	/**
	 * Public so activities can reach the API client through the application; it is null until
	 * onCreate runs.
	 */
	public EventApi doubanApi;
	
	private AppDataStore dataStore;
	private GPSManager gpsManager;
	private Downloader downloader;

	@Override
	public void onCreate() {
		super.onCreate();
		// The client is built from the key, secret and redirect URL in DouOAuthConfig and wrapped
		// in EventApi, which also receives this application.
		Api api = new Api(getApplicationContext(),
				DouOAuthConfig.KApiKey,
				DouOAuthConfig.KApiSecret,
				DouOAuthConfig.kRedirectUrl);
		doubanApi = new EventApi(api, this);
		dataStore = new AppDataStore(this);
		
		gpsManager = new GPSManager(this);
		
		//初始化参数
		AppDataManager appManager = AppDataManager.getInstance();
		
		DataPreferenceManager preferenceManager = DataPreferenceManager.getInstance(this);
		// Coordinates are stored as strings under the keys lng and lac; with no fix both become
		// "0", and only in that case is a current city chosen here.
		Location loc = GPSManager.getLocation();
		if(preferenceManager != null){
			if(loc != null){
				preferenceManager.savePerference("lng", loc.getLongitude()+"");
				preferenceManager.savePerference("lac", loc.getLatitude()+"");
			}else{
				preferenceManager.savePerference("lng", 0+"");
				preferenceManager.savePerference("lac", 0+"");
				// The current city comes from the logged-in user's city location, or from the
				// default id and name string resources when there is no user or the user has no
				// city.
				DouUserEntry usr = AppDataManager.getInstance().getUser();
				if(usr != null){
					if(usr.getCityLocation() != null){
						appManager.setCurrentCity(usr.getCityLocation());
					}else{
						DouCityItem curCity = new DouCityItem();
				  		curCity.setCityId(getString(R.string.default_city_id));
				  		curCity.setCityName(getString(R.string.default_city_name));
				  		appManager.setCurrentCity(curCity);
						
					}
				}else{
					DouCityItem curCity = new DouCityItem();
			  		curCity.setCityId(getString(R.string.default_city_id));
			  		curCity.setCityName(getString(R.string.default_city_name));
			  		appManager.setCurrentCity(curCity);
				}
			}
		}
		appManager.initCategoryList(this);
		appManager.initPeriodList(this);
		appManager.setAppDataStore(dataStore);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	public AppDataStore getDataStore() {
		return dataStore;
	}

	public void setDataStore(AppDataStore dataStore) {
		this.dataStore = dataStore;
	}
	

	public GPSManager getGpsManager() {
		return gpsManager;
	}

	public void setGpsManager(GPSManager mGpsManager) {
		this.gpsManager = mGpsManager;
	}

	public Downloader getDownloader() {
		if (downloader == null)
			downloader = new Downloader(this);
		return downloader;
	}

	/**
	 * Logged in means AppDataManager holds a user; no token is checked here.
	 */
	public boolean isLogined(){
		AppDataManager appManager = AppDataManager.getInstance();
		return (null != appManager) && (null != appManager.getUser());
	}
	
	public void showToast(String title) {
		Toast.makeText(this, title, Toast.LENGTH_SHORT).show();
	}	
	/**
	 * Handle Douban OpenAPI exception
	 * 
	 * @param exception
	 *            exception object
	 * @param act
	 *            activity object
	 * @return always true
	 */
	public boolean handleApiError(Exception exception, Activity act) {
		// Exceptions other than ApiError, DouError and SSLHandshakeException are only printed and
		// post no message.
		exception.printStackTrace();
		System.out.println(exception);

		if (exception instanceof ApiError) {
			ApiError error = (ApiError) exception;
			Message msg = new Message();
			msg.obj = act;
			// arg1 carries the error code and obj the activity, which handleMessage needs to start
			// LoginActivity or to refresh the token.
			msg.arg1 = error.code;
			exceptionHandler.sendMessage(msg);
		} else if (exception instanceof DouError){
			DouError error = (DouError) exception;
			Message msg = new Message();
			msg.obj = act;
			msg.arg1 = error.getErrorCode();
			exceptionHandler.sendMessage(msg);
		} else if(exception instanceof SSLHandshakeException){
			Message msg = new Message();
			msg.obj = act;
			// Handshake failures get code 10002, which handleMessage reports as a wrong system
			// time.
			msg.arg1 = 10002;
			exceptionHandler.sendMessage(msg);
		}
		return true;
	}
    /**
     * The handler is created while the application is constructed, so its messages run on that
     * thread's looper, whichever thread called handleApiError.
     */
    private Handler exceptionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            int errorCode = msg.arg1;
            Activity act =(Activity) msg.obj;
            
    		switch (errorCode) {
    		// These three token errors send the user to LoginActivity, started from the activity
    		// in msg.obj; a plain expired token is refreshed instead.
    		case ApiError.INVALID_ACCESS_TOKEN:
    		case ApiError.INVALID_REFRESH_TOKEN:
    		case ApiError.ACCESS_TOKEN_HAS_EXPIRED_SINCE_PASSWORD_CHANGED:
    			showToast("过期");
    			Intent intent_login = new Intent();
    			intent_login.setClass(getApplicationContext(), LoginActivity.class);
    			//启动新的Activity
    			act.startActivity(intent_login);
    			break;
    		case ApiError.USERNAME_PASSWORD_MISMATCH:
    			showToast("用户名密码不匹配");
    			break;
    		case ApiError.ACCESS_TOKEN_HAS_EXPIRED:
    			// refresh token
    			refreshToken(act);
    			break;
    		case 10001:
    			showToast("暂时无法获取你的位置");
    			break;
    		case 10002:
    			showToast("系统时间错误，请调整系统时间");
    			break;
    		default:
    			showToast("code:" + errorCode);
    			break;
    		}
        }
    };
    
    ProgressDialog mProgressDialog;
    public void showLoadingDialog(Activity act) {
    	// Any earlier dialog is cancelled first so only one stays tracked in mProgressDialog. It
    	// needs an activity: the application itself can host no window.
    	cancelLoadingDialog();
    	mProgressDialog = new ProgressDialog(act);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		try {
			mProgressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void cancelLoadingDialog() {
		if (mProgressDialog != null)
		mProgressDialog.cancel();
	}
	
	/**
	 * onPreExecute and onPostExecute run on the main thread around doInBackground, so the dialog
	 * is up before relogin starts and is cancelled after it ends, whether or not it succeeded.
	 */
	private void refreshToken(final Activity act) {
		new AsyncTask<Void, Void, Exception>(){
			@Override
			protected void onPreExecute() {
				showToast("Token已过期");
				showLoadingDialog(act);
			}
			@Override
			protected Exception doInBackground(Void... params) {
				Exception exception = null;
				try{
					doubanApi.relogin();
				}catch(Exception ex){
					ex.printStackTrace();
					exception = ex;
				}
				
				return exception;
			}
			
			@Override
			protected void onPostExecute(Exception exception) {
				cancelLoadingDialog();
				// A relogin that fails with ApiError goes back through handleApiError so its code
				// is dispatched again; other failures are only printed.
				if(exception != null){
					if(exception instanceof ApiError){
						handleApiError(exception, act);
					}
				}
			}
			
		}.execute();

	}
}

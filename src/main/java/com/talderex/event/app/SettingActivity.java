/*
 * Settings screen showing the user's name and reminder choice, with entries for choosing a
 * reminder, opening the about screen and logging out. setupViews builds the views, then loadData
 * fills the fields from local preferences, and loadNotificationType asks the server for the
 * current reminder value, saves it and refreshes the labels. A choice made in the dialog is stored
 * locally and sent to the server right away. Both network calls disable the reminder label while
 * they run and show a toast on failure.
 */
package com.talderex.event.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talderex.event.R;
import com.talderex.event.config.AppDataManager;
import com.talderex.event.config.DataPreferenceManager;
import com.talderex.event.model.DouUserEntry;
import com.talderex.event.service.NotiAlarm;
import com.talderex.event.view.DouNavigationOnClickListener;
import com.talderex.event.view.DouNavigationView;
import com.talderex.model.Session;
import com.mobclick.android.MobclickAgent;

public class SettingActivity extends DouActivity {
	
	/**
	 * Reminder labels indexed by the stored reminder value; remindIndex and the saved "remind"
	 * preference point into it.
	 */
	private static String[] remindArray;
	private int remindIndex;
	private String userName;
	
	private DouNavigationView navBar;
	
	private TextView userNameTextView;
	private TextView funcHintTypeTextView;
	private RelativeLayout funcHintLayout;
	private RelativeLayout logoutLayout;
	private RelativeLayout helpAboutLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onHandleMessage(Message msg) {
	}

	@Override
	protected void setupViews() {
		setContentView(R.layout.setting);
		// Each slot is filled by index, so the labels line up with the values 0 to 2 stored and
		// sent to the server.
		remindArray = new String[3];
		remindArray[1] = getString(R.string.eventsettingremind1day);
		remindArray[2] = getString(R.string.eventsettingremind2day);
		remindArray[0] = getString(R.string.eventsettingremindnone);

		navBar = (DouNavigationView) findViewById(R.id.settingnav);
		ImageView imageView = new ImageView(this);
		LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		imageView.setLayoutParams(childParams);
		imageView.setImageResource(R.drawable.icon_nav_back);
		navBar.setLeftNavItem(imageView);
		
		navBar.addNavigationOnClickListener(
			new DouNavigationOnClickListener(){
				@Override
				public void onLeftNavigationClicked(DouNavigationView aView){
					finish();
				}
				@Override
				public void onRightNavigationClicked(DouNavigationView aView){}
			}
		);
		navBar.setTitle(getString(R.string.title_setting));

		userNameTextView = (TextView) findViewById(R.id.setting_username);
		funcHintTypeTextView = (TextView) findViewById(R.id.setting_func_hint);

		funcHintLayout = (RelativeLayout) findViewById(R.id.setting_func_hint_relativelayout);		
		funcHintLayout.setOnClickListener(
			new View.OnClickListener(){
				@Override
				public void onClick(View view){
					showRemindDialog();
				}
			}
		);
		
		helpAboutLayout = (RelativeLayout) findViewById(R.id.setting_help_about_relativelayout);
		helpAboutLayout.setOnClickListener(
			new View.OnClickListener(){
				@Override
				public void onClick(View view){
					Intent intent=new Intent(getApplicationContext(), AboutActivity.class);
					startActivity(intent);
				}
			}
		);
		
		logoutLayout = (RelativeLayout) findViewById(R.id.setting_logout);
		logoutLayout.setOnClickListener(
			new View.OnClickListener(){
				@Override
				public void onClick(View view){
					doLogout();
				}
			}
		);
		
		// loadData shows the local values first; loadNotificationType may then overwrite them with
		// the server's value.
		loadData();
		loadNotificationType();
		sendUpdateMessage();
	}

	@Override
	public void activityUpdate() {
		// remindIndex is 0 to 2: the choice dialog and the server reply both stay in remindArray.
		funcHintTypeTextView.setText(remindArray[remindIndex]);
		userNameTextView.setText(userName);
	}

	/**
	 * Clears the session, records where the login request came from and opens the login screen for
	 * a result. It then sets the login status, cancels the reminder alarm and closes this screen.
	 */
	protected void doLogout(){
		MobclickAgent.onEvent(this, "setting_logout");
		Session.clear(getApplicationContext());
		AppDataManager.getInstance().setRequestLoginFrom(17);
		Intent loginIntent = new Intent(this, LoginActivity.class);
		startActivityForResult(loginIntent, 100);
		AppDataManager.getInstance().setLgoinStatus(2);
		NotiAlarm noti = new NotiAlarm();
		noti.CancelAlarm(getApplicationContext());
		finish();
	}

	/**
	 * which is the index of the tapped item, so it serves as both the value sent to the server and
	 * the value saved locally. The label changes at once without waiting for the server.
	 */
	public void showRemindDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(remindArray,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						remindIndex = which;
						MobclickAgent.onEvent(SettingActivity.this, "setting_changenotify");
						postNotificationType(String.valueOf(remindIndex));
						DataPreferenceManager.getInstance().savePerference("remind", which);						
						funcHintTypeTextView.setText(remindArray[which]);
					}
				});
		builder.show();
	}
	
	/**
	 * Reads the stored user off the main thread and puts it in the manager before loadLocalData
	 * reads it back. The labels are then updated on the main thread.
	 */
	public void loadData(){
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected void onPreExecute() {
				showLoadingDialog(null);
			}

			@Override
			protected Void doInBackground(Void... params) {
				DouUserEntry user = DataPreferenceManager.getInstance().loadUser();
				AppDataManager.getInstance().setUser(user);
				loadLocalData();
				return null;
			}
			@Override
			protected void onPostExecute(Void p){
				dismissDialog();
				activityUpdate();
			}
		}.execute();
	}
	
	/**
	 * With no stored user, userName keeps its previous value. A missing reminder preference reads
	 * as 1.
	 */
	public void loadLocalData(){
		DouUserEntry user = AppDataManager.getInstance().getUser();
		if (user != null){
			userName = user.getTitle();
		}
		remindIndex = DataPreferenceManager.getInstance().loadIntPreference(
				"remind", 1);
	}

	/**
	 * The exception is returned as the task's result so that onPostExecute, on the main thread,
	 * can show the toast.
	 */
	public void postNotificationType(final String notificationType){
		new AsyncTask<Void, Void, Exception>(){
			@Override
			protected void onPreExecute() {
				funcHintTypeTextView.setEnabled(false);
			}
			@Override
			protected Exception doInBackground(Void... params) {
				try {
					getSharedApplication().doubanApi.postNotificationType(notificationType);
					return null;
				} catch (Exception e) {
					e.printStackTrace();
					return e;
				}
			}
			@Override
			protected void onPostExecute(Exception e){
				funcHintTypeTextView.setEnabled(true);
				if(e != null)
					showToast("网络访问错误...");
			}
		}.execute();
	}
	
	/**
	 * The server replies with a string. For example, "2" is saved as 2, while "5" or "abc" are
	 * saved as 1. A null reply shows a toast and saves nothing.
	 */
	public void loadNotificationType() {
		new AsyncTask<Void, Void, String>(){
			@Override
			protected void onPreExecute() {
				funcHintTypeTextView.setEnabled(false);
			}
			@Override
			protected String doInBackground(Void... params) {
				String notificationType = null;
				try {
					notificationType = getSharedApplication().doubanApi.getNotificationType();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return notificationType;
			}
			@Override
			protected void onPostExecute(String notificationType) {
				funcHintTypeTextView.setEnabled(true);
				if(notificationType != null){
					// If the reply is not a number, or no reminder choice, the value stays at the
					// default of 1 rather than skipping the save.
					int notification = 1;
					try{
						notification = Integer.parseInt(notificationType);
					}catch(NumberFormatException e){
						e.printStackTrace();
					}
					if(notification < 0 || notification >= remindArray.length)
						notification = 1;
					DataPreferenceManager pManager = DataPreferenceManager.getInstance();
					if(pManager != null)
						pManager.savePerference("remind", notification);
					// Rereads the value just saved so that remindIndex and the label match it.
					loadLocalData();
					activityUpdate();
				}else{
					showToast("网络访问错误...");
				}
			}
		}.execute();
	}
}

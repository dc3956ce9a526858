/*
 * Collects an account and password, logs in on a background task, then fetches and stores the
 * user's profile, restarts the reminder alarm and returns to the screen that asked for login. That
 * screen is identified by AppDataManager's request-login-from code. HotEventActivity sets it to
 * 10, and it is set to 15 here when the screen is opened through a VIEW intent. Leaving by the
 * cancel button or the back key sets the login status to 1 before closing.
 */
package com.talderex.event.app;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talderex.event.R;
import com.talderex.event.config.AppDataManager;
import com.talderex.event.config.DataPreferenceManager;
import com.talderex.event.model.DouUserEntry;
import com.talderex.event.service.NotiAlarm;
import com.talderex.event.view.DouNavigationOnClickListener;
import com.talderex.event.view.DouNavigationView;
import com.talderex.model.Session;

public class LoginActivity extends DouActivity implements DouNavigationOnClickListener {

	private EditText accountEdit;
	private EditText passwordEdit;
	private TextView loginText;
	private TextView registerText;
	private DouNavigationView navView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onHandleMessage(Message msg) {
	}

	@Override
	protected void setupViews() {
		setContentView(R.layout.mylogin1);
		String alias = null;
		Intent intent = getIntent();
		// For a VIEW intent, the alias query parameter pre-fills the account field, and origin 15
		// makes backActivity start SplashActivity instead of setting a result.
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			alias = intent.getData().getQueryParameter("alias");
			AppDataManager appManager =  AppDataManager.getInstance();
			if (appManager != null )
			{
				appManager.setRequestLoginFrom(15);
			}
		}
		
		ImageView iv_logo = (ImageView) findViewById(R.id.iv_logo);
		iv_logo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), AboutActivity.class);
				startActivity(intent);
			}
		});
		
		navView = (DouNavigationView) this.findViewById(R.id.lognavview);
		ImageView left = new ImageView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		left.setLayoutParams(params);
		left.setImageResource(R.drawable.btn_cancel);
		navView.setLeftNavItem(left);
		navView.addNavigationOnClickListener(this);
		
		registerText = (TextView) this.findViewById(R.id.registerbtn);
		registerText.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
	            doRegister();
            }
		});
		loginText = (TextView) this.findViewById(R.id.loginbtn);
		loginText.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
	            doLogin();
            }
		});
		accountEdit = (EditText) this.findViewById(R.id.accountedit);
		if (alias != null) {
			accountEdit.setText(alias);
		}
		passwordEdit = (EditText) this.findViewById(R.id.passwordedit);
		
	}
	//登录
	public void doLogin() {
		final String userName = accountEdit.getText().toString();
		final String passWord = passwordEdit.getText().toString();
		// Both fields must be non-empty; otherwise no request is made and a toast is shown.
		if (!userName.equals("") && !passWord.equals("")) {
		
			new AsyncTask<Void, Void, Exception>() {
					
					protected void onPreExecute() {
						showLoadingDialog(null);
					}
					
					@Override
					protected Exception doInBackground(Void... params) {
						// The exception is returned to onPostExecute rather than handled here, so
						// the error is reported once, on the UI thread.
						Exception e = null;
						try {
							getSharedApplication().doubanApi.login(userName, passWord);
						} catch (Exception e1) {
							// handled once, in onPostExecute
							e = e1;
						}
						return e;
					}
					
					protected void onPostExecute(Exception e) {
						dismissDialog();
						if (e == null) {
							
							/**
							 * 1.保存用户当前的用户数据
							 */
							loadData();
							
							/**
							 * 2.重新设置消息提醒
							 */
							NotiAlarm noti = new NotiAlarm();
							// Cancelling before setting restarts the reminder alarm after the
							// login.
							noti.CancelAlarm(LoginActivity.this.getApplicationContext());
							noti.SetAlarm(LoginActivity.this.getApplicationContext());
							
							backActivity();
						} else {
							getSharedApplication().handleApiError(e, LoginActivity.this);
						}
					}
				}.execute();
		} else {
			this.showToast("用户名密码不能为空");
		}
	}
	// 获取用户信息
	public void loadData() {

		new AsyncTask<Void, Void, DouUserEntry>() {
			
			protected void onPreExecute() {
				showLoadingDialog(null);
			}
			
			@Override
			protected DouUserEntry doInBackground(Void... params) {
				DouUserEntry user = null;
				try {
					// Reads the id of the logged-in user from the Session; String.valueOf turns it
					// into the form getUser takes.
					Session session = Session.get(getApplicationContext());
					String userId = String.valueOf(session.userId);
					user = getSharedApplication().doubanApi.getUser(userId);
				} catch (Exception e) {
					getSharedApplication().handleApiError(e, LoginActivity.this);
				}
				return user;
			}
			
			protected void onPostExecute(DouUserEntry user) {
				dismissDialog();
				// On failure nothing is stored, since the error was already passed to
				// handleApiError on the background thread.
				if (user != null) {
					//保存数据
					String jsonStr = user.getJsonStr();
					DataPreferenceManager pManager = DataPreferenceManager.getInstance();
					if(pManager != null){
						// The profile is kept as its JSON string in preferences under this key,
						// and also as an object in AppDataManager.
						pManager.savePerference("k_uuuusser", jsonStr);
					}
					
					AppDataManager.getInstance().setUser(user);
				}
			}
		}.execute();
	}
	
	// 直接进入注册
	public void doRegister() {
		Intent intent = new Intent(this, RegisterActivity.class);
		startActivity(intent);
	}


	@Override
	public void activityUpdate() {
		// Closes the screen when asked to update.
		finish();
	}
	
	@Override
	public void onLeftNavigationClicked(DouNavigationView aView) {
		AppDataManager manager = AppDataManager.getInstance();
		// Same status and exit as onBackPressed, so both ways of cancelling are treated alike.
		manager.setLgoinStatus(1);

		finish();
	}

	@Override
	public void onBackPressed() {
		AppDataManager manager = AppDataManager.getInstance();
		manager.setLgoinStatus(1);

		super.onBackPressed();
	}
	
	@Override
	public void onRightNavigationClicked(DouNavigationView aView) {
		
	}

	//登录成功后返回原来的界面
	public void backActivity() {

		// Origins 10, 11, 16 and 17 set result 200, which HotEventActivity.onActivityResult checks
		// for request code 100; the Intent only names a target class. Origin 15 starts
		// SplashActivity instead. For any other code, no result is set, and every path ends in
		// finish.
		int activityFrom = AppDataManager.getInstance().getRequestLoginFrom();
		if(activityFrom == 10){   //来源于热门界面
			Intent eventIntent = new Intent(this, HotEventActivity.class);
			this.setResult(200,eventIntent);
		}else if(activityFrom == 11)   //来源于描述界面
		{
			Intent eventIntent = new Intent(this, DescribeActivity.class);
			this.setResult(200,eventIntent);
		}else if(activityFrom == 15)   //通过VIEW意图打开
		{
			Intent eventIntent = new Intent(this, SplashActivity.class);
			startActivity(eventIntent);
		}else if(activityFrom == 16)
		{
			Intent eventIntent = new Intent(this, DescribeActivity.class);
			this.setResult(200,eventIntent);
		}else if(activityFrom == 17)   //来源于设置界面
		{
			Intent eventIntent = new Intent(this, SettingActivity.class);
			this.setResult(200,eventIntent);
		}
		
		finish();

	}
}

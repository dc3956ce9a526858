/*
 * Hosts three main screens as tabs (hot events, categories, the user's events), each backed by an
 * activity started from an intent. A RadioGroup of three custom buttons drives the TabHost:
 * checking a button switches tab by tag and restyles all buttons through resetTabs, and clicks
 * also route through switchTab. setupIntent uses the intents that initial creates, and a launch
 * with ACTION_VIEW jumps to tab 2 only after the tabs are added. Switching to the user tab calls
 * onEnter on the DescribeActivity registered through setDescribeActivity.
 */
package com.talderex.event.app;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.talderex.event.R;
import com.talderex.event.config.AppDataManager;
import com.mobclick.android.MobclickAgent;

public class HomeActivity extends TabActivity implements CompoundButton.OnCheckedChangeListener,
        View.OnClickListener {

    private TabHost           tabHost;
    private Intent            hotEventIntent, categroyIntent;
    private Intent            describeIntent;
    
    private RadioGroup           radioGroup;
    private RadioButton[]        radioButton;
    private ImageView            indication1, indication2, indication3;
    /**
     * Set from outside through setDescribeActivity; the tab-change listener calls onEnter on it,
     * so it has to be set before the user tab is selected.
     */
    private DescribeActivity     describeActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        MobclickAgent.onError(this);
        MobclickAgent.update(this);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.hometab);
        
        initial();

        // tabHost is assigned only after initial, which already calls resetTabs; resetTabs does
        // not touch tabHost.
        tabHost = getTabHost();
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                if (tabId.equals("userinfo_tab")) {
                    describeActivity.onEnter();
                }
            }
        });
        
        setupIntent();
       
        // A launch whose intent action is ACTION_VIEW opens tab 2, the user's tab; this comes
        // after setupIntent because setCurrentTab needs the tabs to exist.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            MobclickAgent.onEvent(this, "enterFromNotify");
            this.switchTab(2);
        }
    }

    public void initial() {
        // Intents are created only when missing, so repeated calls keep the same ones.
        if (hotEventIntent == null)
            hotEventIntent = new Intent(this, HotEventActivity.class);
        if (categroyIntent == null)
            categroyIntent = new Intent(this, EventListActivity.class);
        if (describeIntent == null)
            describeIntent = new Intent(this, DescribeActivity.class);


        indication1 = (ImageView)findViewById(R.id.imagetab1);
        indication2 = (ImageView)findViewById(R.id.imagetab2);
        indication3 = (ImageView)findViewById(R.id.imagetab3);

        radioGroup = (RadioGroup)findViewById(R.id.rg);
        radioButton = new RadioButton[3];
        
        // Buttons are found by view tags radio_button0 to radio_button2, and the array index is
        // the tab index used by switchTab and resetTabs; each button reports both check changes
        // and clicks to this activity.
        for (int i = 0; i < 3; i++) {
            radioButton[i] = (RadioButton)radioGroup.findViewWithTag("radio_button" + i);
            radioButton[i].setOnCheckedChangeListener(this);
            radioButton[i].setOnClickListener(this);
        }

        // These white colours are overwritten by resetTabs(0) at the end of initial; only the 12
        // sp text size lasts.
        radioButton[0].setTextColor(Color.WHITE);
        radioButton[0].setTextSize(12);
        
        radioButton[1].setTextColor(Color.WHITE);
        radioButton[1].setTextSize(12);

        radioButton[2].setTextColor(Color.WHITE);
        radioButton[2].setTextSize(12);

        AppDataManager.getInstance().getUser();
        resetTabs(0);
    }

    public void switchTab(int tab) {
        // RadioButton.toggle only checks an unchecked button and never unchecks, so toggling the
        // selected tab changes nothing; when it does check, onCheckedChanged also switches tab and
        // restyles, and setCurrentTab then selects the same tab by index. Values outside 0 to 2
        // are ignored.
        switch (tab) {
            case 0:
                radioButton[0].toggle();
                tabHost.setCurrentTab(0);
                break;
            case 1:
                radioButton[1].toggle();
                tabHost.setCurrentTab(1);
                break;
            case 2:
                radioButton[2].toggle();
                tabHost.setCurrentTab(2);
                break;
        }
    }

    public void onResume() {
        super.onResume();
        // Paired with onPause to report the session to the analytics agent.
        MobclickAgent.onResume(this);
    }

    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Exceptions raised while restoring state are caught and dropped.
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (Exception e) {
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void setupIntent() {
        // Tabs are added in the order hot, category, user, so indexes 0, 1 and 2 match the radio
        // buttons; the tags are the ones onCheckedChanged and the tab-change listener look up. An
        // exception while adding stops the remaining tabs and is ignored.
        try {
            tabHost.addTab(tabHost
                    .newTabSpec("mblog_tab")
                    .setIndicator(getString(R.string.tab_host_label),
                            getResources().getDrawable(R.drawable.icon_tab_hot))
                    .setContent(hotEventIntent));

            tabHost.addTab(tabHost
                    .newTabSpec("message_tab")
                    .setIndicator(getString(R.string.tab_categroy_label),
                            getResources().getDrawable(R.drawable.icon_tab_category))
                    .setContent(categroyIntent));

            tabHost.addTab(tabHost
                    .newTabSpec("userinfo_tab")
                    .setIndicator(getString(R.string.tab_myevent_label),
                            getResources().getDrawable(R.drawable.icon_tab_my))
                    .setContent(describeIntent));
        } catch (Exception e) {
        }
    }

    public void setDescribeActivity(DescribeActivity activity) {
        describeActivity = activity;
    }

    public DescribeActivity getDescribeActivity() {
        return describeActivity;
    }

    public void resetTabs(int pressID) {
        // Everything is first reset to the idle look (hidden indicators, normal icons, opaque gray
        // 0xffa8a8a8 text), then only pressID gets 0xffdd603a text, its indicator and its
        // activated icon; e.g. resetTabs(1) leaves only indication2 visible. pressID must be 0 to
        // 2, or indexing radioButton throws.
        indication1.setVisibility(View.INVISIBLE);
        indication2.setVisibility(View.INVISIBLE);
        indication3.setVisibility(View.INVISIBLE);

        radioButton[0].setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(
                R.drawable.icon_tab_hot), null, null);
        radioButton[0].setTextColor(0Xffa8a8a8);
        radioButton[1].setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(
                R.drawable.icon_tab_category), null, null);
        radioButton[1].setTextColor(0Xffa8a8a8);
        radioButton[2].setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(
                R.drawable.icon_tab_my), null, null);
        radioButton[2].setTextColor(0Xffa8a8a8);

        radioButton[pressID].setTextColor(0Xffdd603a);

        if (pressID == 0) {
            indication1.setVisibility(View.VISIBLE);
            radioButton[0].setCompoundDrawablesWithIntrinsicBounds(null, getResources()
                    .getDrawable(R.drawable.icon_tab_hot_activated), null, null);
        } else if (pressID == 1) {
            indication2.setVisibility(View.VISIBLE);
            radioButton[1].setCompoundDrawablesWithIntrinsicBounds(null, getResources()
                    .getDrawable(R.drawable.icon_tab_category_activated), null, null);
        } else if (pressID == 2) {
            indication3.setVisibility(View.VISIBLE);
            radioButton[2].setCompoundDrawablesWithIntrinsicBounds(null, getResources()
                    .getDrawable(R.drawable.icon_tab_my_activated), null, null);
        }
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // pressID defaults to 0, so a checked button matching none of the three restyles as tab 0.
        // Unchecking is ignored because the newly checked button in the same group triggers its
        // own call.
        int pressID = 0;
        if (isChecked) {
            if (buttonView == radioButton[0]) {
                tabHost.setCurrentTabByTag("mblog_tab");
                pressID = 0;
                MobclickAgent.onEvent(this, "home_hottab");

            } else if (buttonView == radioButton[1]) {
                tabHost.setCurrentTabByTag("message_tab");
                pressID = 1;
                MobclickAgent.onEvent(this, "home_categroytab");

            } else if (buttonView == radioButton[2]) {
                tabHost.setCurrentTabByTag("userinfo_tab");
                pressID = 2;
                MobclickAgent.onEvent(this, "home_myeventtab");

            }
            
            resetTabs(pressID);
        }
    }

    public void onClick(View v) {
        if (v == radioButton[0]) {
            switchTab(0);
        } else if (v == radioButton[1]) {
            switchTab(1);
        } else if (v == radioButton[2]) {
            switchTab(2);
        }
    }


    public void gotoLoginActivity() {
        // The login screen is started from the current tab's activity with request code 100, not
        // from this host activity.
        Activity act = this.getCurrentActivity();

        Intent intent = new Intent(act, LoginActivity.class);
        act.startActivityForResult(intent, 100);

    }

    
}

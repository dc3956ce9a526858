/*
 * Base class for FragmentActivity screens that works like DouActivity. onCreate builds a Handler
 * that sends HH_MSG_UPDATE to activityUpdate and other messages to onHandleMessage. It also keeps
 * one loading dialog and one reused alert dialog. Unlike DouActivity, onCreate does not call
 * setupViews, and the dialogs are shown without an isFinishing check or a catch.
 */
package com.talderex.event.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.talderex.event.EventApplication;
import com.talderex.event.R;
import com.mobclick.android.MobclickAgent;

public abstract class DouFragmentActivity extends FragmentActivity 
{
	/**
	 * Private, and no shown code sets it, so each show checks it and then clears it.
	 */
	private boolean skipNextLoadingDialog;
	private boolean isCancelled;
	private AlertDialog messageDialog;
	private ProgressDialog loadindDialog;
	/**
	 * Public, and null until onCreate runs, so sendMessage drops earlier messages.
	 */
	public Handler handler = null;

    // UI handler codes.
    public static final int HH_MSG_UPDATE = 1;
    public static final int IMAGE_LOAD_SUCCESS = 2;
    public static final int IMAGE_LOAD_FAILURE = 3;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Must come before any setContentView in the subclass.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if( handler == null )
        {
        handler = new Handler()
        {
			public void handleMessage(Message msg) 
			{
				if( !isCancelled )
				{
					if( msg.what == HH_MSG_UPDATE )
					{
						activityUpdate();
					}
					else
					{
						onHandleMessage( msg );
					}
				}
				else
				{
					isCancelled = false;
				}
			}
        };
        }
    }
	
	abstract protected void setupViews();
	
	abstract public void activityUpdate();
	
	protected abstract void onHandleMessage( Message msg );
	
	@Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    
    public Handler getMainHandler()
    {
    	return handler;
    }
    
	public void sendMessage( Message msg )
	{
		if( handler != null )
			handler.sendMessage( msg );
	}
	
	public void sendUpdateMessage()
	{
		Message msg = new Message();
		msg.what = HH_MSG_UPDATE;
		sendMessage( msg );
	}
	
	/**
	 * Nulls the field whether or not dismiss throws, so a new dialog is always built on the next
	 * show.
	 */
	public void dismissDialog()
	{
		if( loadindDialog != null )
		{
			try
			{
			loadindDialog.dismiss();
			loadindDialog = null;
			}
			catch( Exception e )
			{
				loadindDialog = null;
			}
		}
	}

	public void showLoadingDialog( String loadingStr )
	{
		// A set skipNextLoadingDialog skips one show, and the flag is cleared either way.
		if( !skipNextLoadingDialog )
		{
			showLoadingDialog( loadingStr, new DialogInterface.OnCancelListener() 
			{		
				public void onCancel(DialogInterface arg0)
				{
					cancelLoading();
				}
			} );
		}
		
		skipNextLoadingDialog = false;
	}
	
	/**
	 * Same as showLoadingDialog, but shown through the two-argument Ex method, which builds on
	 * getParent().
	 */
	public void showLoadingDialogEx( String loadingStr )
	{
		if( !skipNextLoadingDialog )
		{
			showLoadingDialogEx( loadingStr, new DialogInterface.OnCancelListener() 
			{		
				public void onCancel(DialogInterface arg0)
				{
					cancelLoading();
				}
			} );
		}
		
		skipNextLoadingDialog = false;
	}


public void showMessageDialog( String messageStr, DialogInterface.OnClickListener confirmListener )
{
	// The dialog is built on the first call; later calls reuse it with their own message and
	// listener.
	if( messageDialog == null )
	{
		messageDialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon)
				.setTitle( getResources().getString( R.string.app_name ) ) 
				.setMessage( messageStr )
				.setPositiveButton( getResources().getString( R.string.alert_comfirm ), confirmListener )
				.setNegativeButton( getResources().getString( R.string.alerm_cancel ), null )
				.create();
	}
	else
	{
		messageDialog.setMessage( messageStr );
		messageDialog.setButton( DialogInterface.BUTTON_POSITIVE, getResources().getString( R.string.alert_comfirm ), confirmListener );
	}
	messageDialog.show();
}

protected void cancelLoading()
{
	dismissDialog();
	skipNextLoadingDialog = false;
}

/**
 * Replaces any earlier loading dialog. A null message falls back to R.string.hello.
 */
public void showLoadingDialog( String loadingStr, final DialogInterface.OnCancelListener cancelListener )
{
	dismissDialog();
	if( loadingStr == null )
	{
		loadingStr = getResources().getString( R.string.hello );
	}
	// dismissDialog has just nulled the field, also when dismiss threw.
	if( loadindDialog == null )
	{
	loadindDialog = new ProgressDialog( this );
	loadindDialog.setMessage( loadingStr );
	loadindDialog.setOnCancelListener( cancelListener );
	// Returns false for every key, so keys keep their default dialog handling.
	loadindDialog.setOnKeyListener( new DialogInterface.OnKeyListener()
	{
		public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent events)
		{
			return false;
		}
	});
	}
	loadindDialog.show();
}

public void showLoadingDialogEx( String loadingStr, final DialogInterface.OnCancelListener cancelListener )
{
	dismissDialog();
	if( loadingStr == null )
	{
		loadingStr = getResources().getString( R.string.hello );
	}
	// Built on the embedding activity from getParent(), not on this one.
	loadindDialog = new ProgressDialog( getParent() );
	loadindDialog.setMessage( loadingStr );
	loadindDialog.setOnCancelListener( cancelListener );
	loadindDialog.setOnKeyListener( new DialogInterface.OnKeyListener()
	{
		public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent events)
		{
			return false;
		}
	});
	loadindDialog.show();
}

/**
 * Casts the application object, so the manifest's application class must be EventApplication.
 */
public EventApplication getSharedApplication() 
{
    return (EventApplication)getApplication();
}

public void showToast(String title )
{
	Toast.makeText(this, title, Toast.LENGTH_SHORT).show();
}



}

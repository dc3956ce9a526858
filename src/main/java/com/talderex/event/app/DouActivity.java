/*
 * Base class for the app's activities. onCreate builds a main-thread Handler and then calls the
 * subclass's setupViews. The handler sends HH_MSG_UPDATE to activityUpdate and every other message
 * to onHandleMessage. Lifecycle events are reported to MobclickAgent. The class also holds one
 * loading ProgressDialog and one reused AlertDialog, and each loading show first dismisses the
 * earlier loading dialog.
 */
package com.talderex.event.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.talderex.event.EventApplication;
import com.talderex.event.R;
import com.mobclick.android.MobclickAgent;

public abstract class DouActivity extends Activity 
{
	/**
	 * Protected, so subclasses can set it to suppress the next single loading dialog.
	 */
	protected boolean skipNextLoadingDialog;
	private boolean isCancelled;
	private AlertDialog messageDialog;
	private ProgressDialog loadindDialog;
	protected Handler handler;

    // UI handler codes.
    public static final int HH_MSG_UPDATE = 1;
    public static final int IMAGE_LOAD_SUCCESS = 2;
    public static final int IMAGE_LOAD_FAILURE = 3;
    /**
     * Any code other than HH_MSG_UPDATE reaches onHandleMessage. ChangeCityActivity sends its list
     * JSON with this code.
     */
    public static final int MSG_UPDATE_LIST = 201;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        MobclickAgent.onError(this);
        // Must run before setContentView, which setupViews calls below.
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
        // Runs last, so the handler exists before subclass setup sends its first message.
        setupViews();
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
    
	/**
	 * A message sent while the handler is null is dropped.
	 */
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
	 * If dismiss throws, the field keeps the old dialog; the next show overwrites it.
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
			}
		}
	}

	public void showLoadingDialog( String loadingStr )
	{
		// When skipNextLoadingDialog is set, one call is skipped. The flag is always cleared
		// afterward, so only a single show is suppressed.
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
	 * Same as showLoadingDialog, but the dialog is built on getParent(), the embedding activity,
	 * rather than on this one.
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
		// The dialog is reused: it takes this call's message and confirm action
		messageDialog.setMessage( messageStr );
		messageDialog.setButton( DialogInterface.BUTTON_POSITIVE, getResources().getString( R.string.alert_comfirm ), confirmListener );
	}
	try
	{
		// Skipped while the activity is finishing. An error from show is printed, not thrown.
		if( !isFinishing() ) messageDialog.show();
	}
	catch( Exception e )
	{
		e.printStackTrace();
	}
}

/**
 * The cancel listener that the one-argument show methods install.
 */
protected void cancelLoading()
{
	dismissDialog();
	skipNextLoadingDialog = false;
}

/**
 * A null message falls back to R.string.hello.
 */
public void showLoadingDialog( String loadingStr, final DialogInterface.OnCancelListener cancelListener )
{
	dismissDialog();
	if( loadingStr == null )
	{
		loadingStr = getResources().getString( R.string.hello );
	}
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
	try
	{
	if( !isFinishing() ) loadindDialog.show();
	}
	catch( Exception e )
	{
		e.printStackTrace();
	}
}

public void showLoadingDialogEx( String loadingStr, final DialogInterface.OnCancelListener cancelListener )
{
	dismissDialog();
	if( loadingStr == null )
	{
		loadingStr = getResources().getString( R.string.hello );
	}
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
	try
	{
	if( !isFinishing() ) loadindDialog.show();
	}
	catch( Exception e )
	{
		e.printStackTrace();
	}
}

public EventApplication getSharedApplication() 
{
    return (EventApplication)getApplication();
}

public void showToast(String title )
{
	Toast.makeText(this, title, Toast.LENGTH_SHORT).show();
}



}

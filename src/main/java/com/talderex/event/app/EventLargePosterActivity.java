/*
 * Shows the current event's large poster. setupViews reads the event that AppDataManager holds as
 * current, then starts an asynchronous image load into the poster view.
 */
package com.talderex.event.app;

import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.talderex.event.R;
import com.talderex.event.config.AppDataManager;
import com.talderex.event.model.DouEventEntry;

import natalya.net.AsyncImageLoader;

public class EventLargePosterActivity extends DouActivity {
	
	private ImageView poster;
	private DouEventEntry event;
	private ProgressBar loadingProgressBar;

	@Override
	protected void onHandleMessage(Message msg) {
		
	}

	@Override
	protected void setupViews() {
		setContentView(R.layout.large_photo);
		
		poster = (ImageView)this.findViewById(R.id.event_large_poster);
		
		// Read once here, so a later change to the current event is not reflected.
		event = AppDataManager.getInstance().getCurrentEvent();
		
		loadingProgressBar = (ProgressBar)this.findViewById(R.id.poster_progressbar);
		
		loadEventPoster();
	}
	
	/**
	 * Without a current event, nothing is loaded and the progress bar keeps its layout state.
	 */
	public void loadEventPoster() {
		if (event != null) {
			// The progress bar is shown here and stays; the loaded poster is drawn over it, since
			// large_photo puts the poster after it.
			loadingProgressBar.setVisibility(View.VISIBLE);
			AsyncImageLoader.loadImage(getApplicationContext(), event.getEventHLargeImageUrl(), poster);
		}
	}

	@Override
	public void activityUpdate() {
		
	}

}

/*
 * Shows one event and lets the signed-in user change their wish and join status for it. setupViews
 * binds the views, draws the cached event from AppDataManager at once, then calls loadEvent; every
 * successful fetch goes through updateEvent, which stores the fresh copy back into AppDataManager
 * and redraws with activityUpdate. Each status change runs in a StatusTask subclass that sends the
 * change and then fetches the event again, so the counts and icons shown come from the server
 * rather than being adjusted locally. The album's first page is requested after an event fetch
 * finishes, as long as photoArray is still null. Any status change first passes checkLogin.
 */
package com.talderex.event.app;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talderex.event.R;
import com.talderex.event.config.AppDataManager;
import com.talderex.event.config.DataPreferenceManager;
import com.talderex.event.model.CollectionResults;
import com.talderex.event.model.DouEventEntry;
import com.talderex.event.model.DouPhotoEntry;
import com.talderex.event.utils.Tool;
import com.talderex.event.view.DouCalendDialog;
import com.talderex.event.view.DouCalendView;
import com.talderex.event.view.DouNavigationOnClickListener;
import com.talderex.event.view.DouNavigationView;

import java.util.ArrayList;
import java.util.Date;

import natalya.net.AsyncImageLoader;

/**
 * Detail of the event kept in AppDataManager: poster, time, address, sponsor, category, album and
 * description, with the interested (wish) and join buttons. The event is fetched again on entry so
 * the counts and the user's own status are current.
 */
public class EventDetailActivity extends DouActivity implements DouNavigationOnClickListener {

	private DouNavigationView navBar;
	private TextView titleText;
	private ImageView posterImage;
	private TextView dateText;
	private TextView addressText;
	private TextView sponsorText;
	private TextView categroyText;
	private TextView summaryText;
	private TextView albumText;
	private ProgressBar imageLoadProgress;
	private LinearLayout imagesLayout;

	private ImageView interestImage;
	private TextView interestLabelText;
	private ProgressBar interestProgress;
	private ImageView joinImage;
	private TextView joinDateText;
	private TextView joinLabelText;
	private ProgressBar joinProgress;

	/**
	 * The event on screen. It is replaced by each successful fetch, and doInterest and doJoin read
	 * its status at tap time to decide whether to turn a status on or off.
	 */
	private DouEventEntry event;
	/**
	 * Kept in a field so the listener passed to the dialog can dismiss it.
	 */
	private DouCalendDialog dialog;

	/**
	 * First page of the album, filled once; null until it has been loaded.
	 */
	private ArrayList<DouPhotoEntry> photoArray;
	/**
	 * The album total the server reports. It can be larger than photoArray's size, because only
	 * the first page is fetched; it is passed to the preview screen as "total".
	 */
	private int photoTotal;

	@Override
	protected void onHandleMessage(Message msg) {
	}

	@Override
	protected void setupViews() {
		setContentView(R.layout.event_detail);

		navBar = (DouNavigationView) findViewById(R.id.eventdetailnavbar);
		navBar.setTitle(getString(R.string.event_detail_title));
		// The back icon is built in code; its clicks reach onLeftNavigationClicked through the
		// listener registered below, which finishes the screen.
		ImageView left = new ImageView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		left.setLayoutParams(params);
		left.setImageResource(R.drawable.icon_nav_back);
		navBar.setLeftNavItem(left);
		navBar.addNavigationOnClickListener(this);

		titleText = (TextView) findViewById(R.id.eventdetailtitletext);
		posterImage = (ImageView) findViewById(R.id.eventdetailimageref);
		dateText = (TextView) findViewById(R.id.eventdetaildatetext);
		addressText = (TextView) findViewById(R.id.eventdetailaddresstext);
		sponsorText = (TextView) findViewById(R.id.eventdetailsponsortext);
		categroyText = (TextView) findViewById(R.id.eventdetailcategroytext);
		summaryText = (TextView) findViewById(R.id.eventdetailsummarytext);
		albumText = (TextView) findViewById(R.id.ablumtext);
		imageLoadProgress = (ProgressBar) findViewById(R.id.imageloadprogerssbar);
		imagesLayout = (LinearLayout) findViewById(R.id.eventimageslayout);

		interestImage = (ImageView) findViewById(R.id.eventinterestimage);
		interestLabelText = (TextView) findViewById(R.id.eventinterestlabeltext);
		interestProgress = (ProgressBar) findViewById(R.id.eventinterestprogerssbar);
		joinImage = (ImageView) findViewById(R.id.eventjoinimage);
		joinDateText = (TextView) findViewById(R.id.eventjoindatetext);
		joinLabelText = (TextView) findViewById(R.id.eventjoinlabeltext);
		joinProgress = (ProgressBar) findViewById(R.id.eventjoinprogerssbar);

		// The poster and address intents carry no extras.
		posterImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(EventDetailActivity.this, EventLargePosterActivity.class));
			}
		});
		findViewById(R.id.event_address_info).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(EventDetailActivity.this, EventMapActivity.class));
			}
		});
		findViewById(R.id.eventinterestlayout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doInterest();
			}
		});
		findViewById(R.id.eventjoinlayout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doJoin();
			}
		});

		// The cached event must already be in AppDataManager. It is drawn before the refetch so
		// the screen is filled immediately. The poster is loaded only here, from this copy's URL;
		// updateEvent does not load it again.
		event = AppDataManager.getInstance().getCurrentEvent();
		AsyncImageLoader.loadImage(getApplicationContext(), event.getEventImageUrl(), posterImage, R.drawable.pic_detail_null, false);
		activityUpdate();
		loadEvent();
	}

	@Override
	public void activityUpdate() {
		titleText.setText(event.getEventTitle());
		dateText.setText(Tool.getTimeNoSecond(event.getEventStartTime(), event.getEventEndTime()));
		addressText.setText(event.getEventAddress());
		sponsorText.setText(event.getEventAuthor().getTitle());
		categroyText.setText(event.getEventCategroy().cnName);
		summaryText.setText(event.getEventSummary());

		// The count follows the label after a space, e.g. the interest label, a space and "12".
		interestLabelText.setText(getString(R.string.interest_title) + " " + event.getEventWishers());
		joinLabelText.setText(getString(R.string.join_title) + " " + event.getEventParticipants());

		// Comparing against the literal handles a null status. "wish" lights the interest icon,
		// and "participate" lights the join icon and shows the join date; any other value shows
		// both icons inactive and hides the date.
		String status = event.getEventStatus();
		interestImage.setImageResource("wish".equals(status) ? R.drawable.icon_like_activated : R.drawable.icon_like);
		if ("participate".equals(status)) {
			joinImage.setImageResource(R.drawable.icon_join_activated);
			// A join without a date shows the "unsure" text.
			Date date = event.getJoinDate();
			joinDateText.setText(date != null ? Tool.getTimeJustDate(date) : getString(R.string.eventstatusunsure));
			joinDateText.setVisibility(View.VISIBLE);
		} else {
			joinImage.setImageResource(R.drawable.icon_join);
			joinDateText.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLeftNavigationClicked(DouNavigationView aView) {
		finish();
	}

	@Override
	public void onRightNavigationClicked(DouNavigationView aView) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// LoginActivity answers origin 16 with 200 after a successful login.
		if (requestCode == 100 && resultCode == 200) {
			loadEvent();
		}
	}

	/**
	 * Without a stored token the login screen is opened instead, and false is returned.
	 */
	private boolean checkLogin() {
		if (DataPreferenceManager.getInstance().isLogined()) {
			return true;
		}
		// The origin code 16 is recorded before login starts.
		AppDataManager.getInstance().setRequestLoginFrom(16);
		Intent loginIntent = new Intent(this, LoginActivity.class);
		startActivityForResult(loginIntent, 100);
		return false;
	}

	/**
	 * Fetches the event again; the fresh copy replaces the current event so the poster, map and
	 * photo screens read it too.
	 */
	public void loadEvent() {
		new AsyncTask<Void, Void, DouEventEntry>() {
			@Override
			protected DouEventEntry doInBackground(Void... params) {
				try {
					// The id is read when the task runs, from whichever event is current at that
					// moment.
					return getSharedApplication().doubanApi.getEvent(event.getEventId());
				} catch (Exception e) {
					// Errors go to handleApiError from the background thread. A null result leaves
					// the shown event as it was.
					getSharedApplication().handleApiError(e, EventDetailActivity.this);
					return null;
				}
			}

			@Override
			protected void onPostExecute(DouEventEntry result) {
				if (result != null) {
					updateEvent(result);
				}
				// The album is requested after this fetch, whether or not the fetch succeeded, so
				// it uses the refreshed album id when one arrived. photoArray stays null if the
				// album id is empty or the album load fails, so a later loadEvent, such as the one
				// after login, tries again.
				if (photoArray == null) {
					loadPhotos();
				}
			}
		}.execute();
	}

	private void updateEvent(DouEventEntry fresh) {
		// The field, AppDataManager and the views are all updated together, so every reader sees
		// the same copy.
		event = fresh;
		AppDataManager.getInstance().setCurrentEvent(event);
		activityUpdate();
	}

	/**
	 * Interested on or off, depending on the user's current status.
	 */
	public void doInterest() {
		// A visible progress bar serves as a busy flag, so a second tap while a change is running
		// does nothing. Because of short-circuit evaluation, the login check runs only when no
		// change is running.
		if (interestProgress.getVisibility() == View.VISIBLE || !checkLogin()) {
			return;
		}
		// The direction is fixed at tap time in a final local, so the background change still uses
		// it if the event is replaced while the task runs.
		final boolean wished = "wish".equals(event.getEventStatus());
		new StatusTask(interestProgress) {
			@Override
			protected void change(String id) throws Exception {
				if (wished) {
					getSharedApplication().doubanApi.deleteWishEvent(id);
				} else {
					getSharedApplication().doubanApi.wishEvent(id);
				}
			}
		}.execute();
	}

	/**
	 * Leaves a joined event; otherwise asks for a date in the calendar dialog and joins on it.
	 */
	public void doJoin() {
		if (joinProgress.getVisibility() == View.VISIBLE || !checkLogin()) {
			return;
		}
		// A participant leaves at once with a null date, and no dialog opens. Anyone else has to
		// pick a date before joining.
		if ("participate".equals(event.getEventStatus())) {
			participateEvent(null);
		} else {
			// A new dialog is made for each tap and overwrites the field that the listener
			// dismisses through.
			dialog = new DouCalendDialog(EventDetailActivity.this);
			dialog.setEvent(event);
			dialog.setCalendStyle(DouCalendView.DISPLAY_LOW);
			dialog.addOnClickedListener(new DouCalendDialog.CalendarDialogOnClickedListener() {
				@Override
				public void CalendarDialogOnSelected(Date date) {
					// participateEvent only starts a task, so the dialog is dismissed without
					// waiting for the network.
					participateEvent(date);
					dialog.dismiss();
				}

				@Override
				public void CalendarDialogOnNoSelected() {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	/**
	 * Joins on the given date, or leaves the event when date is null.
	 */
	public void participateEvent(final Date date) {
		new StatusTask(joinProgress) {
			@Override
			protected void change(String id) throws Exception {
				if (date == null) {
					getSharedApplication().doubanApi.deleteParticipateEvent(id);
				} else {
					getSharedApplication().doubanApi.participateEvent(id, date);
				}
			}
		}.execute();
	}

	/**
	 * Changes the user's status for the event with its progress bar shown, then shows the event as
	 * the server now has it.
	 */
	private abstract class StatusTask extends AsyncTask<Void, Void, DouEventEntry> {
		private final ProgressBar progress;
		/**
		 * The id is captured on the UI thread when the task is constructed, so both the change and
		 * the refetch target that event even if the event field is replaced meanwhile.
		 */
		private final String id = event.getEventId();

		StatusTask(ProgressBar progress) {
			this.progress = progress;
		}

		protected abstract void change(String id) throws Exception;

		@Override
		protected void onPreExecute() {
			progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected DouEventEntry doInBackground(Void... params) {
			try {
				// The refetch runs in the same background call, right after the change. If the
				// change throws, the refetch is skipped and null is returned, leaving the shown
				// event unchanged.
				change(id);
				return getSharedApplication().doubanApi.getEvent(id);
			} catch (Exception e) {
				getSharedApplication().handleApiError(e, EventDetailActivity.this);
				return null;
			}
		}

		@Override
		protected void onPostExecute(DouEventEntry result) {
			// The progress bar is hidden on both success and failure, which clears the busy flag
			// the tap handlers check.
			progress.setVisibility(View.GONE);
			if (result != null) {
				updateEvent(result);
			}
		}
	}

	/**
	 * First page of the event's album as thumbnails; an event without an album shows the
	 * no-photos text.
	 */
	public void loadPhotos() {
		// The album id comes from the current event, which is the refreshed copy when the fetch
		// succeeded.
		final String albumId = event.getEventAlbumId();
		// A null or empty id means there is no album. No task starts, and photoArray stays null.
		if (albumId == null || albumId.length() == 0) {
			albumText.setText(getString(R.string.eventnophotos));
			return;
		}
		new AsyncTask<Void, Void, CollectionResults<DouPhotoEntry>>() {
			@Override
			protected void onPreExecute() {
				imageLoadProgress.setVisibility(View.VISIBLE);
			}

			@Override
			protected CollectionResults<DouPhotoEntry> doInBackground(Void... params) {
				try {
					// Start index 0 requests the first page.
					return getSharedApplication().doubanApi.getPhotos(albumId, 0);
				} catch (Exception e) {
					getSharedApplication().handleApiError(e, EventDetailActivity.this);
					return null;
				}
			}

			@Override
			protected void onPostExecute(CollectionResults<DouPhotoEntry> photos) {
				imageLoadProgress.setVisibility(View.GONE);
				if (photos != null) {
					// photoArray and photoTotal are set only on success.
					photoArray = photos.getArray();
					photoTotal = photos.getTotal();
					showPhotos();
				}
			}
		}.execute();
	}

	private void showPhotos() {
		imagesLayout.removeAllViews();
		// An empty first page shows the same text as an event with no album.
		if (photoArray.size() == 0) {
			albumText.setText(getString(R.string.eventnophotos));
			return;
		}
		// 72 dp converted to pixels; for example, density 2.0 gives 144 px. The 6 px right margin
		// below is not scaled.
		int size = (int) (72 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < photoArray.size(); i++) {
			// The loop index is copied into a final local so each thumbnail opens its own
			// position.
			final int index = i;
			ImageView thumb = new ImageView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.rightMargin = 6;
			thumb.setLayoutParams(params);
			thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
			AsyncImageLoader.loadImage(getApplicationContext(), photoArray.get(i).getThumbUrl(), thumb, R.drawable.picholder_square, false);
			thumb.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					gotoPhotoPreview(index);
				}
			});
			imagesLayout.addView(thumb);
		}
	}

	public void gotoPhotoPreview(int index) {
		// The whole first page is handed over. index is a position within that page, while total
		// is the server's count for the full album.
		AppDataManager.getInstance().setCurrentPhotos(photoArray);
		Intent intent = new Intent(this, PhotoPreviewActivity.class);
		intent.putExtra("index", index);
		intent.putExtra("total", photoTotal);
		startActivity(intent);
	}
}

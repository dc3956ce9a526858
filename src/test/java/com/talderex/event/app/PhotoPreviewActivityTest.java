/*
 * Tests two image screens that read the current event from AppDataManager. The large poster screen
 * loads the event's image from the test server and draws it over a spinner. The photo preview
 * pager shows a one-based position out of a total and each photo's title, and is paged beyond the
 * photos handed to it at start.
 */
package com.talderex.event.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talderex.event.AppHost;
import com.talderex.event.EventApplication;
import com.talderex.event.R;
import com.talderex.event.config.AppDataManager;
import com.talderex.event.model.DouEventEntry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoPreviewActivityTest {

	private EventApplication app;

	@After
	public void tearDown() {
		AppHost.reset();
	}

	/**
	 * Fetches the event from the test API, makes it current, and keeps the application in app for
	 * later API calls in the test.
	 */
	private DouEventEntry current(String eventId) throws Exception {
		app = AppHost.app();
		DouEventEntry event = app.doubanApi.getEvent(eventId);
		AppDataManager.getInstance().setCurrentEvent(event);
		return event;
	}

	@Test
	public void largePosterShowsServedImage() throws Exception {
		current("10004");
		EventLargePosterActivity poster = AppHost.start(EventLargePosterActivity.class, new Intent(), null);
		ImageView image = (ImageView) poster.findViewById(R.id.event_large_poster);
		AppHost.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
		// Decodes the same file that the test server serves, so sameAs compares pixels rather than
		// object identity.
		Bitmap served = BitmapFactory.decodeStream(getClass().getResourceAsStream("/server/pics/p4.png"));
		assertTrue(served.sameAs(((BitmapDrawable) image.getDrawable()).getBitmap()));
		View spinner = poster.findViewById(R.id.poster_progressbar);
		ViewGroup frame = (ViewGroup) image.getParent();
		// The spinner stays VISIBLE; what matters is that the image is a later child of the same
		// frame, so it is drawn on top.
		assertEquals(View.VISIBLE, spinner.getVisibility());
		assertTrue("poster drawn over the spinner", frame.indexOfChild(image) > frame.indexOfChild(spinner));
	}

	private static String text(PhotoPreviewActivity preview, int id) {
		return ((TextView) preview.findViewById(id)).getText().toString();
	}

	/**
	 * FragmentPagerAdapter tags each page's fragment as android:switcher:<pager id>:<position>, so
	 * this finds a page's view, or null before the page exists.
	 */
	private static View page(PhotoPreviewActivity preview, int position) {
		Fragment f = preview.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.priview_gallery + ":" + position);
		return f == null ? null : f.getView();
	}

	@Test
	public void pagesThroughAlbumLoadingFurtherPhotos() throws Exception {
		DouEventEntry event = current("10004");
		AppDataManager.getInstance().setCurrentPhotos(app.doubanApi.getPhotos(event.getEventAlbumId(), 0).getArray());
		// index is zero-based, so 2 shows as 3/12; total comes from the extra, not from the size
		// of the photo list set above.
		Intent intent = new Intent().putExtra("index", 2).putExtra("total", 12);
		PhotoPreviewActivity preview = AppHost.start(PhotoPreviewActivity.class, intent, null);
		assertEquals("3/12", text(preview, R.id.album_totle));
		assertEquals("窗前的光", text(preview, R.id.photo_title));

		ViewPager pager = (ViewPager) preview.findViewById(R.id.priview_gallery);
		// Paging without animation updates the counter and title at once.
		pager.setCurrentItem(3, false);
		assertEquals("4/12", text(preview, R.id.album_totle));
		assertEquals("长曝光下的车流", text(preview, R.id.photo_title));

		pager.setCurrentItem(10, false);
		assertEquals("11/12", text(preview, R.id.album_totle));
		// Waits until page 10's progress view is GONE, meaning its image has loaded, before moving
		// to the last page.
		AppHost.waitFor(() -> page(preview, 10) != null
				&& page(preview, 10).findViewById(android.R.id.progress).getVisibility() == View.GONE);
		pager.setCurrentItem(11, false);
		assertEquals("12/12", text(preview, R.id.album_totle));
		// The last page's title must be known by now, although the photo list was set from a
		// single API page at start.
		assertEquals("闭幕合影", text(preview, R.id.photo_title));
	}
}

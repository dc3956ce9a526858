/*
 * Tests DownloadReceiver.onReceive with the two DownloadManager broadcasts it handles. A
 * notification click must start the system downloads screen. A download-complete broadcast must
 * reach the Downloader only when it carries a download id.
 */
package com.talderex.event.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.talderex.event.AppHost;
import com.talderex.event.EventApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadReceiverTest {

	@After
	public void tearDown() {
		AppHost.reset();
	}

	@Test
	public void notificationClickOpensDownloads() {
		EventApplication app = AppHost.app();
		new DownloadReceiver().onReceive(app, new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, started.getAction());
		// The receiver's context is the application, not an activity, and starting an activity
		// from such a context needs FLAG_ACTIVITY_NEW_TASK; the mask checks that bit whatever
		// other flags are set.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/**
	 * Robolectric's download cursor has no media type column, so looking a known download up ends
	 * in "Column not found." That shows the id reached the Downloader; without an id nothing is
	 * looked up.
	 */
	@Test
	public void completionWithIdIsHandedToDownloader() {
		EventApplication app = AppHost.app();
		// Enqueues one download so the shadow DownloadManager has a row whose id the broadcast can
		// carry.
		app.getDownloader().download("http://localhost/pics/p1.png");
		DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		Cursor downloads = manager.query(new DownloadManager.Query());
		assertTrue(downloads.moveToFirst());
		long id = downloads.getLong(downloads.getColumnIndex(DownloadManager.COLUMN_ID));

		Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// Delivered before the extra is added: with no id this call must return without throwing.
		new DownloadReceiver().onReceive(app, complete);
		complete.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> new DownloadReceiver().onReceive(app, complete));
		assertEquals("Column not found.", e.getMessage());
		// Neither completion broadcast may start an activity.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}

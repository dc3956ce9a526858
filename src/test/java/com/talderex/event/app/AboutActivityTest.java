/*
 * Robolectric tests for the about screen and for the hop from login to the sign-up page. The about
 * test checks the version label, the rate button and the six-item related-app grid, where each
 * click starts an ACTION_VIEW intent whose data string is compared. It then turns on activity
 * checking and registers a browser resolver for exact web URLs, so the same clicks take the web
 * fallback. The second test taps register on the login screen and checks the URL the sign-up
 * WebView loaded.
 */
package com.talderex.event.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talderex.event.AppHost;
import com.talderex.event.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@After
	public void tearDown() {
		AppHost.reset();
	}

	/**
	 * Builds the row view, clicks it through the grid's item listener with the adapter's own id,
	 * and returns the data string of the intent started. getNextStartedActivity takes that intent
	 * off the queue, so each call sees only its own click.
	 */
	private static String clickApp(AboutActivity about, GridView grid, int position) {
		View item = grid.getAdapter().getView(position, null, grid);
		grid.performItemClick(item, position, grid.getAdapter().getItemId(position));
		Intent intent = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	@Test
	public void showsVersionRateButtonAndRelatedApps() {
		AppHost.app();
		AboutActivity about = AppHost.start(AboutActivity.class, new Intent(), null);
		assertEquals("1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
		about.findViewById(android.R.id.button1).performClick();
		assertEquals("market://details?id=com.talderex.event", shadowOf(about).getNextStartedActivity().getDataString());

		GridView grid = (GridView) about.findViewById(R.id.gridView1);
		assertEquals(6, grid.getAdapter().getCount());
		View first = grid.getAdapter().getView(0, null, grid);
		assertEquals(about.getString(R.string.app_bookcart),
				((TextView) first.findViewById(android.R.id.title)).getText().toString());
		Drawable plain = about.getResources().getDrawable(R.drawable.appicon_bookcart);
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) first.findViewById(android.R.id.icon)).getDrawable();
		// The shown bitmap is 10 pixels wider than the plain resource drawable, so the row
		// displays an image built from the resource, not the resource drawable itself.
		assertEquals(plain.getIntrinsicWidth() + 10, shown.getBitmap().getWidth());

		assertEquals("market://details?id=com.talderex.bookcart", clickApp(about, grid, 0));
		// Position 5, the last of the six, opens a store search instead of one app's detail page.
		assertEquals("market://search?q=pub:Douban", clickApp(about, grid, 5));

		// with no store app but a browser, the store's web pages open
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		browser("https://market.android.com/details?id=com.talderex.event");
		browser("https://market.android.com/details?id=com.talderex.bookcart");
		about.findViewById(android.R.id.button1).performClick();
		assertEquals("https://market.android.com/details?id=com.talderex.event",
				shadowOf(about).getNextStartedActivity().getDataString());
		assertEquals("https://market.android.com/details?id=com.talderex.bookcart", clickApp(about, grid, 0));
	}

	/**
	 * Adds a made-up browser activity as a resolver for ACTION_VIEW on exactly this URL. With
	 * checkActivities on, only such registered URLs can be started.
	 */
	private static void browser(String url) {
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "com.example.browser.Browser";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
	}

	@Test
	public void registerShowsSignUpPage() {
		AppHost.app();
		LoginActivity login = AppHost.start(LoginActivity.class, new Intent(), null);
		login.findViewById(R.id.registerbtn).performClick();
		RegisterActivity register = AppHost.next(login, RegisterActivity.class);
		WebView web = (WebView) register.findViewById(R.id.webView1);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://www.talderex.com/accounts/app/main?"));
	}
}

/*
 * Exercises the API client against the API server replacement that AppHost.app() starts. It covers
 * how the session is stored and expires, and the switch from keyed http to bearer-token https
 * after login. It also covers how ApiError reads error bodies, keyword encoding, login and token
 * refresh, connection release under many writes, and city lookup. Every test uses the
 * application's shared EventApi. The After hook drops the singletons and server data, so each test
 * starts logged out.
 */
package com.talderex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.talderex.api.scope.EventApi;
import com.talderex.event.AppHost;
import com.talderex.event.model.CollectionResults;
import com.talderex.event.model.DouCityItem;
import com.talderex.event.model.DouEventEntry;
import com.talderex.model.Session;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Session, Api's scheme and credentials, ApiError and the EventApi calls the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		// Runs after every test, so a session or server change made here cannot leak into the next
		// test.
		AppHost.reset();
	}

	/**
	 * Returns the ApiError the call throws. Any other exception propagates and fails the test, and
	 * a normal return hits fail, so the trailing return only satisfies Java's definite-return
	 * rule.
	 */
	private static ApiError callFails(ThrowingCall call) throws Exception {
		try {
			call.run();
		} catch (ApiError e) {
			return e;
		}
		fail("no ApiError");
		return null;
	}

	/**
	 * Lets lambdas and method references that throw checked exceptions be passed to callFails.
	 */
	private interface ThrowingCall {
		void run() throws Exception;
	}

	@Test
	public void sessionSaveGetClear() throws Exception {
		assertNull(Session.get(context));
		// expires_in is 3600 seconds and the session is created now, so it is not yet expired.
		Session.save(context, new JSONObject(
				"{\"access_token\":\"a1\",\"douban_user_id\":\"1001\",\"expires_in\":3600,\"refresh_token\":\"r1\"}"));
		Session s = Session.get(context);
		assertEquals(1001, s.userId);
		assertEquals("a1", s.accessToken);
		assertEquals("r1", s.refreshToken);
		assertFalse(s.isExpired());

		// Backdates the stored create time by 7200 s, past the 3600 s lifetime, so isExpired must
		// now turn true.
		long twoHoursAgo = System.currentTimeMillis() / 1000 - 7200;
		context.getSharedPreferences("douban_session", Context.MODE_PRIVATE).edit().putLong("create", twoHoursAgo).commit();
		assertTrue(Session.get(context).isExpired());

		Session.clear(context);
		assertNull(Session.get(context));
		// A reply carrying only an access token is not enough to rebuild a session, so get still
		// yields null.
		Session.save(context, new JSONObject("{\"access_token\":\"a1\"}"));
		assertNull(Session.get(context));
	}

	/** Without a session: http with apikey; with one: https with the bearer token, which the user's paths need. */
	@Test
	public void schemeAndCredentialsFollowTheSession() throws Exception {
		EventApi api = AppHost.app().doubanApi;
		List<String[]> sent = new ArrayList<String[]>();
		((DefaultHttpClient) api.api.getHttpClient()).addRequestInterceptor((request, ctx) -> {
			URI uri = ((HttpUriRequest) ((RequestWrapper) request).getOriginal()).getURI();
			Header auth = request.getFirstHeader("Authorization");
			sent.add(new String[] { uri.toString(), auth == null ? null : auth.getValue() });
		});

		assertEquals("http://localhost/event/10001", api.getUrl("event/10001"));
		api.getEvent("10001");
		String[] last = sent.get(sent.size() - 1);
		// Without a session the key travels as a query parameter and no Authorization header is
		// sent.
		assertTrue(last[0], last[0].startsWith("http://localhost/event/10001?") && last[0].contains("apikey=YOUR_API_KEY"));
		assertNull(last[1]);
		// A user path fails with INVALID_ACCESS_TOKEN while nobody is logged in.
		assertEquals(ApiError.INVALID_ACCESS_TOKEN, callFails(() -> api.getOngoingEvents("1001", 1)).code);

		api.login("zhangsan", "zhang123");
		assertEquals("https://localhost/event/10001", api.getUrl("event/10001"));
		assertEquals(3, api.getOngoingEvents("1001", 1).getTotal());
		last = sent.get(sent.size() - 1);
		// After login a user path goes over https with no key in the query; the header must carry
		// the stored access token.
		assertTrue(last[0], last[0].startsWith("https://localhost/people/1001/") && !last[0].contains("apikey"));
		assertEquals("Bearer " + Session.get(context).accessToken, last[1]);
	}

	@Test
	public void apiErrorBodies() throws Exception {
		ApiError json = new ApiError(401, "{\"code\":106,\"msg\":\"access_token_has_expired\"}");
		assertEquals(401, json.status);
		assertEquals(106, json.code);
		assertEquals("access_token_has_expired", json.msg);

		// A body that is not JSON still yields an ApiError with its status, leaving code 0, msg
		// empty and json null.
		ApiError html = new ApiError(502, "<html>Bad Gateway</html>");
		assertEquals(502, html.status);
		assertEquals(0, html.code);
		assertEquals("", html.msg);
		assertNull(html.json);

		// replies without a body: an error still raises ApiError, a success is no JSON
		Api api = AppHost.app().doubanApi.api;
		// A 404 with no entity still raises ApiError with its status. A 204 with no entity goes on
		// to JSON parsing and throws JSONException instead.
		ApiError empty = callFails(() -> api.parseResponse(new BasicHttpResponse(HttpVersion.HTTP_1_1, 404, "Not Found")));
		assertEquals(404, empty.status);
		try {
			api.parseResponse(new BasicHttpResponse(HttpVersion.HTTP_1_1, 204, "No Content"));
			fail("no JSONException");
		} catch (JSONException e) {
			// a delete's caller ignores it
		}
	}

	@Test
	public void keywordWithChineseAndSpaceReachesTheServer() throws Exception {
		// The Chinese characters and the space must be encoded for the server to match event
		// 10001.
		CollectionResults<DouEventEntry> found = AppHost.app().doubanApi.getSearchEvents("beijing", "鼓楼东大街 206", 1);
		assertEquals(1, found.getTotal());
		assertEquals("10001", found.getArray().get(0).getEventId());
	}

	@Test
	public void loginAndRelogin() throws Exception {
		EventApi api = AppHost.app().doubanApi;
		// A wrong password leaves no session behind, so relogin has no refresh token and returns
		// false.
		ApiError wrong = callFails(() -> api.login("zhangsan", "wrong"));
		assertEquals(ApiError.USERNAME_PASSWORD_MISMATCH, wrong.code);
		assertNull(Session.get(context));
		assertFalse(api.relogin());

		assertTrue(api.login("zhangsan", "zhang123"));
		Session stale = Session.get(context);
		// relogin trades the stored refresh token for a new access token for the same user, and
		// that token then works on a user path.
		assertTrue(api.relogin());
		Session fresh = Session.get(context);
		assertEquals(1001, fresh.userId);
		assertNotEquals(stale.accessToken, fresh.accessToken);
		assertEquals(3, api.getOngoingEvents("1001", 1).getTotal());

		// Restores the stale tokens. The refresh token already spent by the relogin above is now
		// rejected with INVALID_REFRESH_TOKEN.
		Session.save(context, new JSONObject().put("douban_user_id", stale.userId)
				.put("access_token", stale.accessToken).put("refresh_token", stale.refreshToken));
		assertEquals(ApiError.INVALID_REFRESH_TOKEN, callFails(api::relogin).code);
	}

	/** More interest, join and reminder changes than the client's pool of 20 connections holds. */
	@Test(timeout = 60000)
	public void manyChangesEachFreeTheirConnection() throws Exception {
		EventApi api = AppHost.app().doubanApi;
		api.login("zhangsan", "zhang123");
		// 25 rounds of 5 calls make 125 requests. If a call kept its connection, the pool of 20
		// would run dry and the 60 s timeout would fail the test.
		for (int i = 0; i < 25; i++) {
			api.wishEvent("10003");
			api.deleteWishEvent("10003");
			api.participateEvent("10003", AppHost.day(1, 0, 0));
			api.deleteParticipateEvent("10003");
			api.postNotificationType(String.valueOf(i % 3));
		}
		// The last round has i = 24, and 24 % 3 = 0, so the stored type is "0".
		assertEquals("0", api.getNotificationType());
	}

	@Test
	public void nearestCity() throws Exception {
		DouCityItem city = AppHost.app().doubanApi.getLocation("31.2", "121.5");
		assertEquals("shanghai", city.getCityId());
		assertEquals("上海", city.getCityName());
	}
}

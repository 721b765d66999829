/*
 * Drives OneReward end to end against a local BackendStandIn HTTP server, which is started on a
 * free port before each test and stopped after it. setUp registers one listener for six event
 * types, and it records every event into a single list that count, last and await read. Each test
 * calls init with a user and a session, waits for the answer events, and then checks the getters,
 * the server's request counts and its logs. Every wait goes through waitFor or settle, which idle
 * the main looper so that posted callbacks and delayed retries get to run. tearDown closes any
 * popup before the server stops.
 */
package com.melvaren.one.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melvaren.events.Event;
import com.melvaren.events.EventCallback;
import com.melvaren.one.reward.models.IExchangeRateModel;
import com.melvaren.one.reward.models.TotalRewardsResponseModel;
import com.melvaren.one.reward.popup.OneRewardPopup;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.BackendStandIn;

/** OneReward against the backend stand-in: data, Total Rewards, popup, status-change polling. */
@RunWith(RobolectricTestRunner.class)
public class OneRewardTest {
	/**
	 * This is a path prefix for requestCount, and it matches the route that handle serves at
	 * REWARDS_PATH + "/widgetData". The appKey query string is not part of the path, so every
	 * widgetData POST counts.
	 */
	private static final String WIDGET_DATA = BackendStandIn.REWARDS_PATH + "/widgetData";

	private BackendStandIn standIn;
	private OneReward oneReward;
	/**
	 * Holds all recorded events in arrival order and is never cleared within a test. Counts are
	 * therefore cumulative: a second init in the same test has to wait for event number 2, not 1.
	 */
	private final List<Event> events = new ArrayList<>();

	@Before
	public void setUp() {
		// Port 0 lets the system pick a free port, and port() reads it back.
		// aFailedPollLetsANewCheckStart uses that to restart the server on the same address.
		standIn = new BackendStandIn(0).start();
		oneReward = new OneReward();
		EventCallback record = new EventCallback() {
			@Override
			public void pass(Event event) {
				events.add(event);
			}
		};
		// Listeners are added before any init so that no early event is missed.
		for (String type : new String[]{"OneRewardEvent.received", "OneRewardEvent.error", "OneRewardEvent.statusChange",
				"TotalRewardsEvent.received", "TotalRewardsEvent.error", "OneRewardPopupEvent.dataReceived"}) {
			oneReward.addEventListener(type, record);
		}
	}

	@After
	public void tearDown() {
		// Runs in every test, including tests that opened no popup, and it runs before the server
		// stops.
		OneRewardPopup.close();
		standIn.stop();
	}

	private void init(String userId, String sessionId) {
		// Only the user and the session vary between tests; the app key, currency, platform and
		// language are fixed.
		oneReward.init(standIn.oneRewardUrl(), "app-key", userId, sessionId, "USD", "android", "en");
	}

	private int count(String type) {
		int n = 0;
		for (Event event : events) {
			if (event.getType().equals(type)) n++;
		}
		return n;
	}

	/**
	 * Returns the most recent event of the type, or null if none has arrived.
	 */
	private Event last(String type) {
		Event found = null;
		for (Event event : events) {
			if (event.getType().equals(type)) found = event;
		}
		return found;
	}

	/** Runs the main looper (advancing its clock by step each round) until done or 5 s have passed. */
	private static void waitFor(BooleanSupplier done, Duration step) throws InterruptedException {
		// The deadline uses the wall clock, not the looper clock that idleFor moves. With step
		// ZERO only callbacks that are already due run. The 10 ms sleep gives real time to work on
		// other threads.
		long deadline = System.nanoTime() + 5_000_000_000L;
		while (!done.getAsBoolean() && System.nanoTime() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(step);
			Thread.sleep(10);
		}
	}

	/** Advances the main looper's clock by 10 s a round for 50 rounds: time for any further retry. */
	private static void settle() throws InterruptedException {
		// Fifty rounds of 10 s move the looper clock 500 s forward. That is far past the 1, 4 and
		// 9 s retry delays, so a stray extra request would show up in the counts asserted
		// afterwards.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			Thread.sleep(10);
		}
	}

	private Event await(String type, int n) throws InterruptedException {
		// waitFor gives up silently after 5 s. The assert that follows then fails on too few
		// events, and it also fails on too many, because it checks for exactly n.
		waitFor(() -> count(type) >= n, Duration.ZERO);
		assertEquals(type, n, count(type));
		return last(type);
	}

	@Test
	public void initWithKnownUserReceivesTheStandInFiguresAndLogs() throws Exception {
		assertNull(oneReward.getExchangeRate()); // no data yet
		assertNull(oneReward.getAppRewards());
		init("or-user-1", "session-1");
		await("OneRewardEvent.received", 1);

		assertTrue(oneReward.getIsReady());
		assertEquals(2, oneReward.getOriginalStatusId());
		assertEquals(3, oneReward.getStatusId()); // one active status boost of 1
		assertEquals(1.5f, oneReward.getStatusPointsPromotionMultiplierSum(), 0.0001f); // the ended/later ones don't count
		assertEquals(2f, oneReward.getRewardCreditsPromotionMultiplierSum(), 0.0001f);
		IExchangeRateModel rate = oneReward.getExchangeRate();
		assertEquals("USD", rate.getCurrency());
		assertEquals(120, rate.getStatusPointsForAmount(10f)); // 10 * 12
		// The exact product is 59.97, and it comes back as 60, so the result is rounded rather
		// than truncated.
		assertEquals(60, rate.getRewardCreditsForAmount(19.99f)); // 19.99 * 2 * 1.5
		assertEquals(100, oneReward.getAppRewards().getLevelUpStatusPoints());
		// A tolerance of 5 s is needed because the server fills its time fields from the clock at
		// the moment it answers.
		assertTrue(Math.abs(oneReward.getExpiration() - 86400) <= 5);

		// The instrument logs arrive as separate POSTs to /instrument, which may land after the
		// received event, so the test waits for two of them.
		waitFor(() -> standIn.instrumentLogs().size() >= 2, Duration.ZERO);
		String logs = String.join("\n", standIn.instrumentLogs());
		assertTrue(logs, logs.contains("\"libraryInit\"") && logs.contains("\"libraryDataLoaded\"") && logs.contains("or-user-1"));
	}

	@Test
	public void initWithoutSessionGivesError3AndUnknownUserError1() throws Exception {
		init("or-user-1", null);
		assertEquals(3, await("OneRewardEvent.error", 1).getErrorCode());
		// With no session, the error comes without any request to the server.
		assertEquals(0, standIn.requestCount(WIDGET_DATA));

		init("nobody", "session-1");
		// This is the second error event in the test. For an unknown user the server answers
		// {"error":"unknown user"}, which is expected to give code 1.
		assertEquals(1, await("OneRewardEvent.error", 2).getErrorCode());
		assertFalse(oneReward.getIsReady());
	}

	@Test
	public void totalRewardsReceivedForLinkedAccountElseError() throws Exception {
		oneReward.retrieveTotalRewardsData();
		assertEquals(4, await("TotalRewardsEvent.error", 1).getErrorCode()); // no data yet

		init("or-user-1", "session-1");
		await("OneRewardEvent.received", 1);
		oneReward.retrieveTotalRewardsData();
		TotalRewardsResponseModel received = (TotalRewardsResponseModel) await("TotalRewardsEvent.received", 1).getData();
		assertEquals(0, received.getResultCode());
		assertTrue(received.rawData, received.rawData.contains("\"accountId\":\"TR1001\"") && received.rawData.contains("Lovelace"));

		init("or-user-3", "session-3"); // TR9999: not known to Total Rewards
		await("OneRewardEvent.received", 2);
		oneReward.retrieveTotalRewardsData();
		// For an accountId it does not know, the server's getUserInfo sets resultCode 2, and the
		// client is expected to report that as error 7.
		assertEquals(7, await("TotalRewardsEvent.error", 2).getErrorCode());
	}

	@Test
	public void popupOpensWithTheUrlRelaysMessagesAndCloses() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		init("or-user-1", "session-1");
		await("OneRewardEvent.received", 1);

		oneReward.openPopup(activity, "rewards");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Walks the dialog layout: the content view holds a frame, and the frame's first child is
		// the WebView. This breaks if the popup's view tree changes.
		ViewGroup frame = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		WebView webView = (WebView) frame.getChildAt(0);
		String url = shadowOf(webView).getLastLoadedUrl();
		// statusId in the URL is the boosted 3, not the original 2.
		assertTrue(url, url.startsWith(standIn.baseUrl() + "/onereward/widget/index.html?")
				&& url.contains("userId=or-user-1") && url.contains("action=rewards") && url.contains("statusId=3"));

		// the page calls OneRewardApp.postMessage(string), as a WebView does, by reflection
		Object bridge = shadowOf(webView).getJavascriptInterface(OneRewardPopup.JS_INTERFACE_NAME);
		// The bridge class may not be public, so the method is made accessible before invoke.
		Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
		postMessage.setAccessible(true);
		// This event name is expected to trigger a second widgetData request, which brings the
		// second received event.
		postMessage.invoke(bridge, "OneRewardPopupEvent.updateWidgetData");
		await("OneRewardEvent.received", 2);
		assertEquals(2, standIn.requestCount(WIDGET_DATA));
		// A JSON string is expected to come back unchanged as the data of
		// OneRewardPopupEvent.dataReceived.
		postMessage.invoke(bridge, "{\"page\":\"closed\"}");
		assertEquals("{\"page\":\"closed\"}", await("OneRewardPopupEvent.dataReceived", 1).getData());

		oneReward.closePopup();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void pollingStopsOnStatusChange() throws Exception {
		init("or-user-2", "session-2"); // the stand-in adds a status change from this user's 3rd request
		await("OneRewardEvent.received", 1);
		oneReward.checkForStatusChange();
		// Each round moves the looper clock by 1 s, so the backoff delays between polls can
		// elapse.
		waitFor(() -> count("OneRewardEvent.statusChange") > 0, Duration.ofSeconds(1));
		settle();

		assertEquals(1, count("OneRewardEvent.statusChange"));
		// Request 1 is the init, request 2 the check, and request 3 carries the status change.
		// Polling stops there, and settle confirms that no fourth request follows.
		assertEquals(3, standIn.requestCount(WIDGET_DATA));
		assertEquals(1, oneReward.getOneRewardResponseData().getStatusChangeEvent().getPreviousStatusId());
	}

	@Test
	public void pollingStopsAfterTheRetryCount() throws Exception {
		init("or-user-1", "session-1");
		await("OneRewardEvent.received", 1);
		int retries = oneReward.getOneRewardResponseData().getConfig().getStatusChangeRetryCount();
		oneReward.checkForStatusChange();
		waitFor(() -> count("OneRewardEvent.received") >= 2 + retries, Duration.ofSeconds(1)); // backoff 1 s: after 1, 4, 9 s
		settle();

		assertEquals(2 + retries, standIn.requestCount(WIDGET_DATA)); // init, the check, the retries
		assertEquals(2 + retries, count("OneRewardEvent.received"));
		assertEquals(0, count("OneRewardEvent.statusChange"));
		oneReward.checkForStatusChange(); // a finished loop lets a new one start
		await("OneRewardEvent.received", 3 + retries);
	}

	@Test
	public void aFailedPollLetsANewCheckStart() throws Exception {
		init("or-user-1", "session-1");
		await("OneRewardEvent.received", 1);
		int port = standIn.port();
		// With the server stopped, the next poll cannot connect.
		standIn.stop();
		oneReward.checkForStatusChange();
		// The connection failure is expected as error code 1.
		assertEquals(1, await("OneRewardEvent.error", 1).getErrorCode());

		// Reusing the port keeps the URL that was given to init valid.
		standIn = new BackendStandIn(port).start();
		oneReward.checkForStatusChange();
		// A new check must poll again and receive data; the failed loop must not block it.
		await("OneRewardEvent.received", 2);
	}
}

package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melvaren.events.Event;
import com.melvaren.events.EventCallback;
import com.melvaren.one.reward.OneReward;
import com.melvaren.one.reward.models.BoolWrapper;
import com.melvaren.one.reward.models.IExchangeRateModel;
import com.melvaren.one.reward.models.IOneRewardResponseModel;
import com.melvaren.one.reward.models.IPromotionModel;
import com.melvaren.one.reward.models.IStatusChangeModel;
import com.melvaren.one.reward.models.IStatusModel;
import com.melvaren.one.reward.models.TotalRewardsResponseModel;
import com.melvaren.one.reward.popup.OneRewardPopup;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.BackendStandIn;

/**
 * The rewards client against the backend stand-in, under Robolectric:
 * mvn test -Dtest=RewardsExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class RewardsExample {

	/**
	 * Most recent event of any listened type; it is never reset, so waitFor returns at once if it
	 * already holds the wanted type.
	 */
	private Event last;

	@Test
	public void run() throws Exception {
		BackendStandIn standIn = new BackendStandIn(0).start();
		try {
			OneReward oneReward = new OneReward();
			EventCallback print = new EventCallback() {
				@Override
				public void pass(Event event) {
					// Only types ending in ".error" get their error code appended, e.g.
					// "OneRewardEvent.error code ...".
					System.out.println("event " + event.getType() + (event.getType().endsWith(".error") ? " code " + event.getErrorCode() : ""));
					last = event;
				}
			};
			for (String type : new String[]{"OneRewardEvent.received", "OneRewardEvent.error", "OneRewardEvent.statusChange",
					"TotalRewardsEvent.received", "TotalRewardsEvent.error", "OneRewardPopupEvent.dataReceived"}) {
				oneReward.addEventListener(type, print);
			}

			oneReward.init(standIn.oneRewardUrl(), "example-app", "or-user-1", "session-1", "USD", "android", "en");
			// A zero step runs only tasks already due without moving the looper clock; the 10 ms
			// sleep between passes lets work off the looper post its result.
			waitFor("OneRewardEvent.received", Duration.ZERO);
			IOneRewardResponseModel data = oneReward.getOneRewardResponseData();
			IStatusModel status = data.getStatus();
			System.out.println("status: id " + status.getStatusId() + ", with boosts " + oneReward.getStatusId()
					+ ", points " + status.getStatusPoints() + ", until status up " + status.getStatusPointsUntilStatusUp());
			IExchangeRateModel rate = oneReward.getExchangeRate();
			// getRewardCreditsForAmount fills isCap.value to report whether the 400 result was
			// capped; the 9.99 call uses the overload without the wrapper.
			BoolWrapper isCap = new BoolWrapper();
			int capped = rate.getRewardCreditsForAmount(400f, isCap);
			System.out.println("exchange rate " + rate.getCurrency() + ": 9.99 -> " + rate.getStatusPointsForAmount(9.99f)
					+ " status points, " + rate.getRewardCreditsForAmount(9.99f) + " reward credits; 400 -> "
					+ capped + " reward credits (capped: " + isCap.value + ")");
			for (IPromotionModel promotion : data.getPromotions()) {
				System.out.println("promotion " + promotion.getId() + " " + promotion.getType() + (promotion.isActive() ? " active" : " inactive"));
			}
			System.out.println("promotions: status boost " + oneReward.getStatusBoostFactorSum() + ", status points x"
					+ oneReward.getStatusPointsPromotionMultiplierSum() + ", reward credits x" + oneReward.getRewardCreditsPromotionMultiplierSum());

			oneReward.retrieveTotalRewardsData();
			waitFor("TotalRewardsEvent.received", Duration.ZERO);
			TotalRewardsResponseModel totalRewards = oneReward.getTotalRewardsResponseData();
			System.out.println("total rewards: result " + totalRewards.getResultCode() + ", " + totalRewards.rawData);

			standIn.setStatusChangeOnRequest("or-user-1", 3); // as after a purchase: from the user's 3rd request on
			oneReward.checkForStatusChange();
			// This wait moves the looper clock forward by a second on each pass, so tasks posted
			// with a delay come due.
			waitFor("OneRewardEvent.statusChange", Duration.ofSeconds(1));
			IStatusChangeModel change = oneReward.getOneRewardResponseData().getStatusChangeEvent();
			System.out.println("status change: from " + change.getPreviousStatusId() + " by " + change.getEvent().getSource()
					+ " " + change.getEvent().getAmount() + " " + change.getEvent().getCurrency());

			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			oneReward.openPopup(activity, "rewards");
			Dialog dialog = ShadowDialog.getLatestDialog();
			// The WebView is taken as the first child of the first child of the content frame, so
			// this cast follows the popup's view layout.
			WebView webView = (WebView) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
			System.out.println("popup showing " + dialog.isShowing() + ": " + shadowOf(webView).getLastLoadedUrl());
			// what the page does: OneRewardApp.postMessage(...)
			Object bridge = shadowOf(webView).getJavascriptInterface(OneRewardPopup.JS_INTERFACE_NAME);
			// The bridge's class is not referenced by type, so postMessage is found by reflection;
			// setAccessible allows the call even when that class is not public.
			Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
			postMessage.setAccessible(true);
			postMessage.invoke(bridge, "{\"redeemed\":100}");
			waitFor("OneRewardPopupEvent.dataReceived", Duration.ZERO);
			// Here last holds the dataReceived event, and getData gives what the popup posted.
			System.out.println("from the popup: " + last.getData());
			oneReward.closePopup();
			System.out.println("popup showing " + dialog.isShowing());
		} finally {
			standIn.stop();
		}
	}

	/** Runs the main looper (advancing its clock by step) until an event of type arrives, for at most 10 s. */
	private void waitFor(String type, Duration step) throws InterruptedException {
		// 10_000_000_000 ns is 10 s, measured on the monotonic nanoTime clock.
		long deadline = System.nanoTime() + 10_000_000_000L;
		while ((last == null || !last.getType().equals(type)) && System.nanoTime() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(step);
			Thread.sleep(10);
		}
		// Checked again because the loop also ends at the deadline.
		if (last == null || !last.getType().equals(type)) {
			throw new AssertionError("no " + type);
		}
	}
}

/*
 * Tests OneRewardResponseModel parsing and the exchange-rate arithmetic without any network.
 * response() builds a valid answer with fresh timestamps, each test alters one part of it, and
 * parse wraps the result in the model along with its own text. The cases cover the version switch
 * between old and current fields, skipping bad promotions one at a time, rejecting a missing
 * mandatory field with JSONException, inclusive price bounds and the reward credit cap.
 */
package com.melvaren.one.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melvaren.one.reward.models.BoolWrapper;
import com.melvaren.one.reward.models.IBonusMultiplierModel;
import com.melvaren.one.reward.models.IExchangeRateModel;
import com.melvaren.one.reward.models.IOneRewardResponseModel;
import com.melvaren.one.reward.models.OneRewardResponseModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The parsing and calculation rules of the One Reward response models. */
@RunWith(RobolectricTestRunner.class)
public class ResponseRulesTest {

	/** A valid response: reward credits 0-19.99 at 2, 20-1000 at 3, bonus 0.5, cap 100. */
	private static JSONObject response() throws JSONException {
		// Times are in seconds. LATER is an hour ahead, so every expiration in the answer stays in
		// the future while the test runs.
		long now = System.currentTimeMillis() / 1000L;
		// org.json accepts unquoted keys and single-quoted strings. The NOW and LATER placeholders
		// are replaced in the text before it is parsed.
		return new JSONObject(("{oneApiVersion:'2.0', timestamp:NOW, expiration:LATER,"
				+ " config:{trVersion:'1', cdnWebsiteUrl:'http://cdn', statusChangeRetryCount:2, retryBackoff:1, trUrl:'http://tr',"
				+ "  trApiKey:'k', newUserStatusPoints:0, rewardCreditsCap:100, statuses:[{statusId:1, statusLabel:'Gold', minPoints:0}]},"
				+ " status:{statusId:1, statusPoints:10, statusPointsCurrentYear:7, statusPointsCurrent:5, statusPointsUntilStatusUp:90,"
				+ "  statusExpiration:LATER, statusPointsExpiration:LATER, lastStatusChangeTime:NOW, statusIdPostExpiration:1},"
				+ " exchangeRate:{currency:'USD', expiration:LATER,"
				+ "  statusPoints:{bonusMultiplier:0, rates:[{lowerBound:0, upperBound:1000, baseRate:10}]},"
				+ "  rewardCredits:{bonusMultiplier:0.5, rates:[{lowerBound:0.99, upperBound:19.99, baseRate:2}, {lowerBound:20, upperBound:1000, baseRate:3}]}}}")
				.replace("LATER", String.valueOf(now + 3600)).replace("NOW", String.valueOf(now)));
	}

	private static JSONObject promotion(String id, String type) throws JSONException {
		long now = System.currentTimeMillis() / 1000L;
		// The window runs from one minute ago to one hour ahead, so it includes the current time.
		return new JSONObject().put("id", id).put("type", type).put("name", id).put("description", id)
				.put("startTime", now - 60).put("endTime", now + 3600);
	}

	private static IOneRewardResponseModel parse(JSONObject response) throws JSONException {
		return new OneRewardResponseModel(response, response.toString());
	}

	@Test
	public void obsoleteApiVersionsUseTheOldFieldsAndAddFactors() throws Exception {
		// put with a null value removes the key in org.json, so the null case is a response
		// without oneApiVersion.
		for (String version : new String[]{"1.0", "1.1", null, "1.2", "2.0"}) {
			boolean obsolete = version == null || version.equals("1.0") || version.equals("1.1");
			JSONObject response = response().put("oneApiVersion", version).put("promotions", new JSONArray()
					.put(promotion("a", "DOUBLE_SP").put("statusPointsFactor", 0.5).put("statusPointsMultiplier", 1.5))
					.put(promotion("b", "SP_MULTIPLIER").put("statusPointsFactor", 0.5).put("statusPointsMultiplier", 1.5)));
			IOneRewardResponseModel model = parse(response);

			assertEquals(version, obsolete, model.isObsoleteApi());
			// An obsolete response reads statusPointsCurrent (5), while the others read
			// statusPointsCurrentYear (7).
			assertEquals(version, obsolete ? 5 : 7, model.getStatus().getStatusPointsInCurrentYear());
			// obsolete: factors 0.5 become 1.5 each and the bonuses add up; current: multipliers multiply
			assertEquals(version, obsolete ? 2f : 2.25f, model.getPromotionsModel().getMultiplyStatusPointsPromotionsMultiplier(), 0.0001f);
		}
	}

	@Test
	public void malformedPromotionsAreSkippedOneByOne() throws Exception {
		// This entry is a STATUS_BOOST with factor 4 but no endTime.
		JSONObject noEnd = promotion("no-end", "STATUS_BOOST").put("statusBoostFactor", 4);
		noEnd.remove("endTime");
		JSONObject response = response().put("promotions", new JSONArray()
				.put(promotion("boost", "STATUS_BOOST").put("statusBoostFactor", 2))
				.put(noEnd)
				.put(promotion("rc-no-multiplier", "RC_MULTIPLIER"))
				.put(promotion("rc", "RC_MULTIPLIER").put("rewardCreditsMultiplier", 2)));
		IOneRewardResponseModel model = parse(response);

		// Only the two complete promotions remain, in input order; the bad entries do not fail the
		// whole response.
		assertEquals(2, model.getPromotions().size());
		assertEquals("boost", model.getPromotions().get(0).getId());
		assertEquals("rc", model.getPromotions().get(1).getId());
		// The factor is 2, from the only valid boost; the skipped factor 4 adds nothing.
		assertEquals(2, model.getPromotionsModel().getStatusBoostPromotionsFactor());
		assertEquals(2f, model.getPromotionsModel().getMultiplyRewardCreditsPromotionsMultiplier(), 0.0001f);
	}

	@Test
	public void aMissingMandatoryFieldFailsTheResponse() throws Exception {
		// Each pair is a parent object and a field. A null parent means the field sits at the top
		// level.
		String[][] fields = {{"config", "trApiKey"}, {"config", "rewardCreditsCap"}, {"status", "statusPointsExpiration"},
				{"exchangeRate", "currency"}, {null, "timestamp"}, {null, "status"}};
		for (String[] field : fields) {
			JSONObject response = response();
			(field[0] == null ? response : response.getJSONObject(field[0])).remove(field[1]);
			assertParseFails(response, field[1]);
		}
		JSONObject response = response();
		// An explicit JSON null must fail too, not only a missing key.
		response.getJSONObject("config").put("trVersion", JSONObject.NULL);
		assertParseFails(response, "trVersion null");
		response = response();
		response.getJSONObject("config").getJSONArray("statuses").getJSONObject(0).remove("statusLabel");
		assertParseFails(response, "statusLabel");
		response = response();
		// The second rate (index 1) is used so that a bad entry after a valid one still fails the
		// whole response, unlike the promotions.
		response.getJSONObject("exchangeRate").getJSONObject("rewardCredits").getJSONArray("rates").getJSONObject(1).remove("lowerBound");
		assertParseFails(response, "lowerBound");
	}

	private static void assertParseFails(JSONObject response, String what) {
		// Only JSONException counts as a parse failure. Any other exception propagates and errors
		// the test.
		try {
			parse(response);
			fail("parsed without " + what);
		} catch (JSONException expected) {
		}
	}

	@Test
	public void priceBoundsCompareInCentsAndRewardCreditsAreCapped() throws Exception {
		IExchangeRateModel rate = parse(response()).getExchangeRate();
		IBonusMultiplierModel rewardCredits = rate.getRewardCredits();

		assertEquals(2f, rewardCredits.getBaseRateForPrice(0.99f), 0f); // bounds are inclusive
		assertEquals(2f, rewardCredits.getBaseRateForPrice(19.99f), 0f);
		assertEquals(3f, rewardCredits.getBaseRateForPrice(20f), 0f);
		assertEquals(3f, rewardCredits.getBaseRateForPrice(0.5f), 0f); // in no bound: the last rate

		// BoolWrapper is an out parameter, and its value reports whether the cap was applied.
		BoolWrapper isCap = new BoolWrapper();
		assertEquals(60, rate.getRewardCreditsForAmount(19.99f, isCap)); // 19.99 * 2 * 1.5
		assertFalse(isCap.value);
		assertEquals(100, rate.getRewardCreditsForAmount(30f, isCap)); // 135, capped at 100
		assertTrue(isCap.value);
		assertEquals(100, rate.getRewardCreditsForAmount(30f));
		// A bonus multiplier of 0 gives a factor of 1, so 30 * 10 = 300.
		assertEquals(300, rate.getStatusPointsForAmount(30f)); // status points have no cap
	}
}

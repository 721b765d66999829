package com.melvaren.one.reward;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.melvaren.events.Event;
import com.melvaren.events.EventCallback;
import com.melvaren.events.EventDispatcher;
import com.melvaren.one.reward.events.OneRewardEvent;
import com.melvaren.one.reward.events.OneRewardPopupEvent;
import com.melvaren.one.reward.events.TotalRewardsEvent;
import com.melvaren.one.reward.models.IAppRewardsModel;
import com.melvaren.one.reward.models.IExchangeRateModel;
import com.melvaren.one.reward.models.IOneRewardResponseModel;
import com.melvaren.one.reward.models.OneRewardResponseModel;
import com.melvaren.one.reward.models.TotalRewardsResponseModel;
import com.melvaren.one.reward.popup.OneRewardPopup;
import com.melvaren.one.reward.popup.PopupConfig;
import com.melvaren.one.reward.popup.StringCallback;
import com.melvaren.utils.AsyncHTTPJSONRequest;
import com.melvaren.utils.DataWarehouse;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Client for the OneReward widget data and Total Rewards endpoints. init must be called first, and
 * results arrive as dispatched events.
 */
public class OneReward extends EventDispatcher {


	private final static String VERSION = "1.26.10";
	/**
	 * Encodes VERSION as major × 1000000 + minor × 1000 + patch: 1.26.10 gives 1026010. Keep both
	 * constants in step.
	 */
	private final static int VERSION_CODE = 1026010;

	private final static String LANGUAGE = "java";

	private static final String TAG = "OneReward";
	private static final int SDK_ID = 20401;
	private long serverClientTimeDiff;

	//internal values
	private String _oneRewardUrl;
	private String _userId;
	private String _sessionId; // user's appAuth
	private String _currency;
	private String _platform;
	private String _lang;

	private String _appKey;


	private boolean _checkingForStatusChange = false;
	private int _currentRetry;

	private IOneRewardResponseModel _oneRewardResponseData;
	private TotalRewardsResponseModel _totalRewardsResponseData;

	private boolean _isReady=false; //general status flag


	//popup margins
	public float margins = 3;

	//autoRetrieveTotalRewardsOnInit flag 
	public boolean autoRetrieveTotalRewardsOnInit = false;

	/**
	 * Opens the One Reward popup.
	 *
	 */
	public void openPopup(Activity parentActivity, String action){
		try {

			// This needs widget data already loaded. Before that, getConfig is called on null, the
			// exception is printed and no popup opens.
			PopupConfig popupConfig = new PopupConfig(margins,_oneRewardResponseData.getConfig().getCdnWebsiteUrl(), _oneRewardUrl, _appKey, _userId, _sessionId, _currency, _platform, action, VERSION_CODE, getStatusId(), SDK_ID, _lang);
			OneRewardPopup.open(parentActivity, popupConfig, onDataFromPopup);
		} catch (Exception e){
			e.printStackTrace();
		}
	}



	/**
	 * Closes the One Reward popup.
	 *
	 */
	public void closePopup(){
		OneRewardPopup.close();
	}





	private final StringCallback onDataFromPopup = new StringCallback() {
		@Override
		public void pass(String str) {
			// This message from the popup triggers a fresh widget data request. Every other string
			// is forwarded to listeners as a dataReceived event.
			if("OneRewardPopupEvent.updateWidgetData".equals(str)){
				OneReward.this.retrieveOneRewardData();
			}else {
				dispatchEvent(new OneRewardPopupEvent("OneRewardPopupEvent.dataReceived",str));
			}
		}
	};



	//===== methods

	/**
	 * The constructor can be empty.
	 */
	public OneReward() {
		Log.d(TAG, "OneReward sdkVersion: " + VERSION);
	}


	/**
	 * The init method must be called to use the One Reward instance.
	 * @param oneRewardUrl - OneReward root URL (e.g. "http://127.0.0.1/onereward/api/rewards")
	 * @param appKey - OneReward app key
	 * @param userId - user id
	 * @param sessionId - user's session id
	 * @param currency - user's selected currency
	 * @param platform - user's preferred platform (e.g. android)
	 * @param lang - user's language (e.g. en)
	 */
	public void init(String oneRewardUrl, String appKey, String userId, String sessionId, String currency, String platform, String lang){


		// Responses cached for earlier credentials are dropped, so getters and the auto-fetch
		// check see no data until the new response arrives.
		_oneRewardResponseData = null;
		_totalRewardsResponseData = null;

		_oneRewardUrl = oneRewardUrl;
		_userId =  userId;
		_sessionId = sessionId;
		_currency =  currency;
		_platform = platform;

		_appKey =  appKey;
		_lang = lang;

		// Initializes DataWarehouse
		DataWarehouse.appKey = appKey;
		DataWarehouse.appUserId = userId;
		DataWarehouse.sessionId = sessionId;

		String instrumentService = oneRewardUrl.trim();
		// ensure slash-terminated URL
		if (!instrumentService.endsWith("/")) {
			instrumentService += "/";
		}
		instrumentService = instrumentService + "instrument";
		DataWarehouse.URL = instrumentService;
		Log.d(TAG, "DataWarehouse.URL: "+DataWarehouse.URL);

		// logs library initialized to DataWarehouse
		try {
			JSONObject params = new JSONObject();
			JSONObject library = new JSONObject();
			library.put("version", VERSION);
			library.put("language", LANGUAGE);
			params.put("library", library);
			logDW("libraryInit", params);
		} catch (Exception e){
			e.printStackTrace();
		}

		// initializes OneReward instance
		retrieveOneRewardData();

	}


	/**
	 * This function returns the appKey
	 * @return String app key
	 */
	public String getAppKey(){
		return _appKey;
	}


	/**
	 * This function returns the currency
	 * @return String currency
	 */
	public String getCurrency(){
		return _currency;
	}

	/**
	 * This function returns the status flag
	 * @return boolean
	 */
	public boolean getIsReady(){
		return _isReady;
	}



	/**
	 * This function returns the user's language
	 * @return String user's language
	 */
	public String getLang(){
		return _lang;
	}


	public IOneRewardResponseModel getOneRewardResponseData(){
		return _oneRewardResponseData;
	}


	/**
	 * This function returns the OneReward root URL
	 * @return String OneReward root URL
	 */
	public String getOneRewardUrl(){
		return _oneRewardUrl;
	}


	/**
	 * This function returns the OneReward platform
	 * @return String OneReward platform
	 */
	public String getPlatform(){
		return _platform;
	}


	/**
	 * This function returns the time difference between the local unix time and the server unix time
	 * serverClientTimeDiff = System.currentTimeMillis() / 1000L - serverTime
	 * @return long time difference between local unix time and server unix time
	 */
	public long getServerClientTimeDiff(){
		return serverClientTimeDiff;
	}


	/**
	 * This function returns sessionId (user's appAuth)
	 * @return String sessionId (user's appAuth)
	 */
	public String getSessionId(){
		return _sessionId;
	}


	public TotalRewardsResponseModel getTotalRewardsResponseData(){
		return _totalRewardsResponseData;
	}


	/**
	 * This function returns the user's ID
	 * @return String
	 */
	public String getUserId(){
		return _userId;
	}


	//======================== private methods

	/**
	 * Returns required User and app data, as JSONObject
	 * @return JSONObject object's base fields
	 */
	private JSONObject generateBaseRequestParams(){
		JSONObject params = new JSONObject();
		try {
			params.put("userId", _userId);
			params.put("sessionId", _sessionId);
			params.put("currency", _currency);
			params.put("platform", _platform);
		} catch(Exception e){
			e.printStackTrace();
		}
		return params;
	}



	/**
	 * This function logs the OneReward API's data warehouse events
	 * @param logTitle
	 * @param params
	 */
	public void logDW(String logTitle, JSONObject params ){
		DataWarehouse.log(logTitle, _appKey, _userId, _sessionId, params);
	}



	/**
	 * This method checks whether the One Reward status changed (e.g. upon replay registration)
	 */
	public void checkForStatusChange() {
		// return if reward instance is not ready
		if(_isReady){
			// This guard keeps two polling loops from running at once. A new loop always starts
			// from retry zero.
			if(!_checkingForStatusChange){
				_currentRetry = 0;
				_checkingForStatusChange = true;
				retrieveOneRewardData();
			}
		}
	}


	/**
	 * This method retrieves the One Reward status object from the server.
	 */
	public void retrieveOneRewardData(){
		Log.d(TAG, "retrieveStatus");

		// When the user or session id is null, no request is made and error code 3 is dispatched.
		if(_userId != null && _sessionId != null){

			JSONObject params = generateBaseRequestParams();

			new AsyncHTTPJSONRequest(_oneRewardUrl+"/widgetData?appKey="+_appKey, _onOneRewardData, params).execute();
		}else{
			Log.d(TAG, "APP credentials not set!");
			dispatchEvent(new OneRewardEvent("OneRewardEvent.error",null,3));
		}
	}


	/**
	 * This method retrieves the Total Rewards user data object from the server
	 */
	public void retrieveTotalRewardsData() {
		try {
			//check params
			if (_oneRewardResponseData == null || _oneRewardResponseData.getStatus() == null || _oneRewardResponseData.getConfig() == null) {
				Log.d(TAG, "ONE REWARD DATA NOT FOUND!");
				dispatchEvent(new TotalRewardsEvent("TotalRewardsEvent.error", null, 4));
				return;
			}

			//check params
			if (!_oneRewardResponseData.getStatus().isTrEnabled()) {
				Log.d(TAG, "TR DISABLES!");
				dispatchEvent(new TotalRewardsEvent("TotalRewardsEvent.error", null, 5));
				return;
			}

			//check params
			if (_oneRewardResponseData.getStatus().getTrAccountId().equals("")) {
				Log.d(TAG, "TR ACCOUNT MISSING!");
				dispatchEvent(new TotalRewardsEvent("TotalRewardsEvent.error", null, 6));
				return;
			}

			JSONObject rData = new JSONObject();
			JSONObject rHeader = new JSONObject();
			// Each request gets a new random transactionId.
			rHeader.put("requestor", "TRS");
			rHeader.put("transactionId", UUID.randomUUID().toString());
			rHeader.put("version", _oneRewardResponseData.getConfig().getTrVersion());
			rHeader.put("transactionName", "getUserInfo");
			rHeader.put("apiKey", _oneRewardResponseData.getConfig().getTrApiKey());
			JSONObject rBody = new JSONObject();
			rBody.put("accountId", _oneRewardResponseData.getStatus().getTrAccountId());
			rData.put("header", rHeader);
			rData.put("body", rBody);

			new AsyncHTTPJSONRequest(_oneRewardResponseData.getConfig().getTrUrl() + "/getUserInfo", _onTotalRewardsData, rData).execute();
		} catch (Exception e){
			e.printStackTrace();
		}
	}


	//====================== promotions statuses

	/**
	 * Returns Status Boost promotion status value, from the last retrieved data (if any). <br>Default false
	 *
	 * @return status boost  promotion status
	 */
	public boolean getStatusBoostActive(){
		// The fallbacks 0 for sums and 1 for multipliers are neutral values, so callers can add or
		// multiply them before data loads.
		if(getOneRewardResponseData() == null)return false;
		return getOneRewardResponseData().getPromotionsModel().isStatusBoostActive();
	}



	/**
	 * Returns Status Boost promotion factor value, from the last retrieved data (if any). <br>Default 0
	 *
	 * @return status boost factor
	 */
	public int getStatusBoostFactorSum(){
		if(getOneRewardResponseData() == null)return 0;
		return getOneRewardResponseData().getPromotionsModel().getStatusBoostPromotionsFactor();
	}



	/**
	 * Returns Status Points promotion multiplier value, from the last retrieved data (if any). <br>Default 1
	 *
	 * @return status points promotion multiplier
	 */
	public float getStatusPointsPromotionMultiplierSum(){
		if(getOneRewardResponseData() == null)return 1;
		return getOneRewardResponseData().getPromotionsModel().getMultiplyStatusPointsPromotionsMultiplier();
	}



	/**
	 * Returns Reward Credits promotion multiplier value, from the last retrieved data (if any). <br>Default 1
	 *
	 * @return reward credits promotion multiplier
	 */
	public float getRewardCreditsPromotionMultiplierSum(){
		if(getOneRewardResponseData() == null)return 1;
		return getOneRewardResponseData().getPromotionsModel().getMultiplyRewardCreditsPromotionsMultiplier();
	}



	/**
	 * ======================  shortcut methods from retrieved data (if any)
	 */

	/** Returns the user statusId, which includes the Factors values, from the last retrieved data (if any). <br>Default 0 */
	public int getStatusId(){
		try{
			// Status id plus the status boost factor. A status of 2 with a boost sum of 1 gives 3.
			// Returns 0 when no data has loaded.
			return _oneRewardResponseData.getStatus().getStatusId() + getStatusBoostFactorSum();
		} catch(Exception e){
			return 0;
		}
	}



	/** Returns the user original statusId (not affected by Factors values), from the last retrieved data (if any). <br>Default 0 */
	public int getOriginalStatusId(){
		try{
			return _oneRewardResponseData.getStatus().getStatusId();
		} catch(Exception e){
			return 0;
		}
	}



	/**
	 * Returns the current exchange rate model, from the last retrieved data (if any)
	 *
	 * @return IExchangeRateModel exchange rate
	 */
	public IExchangeRateModel getExchangeRate(){
		if(getOneRewardResponseData() == null)return null;
		return getOneRewardResponseData().getExchangeRate();
	}



	/**
	 * Returns the current app promotions, from the last retrieved data (if any)
	 *
	 * @return IAppRewardsModel rewards model
	 */
	public IAppRewardsModel getAppRewards(){
		if(getOneRewardResponseData() == null)return null;
		return getOneRewardResponseData().getAppRewards();
	}



	/**
	 * returns current timestamp in seconds, compared to the server Time
	 * @return long current timestamp in seconds (server)
	 */
	public long getCurrentTimestampOnServer(){
		return ((System.currentTimeMillis() / 1000L) - serverClientTimeDiff);
	}



	/**
	 * returns current time in seconds remaining until the redeemable credits expire, compared to the server Time
	 * ( returns -1 in case of errors )
	 * @return long current timestamp in seconds (server)
	 */
	public long getExpiration(){
		try {
			// Seconds left until expiration, measured on the server clock. An exception, such as
			// no data yet, gives -1.
			return _oneRewardResponseData.getExpiration() - getCurrentTimestampOnServer();
		}catch (Exception e){
			return -1;
		}
	}



	/** returns library version */
	public String getVersion(){
		return VERSION;
	}









	////////
	// EVENT HANDLES
	////////


	/**
	 * Handles the response to the One Reward Status retrieval request
	 */
	private EventCallback _onOneRewardData = new EventCallback() {
		@Override
		public void pass(Event event){
			// OneRewardEvent error codes sent from here are 1 for a failed request or a response
			// without "config", 2 for unparsable JSON and 0 when the retry could not be scheduled.
			if(event.getType().equals("error")){
				Log.d(TAG, "_onOneRewardData "+event.getErrorCode());
				// A failed poll ends the polling loop, so a later checkForStatusChange can start one.
				_checkingForStatusChange = false;
				dispatchEvent(new OneRewardEvent("OneRewardEvent.error",null,1));
			}else{
				Log.d(TAG, "_onOneRewardData "+event.getData());
				String rawData = (String)event.getData();
				try {

					JSONObject dataObject = new JSONObject(rawData);
					if(dataObject.has("config")){

						// Readiness is set only once a response containing "config" arrives.
						// Nothing in this class sets it back to false.
						_isReady=true;
						_oneRewardResponseData = new OneRewardResponseModel(dataObject,rawData);

						// Logged with no extra parameters.
						logDW("libraryDataLoaded",null);

						// Offset in seconds between the local clock and the server timestamp. For
						// example, local 1000 and server 990 give 10, and
						// getCurrentTimestampOnServer then returns local time minus 10.
						serverClientTimeDiff = ((System.currentTimeMillis() / 1000L) - _oneRewardResponseData.getTimestamp());


						dispatchEvent(new OneRewardEvent("OneRewardEvent.received", _oneRewardResponseData));


						// init clears _totalRewardsResponseData, so this automatic fetch runs at
						// most once per init, on the first good widget response.
						if(autoRetrieveTotalRewardsOnInit && _totalRewardsResponseData == null){
							if(_oneRewardResponseData != null && _oneRewardResponseData.getStatus() != null && _oneRewardResponseData.getStatus().isTrEnabled() && !_oneRewardResponseData.getStatus().getTrAccountId().equals("")){
								
								retrieveTotalRewardsData();

							}else{
								Log.d(TAG, _oneRewardResponseData+" : "+_oneRewardResponseData.getStatus()+" : "+_oneRewardResponseData.getStatus().isTrEnabled()+" : "+_oneRewardResponseData.getStatus().getTrAccountId());
								Log.d(TAG, "PARAMETERS NOT ENOUGH TO CHECK TOTAL REWARDS DATA!");
							}
						}else{
							Log.d(TAG, "autoRetrieveTotalRewardsOnInit is false or _totalRewardsResponseData is null");
						}


						// A status change event in the response ends any polling at once. Without
						// one, polling goes on only while a check is active and the configured
						// retry count is not yet reached.
						if(_oneRewardResponseData.getStatusChangeEvent() != null){
							_checkingForStatusChange = false;
							dispatchEvent(new OneRewardEvent("OneRewardEvent.statusChange", _oneRewardResponseData));
						} else if (_checkingForStatusChange){
							//gets statusChangeRetryCount from _oneRewardResponseData (delay grows with the square of the retry count)
							if (_currentRetry < _oneRewardResponseData.getConfig().getStatusChangeRetryCount()) {
								_currentRetry++;
								try {
									// The retry is posted to the main looper, so it runs on the
									// main thread whichever thread delivered this response.
									new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
										@Override
										public void run() {
											retrieveOneRewardData();
										}

									// gets retryBackoff from _oneRewardResponseData
									}, (_currentRetry * _currentRetry) * _oneRewardResponseData.getConfig().getRetryBackoff() * 1000);
								}catch(Exception ee){
									Log.d(TAG,"checkForStatusChange ERROR: "+ee.toString());
									dispatchEvent(new OneRewardEvent("OneRewardEvent.error",null,0));
								}

							}else{
								// Clearing the flag after the last retry lets a later
								// checkForStatusChange start a fresh polling loop.
								_checkingForStatusChange = false;
							}
						}

					}else{
						_checkingForStatusChange = false;
						dispatchEvent(new OneRewardEvent("OneRewardEvent.error",null,1));
					}

				} catch (Exception e) {
					Log.d(TAG, "Unable to decode JSON: "+e.toString());
					_checkingForStatusChange = false;
					dispatchEvent(new OneRewardEvent("OneRewardEvent.error",null,2));
				}
			}
		}
	};


	/**
	 * Handles the response to the Total Rewards data retrieval request
	 */
	private EventCallback _onTotalRewardsData = new EventCallback() {
		@Override
		public void pass(Event event){
			if(event.getType().equals("error")){
				Log.d(TAG, "_onTotalRewardsData "+event.getErrorCode());
				dispatchEvent(new TotalRewardsEvent("TotalRewardsEvent.error",null,1));
			}else{
				Log.d(TAG, "_onTotalRewardsData "+event.getData());
				String rawData = (String)event.getData();
				try {

					JSONObject dataObject = new JSONObject(rawData);

					_totalRewardsResponseData = new TotalRewardsResponseModel(dataObject);
					_totalRewardsResponseData.rawData = rawData;

					// A result code of 0 means success. The parsed model is kept even when the
					// code is non-zero, and error 7 is sent instead.
					if(_totalRewardsResponseData.getResultCode() == 0){
						dispatchEvent(new TotalRewardsEvent("TotalRewardsEvent.received", _totalRewardsResponseData));
					}else{
						dispatchEvent(new TotalRewardsEvent("TotalRewardsEvent.error",null,7));
					}

				} catch (Exception e) {
					Log.d(TAG, "Unable to decode JSON: "+e.toString());
					dispatchEvent(new TotalRewardsEvent("TotalRewardsEvent.error",null,2));
				}
			}
		}
	};

}

/*
 * Holds the identity values (SDK version code, device info, stage, package, user, session) that
 * createEvent copies into each event, and hands built events to an EventQueue created in the
 * constructor. getInstance returns the static instance, which this class never assigns itself.
 * trackError builds a standard event plus an error message, and setEventStreamUrl points the
 * queue's sender at the destination.
 */
package common.result;

import com.melravo.pras.sdk.network.models.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide event reporter: builds events with the common fields it holds and queues them in
 * eventQueue, which sends them in batches to the event stream once start() has run.
 */
public final class Analytics {
    public static Analytics instance;
    public EventQueue eventQueue;

    public int sdkVersionCode;
    public DeviceInfo deviceInfo;
    public String stageName;
    public String packageName;
    public String appUserId;
    public String sessionId;

    /**
     * Returns null until some code has stored an instance in the static field.
     */
    public static synchronized Analytics getInstance() {
        return instance;
    }

    public Analytics(int sdkVersionCode, DeviceInfo deviceInfo, String stageName, String packageName,
                     String appUserId, String sessionId, boolean flag) {
        configure(sdkVersionCode, deviceInfo, stageName, packageName, appUserId, sessionId, flag);
        // configure runs before the queue exists, which works because it only assigns fields.
        eventQueue = new EventQueue(null);
    }

    /** Replaces the common fields; events already queued keep the ones they were made with. */
    public void configure(int sdkVersionCode, DeviceInfo deviceInfo, String stageName, String packageName,
                          String appUserId, String sessionId, boolean flag) {
        this.sdkVersionCode = sdkVersionCode;
        this.deviceInfo = deviceInfo;
        this.stageName = stageName;
        this.packageName = packageName;
        this.appUserId = appUserId;
        this.sessionId = sessionId;
    }

    /** Null values leave their key out. */
    public JSONObject createEvent(String eventType, String methodName, String category) {
        JSONObject event = new JSONObject();
        try {
            event.put("event_type", eventType);
            event.put("method_name", methodName);
            event.put("category", category);
            // Milliseconds, unlike DataWarehouse, which sends whole seconds.
            event.put("timestamp", System.currentTimeMillis());
            event.put("sdk_version_code", sdkVersionCode);
            event.put("stage_name", stageName);
            event.put("package_name", packageName);
            event.put("app_user_id", appUserId);
            event.put("session_id", sessionId);
            // Without device info, the ten device keys are absent from the event rather than
            // present with null values.
            if (deviceInfo != null) {
                event.put("sdk_android_id", deviceInfo.getSdkAndroidId());
                event.put("serial_number", deviceInfo.getSerialNumber());
                event.put("mac_address", deviceInfo.getMacAddress());
                event.put("imei1", deviceInfo.getImei1());
                event.put("imei2", deviceInfo.getImei2());
                event.put("advertising_id", deviceInfo.getAdvertisingId());
                event.put("vendor", deviceInfo.getVendor());
                event.put("model", deviceInfo.getModel());
                event.put("device_type", deviceInfo.getType());
                event.put("network_type", deviceInfo.getNetworkType());
            }
        } catch (JSONException ignore) {
        }
        return event;
    }

    /** The flag is not read: every event goes through the same batching. */
    public void sendEvent(JSONObject event, boolean flag) {
        eventQueue.addEvent(event);
    }

    public void trackError(String eventType, String methodName, String errorMessage, int categoryId) {
        // The numeric category is turned into its name before the event is built, so error events
        // carry a category string like other events.
        JSONObject event = createEvent(eventType, methodName, ApiCategory.categoryName(categoryId));
        try {
            // Only events built by trackError carry error_message. It is added after createEvent,
            // so a failed put here still sends the rest.
            event.put("error_message", errorMessage);
        } catch (JSONException ignore) {
        }
        // Goes through sendEvent, so error events are batched with all other events.
        sendEvent(event, false);
    }

    public void setEventStreamUrl(String url) {
        // Sets the sender's base URL. UploadTask reads sender.baseUrl only when it runs, so
        // batches uploaded after this call use the new address.
        eventQueue.sender.setBaseUrl(url);
    }

    public void start() {
        eventQueue.start();
    }
}

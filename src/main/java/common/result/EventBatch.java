package common.result;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A set of events with shared metadata to be sent as a unit. */
public final class EventBatch {
    public final JSONArray events;
    public final String requestId;
    public int attemptNumber;

    /**
     * Stores the caller's array as is, so setAttemptNumber writes into the same event objects the
     * caller holds.
     */
    public EventBatch(JSONArray events, int attemptNumber, String requestId) {
        this.events = events;
        this.requestId = requestId;
        setAttemptNumber(attemptNumber);
    }

    /** Updates the attempt number and writes it into each event object's "retry_attempt_number" field. */
    public final void setAttemptNumber(int value) {
        attemptNumber = value;
        int len = events.length();
        for (int i = 0; i < len; i++) {
            try {
                JSONObject event = events.getJSONObject(i);
                // Elements that are not JSON objects are skipped. Every object in the batch gets
                // the same attempt value.
                event.put("retry_attempt_number", value);
            } catch (JSONException ignore) {
            }
        }
    }

    @Override
    public final String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("events", events);
            json.put("attemptNumber", attemptNumber);
            json.put("requestId", requestId);
            return json.toString();
        } catch (JSONException ignore) {
            // If this returns null, serializeBatches appends the text "null" for this batch.
            return null;
        }
    }
}

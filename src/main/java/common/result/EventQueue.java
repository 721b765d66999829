package common.result;

import android.os.Handler;
import android.os.Looper;

import app.config.Logger;
import app.config.PrefsStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buffers ES events in memory and sends them in bulk.
 *
 *  - {@link FlushTask} sends all pending events as one {@link EventBatch}.
 *  - {@link BatchTask} keeps batches in a queue, sends the head of the queue while it has
 *    attempts left (fewer than {@code maxAttempts}), reschedules itself after
 *    {@code batchDelayMs} and, when {@code persistEnabled} is set, saves the remaining
 *    queue to SharedPreferences.
 */
public final class EventQueue {
    public final EventSender sender;
    public JSONArray pendingEvents;
    public boolean flushScheduled = false;
    public final UploadCallback uploadCallback;
    public final Handler flushHandler;
    public final FlushTask flushTask;
    public final List<EventBatch> batches;
    public final Handler batchHandler;
    public final BatchTask batchTask;
    public boolean batchScheduled = false;

    // When true, unsent batches are saved to SharedPreferences.
    public boolean persistEnabled = true;

    public int batchSize = 2;

    public int timeoutMs = 10000;

    /**
     * A head batch whose attemptNumber has reached this value is removed without being uploaded.
     */
    public int maxAttempts = 5;

    /**
     * Delay between BatchTask runs while batches remain queued.
     */
    public int batchDelayMs = 5000;

    // Set by start(); until then events are kept in pendingEvents.
    public boolean started = false;

    public EventQueue(String baseUrl) {
        this.sender = new EventSender(baseUrl);
        this.pendingEvents = new JSONArray();
        this.uploadCallback = new UploadCallback();
        // Both handlers post to the main looper, so FlushTask and BatchTask run one at a time on
        // the main thread. Uploads run on the sender's single-thread executor.
        this.flushHandler = new Handler(Looper.getMainLooper());
        this.flushTask = new FlushTask();
        // The synchronized list guards single calls. BatchTask and serializeBatches also lock this
        // EventQueue, so the check-then-remove steps run as one.
        this.batches = Collections.synchronizedList(new ArrayList<EventBatch>());
        this.batchHandler = new Handler(Looper.getMainLooper());
        this.batchTask = new BatchTask();
    }

    public synchronized void addEvent(JSONObject event) {
        pendingEvents.put(event);
        scheduleFlush();
    }

    public synchronized void start() {
        started = true;
        scheduleFlush();
    }

    /**
     * Once started, pending events are flushed at once when batchSize of them are waiting,
     * otherwise timeoutMs after the first of them.
     */
    private void scheduleFlush() {
        if (!started || pendingEvents.length() == 0)
            return;
        if (pendingEvents.length() >= batchSize) {
            flushScheduled = true;
            flushHandler.post(flushTask);
        } else if (!flushScheduled) {
            flushScheduled = true;
            flushHandler.postDelayed(flushTask, timeoutMs);
        }
    }

    /** Copies all events from pendingEvents into a new EventBatch. Returns null if empty. */
    public EventBatch buildBatch() {
        // The new array holds the same event objects, so replacing pendingEvents afterwards does
        // not empty the batch. Each batch starts at attempt 0 with a random request id.
        int eventCount = pendingEvents.length();
        if (eventCount == 0)
            return null;
        try {
            JSONArray events = new JSONArray();
            for (int i = 0; i < eventCount; i++)
                events.put(pendingEvents.get(i));
            return new EventBatch(events, 0, UUID.randomUUID().toString());
        } catch (JSONException e) {
            Logger.debug("Error parsing JSON: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns null for an empty queue, which BatchTask treats as "clear the stored events".
     * Otherwise it returns JSON array text; two batches give "[{...},{...}]".
     */
    public synchronized String serializeBatches() {
        String result = null;

        if (this.batches.isEmpty())
            return null;

        result = "[";
        Iterator<EventBatch> iterator = this.batches.iterator();

        while (iterator.hasNext()) {
            EventBatch batch = iterator.next();
            result = result + batch.toString();
            if (iterator.hasNext()) {
                result = result + ",";
            } else {
                result = result + "]";
            }
        }

        return result;
    }

    public class UploadCallback implements ResultCallback<Result> {
        public UploadCallback() {
        }

        /** A failed batch goes back into batches with its attempt number raised, for BatchTask. */
        @Override
        public void onComplete(Result result) {
            if (result instanceof Result.Failure) {
                EventBatch batch = (EventBatch) ((Result.Failure) result).value;
                synchronized (EventQueue.this) {
                    batch.setAttemptNumber(batch.attemptNumber + 1);
                    batches.add(batch);
                    if (!batchScheduled) {
                        batchScheduled = true;
                        batchHandler.postDelayed(batchTask, batchDelayMs);
                    }
                }
            }
        }
    }

    /** Removes all events from pendingEvents and launches an UploadTask. */
    private final class FlushTask implements Runnable {

        @Override
        public final void run() {
            flushScheduled = false;
            // Drops every message pending on flushHandler, so a flush that was posted twice runs
            // once.
            flushHandler.removeCallbacksAndMessages(null);

            // build the actual event batch only on the handler thread,
            // then asynchronously send it on the sender's executor
            EventBatch batch = buildBatch();
            if (batch != null) {
                // Events are cleared only when a batch was built; an empty buffer sends nothing.
                pendingEvents = new JSONArray();
                sender.executor.execute(new UploadTask(sender, batch, uploadCallback));
            }
        }
    }

    /**
     * Moves the current pending batch into the retry queue,
     * uploads the head of the queue, and re-persists the queue to SharedPreferences.
     */
    private final class BatchTask implements Runnable {
        @Override
        public void run() {
            synchronized (EventQueue.this) {
                batchScheduled = false;
                // Clears the flag and any pending callbacks first, so this is the only scheduled
                // run until the re-post below sets the flag again.
                batchHandler.removeCallbacksAndMessages(null);
                EventBatch newbatch = buildBatch();
                if (newbatch != null) {
                    batches.add(newbatch);
                    pendingEvents = new JSONArray();
                }

                if (!batches.isEmpty()) {
                    // The head is taken off the queue whether or not it is sent.
                    EventBatch batch = batches.remove(0);
                    if (batch.attemptNumber < maxAttempts)
                        sender.executor.execute(new UploadTask(sender, batch, uploadCallback));

                    // Reschedules only while the queue had batches; an empty queue stops the cycle
                    // until batchTask is posted again.
                    if (!batchScheduled) {
                        batchScheduled = true;
                        batchHandler.postDelayed(batchTask, batchDelayMs);
                    }
                }

                // Saved after the head was removed, so storage holds only the batches still
                // queued. Failures, including a PrefsStore that was never initialized, are
                // ignored.
                if (persistEnabled) {
                    try {
                        String strBatches = serializeBatches();
                        if (strBatches == null) {
                            PrefsStore.getInstance().clearUnsentEvents();
                        } else {
                            Logger.debug("@@@ to save: " + strBatches);
                            PrefsStore.getInstance().setUnsentEvents(strBatches);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

}

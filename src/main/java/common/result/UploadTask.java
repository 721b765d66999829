/*
 * Runs one upload on whatever thread executes it, and calls the callback on that same thread. The
 * destination is sender.baseUrl read at run time, not at construction, and the body is the batch's
 * events array as UTF-8 JSON. On success the result carries the batch's requestId; on failure it
 * carries the batch with the cause.
 */
package common.result;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * POSTs one batch's events (a JSON array) to the sender's base URL and answers the callback with
 * Result.Success (any 2xx) or Result.Failure holding the batch.
 */
public final class UploadTask implements Runnable {
    public final EventSender sender;
    public final EventBatch batch;
    public final ResultCallback<Result> callback;

    public UploadTask(EventSender sender, EventBatch batch, ResultCallback<Result> callback) {
        this.sender = sender;
        this.batch = batch;
        this.callback = callback;
    }

    @Override
    public void run() {
        Result result;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(sender.baseUrl).openConnection();
            // Connect and read are each limited to 15 s. A timeout arrives as an IOException and
            // becomes a Failure.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // The stream is closed before getResponseCode, which sends the request and waits for
            // the status.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(batch.events.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            connection.disconnect();
            // For example, 204 gives Success, and 500 gives a Failure whose message is "HTTP 500".
            if (status >= 200 && status < 300) {
                result = new Result.Success<String>(batch.requestId);
            } else {
                result = new Result.Failure<EventBatch>(batch, new IOException("HTTP " + status));
            }
        } catch (IOException e) {
            result = new Result.Failure<EventBatch>(batch, e);
        }
        // Each branch above sets result, so the callback is reached once per run when no other
        // exception escapes.
        callback.onComplete(result);
    }
}

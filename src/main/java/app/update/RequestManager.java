/*
 * Keeps one process-wide Volley queue with no response cache and applies a retry policy to each
 * request before queueing it.
 */
package app.update;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NoCache;

public final class RequestManager {
    public static RequestManager instance;
    public RequestQueue queue;

    public static synchronized RequestManager getInstance() {
        if (instance == null) instance = new RequestManager();
        return instance;
    }

    public final void add(JsonObjectRequest jsonObjectRequest, int timeout, int retryCount) {
        // The arguments are the timeout in milliseconds, the number of retries and a backoff
        // multiplier of 1.0, so retries wait just as long as the first attempt.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(timeout, retryCount, 1.0f));
        // The queue is built and started on the first add only; every later request reuses it.
        if (queue == null) {
            queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            queue.start();
        }
        queue.add(jsonObjectRequest);
    }
}

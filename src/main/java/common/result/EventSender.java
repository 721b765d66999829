package common.result;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the base URL and the single-thread executor that uploads run on.
 */
public final class EventSender {
    public String baseUrl;
    public final ExecutorService executor;

    public final void setBaseUrl(String value) {
        baseUrl = value;
    }


    public EventSender(String baseUrl) {
        // A single thread runs uploads one after another, in the order they were submitted.
        this.executor = Executors.newSingleThreadExecutor();
        setBaseUrl(baseUrl);
    }

}

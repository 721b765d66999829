package app.update;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.melravo.pras.sdk.R;
import com.melravo.pras.sdk.network.models.WebStage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.config.Logger;

/**
 * Holds the stage config. The first load fetches it (GET pras_stage_config_url + stageName),
 * validates it and runs the stage handlers in a StageChain before every waiting listener gets
 * onStage; a fetch, parse or validation failure gives every waiting listener onFailure. Once the
 * stage is held, a load answers at once, the handlers skipped through onHandler.
 */
public final class WebStageController {
    public static WebStageController instance;
    public final Context context;
    public final String stageName;
    public WebStage stage;

    // Listeners waiting for the fetch that is running (loading).
    public final List<WebStageListener> listeners = new ArrayList<>();
    public boolean loading = false;
    public final WebStageHandler[] handlers = {
            new BillingManager.SegmentationStarter(), new BillingManager.EventStreamStarter()};

    public WebStageController(Context context, String stageName) {
        this.context = context;
        this.stageName = stageName;
    }

    public static synchronized void init(Context context, String stageName) {
        instance = new WebStageController(context, stageName);
    }

    public static synchronized WebStageController getInstance() {
        return instance;
    }

    public void load(WebStageListener listener, String callerName) {
        Logger.debug("stage requested by " + callerName);
        WebStage held;
        synchronized (this) {
            held = stage;
            if (held == null) {
                listeners.add(listener);
                if (loading)
                    return;
                loading = true;
            }
        }
        if (held != null) {
            new StageChain(held, listener).next();
        } else if (context == null) {
            finish(null);
        } else {
            fetch();
        }
    }

    private void fetch() {
        String url = context.getString(R.string.pras_stage_config_url) + stageName;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        WebStage loaded;
                        try {
                            loaded = new WebStage(json);
                            loaded.validate();
                        } catch (Exception e) {
                            Logger.error("Stage config is invalid: " + e.getMessage());
                            finish(null);
                            return;
                        }
                        new StageChain(loaded, null).next();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.error("Stage config loading error: " + error);
                        finish(null);
                    }
                });
        request.setTag("WebStageController.stageConfigId");
        RequestManager.getInstance().add(request, 30000, 0);
    }

    /** Holds the stage (null: the load failed) and answers every waiting listener. */
    private void finish(WebStage loaded) {
        List<WebStageListener> waiting;
        synchronized (this) {
            stage = loaded;
            loading = false;
            waiting = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (WebStageListener waitingListener : waiting) {
            if (loaded == null) waitingListener.onFailure();
            else waitingListener.onStage(loaded);
        }
    }

    /**
     * Runs the handlers in order; each moves the chain on through proceed or skip. At the end the
     * one listener of a held stage, or every waiting listener of a fetch (listener null), is
     * answered.
     */
    public final class StageChain implements StageCallback {
        public WebStage stage;
        public final WebStageListener listener;
        public int index = 0;

        public StageChain(WebStage stage, WebStageListener listener) {
            this.stage = stage;
            this.listener = listener;
        }

        public void proceed(WebStage s) {
            stage = s;
            next();
        }

        public void skip() {
            next();
        }

        void next() {
            if (index < handlers.length) {
                WebStageHandler handler = handlers[index++];
                if (listener != null) handler.onHandler(this);
                else handler.onStage(stage, this);
            } else if (listener != null) {
                listener.onStage(stage);
            } else {
                finish(stage);
            }
        }
    }
}

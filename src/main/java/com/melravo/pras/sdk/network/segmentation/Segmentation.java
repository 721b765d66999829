/*
 * Asks a remote segmentation proxy which features are enabled for the current app user and keeps
 * the answer in a process-wide singleton. The singleton is first created by
 * init(SegmentationParameters) or restore. Then init(WebStage, listener) POSTs an init request
 * and, only if that succeeds, an evaluate request whose returned feature ids are appended to the
 * instance's list. A failure at either step applies the stage's defaultNewWidget fallback before
 * reporting onFailure. save and restore move the list and parameters through a Bundle.
 */
package com.melravo.pras.sdk.network.segmentation;

import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.melravo.pras.sdk.network.models.WebStage;

import app.config.Logger;

import app.update.RequestManager;

import common.result.Analytics;
import common.result.ApiCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Segmentation {
    private static final String EVALUATE_PATH = "/segmentation-proxy/1.0/public/evaluate";
    private static final String INIT_PATH = "/segmentation-proxy/1.0/public/init";
    /**
     * Bundle keys shared by save and restore, so both sides must use the same keys.
     */
    private static final String SEGMENTATION_PARAMETERS_PARAM = "BUNDLE_STAGES_API_SEGMENTATION_PARAMETERS_PARAM";
    private static final String FEATURES_PARAM = "features";

    public interface SegmentationListener {
        void onSuccess();

        void onFailure();
    }

    public interface InitRequestListener {
        void onSuccess();

        void onFailure();
    }

    public interface EvaluateRequestListener {
        void onSuccess(List<String> features);

        void onFailure();
    }

    private static final int INIT_TIMEOUT = 10 * 1000;
    private static final int EVALUATE_TIMEOUT = 10 * 1000;
    /**
     * Collects feature ids from each successful evaluate and from the error fallback; it is only
     * appended to, never cleared.
     */
    private final List<String> features;
    private final SegmentationParameters parameters;

    /**
     * Shared instance. It is null until init(SegmentationParameters) or restore runs, so
     * getInstance can return null before then.
     */
    private static Segmentation INSTANCE = null;

    /**
     * The evaluate request asks about exactly this one feature id and an empty segment list.
     */
    private static final Set<String> REQUESTED_FEATURES = Collections.singleton(Feature.WIDGET_REDESIGN.getName());
    private static final Set<Integer> REQUESTED_SEGMENTS = Collections.emptySet();

    private Segmentation(SegmentationParameters parameters) {
        this(parameters, new ArrayList<String>());
    }


    private Segmentation(SegmentationParameters parameters, List<String> features) {
        this.parameters = parameters;
        this.features = features;
    }

    public static Segmentation getInstance() {
        return INSTANCE;
    }


    private void addFeature(String feature) {
        features.add(feature);
    }

    /**
     * Fallback for a failed init or evaluate. When the stage enables the new widget by default,
     * its feature id is added so hasNewWidgetFeature still returns true; then the caller is told
     * the request failed.
     */
    private void handleError(SegmentationListener listener,
                             Boolean defaultNewWidget) {
        if (defaultNewWidget) {
            addFeature(Feature.WIDGET_REDESIGN.getName());
        }
        listener.onFailure();
    }

    public static void init(SegmentationParameters parameters) {
        INSTANCE = new Segmentation(parameters);
    }

    private static void init(SegmentationParameters parameters, List<String> features) {
        INSTANCE = new Segmentation(parameters, features);
    }

    /**
     * Copies the "featureIds" array of the evaluate response into a list. A missing array throws
     * JSONException, which the caller turns into a failure. For example,
     * {"featureIds":["widget.redesigned-widget"]} yields a one-element list.
     */
    private static List<String> parseEvaluateResponse(JSONObject object) throws JSONException {
        JSONArray features = object.getJSONArray("featureIds");
        List<String> result = new ArrayList<>();
        final int length = features.length();

        for (int i = 0; i < length; i++) {
            result.add(features.getString(i));
        }

        return result;
    }

    /**
     * Replaces any current singleton with one rebuilt from a Bundle written by save, including the
     * features found before the save.
     */
    public static void restore(Bundle savedInstance) {
        init((SegmentationParameters) savedInstance.getParcelable(SEGMENTATION_PARAMETERS_PARAM),
                savedInstance.getStringArrayList(FEATURES_PARAM));
    }

    /**
     * Requires the singleton to exist, since it reads INSTANCE directly. The features are copied
     * into a new ArrayList, so later additions to the live list do not change the Bundle.
     */
    public static void save(Bundle objectToSave) {
        objectToSave.putStringArrayList(FEATURES_PARAM, new ArrayList<>(INSTANCE.features));
        objectToSave.putParcelable(SEGMENTATION_PARAMETERS_PARAM, INSTANCE.parameters);
    }

    /**
     * Appends rather than replaces, so running init twice on one instance can store an id twice.
     * hasFeature only checks membership, so duplicates do not change its answer.
     */
    private void setFeatures(List<String> features) {
        this.features.addAll(features);
    }

    public Boolean hasFeature(Feature feature) {
        return features.contains(feature.getName());
    }

    public Boolean hasNewWidgetFeature() {
        return hasFeature(Feature.WIDGET_REDESIGN);
    }

    /**
     * Entry point for the network flow. The stage supplies the proxy base URL and the
     * default-widget flag, and the stored parameters supply the rest. The listener hears onSuccess
     * only after both requests succeed.
     */
    public void init(WebStage stage, final SegmentationListener listener) {
        // clientType is kept as a String and converted here. A non-numeric value makes
        // Integer.valueOf throw NumberFormatException before any request is sent, while null stays
        // null and is later left out of the init body.
        final SegmentationInitParams segmentationParams = new SegmentationInitParams(
                stage.getSegmentationProxyUrl(),
                parameters.getPackageName(),
                parameters.getAppUserId(),
                parameters.getClientType() == null ? null : Integer.valueOf(parameters.getClientType()),
                parameters.getSdkVersionCode(),
                parameters.getAppVersionCode(),
                stage.getDefaultNewWidget()
        );

        // Evaluate is nested in the init success callback, so it runs only after the init request
        // succeeded.
        init(segmentationParams, new InitRequestListener() {
            @Override
            public void onSuccess() {
                evaluate(segmentationParams, new EvaluateRequestListener() {
                    @Override
                    public void onSuccess(List<String> features) {
                        // Ids are stored before the listener is told, so hasFeature already
                        // reflects them inside onSuccess.
                        setFeatures(features);
                        listener.onSuccess();
                    }

                    @Override
                    public void onFailure() {
                        Segmentation.this.handleError(listener, segmentationParams.getDefaultNewWidget());
                    }
                });
            }

            @Override
            public void onFailure() {
                Segmentation.this.handleError(listener, segmentationParams.getDefaultNewWidget());
            }
        });
    }

    /**
     * POSTs the evaluate body to the proxy URL plus EVALUATE_PATH. A body that cannot be built, an
     * HTTP or network error, and a response without a featureIds array each end in onFailure after
     * being recorded by the Analytics error tracker.
     */
    private void evaluate(final SegmentationInitParams initParams, final EvaluateRequestListener evaluateRequestListener) {
        JSONObject body;
        try {
            body = prepareEvaluateRequestJson(initParams);
        } catch (JSONException e) {
            Analytics errorTracker;
            synchronized (Analytics.class) {
                errorTracker = Analytics.instance;
            }
            errorTracker.trackError("request_error", "segmentation/evaluate", e.getMessage(), ApiCategory.CATEGORY_SDK_PAYMENT_API);
            evaluateRequestListener.onFailure();
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                initParams.getUrl() + EVALUATE_PATH,
                body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logger.debugWithTag("EVALUATE SUCCESS", response.toString());
                        try {
                            List<String> featureIds = parseEvaluateResponse(response);
                            evaluateRequestListener.onSuccess(featureIds);
                        } catch (JSONException e) {
                            Analytics errorTracker;
                            synchronized (Analytics.class) {
                                errorTracker = Analytics.instance;
                            }
                            errorTracker.trackError("request_error", "segmentation/evaluate", e.getMessage(), ApiCategory.CATEGORY_SDK_PAYMENT_API);
                            evaluateRequestListener.onFailure();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.debugWithTag("EVALUATE ERROR", error.toString());
                        Analytics errorTracker;
                        synchronized (Analytics.class) {
                            errorTracker = Analytics.instance;
                        }
                        errorTracker.trackError("request_error", "segmentation/evaluate", error.getMessage(), ApiCategory.CATEGORY_SDK_PAYMENT_API);
                        evaluateRequestListener.onFailure();
                    }
                }
        );

        // The method_call event is sent before the request is queued, so it is logged whether or
        // not the request later succeeds.
        Analytics tracker = Analytics.getInstance();
        tracker.sendEvent(
                tracker.createEvent(
                        "method_call",
                        "segmentation/evaluate",
                        ApiCategory.SDK_PAYMENT_API
                ), false);

        // Volley request tag naming this request, so requests carrying it can be found or
        // cancelled together by tag.
        request.setTag("Segmentation.Evaluate.evaluateId");
        RequestManager.getInstance().add(request, EVALUATE_TIMEOUT, 1);
    }

    /**
     * Same request pattern as evaluate but against INIT_PATH. The response body is only logged,
     * since any successful response counts as init success.
     */
    private void init(SegmentationInitParams initParams, final InitRequestListener initRequestListener) {
        JSONObject body;
        try {
            body = prepareInitRequestJson(initParams);
        } catch (JSONException e) {
            Analytics errorTracker;
            synchronized (Analytics.class) {
                errorTracker = Analytics.instance;
            }
            errorTracker.trackError("request_error", "segmentation/init", e.getMessage(), ApiCategory.CATEGORY_SDK_PAYMENT_API);
            initRequestListener.onFailure();
            return;
        }
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                initParams.getUrl() + INIT_PATH,
                body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logger.debugWithTag("INIT SUCCESS", response.toString());
                        initRequestListener.onSuccess();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.debugWithTag("INIT ERROR", error.toString());
                        Analytics errorTracker;
                        synchronized (Analytics.class) {
                            errorTracker = Analytics.instance;
                        }
                        errorTracker.trackError("request_error", "segmentation/init", error.getMessage(), ApiCategory.CATEGORY_SDK_PAYMENT_API);
                        initRequestListener.onFailure();
                    }
                }
        );

        Analytics tracker = Analytics.getInstance();
        tracker.sendEvent(
                tracker.createEvent(
                        "method_call",
                        "segmentation/init",
                        ApiCategory.SDK_PAYMENT_API
                ), false);

        request.setTag("Segmentation.Init.initId");
        RequestManager.getInstance().add(request, INIT_TIMEOUT, 1);
    }

    /**
     * JSONObject.put with a null value removes the key, so a null packageName or userId is simply
     * absent, and a null clientType is skipped explicitly. For example, "a.b", "u1", no client
     * type, SDK 5 and app 12 give
     * {"packageName":"a.b","userId":"u1","sdkVersionCode":5,"appVersionCode":12}.
     */
    private JSONObject prepareInitRequestJson(SegmentationInitParams segmentationParams) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("packageName", segmentationParams.getPackageName());
        json.put("userId", segmentationParams.getUserId());
        if (segmentationParams.getClientType() != null) {
            json.put("clientType", segmentationParams.getClientType());
        }
        json.put("sdkVersionCode", segmentationParams.getSdkVersionCode());
        json.put("appVersionCode", segmentationParams.getAppVersionCode());

        return json;
    }

    /**
     * Sends the same user identity plus the fixed feature list and an always-empty segmentIds
     * array; clientType and the version codes are not sent here.
     */
    private JSONObject prepareEvaluateRequestJson(SegmentationInitParams segmentationParams) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("packageName", segmentationParams.getPackageName());
        json.put("userId", segmentationParams.getUserId());
        json.put("featureIds", new JSONArray(REQUESTED_FEATURES));
        json.put("segmentIds", new JSONArray(REQUESTED_SEGMENTS));

        return json;
    }
}

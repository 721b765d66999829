/*
 * Holds the service endpoints and extra settings for one stage. It is built from a JSON response
 * object and carried between Android components as a Parcelable. The JSON constructor fills the
 * fields through the getJsonString/getJsonObject helpers, and validate checks the required URLs.
 * writeToParcel and the Parcel constructor must move the same fields in the same order. The two
 * JSON objects travel through the parcel as strings and are parsed back on read.
 */
package com.melravo.pras.sdk.network.models;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.update.BaseResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class WebStage extends BaseResponse implements Parcelable, IValidatable {

    /**
     * Rebuilds instances by delegating to the Parcel constructor, so any field added to
     * writeToParcel must also be read there, at the same position.
     */
    public static final Creator<WebStage> CREATOR = new Creator<WebStage>() {
        @Override
        public WebStage createFromParcel(Parcel in) {
            return new WebStage(in);
        }

        @Override
        public WebStage[] newArray(int size) {
            return new WebStage[size];
        }
    };

    private JSONObject additionalParams;
    private final String cdnUrl;
    private final String ppsUrl;
    private final String esUrl;
    private final String pSettingsUrl;
    private final String prasServiceUrl;
    private JSONObject esParams;
    private final String assetsServiceHost;
    private final String newCdnUrl;
    private final String segmentationProxyUrl;
    private final Boolean defaultNewWidget;

    public WebStage(JSONObject source) throws JSONException {
        this.cdnUrl = getJsonString(source, "cdnUrl");
        this.ppsUrl = getJsonString(source, "ppsUrl");
        this.esUrl = getJsonString(source, "esUrl");
        this.pSettingsUrl = getJsonString(source, "pSettingsUrl");
        this.additionalParams = getJsonObject(source, "additionalParams");
        this.prasServiceUrl = getJsonString(source, "prasServiceUrl");
        // The JSON key for this field is "eventStream" rather than a name matching the field, and
        // its getter is getEventStreamParams.
        this.esParams = getJsonObject(source, "eventStream");
        this.assetsServiceHost = getJsonString(source, "assetsServiceHost");
        this.newCdnUrl = getJsonString(source, "newCdnUrl");
        // optBoolean yields false when the key is absent or is not a boolean, so this boxed field
        // is never null after JSON parsing, which lets writeToParcel unbox it.
        this.defaultNewWidget = source.optBoolean("defaultNewWidget");
        this.segmentationProxyUrl = getJsonString(source, "segmentationProxyUrl");
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; a change in order on either
     * side would shift every later value.
     */
    public WebStage(Parcel in) {
        cdnUrl = in.readString();
        ppsUrl = in.readString();
        esUrl = in.readString();
        pSettingsUrl = in.readString();
        // readString runs before the parse, so a failed parse still consumes its string and the
        // parcel position stays aligned. The exception is swallowed and the non-final field is
        // left null.
        try {
            this.additionalParams = new JSONObject(in.readString());
        } catch (JSONException ex) {
        }
        prasServiceUrl = in.readString();
        try {
            this.esParams = new JSONObject(in.readString());
        } catch (JSONException ex) {
        }
        assetsServiceHost = in.readString();
        newCdnUrl = in.readString();
        // The encoding is chosen by the running device's API level, matching the branch in
        // writeToParcel. Parcel.readBoolean exists from Android 10 (Q), and older levels use an
        // int where 1 means true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            defaultNewWidget = in.readBoolean();
        } else {
            defaultNewWidget = in.readInt() == 1;
        }
        segmentationProxyUrl = in.readString();
    }

    public JSONObject getAdditionalParams() {
        return additionalParams;
    }

    public String getAssetsServiceHost() {
        return assetsServiceHost;
    }

    public String getCdnUrl() {
        return this.cdnUrl;
    }

    public Boolean getDefaultNewWidget() {
        return defaultNewWidget;
    }

    public String getEsUrl() {
        return this.esUrl;
    }

    public JSONObject getEventStreamParams() {
        return this.esParams;
    }

    public String getNewCdnUrl() {
        return newCdnUrl;
    }

    public String getPaymentsSettingsUrl() {
        return this.pSettingsUrl;
    }

    public String getPpsUrl() {
        return this.ppsUrl;
    }

    public String getPrasServiceUrl() {
        return this.prasServiceUrl;
    }

    public String getSegmentationProxyUrl() {
        return this.segmentationProxyUrl;
    }

    /**
     * Checks the six URLs the stage needs, in field order, and throws on the first one that is
     * null or empty. For example, with both esUrl and prasServiceUrl empty, only the esUrl message
     * is raised. assetsServiceHost and newCdnUrl are not checked.
     */
    @Override
    public void validate() throws ValidationException {
        if (TextUtils.isEmpty(this.cdnUrl)) {
            throw new ValidationException("StageConfig. cdnUrl is empty");
        }
        if (TextUtils.isEmpty(this.ppsUrl)) {
            throw new ValidationException("StageConfig. ppsUrl is empty");
        }
        if (TextUtils.isEmpty(this.esUrl)) {
            throw new ValidationException("StageConfig. esUrl is empty");
        }
        if (TextUtils.isEmpty(this.pSettingsUrl)) {
            throw new ValidationException("StageConfig. pSettingsUrl is empty");
        }
        if (TextUtils.isEmpty(this.prasServiceUrl)) {
            throw new ValidationException("StageConfig. prasServiceUrl is empty");
        }
        if (TextUtils.isEmpty(this.segmentationProxyUrl)) {
            throw new ValidationException("StageConfig. segmentationProxyUrl is empty");
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cdnUrl);
        dest.writeString(ppsUrl);
        dest.writeString(esUrl);
        dest.writeString(pSettingsUrl);
        // Every field is written, null or not, since the reader reads each one; a null object is
        // written as "null", which the reader's parse turns back into null.
        dest.writeString(String.valueOf(this.additionalParams));
        dest.writeString(prasServiceUrl);
        dest.writeString(String.valueOf(this.esParams));
        dest.writeString(this.assetsServiceHost);
        dest.writeString(this.newCdnUrl);
        // Same API-level split as the Parcel constructor; on older levels false is written as 0
        // and true as 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dest.writeBoolean(defaultNewWidget);
        } else {
            dest.writeInt(defaultNewWidget ? 1 : 0);
        }
        dest.writeString(this.segmentationProxyUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}

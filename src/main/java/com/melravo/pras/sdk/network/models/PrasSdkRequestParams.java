/*
 * Carries the caller's identity and version data in an intent to BaseWebViewContainer, where each
 * non-null field becomes a query parameter of the page URL. Instances are immutable, and the
 * object is parcelled field by field. The Parcel constructor and writeToParcel must keep the same
 * field order.
 */
package com.melravo.pras.sdk.network.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Request parameters handed to the SDK screens through their intent. BillingManager's clientId is
 * read back as the app user id, and the appUserId of a widget call as the user id.
 */
public class PrasSdkRequestParams implements Parcelable {

    private final String packageName;
    private final String appUserId;
    private final String appSessionId;
    private final String platform;
    private final int sdkVersionCode;
    private final long appVersionCode;
    private final Integer segmentId;
    private final String userId;

    /**
     * Short form for calls without a segment or user: both stay null, and BaseWebViewContainer
     * then leaves segmentId and userId off the page URL.
     */
    public PrasSdkRequestParams(String packageName, String clientId, String appSessionId, String platform, int sdkVersionCode, long appVersionCode) {
        this(packageName, clientId, appSessionId, platform, sdkVersionCode, appVersionCode, null, null);
    }

    public PrasSdkRequestParams(String packageName, String clientId, String appSessionId, String platform, int sdkVersionCode, long appVersionCode,
                                Integer segmentId, String appUserId) {
        this.packageName = packageName;
        this.appUserId = clientId;
        this.appSessionId = appSessionId;
        this.platform = platform;
        this.sdkVersionCode = sdkVersionCode;
        this.appVersionCode = appVersionCode;
        this.segmentId = segmentId;
        this.userId = appUserId;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected PrasSdkRequestParams(Parcel in) {
        packageName = in.readString();
        appUserId = in.readString();
        appSessionId = in.readString();
        platform = in.readString();
        sdkVersionCode = in.readInt();
        appVersionCode = in.readLong();
        // Uses readValue rather than readInt because segmentId may be null; this matches
        // writeValue below.
        segmentId = (Integer) in.readValue(Integer.class.getClassLoader());
        userId = in.readString();
    }

    /**
     * Required by Parcelable so that Bundle.getParcelable can rebuild the object.
     */
    public static final Creator<PrasSdkRequestParams> CREATOR = new Creator<PrasSdkRequestParams>() {
        @Override
        public PrasSdkRequestParams createFromParcel(Parcel in) {
            return new PrasSdkRequestParams(in);
        }

        @Override
        public PrasSdkRequestParams[] newArray(int size) {
            return new PrasSdkRequestParams[size];
        }
    };

    public String getPackageName() {
        return packageName;
    }

    public String getAppUserId() {
        return appUserId;
    }

    public String getAppSessionId() {
        return appSessionId;
    }

    public String getPlatform() {
        return platform;
    }

    public int getSdkVersionCode() {
        return sdkVersionCode;
    }

    public long getAppVersionCode() {
        return appVersionCode;
    }

    public Integer getSegmentId() {
        return segmentId;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are held.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A new field must be written here and read in the Parcel constructor at the same
        // position; otherwise every later read is shifted.
        dest.writeString(packageName);
        dest.writeString(appUserId);
        dest.writeString(appSessionId);
        dest.writeString(platform);
        dest.writeInt(sdkVersionCode);
        dest.writeLong(appVersionCode);
        // writeValue records the type and allows null, which writeInt could not.
        dest.writeValue(segmentId);
        dest.writeString(userId);
    }
}

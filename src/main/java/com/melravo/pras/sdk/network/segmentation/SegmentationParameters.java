/*
 * Carries the app and user identity used for segmentation and lets it pass through a Bundle as a
 * Parcelable, which is how Segmentation.save and restore keep it. The parcel holds five fields in
 * a fixed order: packageName, appUserId, clientType, sdkVersionCode and appVersionCode. The Parcel
 * constructor reads them back in that same order.
 */
package com.melravo.pras.sdk.network.segmentation;

import android.os.Parcel;
import android.os.Parcelable;

public class SegmentationParameters implements Parcelable {
    private final String packageName;
    private final String appUserId;
    /**
     * Kept as a String, but Segmentation.init parses it with Integer.valueOf, so it must be
     * numeric or null.
     */
    private final String clientType;
    private final int sdkVersionCode;
    private final long appVersionCode;

    public SegmentationParameters(String packageName, String appUserId, String clientType, int sdkVersionCode, long appVersionCode) {
        this.packageName = packageName;
        this.appUserId = appUserId;
        this.clientType = clientType;
        this.sdkVersionCode = sdkVersionCode;
        this.appVersionCode = appVersionCode;
    }

    /**
     * Java evaluates constructor arguments left to right, so these reads happen in the same order
     * writeToParcel wrote the values.
     */
    public SegmentationParameters(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readInt(), in.readLong());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAppUserId() {
        return appUserId;
    }

    public long getAppVersionCode() {
        return appVersionCode;
    }

    public String getClientType() {
        return clientType;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getSdkVersionCode() {
        return sdkVersionCode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(packageName);
        dest.writeString(appUserId);
        dest.writeString(clientType);
        dest.writeInt(sdkVersionCode);
        dest.writeLong(appVersionCode);
    }

    public static final Creator<SegmentationParameters> CREATOR = new Creator<SegmentationParameters>() {
        @Override
        public SegmentationParameters createFromParcel(Parcel in) {
            return new SegmentationParameters(in);
        }

        @Override
        public SegmentationParameters[] newArray(int size) {
            return new SegmentationParameters[size];
        }
    };
}

/*
 * Holds ten device identifier strings so they can be passed between Android components as a
 * Parcelable. writeToParcel writes the fields in one fixed order, and the Parcel constructor reads
 * them back in that same order. CREATOR is the hook Android uses to rebuild the object from a
 * Parcel. Any field may be null, because Parcel's writeString and readString carry null strings.
 */
package com.melravo.pras.sdk.network.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Model that holds all information related to the device
 */

public class DeviceInfo implements Parcelable {

    private String sdkAndroidId;
    private String serialNumber;
    private String macAddress;
    private String imei1;
    private String imei2;
    private String advertisingId;
    private String vendor;
    private String model;
    private String type;
    private String networkType;

    /**
     * Arguments are stored as given, with no checks, so any of them may be null.
     */
    public DeviceInfo(String sdkAndroidId, String serialNumber, String macAddress, String imei1, String imei2, String advertisingId, String vendor, String model, String type, String networkType) {
        this.sdkAndroidId = sdkAndroidId;
        this.serialNumber = serialNumber;
        this.macAddress = macAddress;
        this.imei1 = imei1;
        this.imei2 = imei2;
        this.advertisingId = advertisingId;
        this.vendor = vendor;
        this.model = model;
        this.type = type;
        this.networkType = networkType;
    }

    /**
     * The read order must match writeToParcel exactly; swapping two lines would put each value
     * into the wrong field without any error.
     */
    public DeviceInfo(Parcel in) {
        sdkAndroidId = in.readString();
        serialNumber = in.readString();
        macAddress = in.readString();
        imei1 = in.readString();
        imei2 = in.readString();
        advertisingId = in.readString();
        vendor = in.readString();
        model = in.readString();
        type = in.readString();
        networkType = in.readString();
    }

    @Override
    public int describeContents() {
        // 0 tells Android that the parcel holds no file descriptors.
        return 0;
    }

    /**
     * The Parcelable framework looks up this static field by name to rebuild DeviceInfo objects
     * and arrays.
     */
    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            // Gives an array of nulls of the requested size, which the framework then fills.
            return new DeviceInfo[size];
        }
    };

    public String getAdvertisingId() {
        return advertisingId;
    }

    public String getImei1() {
        return imei1;
    }

    public String getImei2() {
        return imei2;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getModel() {
        return model;
    }

    public String getNetworkType() {
        return networkType;
    }

    public String getSdkAndroidId() {
        return sdkAndroidId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getType() {
        return type;
    }

    public String getVendor() {
        return vendor;
    }

    /**
     * The flags are ignored, since every field is written the same way.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sdkAndroidId);
        dest.writeString(serialNumber);
        dest.writeString(macAddress);
        dest.writeString(imei1);
        dest.writeString(imei2);
        dest.writeString(advertisingId);
        dest.writeString(vendor);
        dest.writeString(model);
        dest.writeString(type);
        dest.writeString(networkType);
    }



}

package com.melravo.pras.sdk.network.models;

/**
 * Product type as the payments service names it: "inapp" or "subs". fromString gives null for any
 * other value, and Product then leaves "type" out of its JSON.
 */
public enum ProductType {
    INAPP("inapp"),
    SUBS("subs");

    private final String type;

    ProductType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public static ProductType fromString(String value) {
        for (ProductType productType : values()) {
            if (productType.type.equals(value)) return productType;
        }
        return null;
    }
}

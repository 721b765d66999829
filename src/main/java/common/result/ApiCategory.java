/*
 * Translates the integer category codes 1 to 7 into fixed string names, one constant pair per
 * category; categoryName is the single lookup and rejects any other code by throwing.
 */
package common.result;

/** Maps an API category number to its name. */
public final class ApiCategory {

    public static final String PRAS_SDK_WIDGETS_EXCEPTIONS = "PRAS_SDK_WIDGETS_EXCEPTIONS";
    public static final String PRAS_SDK_WIDGETS = "PRAS_SDK_WIDGETS";
    public static final String SDK_PAYMENT_API = "SDK_PAYMENT_API";
    public static final String APP_UPDATE_API = "APP_UPDATE_API";
    public static final String APP_UPDATE_API_EXCEPTIONS = "APP_UPDATE_API_EXCEPTIONS";
    public static final String APP_UPDATE_DIALOG = "APP_UPDATE_DIALOG";
    public static final String APP_UPDATE_DIALOG_EXCEPTIONS = "APP_UPDATE_DIALOG_EXCEPTIONS";

    public final static int CATEGORY_SDK_PAYMENT_API = 1;
    public final static int CATEGORY_PRAS_SDK_WIDGETS_EXCEPTIONS = 2;
    public final static int CATEGORY_PRAS_SDK_WIDGETS = 3;
    public final static int CATEGORY_APP_UPDATE_API_EXCEPTIONS = 4;
    public final static int CATEGORY_APP_UPDATE_API = 5;
    public final static int CATEGORY_APP_UPDATE_DIALOG = 6;
    public final static int CATEGORY_APP_UPDATE_DIALOG_EXCEPTIONS = 7;

    /**
     * Example: categoryName(5) returns "APP_UPDATE_API" and categoryName(2) returns
     * "PRAS_SDK_WIDGETS_EXCEPTIONS"; the numeric order differs from the order of the string
     * constants.
     */
    public static String categoryName(int category) {
        switch (category) {
            case CATEGORY_SDK_PAYMENT_API: return SDK_PAYMENT_API;
            case CATEGORY_PRAS_SDK_WIDGETS_EXCEPTIONS: return PRAS_SDK_WIDGETS_EXCEPTIONS;
            case CATEGORY_PRAS_SDK_WIDGETS: return PRAS_SDK_WIDGETS;
            case CATEGORY_APP_UPDATE_API_EXCEPTIONS: return APP_UPDATE_API_EXCEPTIONS;
            case CATEGORY_APP_UPDATE_API: return APP_UPDATE_API;
            case CATEGORY_APP_UPDATE_DIALOG: return APP_UPDATE_DIALOG;
            case CATEGORY_APP_UPDATE_DIALOG_EXCEPTIONS: return APP_UPDATE_DIALOG_EXCEPTIONS;
        }
        // Any code outside 1 to 7, such as 0 or 8, reaches here; throwing null raises a
        // NullPointerException, so callers get an exception rather than a null name.
        throw null;
    }
}

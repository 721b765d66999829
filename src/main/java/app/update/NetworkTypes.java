/*
 * Maps codes 1, 2 and 3 to names; any other code throws NullPointerException.
 */
package app.update;

public final class NetworkTypes {
    public static String networkTypeName(int n) {
        if (n == 1) return "mobile";
        if (n == 2) return "wifi";
        if (n != 3) throw null;
        return "unknown";
    }
}

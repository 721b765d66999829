/*
 * Helpers over a fixed table holding 1 through 7.
 */
package app.update;

public final class IntArrayUtils {
    public static final int[] values = new int[]{1, 2, 3, 4, 5, 6, 7};

    // Zero is not a valid value.
    public static int decrement(int n) {
        // throw null raises a NullPointerException.
        if (n == 0) throw null;
        return n - 1;
    }

    public static int[] copyPrefix(int length) {
        int[] dst = new int[length];
        // A length above 7 throws IndexOutOfBoundsException, and a negative length fails at the
        // allocation above.
        System.arraycopy(values, 0, dst, 0, length);
        return dst;
    }
}

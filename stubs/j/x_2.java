/* Stand-in for the compiler's string concatenation helper. */
package j;

public final class x_2 {
    /** Joins the prefix, the number and the suffix. */
    public static String j(int value, String prefix, String suffix) {
        return prefix + value + suffix;
    }
}

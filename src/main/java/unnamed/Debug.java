/*
 * Prints messages to standard output, formatted as "tag: message".
 */
package unnamed;

// Ghi log ra console
public final class Debug {
    public static void log(String tag, String message) {
        System.out.println(tag + ": " + message);
    }

    public static void logInt(String tag, int value) {
        System.out.println(tag + ": " + value);
    }
}

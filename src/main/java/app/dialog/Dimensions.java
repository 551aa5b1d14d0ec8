package app.dialog;

// Goc tren trai cua hop chu trong khung tro giup/thong tin (khung 10..118, 36..135)
public final class Dimensions {
    /**
     * The text starts 4 px inside the frame's left edge at 10, level with its top at 36.
     */
    public static int textX = 14;
    public static int textY = 36;
}

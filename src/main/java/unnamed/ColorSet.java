package unnamed;

// Bo mau cua mot loai hop thoai
public final class ColorSet {
    public int[] fill;
    public int[] outline;

    public ColorSet(int[] fill, int[] outline) {
        this.fill = fill;
        this.outline = outline;
    }

    /**
     * The one colour serves as both fill and outline, each as a one-element array.
     */
    public ColorSet(int color) {
        this(new int[] { color }, new int[] { color });
    }
}

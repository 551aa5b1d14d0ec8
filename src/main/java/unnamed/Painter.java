package unnamed;

import javax.microedition.lcdui.Image;

public final class Painter {
    // Ve vung (srcX, srcY, width, height) cua anh tai (x, y)
    public static void drawRegion(Image image, int x, int y, int srcX, int srcY, int width, int height, int anchor) {
        // Transform 0 draws the region without rotation or mirroring; the anchor places it at (x,
        // y).
        GameCanvas.graphics.drawRegion(image, srcX, srcY, width, height, 0, x, y, anchor);
    }
}

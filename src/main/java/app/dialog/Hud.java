package app.dialog;

import javax.microedition.lcdui.Graphics;
import unnamed.GameCanvas;

// Bang xem lop (man hinh thu 6): chon lop va do lech bang phim 1, 2, 3
public final class Hud {
    private static Hud current;
    int offsetY;
    int offsetZ;
    int layerIndex;

    public Hud(GameScreen owner) {
        // paintAll reads only the latest Hud, so one must be built before painting.
        current = this;
    }

    // Xoa man hinh truoc khi ve bang
    static void hideAll() {
        GameCanvas.fillScreen(0);
    }

    static void paintAll(Graphics g) {
        g.setColor(16777215);
        g.drawString("Lớp: " + current.layerIndex, 64, 60, 17);
        g.drawString("Y: " + current.offsetY + "  Z: " + current.offsetZ, 64, 80, 17);
    }
}

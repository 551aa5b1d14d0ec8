package app.dialog;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import unnamed.GameCanvas;

// MIDlet: tao GameCanvas, dat len man hinh va chay vong lap game
public final class STA extends MIDlet {
    public static STA instance;

    protected void startApp() {
        // Tro lai sau khi tam dung: vong lap van dang chay
        if (instance != null) {
            return;
        }
        instance = this;
        GameCanvas canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        // The canvas runs the game loop on its own thread so startApp can return. instance is set
        // first, so a later startApp returns at once.
        new Thread(canvas).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}

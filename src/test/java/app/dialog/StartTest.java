/*
 * Boots the MIDlet through the headless emulator's own startup with an in-memory record store,
 * then drives its live canvas by reflection and checks the game's static state. Fields are read
 * through the MIDlet's class loader, so the values are those of the classes the running game uses
 * rather than any copies of the same name seen by the test's loader. The game advances on its own
 * thread, so every check polls with sleeps and gives up after a fixed time.
 */
package app.dialog;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

// The MIDlet started as the headless emulator starts it (its own class loader and game loop, where the game
// finds its tracks): the sound question, the sound settings and a pause
public class StartTest {
    private Object canvas;

    private Object get(String type, String name) throws Exception {
        // Only static fields work here, since the value is read with a null instance.
        Field field = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(type).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private void call(String name, int key) throws Exception {
        Method method = canvas.getClass().getDeclaredMethod(name, int.class);
        method.setAccessible(true);
        // Reflection is needed because the canvas class comes from the MIDlet's loader; the int
        // key is boxed for invoke.
        method.invoke(canvas, new Integer(key));
    }

    private void key(int key) throws Exception {
        call("keyPressed", key);
        // The pause lets the game loop see the key held before it is released, and settle after.
        Thread.sleep(150);
        call("keyReleased", key);
        Thread.sleep(150);
    }

    private boolean screen(int screen) throws Exception {
        // Polls up to 300 times at 50 ms, about 15 s; the check is repeated on the next line so a
        // timeout returns false rather than throwing.
        for (int i = 0; i < 300 && !get("app.dialog.GameScreen", "currentScreen").equals(new Integer(screen)); i++) {
            Thread.sleep(50);
        }
        return get("app.dialog.GameScreen", "currentScreen").equals(new Integer(screen));
    }

    // GameCanvas.volume, and whether a track is playing (GameCanvas.music)
    private boolean sound(int volume, boolean playing) throws Exception {
        // Both conditions must hold in the same pass; 60 tries at 50 ms give about 3 s before
        // returning false.
        for (int i = 0; i < 60; i++) {
            if (get("unnamed.GameCanvas", "volume").equals(new Integer(volume))
                    && (get("unnamed.GameCanvas", "music") != null) == playing) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void startReachesSoundQuestionThenSettingsAndPauseDriveTheMusic() throws Exception {
        // The private emulator field is filled by the Headless constructor, so a fresh instance is
        // built just to read it.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(new Headless());
        List args = new ArrayList();
        args.add("--rms");
        args.add("memory");
        args.add("app.dialog.STA");
        // The argument list names the record store mode and the MIDlet class, as a command line
        // would.
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
                true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        assertTrue("the loading ends at the sound question", screen(4));
        // Taken only once the sound question shows, when the canvas is the displayable the keys
        // must reach.
        canvas = Display.getDisplay((MIDlet) MIDletBridge.getCurrentMIDlet()).getCurrent();
        key(-7);
        assertTrue("\"Không\": no music", screen(1) && sound(0, false));
        Thread.sleep(2500);
        key(53);
        assertTrue(screen(2));
        key(-2);
        key(-2);
        key(-5);
        assertTrue(screen(30));
        Thread.sleep(1000);
        key(-3);
        assertTrue("sound turned on starts the menu music", sound(100, true));
        key(-3);
        assertTrue("sound off stops it", sound(0, false));
        key(-4);
        assertTrue("a level above 0 starts it again", sound(34, true));
        // hideNotify is public, so getMethod finds it without setAccessible.
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
        assertTrue("an interruption stops it", sound(34, false));
        key(-6);
        assertTrue("left soft resumes it", sound(34, true));
    }
}

package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

// The MIDlet started as the headless emulator starts it: its own class loader, its own game loop
public class StartTest {
    private Class loaded(String name) throws Exception {
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
    }

    private int staticInt(String type, String field) throws Exception {
        return loaded(type).getField(field).getInt(null);
    }

    private boolean waitScreen(int screen) throws Exception {
        for (int i = 0; i < 300 && staticInt("app.dialog.GameScreen", "currentScreen") != screen; i++) {
            Thread.sleep(50);
        }
        return staticInt("app.dialog.GameScreen", "currentScreen") == screen;
    }

    @Test
    public void startReachesSoundQuestionAndLeftSoftTurnsSoundOn() throws Exception {
        java.lang.reflect.Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(new Headless());
        List args = new ArrayList();
        args.add("--rms");
        args.add("memory");
        args.add("app.dialog.STA");
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
                true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        assertTrue("the loading ends at the sound question", waitScreen(4));

        Object canvas = Display.getDisplay((MIDlet) MIDletBridge.getCurrentMIDlet()).getCurrent();
        Method key = canvas.getClass().getDeclaredMethod("keyPressed", int.class);
        key.setAccessible(true);
        key.invoke(canvas, -6);
        assertTrue("the title follows", waitScreen(1));
        assertEquals(100, staticInt("unnamed.GameCanvas", "volume"));
    }
}

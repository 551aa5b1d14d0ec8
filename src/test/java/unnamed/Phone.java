package unnamed;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

import app.dialog.GameScreen;
import app.dialog.LoadingScreen;

// Test harness: MicroEmulator's default device in this JVM, GameCanvas built as STA builds it,
// frames painted as GameCanvas.run paints them, keys given as the device gives them.
public final class Phone {
    /**
     * Pressed as the "no key" in the frames between fires.
     */
    public static final int NONE = 268435455;
    public static GameCanvas canvas;
    private static Graphics graphics;

    static {
        // Set before anything touches AWT.
        System.setProperty("java.awt.headless", "true");
        final FontManager fonts = new J2SEFontManager();
        final InputMethod input = new J2SEInputMethod();
        // The display needs the context and the context must return the display, so the display is
        // held in an array filled in after the context is built.
        final DeviceDisplay[] display = new DeviceDisplay[1];
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display[0]; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        display[0] = new J2SEDeviceDisplay(context);
        try {
            // The device must be set before GameCanvas or any lcdui class is used.
            DeviceFactory.setDevice(DeviceImpl.create(context, Phone.class.getClassLoader(),
                    DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Record stores live in memory for the whole JVM. A restart through start() keeps them,
        // and tests in the same JVM share them.
        final RecordStoreManager records = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return records; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return null; }
            public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
            public void notifyDestroyed(MIDletContext midlet) { }
            public void destroyMIDletContext(MIDletContext midlet) { }
            // In MIDP, 1 means the permission is allowed.
            public int checkPermission(String permission) { return 1; }
            public boolean platformRequest(String url) { return false; }
        });
        // This is the 128 × 160 screen that every frame is painted to.
        graphics = Image.createImage(128, 160).getGraphics();
    }

    // A field of an object, or a static one of a class, whatever its access
    public static Object field(Object o, String name) throws Exception {
        // getDeclaredField sees only fields declared on that class, not on its superclasses.
        java.lang.reflect.Field f = (o instanceof Class ? (Class) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o instanceof Class ? null : o);
    }

    // The GameScreen that GameCanvas built
    public static GameScreen game() throws Exception {
        return (GameScreen) field(GameCanvas.class, "game");
    }

    // Stage 20 entered as the stage select enters it; its loading and scripted intro paged through with fire
    public static Object tutorial() throws Exception {
        GameScreen.gotoScreen(20);
        frame();
        Object stage = field(GameScreen.class, "stageScreen");
        for (int i = 0; i < 500 && (GameScreen.loadProgress < 60 || ((Boolean) field(stage, "scripted")).booleanValue()); i++) {
            press(i % 3 == 0 ? -5 : NONE);
        }
        return stage;
    }

    // Starts the game as STA does, from the logo phase (a restart keeps the record stores)
    public static void start() {
        // Static state survives between tests, so the logo phase and any pending screen are reset
        // before the canvas is rebuilt.
        LoadingScreen.state = 0;
        GameScreen.nextScreen = -1;
        canvas = new GameCanvas();
    }

    // Starts the game and answers the sound question with "Không" (no music in a plain JVM)
    public static void startToTitle() {
        start();
        // Gives up to 200 frames for the loading to reach the sound question.
        until(4, 200);
        press(-7);
        until(1, 5);
    }

    // From the title through "Câu chuyện" and "Tiếp tục trò chơi?" to the stage select, with progress level
    public static void toStageSelect(int level) {
        startToTitle();
        GameScreen.savedLevel = level;
        frames(31);
        press(-5);
        until(2, 5);
        frames(2);
        press(-5);
        press(-7);
        until(32, 20);
    }

    // One frame of GameCanvas.run: paint, then one queued task; load threads finish first
    public static void frame() {
        canvas.paint(graphics);
        // Tasks run one per frame in queue order, so a task queued during a paint runs in the same
        // frame.
        if (GameCanvas.tasks.size() > 0) {
            Runnable task = (Runnable) GameCanvas.tasks.elementAt(0);
            GameCanvas.tasks.removeElementAt(0);
            task.run();
        }
        // Waiting for the load threads keeps each frame's outcome fixed. This loop never ends if a
        // load never goes idle.
        while (!LoadingScreen.isLoadIdle()) {
            Thread.yield();
        }
    }

    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    // A key pressed for one frame
    public static void press(int key) {
        // The game sees the key down for exactly one painted frame.
        canvas.keyPressed(key);
        frame();
        canvas.keyReleased(key);
    }

    public static void hold(int key) {
        // No frame is run here; the caller drives the frames until release.
        canvas.keyPressed(key);
    }

    public static void release(int key) {
        canvas.keyReleased(key);
    }

    public static void hide() {
        canvas.hideNotify();
    }

    // Frames until the screen is reached; false if it is not within max frames
    public static boolean until(int screen, int max) {
        for (int i = 0; i < max && GameScreen.currentScreen != screen; i++) {
            frame();
        }
        return GameScreen.currentScreen == screen;
    }
}

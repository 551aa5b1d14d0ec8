package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.field;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.Test;
import unnamed.Phone;

// The way on after a won or lost stage (DialogScreen.showWin / showLose)
public class ProgressionTest {
    static void set(Object o, String name, Object value) throws Exception {
        // getDeclaredField sees only the object's own class, so fields inherited from a superclass
        // cannot be set this way.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    static Object scene(String name) throws Exception {
        return field(GameScreen.class, name);
    }

    // The title, stages 21-23 activated as GameScreen.storeActivation does (store "gamename_v1" + 1)
    @Before
    public void activated() throws Exception {
        Phone.startToTitle();
        RecordStore store = RecordStore.openRecordStore("gamename_v11", true);
        // A record is added only when the store is empty, so repeated setups keep a single record.
        if (store.getNumRecords() == 0) {
            store.addRecord(new byte[]{1}, 0, 1);
        }
        store.closeRecordStore();
    }

    // Enters a stage as the stage select does and waits for its loading to end
    static void enter(int screen) {
        GameScreen.gotoScreen(screen);
        Phone.frame();
        assertEquals(screen, GameScreen.currentScreen);
        loaded();
    }

    static void loaded() {
        // Loading ends when loadProgress reaches 60. The cap is 100 frames, and one more frame
        // lets the scene start.
        for (int i = 0; i < 100 && GameScreen.loadProgress < 60; i++) {
            Phone.frame();
        }
        Phone.frame();
    }

    // Stage 20 entered and its opening dialogue read
    static void play20() throws Exception {
        enter(20);
        readIntro();
    }

    static void readIntro() throws Exception {
        // Runs until the intro's scripted flag clears, pressing fire every third press.
        for (int i = 0; i < 300 && ((Boolean) field(scene("stageScreen"), "scripted")).booleanValue(); i++) {
            Phone.press(i % 3 == 0 ? -5 : Phone.NONE);
        }
    }

    // Stage 20 won as its own code wins it: the player at the end of the scroll range
    static void win20() throws Exception {
        ((Sprite2) field(scene("stageScreen"), "player")).x = DialogScreen.scrollMax - 20;
    }

    // Stage 21 won at its stage-5 boss: the boss, out of hits, falls below y 300
    static void win21() throws Exception {
        Object stage = scene("stageScreen");
        Method setStage = stage.getClass().getDeclaredMethod("setStage", int.class);
        setStage.setAccessible(true);
        // setStage is private, so it is invoked through reflection to jump straight to sub-stage
        // 5.
        setStage.invoke(stage, new Integer(5));
        Actor boss = ((Actor[]) field(stage, "enemies"))[0];
        boss.health = 0;
        // posY 301 is one past the 300 line below which a boss with no health counts as fallen.
        boss.posY = 301;
    }

    // Stage 22 won at its end scene (mode 2), past frame 40 of the ride away
    static void win22() throws Exception {
        // shooting, mode 2 and frameTick 41 together put the scene one frame past frame 40 of the
        // ride away.
        Object train = scene("trainScreen");
        set(train, "shooting", Boolean.TRUE);
        set(train, "mode", new Integer(2));
        set(train, "frameTick", new Integer(41));
    }

    @Test
    public void eachWinSavesAndLeadsToTheNextStage() throws Exception {
        GameScreen.savedLevel = 0;
        play20();
        win20();
        // Each win raises savedLevel by one: 0, then 1, 2 and 3.
        assertTrue(Phone.until(21, 40));
        assertEquals(1, GameScreen.savedLevel);
        loaded();
        win21();
        assertTrue(Phone.until(22, 40));
        assertEquals(2, GameScreen.savedLevel);
        loaded();
        win22();
        assertTrue(Phone.until(23, 40));
        assertEquals(3, GameScreen.savedLevel);
    }

    @Test
    public void aReplayedWinKeepsTheProgress() throws Exception {
        // savedLevel 4 is already past stage 20, so replaying that win must not lower it.
        GameScreen.savedLevel = 4;
        play20();
        win20();
        assertTrue(Phone.until(21, 40));
        assertEquals(4, GameScreen.savedLevel);
    }

    // Stage 20 lost as its own code loses it: no life left when the health runs out
    static Object lose20() throws Exception {
        Object stage = scene("stageScreen");
        set(stage, "lives", new Integer(0));
        ((Sprite2) field(stage, "player")).health = 0;
        // With lives at 0 and health at 0, gameOver must be set within 30 frames.
        for (int i = 0; i < 30 && !((Boolean) field(stage, "gameOver")).booleanValue(); i++) {
            Phone.frame();
        }
        assertTrue(((Boolean) field(stage, "gameOver")).booleanValue());
        return stage;
    }

    @Test
    public void aLostStageIsPlayedAgainOrLeft() throws Exception {
        GameScreen.savedLevel = 1;
        play20();
        Object lost = lose20();
        Phone.press(-5);                       // the banner takes no key in its first 20 frames
        // The same instance is still current, so that fire was ignored.
        assertEquals(lost, scene("stageScreen"));
        Phone.frames(20);
        Phone.press(-5);                       // 5/fire: the stage is rebuilt and loads again
        assertTrue(lost != scene("stageScreen"));
        assertEquals(20, GameScreen.currentScreen);
        // loadProgress 0 shows that the rebuilt stage loads again from the beginning.
        assertEquals(0, GameScreen.loadProgress);
        readIntro();
        lose20();
        // 21 frames get past the banner's first 20, in which it ignores keys.
        Phone.frames(21);
        Phone.press(-7);                       // right soft: back to the main menu
        assertTrue(Phone.until(2, 3));
        // Losing a stage leaves savedLevel untouched.
        assertEquals(1, GameScreen.savedLevel);
    }
}

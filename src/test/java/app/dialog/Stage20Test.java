package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.field;

import org.junit.Test;
import unnamed.GameCanvas;
import unnamed.Phone;

// Stage 20 "Cửa hướng dẫn" (StageScene update/render) played with keys from a new game's stage select
public class Stage20Test {
    static boolean is(String name) throws Exception {
        return ((Boolean) field(field(GameScreen.class, "stageScreen"), name)).booleanValue();
    }

    static Sprite2 player() throws Exception {
        return (Sprite2) field(field(GameScreen.class, "stageScreen"), "player");
    }

    @Test
    public void tutorialIntroWalkJumpAirGunAndTheEndWinIt() throws Exception {
        Phone.startToTitle();
        Phone.frames(31);
        Phone.press(-5);
        assertTrue(Phone.until(2, 5));
        Phone.frames(2);
        Phone.press(-5);                            // "Câu chuyện", savedLevel 0: the story, then the stage select
        assertTrue(Phone.until(31, 5));
        Phone.frames(12);
        Phone.press(-7);
        assertTrue(Phone.until(32, 5));
        Phone.press(-5);                            // "Cửa hướng dẫn"
        assertTrue(Phone.until(20, 5));
        for (int i = 0; i < 100 && GameScreen.loadProgress < 60; i++) {
            Phone.frame();
        }
        // the intro: pages turned with fire, the monkeys, the gadget card (air gun), then the fade
        boolean card = false;
        boolean fade = false;
        for (int i = 0; i < 400 && is("scripted"); i++) {
            Phone.press(i % 3 == 0 ? -5 : Phone.NONE);
            // The card and the fade each last only a few frames, so the flags record whether they
            // showed at any time.
            card |= DialogScreen.effectActive;
            fade |= DialogScreen.fading;
        }
        assertTrue(card && fade);
        assertFalse(is("scripted"));
        assertEquals(24, player().x);
        // A new game's stage 20 starts with 2 lives.
        assertEquals(2, ((Integer) field(field(GameScreen.class, "stageScreen"), "lives")).intValue());
        // right, a jump (3), up onto the first ledge, the air gun (5) on the monkeys, to the end of the scroll range
        Actor[] monkeys = (Actor[]) field(field(GameScreen.class, "stageScreen"), "enemies");
        int top = 255;
        boolean ledge = false;
        for (int i = 0; i < 600 && !is("stageCleared"); i++) {
            // Key 51 at press 34 is the jump, fire every 16 presses at offset 8 is the air gun,
            // and every other press walks right.
            Phone.press(i == 34 ? 51 : i % 16 == 8 ? -5 : -4);
            top = Math.min(top, player().y);
            // The ledge is reached when x is between 233 and 439 and y is at most 216, well above
            // the ground line at 255.
            ledge |= player().x > 232 && player().x < 440 && player().y <= 216;
        }
        assertTrue(is("stageCleared"));
        assertTrue(top < 200 && ledge);
        int shot = 0;
        for (int i = 0; i < monkeys.length; i++) {
            // State 14 marks a monkey that was hit by the air gun.
            shot += monkeys[i].state == 14 ? 1 : 0;
        }
        assertTrue(shot > 0);
        assertEquals(1, GameScreen.savedLevel);
        // Stage 21 is not activated in this run, so the win leads to the locked screen 5000.
        assertTrue("the win banner leads on to stage 21, locked", Phone.until(5000, 40));
        // savedLevel is cleared in memory, and a restart reads 1 back, which shows the win was
        // stored.
        GameScreen.savedLevel = 0;
        Phone.startToTitle();
        assertEquals("the win was saved", 1, GameScreen.savedLevel);
    }

    static void opensAndGoesBack(String screen) throws Exception {
        // These screen flags are private statics of GameScreen, read by reflection.
        assertTrue(((Boolean) field(GameScreen.class, screen)).booleanValue());
        Phone.frames(12);
        Phone.press(-7);
        Phone.frames(12);
        assertFalse(((Boolean) field(GameScreen.class, screen)).booleanValue());
        assertTrue("back in the pause menu", GameScreen.pauseMenuOpen);
    }

    // Left soft in the stage: the scene stops under the pause menu; continue, sound, help, exit, main menu
    @Test
    public void leftSoftPausesTheStageUnderItsMenu() throws Exception {
        Phone.startToTitle();
        Phone.tutorial();
        Phone.frame();                              // the pause is allowed once the intro is over
        int x = player().x;
        Phone.press(-6);
        Phone.press(-4);
        Phone.press(-4);
        // Two right presses while paused must leave x unchanged.
        assertEquals("paused", x, player().x);
        Phone.press(-5);                            // "Tiếp tục"
        Phone.press(-4);
        Phone.press(-4);
        assertTrue(player().x > x);
        Phone.press(-6);
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-5);                            // "Cài đặt"
        opensAndGoesBack("soundMenuOpen");
        Phone.press(-2);
        Phone.press(-5);                            // "Trợ giúp"
        opensAndGoesBack("settingsOpen");
        Phone.press(-2);
        Phone.press(-5);                            // "Thoát": the game loop ends
        // Exit sets the quit flag, but Phone keeps driving frames, so the test goes on in the
        // pause menu.
        assertTrue(((Boolean) field(GameCanvas.class, "quit")).booleanValue());
        Phone.press(-1);
        Phone.press(-1);
        Phone.press(-1);
        Phone.press(-5);                            // "Về menu chính"
        assertTrue(Phone.until(2, 3));
    }
}

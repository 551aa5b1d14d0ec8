/*
 * Checks the story flow by running the game in this JVM through Phone, one frame per call. Each
 * test starts from restartWith, which stores a progress level and restarts, so the record store
 * decides which prompts appear. The tests then follow the new game and continue prompts, the intro
 * dialogue, and the stage select.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.Test;
import unnamed.Phone;

// "Câu chuyện": the intro dialogue, the continue / new game prompts, the save across a restart, the stage select
public class StoryTest {
    // Saves savedLevel as the scenes do, then restarts the game (the record store stays) to the main menu
    private void restartWith(int level) {
        // The first start makes sure a game exists to save from; the level is then stored.
        Phone.startToTitle();
        GameScreen.savedLevel = level;
        GameScreen.saveGame();
        // Clearing the level before the second start means any value seen later was read back from
        // the record store.
        GameScreen.savedLevel = -1;
        Phone.startToTitle();
        Phone.frames(30);
        Phone.press(53);
        assertTrue(Phone.until(2, 5));
        Phone.frame();
    }

    @Test
    public void newGameIntroPagesOnFireTypesItsTextAndEndsInStageSelect() {
        restartWith(0);
        Phone.press(-5);
        assertTrue(Phone.until(31, 20));
        Vector lines = new Vector();
        // Up to 600 frames, with fire pressed on every third frame (i = 0, 3, 6, ...) and only
        // while text shows. A line is recorded only when it differs from the last one recorded, so
        // a repeated line would push the count past 24.
        for (int i = 0; i < 600 && GameScreen.currentScreen == 31; i++) {
            String line = DialogScreen.dialogText;
            if (line != null && (lines.isEmpty() || !line.equals(lines.lastElement()))) {
                lines.addElement(line);
            }
            Phone.press(line != null && i % 3 == 0 ? -5 : Phone.NONE);
        }
        assertEquals("24 lines, each once, none over the typed text", 24, lines.size());
        assertEquals("the typed text ends in the stage select", 32, GameScreen.currentScreen);
    }

    @Test
    public void rightSoftSkipsTheIntro() {
        restartWith(0);
        Phone.press(-5);
        assertTrue(Phone.until(31, 20));
        Phone.frames(3);
        Phone.press(-7);
        assertTrue(Phone.until(32, 3));
    }

    @Test
    public void saveSurvivesRestartAndContinueOpensStageSelect() {
        restartWith(1);
        assertEquals(1, GameScreen.savedLevel);
        Phone.press(-5);
        Phone.frames(15);
        assertEquals("the continue prompt holds the menu", 2, GameScreen.currentScreen);
        Phone.press(-7);
        assertTrue(Phone.until(32, 20));
    }

    @Test
    public void newGameOverASaveAsksThenErasesIt() {
        restartWith(1);
        Phone.press(-5);
        // Two left soft presses open and then cancel the new game prompt; the save must stay at 1.
        Phone.press(-6);
        Phone.press(-6);
        Phone.frames(15);
        assertEquals("left soft cancels the new game", 1, GameScreen.savedLevel);
        assertEquals(2, GameScreen.currentScreen);
        Phone.press(-5);
        Phone.press(-6);
        Phone.press(-7);
        assertTrue(Phone.until(31, 20));
        assertEquals(0, GameScreen.savedLevel);
        // Cleared again so the next start has to reload the level, which must now be 0.
        GameScreen.savedLevel = -1;
        Phone.startToTitle();
        assertEquals("the erased save stays erased", 0, GameScreen.savedLevel);
    }

    @Test
    public void stageSelectWrapsRefusesLockedEntriesAndGoesBack() {
        restartWith(1);
        Phone.press(-5);
        Phone.press(-7);
        assertTrue(Phone.until(32, 20));
        Phone.press(-2);
        Phone.press(-5);
        Phone.frames(2);
        assertEquals("entry 2 is locked at savedLevel 1", 32, GameScreen.currentScreen);
        Phone.press(-5);
        Phone.press(-7);
        assertTrue(Phone.until(2, 3));
        Phone.press(-5);
        Phone.press(-7);
        assertTrue(Phone.until(32, 20));
        // Up twice and down once from the first entry lands on entry 2, so the wrap works both
        // ways, and fire then opens that stage.
        Phone.press(-1);
        Phone.press(-1);
        Phone.press(-2);
        Phone.press(-5);
        assertTrue("up from the first entry wraps to the last, down wraps back", Phone.until(20, 3));
    }
}

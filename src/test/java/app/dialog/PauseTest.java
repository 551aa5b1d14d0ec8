/*
 * Checks that hideNotify puts a pause screen over the main menu and that only left soft lifts it,
 * without the key also acting as a menu selection.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;
import unnamed.Phone;

// An interruption (hideNotify) pauses the game until left soft
public class PauseTest {
    // Paints a frame; true if the main menu's green shows in it
    private static boolean menuShown() {
        Image image = Image.createImage(128, 160);
        Phone.canvas.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        // Reads only the top-left pixel, which is this green on the menu and not on the pause
        // screen.
        return rgb[0] == 0xFF12EB22;
    }

    @Test
    public void hideNotifyPausesUntilLeftSoftWhichOnlyResumes() {
        Phone.startToTitle();
        Phone.frames(30);
        Phone.press(53);
        assertTrue(Phone.until(2, 5));
        assertTrue(menuShown());
        Phone.hide();
        assertFalse("the pause screen covers the menu", menuShown());
        Phone.press(-5);
        Phone.press(-7);
        assertFalse("other keys leave it paused", menuShown());
        // Left soft resumes; the later fire still opens screen 31, so the cursor did not move
        // while paused.
        Phone.press(-6);
        assertTrue(menuShown());
        Phone.frames(15);
        assertEquals("left soft resumed without selecting", 2, GameScreen.currentScreen);
        Phone.press(-5);
        assertTrue("the menu answers keys again", Phone.until(31, 20));
    }
}

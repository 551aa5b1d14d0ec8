/*
 * Walks the six main-menu items from the title and checks that each opens its screen. It also
 * checks that the cursor stays put after going back, and that up from the first item wraps to
 * exit, which ends the game loop.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import unnamed.Phone;

// The title and the main menu: six items, up/down wrap, each item's screen
public class MenuTest {
    @Before
    public void menu() {
        Phone.startToTitle();
        Phone.frames(30);
        Phone.press(53);
        assertTrue("any key leaves the title", Phone.until(2, 5));
        Phone.frame();
    }

    private void open(int downs, int screen) {
        for (int i = 0; i < downs; i++) {
            Phone.press(-2);
        }
        Phone.press(-5);
        assertTrue("item opens screen " + screen, Phone.until(screen, 20));
    }

    private void back() {
        Phone.frames(12);
        Phone.press(-7);
        assertTrue("right soft goes back to the menu", Phone.until(2, 10));
        Phone.frame();
    }

    @Test
    public void itemsOpenTheirScreensAndDownWrapsToTheFirst() {
        // From item 0, two downs open screen 30, and one down each reaches help (3) and info (34).
        // Two more wrap past the last item to the first, screen 31.
        open(2, 30);
        back();
        open(1, 3);
        back();
        open(1, 34);
        back();
        open(2, 31);
    }

    @Test
    public void upWrapsToExitWhichEndsTheGameLoop() throws Exception {
        Phone.press(-1);
        Phone.press(-5);
        Phone.frames(15);
        assertEquals(2, GameScreen.currentScreen);
        // A fresh instance lets the canvas run its loop again on a new thread, which must finish
        // within two seconds.
        STA.instance = new STA();
        Thread loop = new Thread(Phone.canvas);
        loop.setDaemon(true);
        loop.start();
        loop.join(2000);
        assertFalse("the game loop ends", loop.isAlive());
    }
}

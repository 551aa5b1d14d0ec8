/*
 * Runs the game as a full-screen canvas. run requests a repaint about every 70 ms and runs at most
 * one queued Runnable per frame until requestExit is called. Key events record the latest key
 * codes and a bitmask of held keys; paint hands these to GameScreen once per frame and then clears
 * the keys that were released. The static drawing helpers work only while paint is running,
 * because graphics is set when paint starts and cleared when it ends. Music playback, random
 * numbers and a 77-byte record-store save buffer with packed fields are also kept here as static
 * state.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import app.dialog.GameScreen;
import app.dialog.LoadingScreen;
import app.dialog.STA;

public final class GameCanvas extends FullCanvas implements Runnable
{
   
	private static Font font;

	static
	{
		// Face, style and size are 0, 0 and 8, which in MIDP are the system face, plain style and
		// small size.
		font = Font.getFont(0, 0, 8);
		font.getHeight();
		tasks = new Vector();
	}

  public GameCanvas()
  {
    game = new GameScreen(this);

    // 268435455 marks "no key"
    heldKey = 268435455;
    keyDown = 268435455;
    releasedKey = 268435455;
    pendingKey = 268435455;
    idleTicks = 0;
    pressedMask = 0;
    pressedFlags = 0;
    releasedMask = 0;
    quit = false;
    random = new Random(System.currentTimeMillis());

    // hidden is still false here, so this only sets focused and does not resume anything.
    setFocused(true);

    getWidth();

    getHeight();
  }
  
 
  
  
	public static int heldKey;
	public static int keyDown;
	private static int releasedKey;
	private static int idleTicks;
	private static int pendingKey;
	private static GameScreen game;

	public static int tickCount;

	public static int pressedMask;
	private static int pressedFlags;
	private static int releasedMask;
	private static boolean quit;
	public static Vector tasks;
	private static boolean hidden;
	private static boolean focused;
	private static boolean resetPending;
	public static Graphics graphics;
	private static Sprite sprite;
	private static Image blankImage;
	private static MidiPlayer music;
	public static int volume = 100;
	private static Random random;
	private static byte[] saveData;

	public static void requestExit()
	{
		quit = true;
	}

	/**
	 * Each pass sets its deadline before repainting and running its task, so a slow task shortens
	 * the wait instead of adding to it. An exception from a task ends the loop, and the MIDlet is
	 * destroyed in the same way as after requestExit.
	 */
	public final synchronized void run()
	{
		try
		{
			while (!quit)
			{
				long deadline = System.currentTimeMillis() + 70L;
				repaint();
				
				
				if (tasks.size() > 0)
				{
					// Tasks run in the order they were added, one per frame, on this thread and
					// not on the paint thread.
					Runnable runnable = (Runnable) tasks.elementAt(0);
					tasks.removeElementAt(0);
					runnable.run();
				}
				while (deadline > System.currentTimeMillis()) {
					Thread.yield();
				}
			}
		} catch (Exception ex) {
		}
		STA.instance.notifyDestroyed();
	}

	public final void showNotify() {
	}

	private static void resumeGame() {
		hidden = false;
		if (game != null) GameScreen.resumeMusic();
	}

	private static void setFocused(boolean focus) {
		focused = focus;
		if (hidden) resumeGame();
	}
	/**
	 * While hidden stays true, paint shows the pause screen instead of the game until resumeGame
	 * clears it.
	 */
	public final void hideNotify() {
		hidden = true;
		if (game != null) GameScreen.resetTimers();
	}

	protected final void keyPressed(int key)
	{
		pendingKey = key;
		keyDown = key;
		idleTicks = 0;
		int index;

		GameScreen.handlePauseKey(key);

		if ((index = GameScreen.keyToIndex(key)) >= 0) {
			// keyToIndex gives a bit position; a negative result means the key has no bit, so no
			// mask changes.
			pressedFlags |= 1 << index;
			pressedMask |= 1 << index;
		}
	}
	protected final void keyReleased(int key)
	{
		releasedKey = key;

		GameScreen.reserved();

		int index;
		// Only the release bit is set here. The bit in pressedMask stays until the next game
		// frame, so a key pressed and released between two frames is still seen for one frame.
		if ((index = GameScreen.keyToIndex(key)) >= 0)
			releasedMask |= 1 << index;
	}
	public final void paint(Graphics g)
	{
		graphics = g;

		if(sprite == null)
		{
			blankImage = Image.createImage(10, 10);
			sprite = new Sprite(blankImage);
		}

		// The clip is reset to the full 128x160 screen every frame, so clips left over from
		// earlier drawing do not carry over.
		graphics.setClip(0, 0, 128, 160);
		graphics.setFont(font);

		// On screen 5000 the pause is skipped: setFocused(false) calls resumeGame because hidden
		// is still true. Elsewhere the pause screen stays up until key code -6 arrives, and every
		// other key is thrown away.
		if ( (hidden) && (focused)) {
			if (GameScreen.currentScreen == 5000) {
				setFocused(false);
				resetPending = false;
			} else {
				LoadingScreen.drawPaused();

				if (pendingKey == -6) resumeGame();

				pendingKey = 268435455;
				releasedKey = 268435455;

				keyDown = 268435455;
				return;
			}
		}

		// A negative LoadingScreen.state means loading has finished; until then only the logo is
		// drawn and key presses are dropped.
		if (LoadingScreen.state < 0) {
			game.processTransition();
			// The key pressed since the last frame becomes heldKey for this frame only, because
			// pendingKey is reset to "no key" right after.
			heldKey = pendingKey;
			pendingKey = 268435455;

			for (int i = 0; i < 20; i++) {
				pressedFlags &= (1 << i ^ 0xFFFFFFFF);
			}

			game.paint(graphics);

			idleTicks += 1;
			// keyDown stays set from press to release and is cleared only after the frame that saw
			// the release.
			if (releasedKey != 268435455) {
				releasedKey = 268435455;
				keyDown = 268435455;
			}
			// Only bits 0 to 19 are checked, so keyToIndex results above 19 would never be cleared
			// from the masks.
			for (int i = 0; i < 20; i++) {
				if ((releasedMask >> i & 0x1) > 0) {
					releasedMask &= (1 << i ^ 0xFFFFFFFF);
					pressedMask &= (1 << i ^ 0xFFFFFFFF);
				}
			}
		} else {
			try {
				LoadingScreen.drawLogo();
			} catch(Exception e) {
				System.out.println("Loading Err @ " + LoadingScreen.state);
				e.printStackTrace();
			}
			pendingKey = 268435455;
		}
		// From here until the next paint, the static helpers below have no Graphics to draw on.
		graphics = null;
	}
	
	public static void fillScreen(int color)
	{
		graphics.setColor(color);
		graphics.fillRect(0, 0, 128, 160);
	}
	  /**
	   * Draws only the width x height window of the image whose top-left corner sits at (offsetX,
	   * offsetY) in the image, and places it at (x, y) on screen. Anchor 20 is TOP|LEFT.
	   */
	  public static void drawClippedImage(Image image, int x, int y, int offsetX, int offsetY, int width, int height)
	  {
	    graphics.setClip(x, y, width, height);
	    graphics.drawImage(image, x - offsetX, y - offsetY, 20);
	    graphics.setClip(0, 0, 128, 160);
	  }
	  /**
	   * Sprite positions are always top-left, so the anchor is turned into a top-left corner by
	   * hand. For example, a 20-pixel-wide image with HCENTER at x = 64 is placed at 64 - 10 = 54.
	   */
	  public static void drawImageTransformed(Image image, int x, int y, int anchor, int transform)
	  {
	    int drawX;
	    int drawY;
	    int width;
	    
	    if(transform == 0) {
	    	graphics.drawImage(image, x, y, anchor);
	    	return;
	    }
    
    width = image.getWidth();
    
    int height = image.getHeight();
    
    int i2 = x;
    
    int i3 = y;
    
    // horizontal anchor bits
    switch(anchor & 0xD)
    {
    	case 8: 
    		i2 = x - width;
    		break;
    	case 1:
    		i2 = x - (width >> 1);
    		break;    
    	}	
      
    // vertical anchor bits
    switch(anchor & 0x32)
    {
    	case 32: 
    		i3 = y - height;
    		break;
    	case 2:
    		i3 = y - (height >> 1);
    		break;
    }
    drawX = i2;
    drawY = i3;
    sprite.setImage(image, width, height);
    sprite.setTransform(transform);
    sprite.setPosition(drawX, drawY);
    sprite.paint(graphics);
    // Afterwards the shared sprite is set back to the small blank image and no transform, so the
    // next call starts from a known state.
    sprite.setImage(blankImage, 10, 10);
    sprite.setTransform(0);
	  }
	  
  public static void drawImage(Image image, int x, int y, int transform)
  {
	drawImageTransformed(image, x, y, 20, transform);
  }

  /**
   * At volume 0 this returns before stopMusic, so any track already playing keeps playing. music
   * is only replaced after the new track has started.
   */
  public static void playLooped(MidiPlayer track)
  {
    if(volume == 0)
		{
      return;
		}
    stopMusic();
    if(track == null) {
		return;
	}
    try{
    if(!track.isReady())
		{
  		return;
		}
    track.playLooped();
    music = track;
    }catch(Exception e)
    {
    	
    }
  }

  public static void playOnce(MidiPlayer track, boolean stopOnly)
  {
    if(volume == 0) {
		return;
	}
    stopMusic();
    if(track == null) {
		return;
	}
    try{
    if(!track.isReady())
		{
  		return;
		}
    track.playOnce();
    music = track;
    }catch(Exception e)
    {
    	
    }
  }

  public static void stopMusic()
  {
    if(music != null)
    {
      try {
          music.stop();
        }
      catch(Exception e){}
      music = null;
    }
  }

  /**
   * The result lies in the inclusive range min..max. For example, randomInt(3, 5) takes abs(n) % 3
   * + 3, which gives 3, 4 or 5. The zero check avoids dividing by zero when max is min - 1.
   */
  public static int randomInt(int min, int max)
  {    
	if(max - min + 1 == 0) {
		Debug.log("Warning", "NextInt max - min + 1 == 0");
		return min;
	}
	return Math.abs(random.nextInt()) % (max - min + 1) + min;
  }

  /**
   * Overwrites record 1 with saveData. loadRecord must run first, so that saveData exists and
   * record 1 has been created. Errors are only printed.
   */
  public static void saveRecord()
  {
    System.out.println("RMS ---- SaveFile ");
    RecordStore rs = null;
    try
    {
      rs = RecordStore.openRecordStore("gamename_v1", true);
      if( rs == null) {
    	  return;
      }
      rs.setRecord(1, saveData, 0, saveData.length);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      if(rs != null) {
          try { rs.closeRecordStore(); } catch(Exception ce) { }
      }
    }
    System.out.println("RMS ---- SaveFile END");
  }
  public static void loadRecord()
  {
    System.out.println("RMS ---- LoadData");
    RecordStore rs = null;
    try
    {
      rs = RecordStore.openRecordStore("gamename_v1", true);
      if(rs == null) {
	    return;
      }
      // On the first run a zeroed buffer of 77 bytes ('M' is 77) is stored as record 1. That size
      // is the limit that readBits and writeBits check against.
      if(rs.getNumRecords() == 0)
      {
        System.out.println("RMS ---- LoadData: FirstRun");
        saveData = null;
        saveData = new byte['M'];
        rs.addRecord(saveData, 0, saveData.length);
      }
      else
      {
        saveData = null;
        saveData = rs.getRecord(1);
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      if(rs != null) {
          try { rs.closeRecordStore(); } catch(Exception ce) { }
      }
    }
    System.out.println("RMS ---- LoadData END");
  }

  // position holds the byte count in its low 4 bits and the base index above them;
  // offset selects which slot of that size to use
  public static int readBits(int position, int offset)
  {
    // Example: position (10 << 4) | 2 = 162 with offset 3 reads 2 bytes starting at 10 + 3 * 2 =
    // 16, as bytes 16 and 17 in little-endian order. Bytes past the 77-byte limit are left out.
    int bytesNeeded = position & 0xF;
    int absPosition = (position >> 4) + offset * bytesNeeded;
    if(absPosition >=77) {
		return 0;
	}
    int bits = 0;
    for(int i = 0; (absPosition < 77) && (i < bytesNeeded); absPosition++) {
		bits |= (saveData[absPosition] & 0xFF) << (i++ << 3);
	}
    return bits;
  }

  public static void writeBits(int value, int position, int offset)
  {
    // Uses the same packing as readBits and stores the value low byte first. Value bits beyond
    // bytesNeeded bytes are dropped.
    int bytesNeeded = position & 0xF;
    int absPosition = (position >> 4) + offset * bytesNeeded;
    if(absPosition >= 77) {
		return;
	}
    for(int i = 0; (absPosition < 77) && (i < bytesNeeded); i++, absPosition++) {
		saveData[absPosition] = (byte)(value & 0xFF);
		value >>= 8;
    }
  }

}

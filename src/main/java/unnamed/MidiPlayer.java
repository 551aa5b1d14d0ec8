/*
 * Wraps an MMAPI Player for MIDI resources. stop, playLooped and playOnce only set playMode and
 * start a new thread, and that thread's run does the blocking player calls. run is synchronized,
 * so a stop and a start from different threads never overlap. playerUpdate frees the player's
 * resources after it stops and after a non-looping track ends.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer  implements Runnable, PlayerListener
{
  // 오디오 플레이 컨트롤러 
  public Player player;
  private int playMode;

  public MidiPlayer(String name)
  {
    // Loads "/name.b" from the jar. The first byte is read and thrown away before the rest is
    // passed to the player as MIDI.
    InputStream inputStream = "".getClass().getResourceAsStream("/" + name + ".b");
    try{
        inputStream.read();
        player = Manager.createPlayer(inputStream, "audio/midi");
        player.addPlayerListener(this);
        player.realize();
    } catch(Throwable e) {
        // Any failure, including a missing resource, reaches the caller as the original exception.
        throw rethrow(e);
    }
  }
  public final boolean isReady() {
    if(player != null) {
		return true;
	}
    return false;
  }

  public final void stop()
  {
    try {
      if(player == null) {
		return;
	}
      // A worker is only started when the player state is 300 (PREFETCHED) or 400 (STARTED). The
      // 50 ms sleep gives that worker time to take the lock before the caller goes on.
      playMode = 0;
      int state = player.getState();
      if((state == 300) || (state == 400)) {
        new Thread(this).start();
        Thread.sleep(50);
      }
    } catch (Throwable e) {
        throw rethrow(e);
    }
  }

  public final boolean playLooped()
  {
    playMode = -1;
    new Thread(this).start();
    return true;
  }

  public final boolean playOnce()
  {
    playMode = 1;
    new Thread(this).start();
    return true;
  }

  /**
   * When playMode is 0, the player is stopped and deallocated, and run waits until its state
   * reaches 200 (REALIZED). Otherwise the player is realized and prefetched again, since stop or
   * playerUpdate may have deallocated it. The loop count is 1 for playOnce and -1 (endless) for
   * playLooped, and the volume is taken from GameCanvas.volume.
   */
  public final synchronized void run()
  {
    try {
      if(playMode == 0) {
        player.stop();
        player.deallocate();
        while(player.getState() != 200) {
			;
		}
      }
      else {
        player.realize();
        player.prefetch();
        player.setLoopCount(playMode == 1 ? 1 : -1);
        VolumeControl volume = (VolumeControl)player.getControl("VolumeControl");
        if(volume != null) { volume.setLevel(GameCanvas.volume); }
        player.start();
      }
    } catch (Exception localException) {}
  }

  public final void playerUpdate(Player player, String event, Object eventData)
  {
    if((event == "stopped") || (event == "stoppedAtTime")) {
		player.deallocate();
	}
    // A looping track (playMode -1) keeps its resources when it reaches end of media.
    if((event == "endOfMedia") && ((playMode == 1) || (playMode == 0))) {
        player.deallocate();
	}
  }

  // passes checked exceptions on to the caller without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}

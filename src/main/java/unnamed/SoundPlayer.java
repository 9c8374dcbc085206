package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Every field is static, so all instances share one player set and one worker thread.
 */
public class SoundPlayer implements Runnable, PlayerListener {

  private static Player[] players;
  private static Player current;
  private static int lastIndex;
  private static int loopCount;
  public static boolean enabled;
  public static boolean keepPosition;
  private static Thread thread;
  public static boolean running;
  private static boolean playPending;
  private static boolean stopPending;
  private static boolean startPending;
  private static int requestedIndex;

  private SoundPlayer() {}

  public SoundPlayer(int length) {
    this.players = new Player[length];
    this.lastIndex = -1;
    this.loopCount = -1;
    this.enabled = true;
    this.keepPosition = false;

    // running is set before the thread starts, so its first check sees it true.
    this.running = true;
    thread = new Thread(this);
    thread.setPriority(Thread.MIN_PRIORITY);
    thread.start();

    this.playPending = false;
    this.stopPending = false;
    this.startPending = false;
  }

  public void load(int index, byte[] data) {
    try {
      Player player = null;
      InputStream is = new ByteArrayInputStream(data);
      player = Manager.createPlayer(is, "audio/midi");
      player.realize();
      players[index] = player;
    } catch(Exception e) { }
  }

  /**
   * Requests from play and requestStop are only flags; this thread acts on them, so the Player
   * calls happen here, polled every 10 ms.
   */
  public void run() {
    while(running) {
      if(playPending) {
        if(stopPending) {
          stopPlayback();
          // When a stop and a start are both pending, the start stays pending and runs on the next
          // pass.
          if(!startPending) {
            playPending = false;
          }
          stopPending = false;
        } else if(startPending) {
          current = players[requestedIndex];
          startPlayback();
          playPending = false;
          startPending = false;
        }
      }
      Thread.yield();
      try {
        Thread.sleep(10);
      } catch(InterruptedException e) {}
    }
  }

  public final void shutdown() {
    running = false;
    try {
      thread.join();
    } catch(Exception e) {}
    thread = null;
    // The worker has ended, so the players can be closed and dropped.
    for(int i = 0; i < players.length; i++) {
      if(players[i] != null) {
        players[i].close();
      }
    }
    players = null;
  }

  private void startPlayback() {
    if(current == null) return;
    // An already playing player is left alone.
    if(current.getState() == Player.STARTED) return;

    try {
      current.prefetch();
      // With keepPosition set (a resume), the listener is still attached from the earlier start,
      // so it is not added twice.
      if(!keepPosition) {
        current.addPlayerListener(this);
      }
      keepPosition = false;
      // MicroEmulator's player closes at the end of its own loops, after which it cannot start
      // again, so it is handed the count that was asked for.
      current.setLoopCount(loopCount);
      current.start();
    }
    catch(Exception e) {
      current = null;
    }
  }

  // Public
  public void play(int index, int loops) {
    if(!enabled) return;
    if(players[index] == null) return;
    // A request for the player that is already playing is ignored; it does not restart or change
    // loops.
    if(players[index] == current) {
      if(current.getState() == Player.STARTED) {
        return;
      }
    }

    // A different player ends the current one for good, even one stopped to resume later.
    if(players[index] != current) {
      stopPending = true;
      keepPosition = false;
    }

    // loops -1 repeats forever; otherwise playerUpdate replays until the count reaches zero.
    loopCount = loops;
    playPending = true;
    startPending = true;
    requestedIndex = index;
  }

  public void requestStop(boolean keepPos) {
    keepPosition = keepPos;
    playPending = true;
    stopPending = true;
  }

  public void stopPlayback() {
    if(current == null) return;
    try {
      // A paused resume (keepPosition) only stops; it keeps the media time, the listener and the
      // player.
      if(current.getState() == Player.STARTED) {
        if(!keepPosition) {
          current.removePlayerListener(this);
        }
        current.stop();
        if(!keepPosition) {
          current.setMediaTime(0);
        }
      }
    } catch (Exception e) {}
    // A start that is pending keeps the loop count that play asked for.
    if(!keepPosition && !startPending) {
      loopCount = 1;
    }
    if(!keepPosition) {
      if (current.getState() == Player.PREFETCHED) {
        current.deallocate();
      }
      current = null;
    }
  }

  /**
   * Called by the media system at the end of a track; it only sets flags so the worker thread
   * restarts the track.
   */
  public void playerUpdate(Player player, String event, Object eventData) {
    if(event.equals(PlayerListener.END_OF_MEDIA)) {
      if(loopCount == -1 || --loopCount > 0) {
        playPending = true;
        startPending = true;
      }
    }
  }
}

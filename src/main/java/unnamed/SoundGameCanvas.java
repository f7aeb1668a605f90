/*
 * Full-screen GameCanvas base that keeps the screen size and double-buffer flag in statics, offers
 * two clip-then-draw image helpers, and plays up to three MIDI tracks through a static Player
 * array. loadSounds fills the array and must run before playSound can start anything; playSound
 * and stopSound share currentTrack, so at most one track counts as current.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public abstract class SoundGameCanvas extends GameCanvas implements PlayerListener {
  public static boolean doubleBuffered;

  public static int screenWidth;
  public static int screenHeight;
  
  private static Player[] players = new Player[3];
  private static int currentTrack;
  
  public SoundGameCanvas() {
    // false keeps key events delivered to the canvas's key handlers as well as to getKeyStates.
    super(false);
    this.setFullScreenMode(true);

    doubleBuffered = isDoubleBuffered();
    
    screenWidth = getWidth();
    screenHeight = getHeight();

    currentTrack = -1;
  }

  public final void updateScreenSize() {
    screenWidth = getWidth();
    screenHeight = getHeight();
  }

  /**
   * Shows the region of image starting at (sourceX, sourceY) at (destX, destY): the clip is the
   * destination rectangle and the image is shifted by the source offset, so a frame at (38, 0)
   * drawn at (10, 20) places the image at (-28, 20). Anchor 0 means TOP | LEFT in MIDP.
   */
  public static void drawImageClipped(Graphics graphics, Image image, int sourceX, int sourceY, int clipWidth, int clipHeight, int destX, int destY) {
    if (image != null) {
      graphics.setClip(destX, destY, clipWidth, clipHeight);   
      graphics.drawImage(image, destX - sourceX, destY - sourceY, 0);
    }
  }
  
  public static void drawImage(Graphics graphics, Image image, int clipX, int clipY, int clipWidth, int clipHeight, int destX, int destY) {
    if (image != null) {
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  
      //draw image at specified position with TOP|LEFT anchor
      graphics.drawImage(image, destX, destY, Graphics.TOP | Graphics.LEFT);
    }
  }
  
  public synchronized void playerUpdate(Player player, String event, Object eventData) {
  }

  private Player loadMidi(String filename, String extension, String contentType) {
    Player player = null;
    InputStream is = null;
    
    try {
      is = this.getClass().getResourceAsStream("/x/g/" + filename + extension);
      if (extension.equals(".mid")) {
        player = Manager.createPlayer(is, contentType);
        player.addPlayerListener(this);
        player.prefetch();
        player.realize();
      }
    } catch (Exception e) {
      System.out.println(e + " " + filename + extension);
      
      if (player != null) {
        player.close();
        player = null;
      }
      if (is != null) {
        try {
          is.close();
        } catch (Exception x) {
        }
      }
    }
    
    return player;
  }
  
  public static void playSound(int code, int loop) {
    if (code < 0 || code > 2) {
      return;
    }
    
    try {
      // A track still in STARTED state is never interrupted; the new request is dropped, not
      // queued.
      if (currentTrack >= 0 && currentTrack <= 2 && players[currentTrack] != null && players[currentTrack].getState() == Player.STARTED) {
        return;
      }
      
      // Stopping sets currentTrack to -1 before the new track starts; loop goes to setLoopCount,
      // so 1 plays once and -1 repeats.
      stopSound(currentTrack);
  
      synchronized (players) {
        if (players[code] != null) {
          players[code].setLoopCount(loop);
          players[code].start();
          currentTrack = code;
        }
      }
    } catch (MediaException e) {
    }
  }
  
  private static void stopSound(int code) {
    if (code < 0 || code > 2) {
      return;
    }
    
    try {
      synchronized (players) {
        if (players[code] != null) {
          players[code].stop();
          currentTrack = -1;
        }
      }
    } catch (Exception e) {
    }
  }
  
  public final void loadSounds() {
    for (int i = 0; i <= 2; i++) {
      try {
        if (players[i] == null) {
          players[i] = loadMidi("sonido" + (i + 1), ".mid", "audio/midi");
        }
      } catch (Exception e) {
        System.out.println(e);
      }
    } 
    
    for (int i = 1; i <= 2; i++) {
      try {
        if (players[i] == null) {
          // Slots 1 and 2 left empty after loading sonido1 to sonido3 share slot 0's Player, so
          // their codes play the first track; if slot 0 also failed they stay null and playSound
          // starts nothing for them.
          players[i] = players[0];
        }
      } catch (Exception e) {
        System.out.println(e);
      }
    }
  }
}

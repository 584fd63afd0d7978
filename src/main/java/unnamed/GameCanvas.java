/*
 * Drives the game screen through one integer state: splash and loading (-2, -1, -3), menu (0),
 * race (1) and quit (2). The thread built by start runs the midlet. tick, paint and quit are
 * synchronized on the canvas, so a state change never happens halfway through a paint. tick
 * advances loading, forwards menu or race updates to Utils and requests a repaint, and paint draws
 * according to the same state. Key events are folded into a three-bit mask by updateKeys and are
 * also passed to the menu or race handler.
 */
package unnamed;

import com.carbello.superbuggies.SuperBuggies;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas {
  
  public SuperBuggies game;
  public Thread thread;
  /**
   * keyMask holds the bits set by setKeyBit; prevKeyMask is copied from it at the end of each
   * tick, so a difference between them during a tick means a key changed since the previous tick.
   */
  public int keyMask = 0, prevKeyMask = 0;
  public int pendingKeys = 0;
  /**
   * Starts at -2; the first tick moves it to -1, and only paint moves it on from the splash to the
   * menu.
   */
  public int state = -2;
  public boolean repaintNeeded;
  public boolean paused = false, visible = true;
  public int userId;
  public String nick;
  public String email;
  
  public GameCanvas(SuperBuggies midlet) {
    game = midlet;
    Utils.canvas = this;
    Utils.midlet = midlet;

    Setup.init();
    
    userId = Utils.readRecordInt("userid");
    
    // A stored value of -1 is treated as no user and replaced by 0.
    if (userId == -1) {
      userId = 0;
    }
    
    nick = Utils.readRecordString("nick");
    email = Utils.readRecordString("email");
    
    if (nick == "") {
      nick = "Mr.X";
    }
    
    // Bindings are left, right and brake. 9999 selects the default key set in updateKeys.
    Utils.keyBindings = new int[3];
    
    for (int i = 0; i < Utils.keyBindings.length; i++) {
      Utils.keyBindings[i] = Utils.readKeyBinding(i);
    }
    
    int soundRec = Utils.readRecordInt("sound");
    
    // A missing sound record (-1) turns sound on; otherwise any nonzero stored value turns it on.
    if (soundRec == -1) {
      Utils.soundOn = true;
    } else {
      Utils.soundOn = (soundRec != 0);
    }
  }
  
  public synchronized void start() {
    thread = new Thread(game);
    thread.start();
  }
  
  public void setPaused(boolean paused) {
    if (paused != this.paused) {
      // Resuming is always allowed, but a pause request is ignored while Utils.playerFinished is
      // true.
      if (!paused || !Utils.playerFinished) { 
        this.paused = paused;
        
        if (paused) {
          Utils.stopAllSounds();
        } else {
          // On resume, the effect replayed depends on whether the menu (0) or the race (1) was
          // showing.
          if (state == 0) {
            Utils.playEffect((byte) 0);
          } else if (state == 1) {
            Utils.playEffect((byte) 4);
          }
        }
      }
    }
  }
  
  public synchronized void quit() {
    // The loop is stopped and queued paints are flushed before race images or menu data are
    // released.
    game.stopLoop();
    serviceRepaints();
    thread = null;
    
    if (state == 1) {
      Utils.finishRace();
      Utils.clearImages();
    }
    
    if (state == 0) {
      Utils.releaseMenu();
    }
    
    game.notifyDestroyed();
    
    // State 2 is set last, and tick stops requesting repaints once it sees it.
    state = 2;
  }
  
  public void hideNotify() {
    visible = false;
    setPaused(true);
  }
  
  public void showNotify() {
    visible = true;
  }
  
  public synchronized void paint(Graphics g) {
    if (state == -1 || state == -2 || state == -3) {
      // Each splash step stays up for 3000 ms. splashStart begins at 1, so step 0 shows once the
      // clock passes 3001 ms; a value of 0 stops the timed branch.
      if (splashStart != 0 && Utils.currentTimeMs() - splashStart > 3000) {
        Image image = null;
        String str = null;
        int x = -1;
        int y = -1;
        
        switch (splashStep) {
          case 0:
            str = "ifone";
            x = 12;
            y = 40;
            break;
            
          case 1:
            str = "carbello";
            x = 21;
            y = 54;
            background = 0x000000;
            break;
            
          case 2:
            str = "superbuggies";
            x = 11;
            y = 66;
            break;
            
          // After the three splash steps the menu is entered on the next timed paint, chosen by
          // time alone.
          default:
            state = 0;
            Utils.enterMenu();
            
            if (nick == "") {
              Utils.showNameInput(false);
            } else {
              Utils.showMainMenu();
            }
            
            break;
        }
        
        if (str != null) {
          image = Utils.loadImage(str);
        }
        
        g.setColor(background);
        g.fillRect(0, 0, 176, 208);
        
        if (image != null) {
          g.drawImage(image, x, y, 0);
          image = null;
        } else if (str != null) {
          g.setFont(Font.getFont(Font.FACE_SYSTEM,
              Font.STYLE_BOLD, Font.SIZE_LARGE));
          // ~background inverts the RGB bits, so the text contrasts with the background: 0x000000
          // gives 0xFFFFFF in the low 24 bits, white on black.
          g.setColor(~background);
          g.drawString(str.toUpperCase(), 88, 94, Graphics.TOP | Graphics.HCENTER);
        }
        
        // The default step draws no image; it sets splashStart to 0, which ends the timed branch.
        if (splashStep < 3) {
          splashStart = Utils.currentTimeMs();
          splashStep++;
        } else {
          splashStart = 0;
        }
        
        int height = Utils.smallFont.getHeight();
        // The Loading label sits one pixel above the bottom of the 208-pixel screen, on a strip
        // cleared in the background colour.
        int y2 = 208 - height - 1;
        
        g.setColor(background);
        g.fillRect(0, y2, 176, height);
        g.setFont(Utils.smallFont);
        g.setColor(~background);
        g.drawString("Loading", 88, y2, Graphics.TOP | Graphics.HCENTER);
      }
    } else if (state == 0) {
      // Menu
      Utils.paintMenuScreen(g);
    } else if (state == 1) {
      Utils.paint(g);
    }
    
    repaintNeeded = false;
  }
  
  public static long splashStart = 1;
  public static byte splashStep = 0;
  public static int background = 0xFFFFFF;
  
  public synchronized void tick() {
    if (state == -2) {
      state = -1;
    } else if (state == -1) {
      // Loading advances one step per tick until advanceLoadStep reports completion; sounds then
      // load once, and state -3 keeps the splash running with no further load steps.
      if (Utils.advanceLoadStep()) {
        Utils.loadSounds();
        state = -3;
      }
      
      game.setDelay(3);
    } else if (state == 0) {
      Utils.noopSound();
      Utils.tick();
    } else if (state == 1) {
      Utils.noopSound();
      
      for (int i = 0; i < 0; i++) {
        Utils.updateRace(false);
      }
      
      if (repaintNeeded) {}
      
      Utils.updateRace(true);
    }
    
    prevKeyMask = keyMask;
    
    if (repaintNeeded) {}
    
    if (state != 2) {
      repaintNeeded = true;
      repaint();
    }
  }
  
  public void keyPressed(int keyCode) {
    updateKeys(keyCode, true);
    
    // The key mask is updated first, so the menu and race handlers see the new mask along with the
    // raw key code.
    if (state == 0) {
      Utils.handleKeyEvent(keyCode);
    } else if (state == 1) {
      Utils.handleKey(keyCode);
    }
  }
  
  public void keyReleased(int keyCode) {
    updateKeys(keyCode, false);
  }
  
  public void updateKeys(int keyCode, boolean press) {
    boolean left = false, right = false, brake = false;
    
    // With the default marker, each action accepts two number keys and two negative device codes;
    // otherwise only the one stored code matches.
    if (Utils.keyBindings[0] == 9999) {
      left = (keyCode == Canvas.KEY_NUM4 || keyCode == -3 ||
        keyCode == Canvas.KEY_NUM7 || keyCode == -6);
    } else {
      left = (keyCode == Utils.keyBindings[0]);
    }
    
    if (Utils.keyBindings[1] == 9999) {
      right = (keyCode == Canvas.KEY_NUM6  || keyCode == -4 ||
        keyCode == Canvas.KEY_NUM9 || keyCode == -7);
    } else {
      right = (keyCode == Utils.keyBindings[1]);
    }
    
    if (Utils.keyBindings[2] == 9999) {
      brake = (keyCode == Canvas.KEY_NUM5 || keyCode == -2 ||
        keyCode == Canvas.KEY_NUM8 || keyCode == -5);
    } else {
      brake = (keyCode == Utils.keyBindings[2]);
    }
    
    // A key code that matches several actions sets or clears each of their bits; for example,
    // pressing KEY_NUM4 with default bindings turns keyMask 0 into 1.
    if (left) setKeyBit(0, press);
    if (right) setKeyBit(1, press);
    if (brake) setKeyBit(2, press);
  }
  
  /**
   * Bit 0 is left, 1 right, 2 brake.
   */
  public void setKeyBit(int key, boolean press) {
    if (press) {
      keyMask |= 1 << key;
    } else {
      // Only this bit is cleared, so other held keys stay set; for example, mask 3 with right
      // released becomes 1.
      keyMask &= ~(1 << key);
    }
  }
  
}

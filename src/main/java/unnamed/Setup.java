package unnamed;

import javax.microedition.lcdui.Display;

/**
 * Shows the game canvas; GameCanvas sets Utils.canvas and Utils.midlet just before.
 */
public class Setup {

  public static void init() {
    Display.getDisplay(Utils.midlet).setCurrent(Utils.canvas);
  }
}

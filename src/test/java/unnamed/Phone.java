package unnamed;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

/**
 * Starts the game in MicroEmulator's headless phone, as a user's phone would, then drives its
 * ticks from the test so that runs repeat: the MIDlet's own timer loop is stopped once the main
 * menu is up.
 */
public final class Phone {

  public static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5;
  public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

  private Phone() {
  }

  /**
   * Boots the game, waits for the main menu and takes over its ticks.
   */
  public static void start(String... extra) throws Exception {
    String[] args = new String[extra.length + 3];
    System.arraycopy(extra, 0, args, 0, extra.length);
    args[extra.length] = "--appclassloader";
    args[extra.length + 1] = "system";
    args[extra.length + 2] = "com.carbello.superbuggies.SuperBuggies";
    org.microemu.app.Headless.main(args);
    waitForMenu(Utils.class);
    Thread loop = Utils.canvas.thread;
    Utils.midlet.stopLoop();
    loop.join();
    idle();
  }

  /**
   * Boots with the records kept in files under a fresh home, where restart() finds them again.
   */
  public static void startKeepingRecords() throws Exception {
    System.setProperty("user.home", Files.createTempDirectory("phone").toString());
    start("--rms", "file");
  }

  /**
   * Starts the game again on the same records, in a class loader of its own as a new run of the
   * phone would, waits for its main menu and returns its Utils class.
   */
  public static Class restart() throws Exception {
    Class[] parts = {Utils.class, org.microemu.app.Headless.class, org.microemu.EmulatorContext.class,
        javax.microedition.midlet.MIDlet.class, org.microemu.cldc.ClosedConnection.class,
        org.objectweb.asm.ClassVisitor.class};
    URL[] urls = new URL[parts.length];

    for (int i = 0; i < parts.length; i++) {
      urls[i] = parts[i].getProtectionDomain().getCodeSource().getLocation();
    }

    ClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
    loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null,
        (Object) new String[] {"--rms", "file", "--appclassloader", "system",
            "com.carbello.superbuggies.SuperBuggies"});
    Class utils = loader.loadClass("unnamed.Utils");
    waitForMenu(utils);
    return utils;
  }

  private static void waitForMenu(Class utils) throws Exception {
    long end = System.currentTimeMillis() + 30000;

    while (get(utils, "canvas") == null || !get(get(utils, "canvas"), "state").equals(0)
        || !get(utils, "menuState").equals(-1)) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("the game did not reach its main menu");
      }

      Thread.sleep(50);
    }
  }

  /**
   * A public field of an object, or a static one of a class.
   */
  public static Object get(Object from, String name) throws Exception {
    Class c = from instanceof Class ? (Class) from : from.getClass();
    Field f = c.getField(name);
    return f.get(from instanceof Class ? null : from);
  }

  public static void tick(int n) {
    for (int i = 0; i < n; i++) {
      Utils.canvas.tick();
      Utils.canvas.serviceRepaints();
    }
  }

  /**
   * Ticks until the condition holds, at most 2000 ticks.
   */
  public static void tickUntil(java.util.function.BooleanSupplier condition) {
    for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
      tick(1);
    }

    if (!condition.getAsBoolean()) {
      throw new AssertionError("waited 2000 ticks");
    }
  }

  /**
   * Ticks until the menu takes input again: every widget arrived or gone, no action pending.
   */
  public static void idle() {
    for (int i = 0; i < 400; i++) {
      tick(1);

      if (Utils.canvas.state == 0 && Utils.widgetCount == 0 && Utils.pendingWidgets == 0
          && Utils.pendingAction == 0) {
        tick(1);
        return;
      }
    }

    throw new AssertionError("the menu never settled");
  }

  public static void press(int key) {
    Utils.canvas.keyPressed(key);
    Utils.canvas.keyReleased(key);
  }

  /**
   * Presses each key in turn, letting the menu settle after each.
   */
  public static void keys(int... keys) {
    for (int i = 0; i < keys.length; i++) {
      press(keys[i]);
      idle();
    }
  }

  /**
   * Moves the selection to the item with this text and fires it.
   */
  public static void choose(String item) {
    for (int i = 0; i < 10 && !item.equals(focused()); i++) {
      keys(DOWN);
    }

    if (!item.equals(focused())) {
      throw new AssertionError("no item " + item + " on " + texts());
    }

    keys(FIRE);
  }

  /**
   * On a name entry (Erase, Done): erases the text, taps the keys and takes the name with Done.
   */
  public static void enterName(int... taps) {
    keys(UP);

    while (Utils.textInput.length() > 0) {
      keys(FIRE);
    }

    for (int i = 0; i < taps.length; i++) {
      press(taps[i]);
    }

    keys(DOWN, FIRE);
  }

  /**
   * From the style list: Race, then the countdown until the start.
   */
  public static void race() {
    press(FIRE);
    tickUntil(() -> Utils.canvas.state == 1 && Utils.raceStarted);
  }

  /**
   * Back to the main menu with the left soft key (Back, Cancel, Main Menu).
   */
  public static void mainMenu() {
    for (int i = 0; i < 6 && Utils.menuState != -1; i++) {
      keys(SOFT_LEFT);
    }
  }

  public static String focused() {
    return Utils.focusedWidget == null ? null : Utils.focusedWidget.text;
  }

  /**
   * The texts on the screen, in widget order.
   */
  public static String texts() {
    StringBuffer b = new StringBuffer();

    for (int i = 0; Utils.widgets != null && i < Utils.widgets.length; i++) {
      Widget w = Utils.widgets[i];

      if (w != null && w.text != null && w.selectable) {
        b.append(w.text).append('|');
      }
    }

    return b.toString();
  }

  public static boolean hasRecord(String name) {
    String[] names = RecordStore.listRecordStores();

    for (int i = 0; names != null && i < names.length; i++) {
      if (names[i].equals(name)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Drives the player's buggy for up to n ticks as a player would: holds the default left,
   * right and brake keys (4, 6, 5) to follow the road 48 pixels ahead,
   * backing up when a wall stops it. Stops when the race is over.
   */
  public static void drive(int n) {
    int stuck = 0;

    for (int i = 0; i < n && Utils.canvas.state == 1 && !Utils.raceEnded; i++) {
      Buggy b = Utils.buggies[0];
      short[] t = Utils.trackData;
      int aim = (b.progress + 48 + Utils.lapLength * 4) % Utils.lapLength;
      int k = 0;

      while (t[k + 5] < aim) {
        k += 3;
      }

      int dx = t[k + 3] - (b.x >> 5);
      int dy = t[k + 4] - (b.y >> 5);
      int cx = Utils.circleVertices[b.heading * 2];
      int cy = Utils.circleVertices[b.heading * 2 + 1];
      int cross = cx * dy - cy * dx;
      hold(52, cross < -1500);
      hold(54, cross > 1500);
      // stopped by a wall: back up a little
      stuck = b.speed < 8 && stuck >= 0 ? stuck + 1 : stuck < 0 ? stuck + 1 : 0;
      stuck = stuck > 6 ? -12 : stuck;
      hold(53, stuck < 0 || (cx * dx + cy * dy < Utils.abs(cross) && b.speed > 64));
      tick(1);
    }

    hold(52, false);
    hold(54, false);
    hold(53, false);
  }

  public static void hold(int key, boolean down) {
    if (down) {
      Utils.canvas.keyPressed(key);
    } else {
      Utils.canvas.keyReleased(key);
    }
  }
}

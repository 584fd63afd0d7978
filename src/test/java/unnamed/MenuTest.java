/*
 * Drives the main menu and its screens through Phone key by key, then checks the shown texts, menu
 * states, settings and records. The tests share one game, booted once with file records under a
 * fresh home, and run in name order. The sound, nickname and key changes made by d, e and f are
 * what g reads back after a restart. After each test the left soft key is pressed until menu state
 * -1, so every test starts on the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menu screens, reached by keys from the main menu. The restart and exit tests come last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

  @BeforeClass
  public static void boot() throws Exception {
    Phone.startKeepingRecords();
  }

  @After
  public void backToMainMenu() {
    Phone.mainMenu();
  }

  /**
   * Phone.texts() puts a bar after each selectable widget text, so adding the bar matches a whole
   * widget text or its ending, not a prefix; the message shows the whole screen.
   */
  private static void assertShows(String... texts) {
    for (int i = 0; i < texts.length; i++) {
      assertTrue(texts[i] + " in " + Phone.texts(), Phone.texts().contains(texts[i] + "|"));
    }
  }

  @Test
  public void a_playOpensTheModeMenuAndBackReturns() {
    Phone.keys(Phone.UP);
    assertEquals("up from the first item wraps to the last", "Credits", Phone.focused());
    Phone.keys(Phone.DOWN);
    Phone.choose("Play");
    assertShows("Select Game Mode", "Single Race", "Challenges", "Back");
    Phone.keys(Phone.SOFT_LEFT);
    assertEquals(-1, Utils.menuState);
    assertShows("Play", "Best Times", "Instructions", "Options", "Credits", "Exit");
  }

  @Test
  public void b_creditsHaveTwoPages() {
    Phone.choose("Credits");
    assertShows("Credits", "Alex Example", "(c) 2003 Example Games Ltd.", "Back", "Next");
    Phone.keys(Phone.SOFT_RIGHT);
    assertShows("Jordan Demo");
    assertFalse(Phone.texts().contains("Alex Example"));
    assertFalse(Phone.texts().contains("Next"));
    Phone.keys(Phone.SOFT_LEFT);
    assertShows("Alex Example");
    Phone.keys(Phone.SOFT_LEFT);
    assertEquals(-1, Utils.menuState);
  }

  @Test
  public void c_instructionsHaveThreePagesNamingTheKeys() {
    Phone.choose("Instructions");
    assertShows("Controls", "Left - Turn Left", "Right - Turn Right", "Down - Brake", "Main Menu",
        "Next");
    Phone.keys(Phone.FIRE);
    assertShows("How to play", "Choose a buggy style", "Next");
    Phone.keys(Phone.FIRE);
    assertShows("Watch out for", "Main Menu");
    assertFalse(Phone.texts().contains("Next"));
    // On the last page the left soft key is Main Menu and leaves in one press, where the credits
    // needed two.
    Phone.keys(Phone.SOFT_LEFT);
    assertEquals(-1, Utils.menuState);
  }

  @Test
  public void d_soundTogglesAndIsKept() {
    Phone.choose("Options");
    assertEquals("Sound:On", Phone.focused());
    // The record is written at once, and nothing resets it afterwards, so g still finds sound off
    // after the restart.
    Phone.keys(Phone.FIRE);
    assertEquals("Sound:Off", Phone.focused());
    assertFalse(Utils.soundOn);
    assertEquals(0, Utils.readRecordInt("sound"));
  }

  @Test
  public void e_nicknameEntryTakesMultiTapLetters() {
    Phone.choose("Options");
    Phone.choose("Change Nickname");
    assertShows("Change Nickname  ", "Mr.X", "Erase", "Done", "Cancel");
    // Up focuses Erase; four erases empty Mr.X, and Done on the empty text leaves the entry open.
    Phone.keys(Phone.UP);
    for (int i = 0; i < 4; i++) {
      Phone.keys(Phone.FIRE);
    }
    Phone.keys(Phone.DOWN, Phone.FIRE);
    assertEquals("an empty name is not taken", -13, Utils.menuState);

    // Repeated taps of one key cycle its letters: 2,2 gives b, 6,6,6 gives o, 9,9 gives x, then
    // single taps of 4, 5, 7, 8 and 9 give g, j, p, t and w, eight letters.
    int[] taps = {50, 50, 54, 54, 54, 57, 57, 52, 53, 55, 56, 57};
    for (int i = 0; i < taps.length; i++) {
      Phone.press(taps[i]);
    }
    assertEquals("second taps within a second cycle, eight letters at most", "boxgjptw",
        Utils.textInput);
    // Five erases cut the 8 letters to box; Done stores it, and it comes back with a capital first
    // letter.
    Phone.keys(Phone.UP, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
    Phone.keys(Phone.DOWN, Phone.FIRE);
    assertEquals(-5, Utils.menuState);
    assertEquals("Box", Utils.canvas.nick);
    assertEquals("Box", Utils.readRecordString("nick"));
  }

  @Test
  public void f_controlsRebindRefusingReservedKeys() {
    Phone.choose("Options");
    Phone.choose("Controls");
    assertShows("Custom Controls", "Turn Left", "Turn Right", "Brake", "Reset to Default", "Left",
        "Right", "Down");
    Phone.keys(Phone.FIRE);
    // 42 and 35 are the MIDP codes of * and #; after these three keys the binding still holds its
    // earlier 9999.
    Phone.keys(42, 35, Phone.SOFT_LEFT);
    assertEquals("* # and soft keys are refused", 9999, Utils.keyBindings[0]);
    Phone.keys(55);
    assertShows("Key 7");
    assertEquals("55", Utils.readRecordString("keyconfig0"));
    Phone.hold(55, true);
    assertEquals("7 now turns left", 1, Utils.canvas.keyMask);
    Phone.hold(55, false);
    Phone.hold(52, true);
    assertEquals("4 no longer does", 0, Utils.canvas.keyMask);
    Phone.hold(52, false);

    // After the reset, Brake, the third row, is bound to key 0 (code 48), which g finds in
    // keyBindings[2].
    Phone.choose("Reset to Default");
    assertEquals(9999, Utils.keyBindings[0]);
    assertShows("Left");
    Phone.choose("Brake");
    Phone.keys(48);
    assertShows("Key 0");
    Phone.mainMenu();
    Phone.choose("Instructions");
    assertShows("Left - Turn Left", "Key 0 - Brake");
  }

  @Test
  public void g_soundNicknameAndKeysAreInForceAfterARestart() throws Exception {
    // The restarted run has its own class loader, so its Utils statics hold only what the records
    // give back; they are read by reflection because that Utils is not the class this test links
    // to.
    Class utils = Phone.restart();
    assertEquals(Boolean.FALSE, Phone.get(utils, "soundOn"));
    assertEquals("Box", Phone.get(Phone.get(utils, "canvas"), "nick"));
    int[] keys = (int[]) Phone.get(utils, "keyBindings");
    assertEquals(9999, keys[0]);
    assertEquals(48, keys[2]);
  }

  @Test
  public void h_aWidgetDismissedOnItsWayInStillLetsInputResume() {
    // One tick of entrance, then a second dismiss on a widget already dismissed; idle() throws
    // unless both counts reach 0.
    Widget w = Utils.addWidget(17, -300, 10, 0, 10, 3);
    w.setText("Passing", Utils.headerFont);
    Phone.tick(1);
    w.dismiss();
    w.dismiss();
    Phone.idle();
    assertEquals(0, Utils.widgetCount);
    assertEquals(0, Utils.pendingWidgets);
    assertFalse(Phone.texts().contains("Passing"));
  }

  @Test
  public void z_exitEndsTheGame() {
    // keys() would call idle(), which throws once the canvas leaves state 0, as it does on the way
    // to state 2.
    Phone.press(Phone.SOFT_LEFT);
    Phone.tickUntil(() -> Utils.canvas.state == 2);
    assertNotSame(Utils.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
  }
}

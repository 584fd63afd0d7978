/*
 * Tests run in name order and share saved records, so each builds on the last: races a and b add
 * Amy and Bob to the Sandpit lists, c reads those lists back, and d and e record and replay the
 * challenges Cy and Di. Test f restarts and checks that these entries were kept. Tests g to i
 * drive Track and the bit writer directly and rely only on what a to f leave on tracks 1 and 3.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Times kept after races, the Best Times lists, and challenges recorded and raced again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BestTimesTest {

  /**
   * Runs once before the first test, so records written by one test are still there for the next.
   */
  @BeforeClass
  public static void boot() throws Exception {
    Phone.startKeepingRecords();
  }

  /**
   * Phone.texts() joins the texts on screen with "|", so a pattern such as "Sandpit|" checks both
   * the text and its order against its neighbours.
   */
  private static void assertShows(String texts) {
    assertTrue(texts + " in " + Phone.texts(), Phone.texts().contains(texts));
  }

  /**
   * Drives to the finish and presses a key on the result screen.
   */
  private static void finish() {
    // 6000 ticks must be enough to reach the finish; raceEnded proves it did before key code 49
    // leaves the result screen.
    Phone.drive(6000);
    assertTrue(Utils.raceEnded);
    Phone.press(49);
    Phone.idle();
  }

  @Test
  public void a_aTimeAmongTheFiveIsKeptUnderTheTypedName() {
    Phone.choose("Play");
    Phone.choose("Single Race");
    Phone.keys(Phone.FIRE);
    Phone.race();
    finish();
    assertEquals(0, Utils.rank);
    assertShows("Enter your Name|Mr.X|");
    Phone.enterName(50, 54, 57, 57, 57);
    assertShows("Sandpit|");
    assertShows("1. Amy|" + Utils.formatTime(Utils.score, ":") + "|2.Louis|");
    // The new entry's row has tag 100 plus its rank: rank 0 here gives 100, and rank 1 in the next
    // test gives 101.
    assertEquals(54015, Utils.findWidgetByTag(100).color);
    Phone.keys(Phone.SOFT_RIGHT);
    assertShows("Race Finished|Retry|Change track|Main Menu|");
  }

  @Test
  public void b_aSlowerRaceIsListedSecond() {
    // Static state survives between tests, so this is still Amy's time from the first race.
    int first = Utils.score;
    Phone.race();
    // The 60 idle ticks make this run slower than Amy's, which puts it at rank 1 below her.
    Phone.tick(60);
    finish();
    assertTrue(Utils.score > first);
    assertEquals(1, Utils.rank);
    Phone.enterName(50, 50, 54, 54, 54, 50, 50);
    assertShows("1. Amy|" + Utils.formatTime(first, ":") + "|2. Bob|"
        + Utils.formatTime(Utils.score, ":") + "|3.Louis|");
    assertEquals(54015, Utils.findWidgetByTag(101).color);
    Phone.keys(Phone.SOFT_RIGHT);
    Phone.mainMenu();
  }

  @Test
  public void c_bestTimesListsEachTracksFiveFastestPerMode() {
    Phone.choose("Best Times");
    assertShows("Best Times|Sandpit|Dogleg|Hilltop|Canyon|");
    Phone.keys(Phone.FIRE);
    assertEquals("Single Race", Phone.focused());
    assertShows("1. Amy|");
    assertShows("2. Bob|");
    assertShows("3.Louis|4.Jack|5.Tara|");
    Phone.keys(Phone.DOWN);
    assertEquals("Challenges", Phone.focused());
    assertShows("1.Louis|");
    Phone.keys(Phone.UP);
    assertShows("1. Amy|");
    Phone.keys(Phone.SOFT_LEFT);
    assertShows("Best Times|");
    Phone.mainMenu();
  }

  /**
   * Shifting right by 5 divides by 32 and rounds down, so x 100 is written as 3 and small sub-step
   * differences are ignored.
   */
  private static List<String> line(Buggy b, List<String> into) {
    into.add((b.x >> 5) + "," + (b.y >> 5));
    return into;
  }

  @Test
  public void d_aRecordRunIsKeptAsAChallengeAndRacedAgain() {
    Phone.choose("Play");
    Phone.choose("Challenges");
    // With no challenges saved yet, choosing Challenges skips its submenu and goes straight to a
    // new race.
    assertEquals("no challenges yet: straight to a new race", -16, Utils.menuState);
    assertEquals(4, Utils.gameMode);
    Phone.keys(Phone.FIRE);
    Phone.race();
    assertEquals("alone", 1, Utils.buggies.length);
    List<String> recorded = new ArrayList<String>();
    // Each position is sampled before the next tick, giving 300 points that the replay below must
    // match point for point.
    for (int i = 0; i < 300; i++) {
      line(Utils.buggies[0], recorded);
      Phone.drive(1);
    }
    finish();
    assertEquals(0, Utils.rank);
    Phone.enterName(50, 50, 50, 57, 57, 57);
    assertShows("1. Cy|");
    Phone.keys(Phone.SOFT_RIGHT);
    assertShows("Race Finished|Retry|Change track|Challenge Race|");
    Phone.choose("Challenge Race");
    Phone.race();
    assertEquals(5, Utils.gameMode);
    // The player is buggy 0 and the replayed opponent is buggy 1.
    assertEquals(2, Utils.buggies.length);
    List<String> raced = new ArrayList<String>();
    for (int i = 0; i < 300; i++) {
      line(Utils.buggies[1], raced);
      Phone.drive(1);
    }
    assertEquals("the opponent drives the recorded line", recorded, raced);
    finish();
    Phone.enterName(51, 52, 52, 52);
    assertShows("Di|");
    Phone.keys(Phone.SOFT_RIGHT);
    Phone.mainMenu();
  }

  @Test
  public void e_raceAChallengeListsTheTracksAndTheirChallenges() {
    Phone.choose("Play");
    Phone.choose("Challenges");
    assertShows("Challenges|New Race|Race a Challenge|");
    Phone.choose("Race a Challenge");
    assertShows("Sandpit|");
    assertEquals(-1, Utils.findWidgetByTag(1).value);
    Phone.keys(Phone.FIRE);
    // Cy is the first challenge kept for track 1, since Di was saved in the previous test.
    Track cy = Track.listFor(1)[0];
    assertShows("Select Challenge|");
    assertShows(cy.name + "|on Sandpit|" + Utils.formatDate(cy.date) + "|Time to beat:|"
        + Utils.formatTime(cy.bestTime, ":") + "|");
    Phone.keys(Phone.FIRE);
    assertEquals(-17, Utils.menuState);
    Phone.race();
    assertEquals(5, Utils.gameMode);
    assertEquals(cy.bestTime, Utils.challengeTrack.bestTime);
    Phone.press(35);
    Phone.idle();
  }

  @Test
  public void f_theListsAreUnchangedAfterARestart() throws Exception {
    // The restarted classes come from another class loader, so Track is reached by reflection
    // rather than through this test's own Track type.
    Class utils = Phone.restart();
    Class track = utils.getClassLoader().loadClass("unnamed.Track");
    // forTrack takes a kind and a track id: kind 2 holds timed races and kind 3 holds challenges.
    Object[] races = (Object[]) track.getMethod("forTrack", int.class, int.class).invoke(null, 2, 1);
    assertEquals(2, races.length);
    assertEquals("Amy", Phone.get(races[0], "name"));
    assertEquals("Bob", Phone.get(races[1], "name"));
    Object[] challenges = (Object[]) track.getMethod("forTrack", int.class, int.class)
        .invoke(null, 3, 1);
    assertEquals(2, challenges.length);
    String names = Phone.get(challenges[0], "name") + "," + Phone.get(challenges[1], "name");
    // Two challenges with their own times may come back in either order.
    assertTrue(names, names.equals("Cy,Di") || names.equals("Di,Cy"));
  }

  private static Track entry(int kind, int time, byte[] replay) {
    Track t = new Track();
    t.id = 3;
    t.kind = kind;
    t.name = "T" + time;
    t.bestTime = time;
    t.style = Style.get(2);
    t.replayData = replay;
    return t;
  }

  @Test
  public void g_rankCountsFasterEntriesOfTheSameKindAndOnlyFiveAreKept() {
    // Only the five fastest are kept, so 1200, the slowest, falls out and 700 to 1100 remain.
    int[] times = {900, 700, 1100, 800, 1000, 1200};
    for (int i = 0; i < times.length; i++) {
      entry(2, times[i], null).save(false);
      Track.remove(2, 3);
    }
    entry(3, 100, new byte[] {9}).save(true);
    Track[] kept = Track.forTrack(2, 3);
    assertEquals(5, kept.length);
    for (int i = 0; i < 5; i++) {
      assertEquals(700 + 100 * i, kept[i].bestTime);
    }
    // 700 and 800 are faster than 850, so its rank is 2; the kind-3 entry at 100 counts only
    // against its own kind.
    assertEquals(2, entry(2, 850, null).getRank());
    assertEquals(0, entry(3, 100, null).getRank());
    assertArrayEquals(new int[] {1, 3}, Track.listIds());
  }

  @Test
  public void h_anEntryReadsBackAsWritten() {
    Track t = entry(3, 1234, new byte[] {1, -3, 42});
    t.id = 4;
    t.date = 1700000000;
    t.startSlot = 2;
    t.save(true);
    Track.resetAll();
    Track back = Track.listFor(4)[0];
    assertEquals(1234, back.bestTime);
    assertEquals(1700000000, back.date);
    assertEquals(2, back.startSlot);
    assertEquals("T1234", back.name);
    assertEquals(Style.get(2).name, back.style.name);
    assertArrayEquals(Style.get(2).colors, back.style.colors);
    assertArrayEquals(new byte[] {1, -3, 42}, back.replayData);
    // After clearBest and a reset, track 4 has no challenges listed, yet forTrack still returns an
    // entry whose replay data is null.
    back.clearBest();
    Track.resetAll();
    assertEquals(0, Track.listFor(4).length);
    assertNull(Track.forTrack(3, 4)[0].replayData);
  }

  @Test
  public void i_recordedKeysReplayTickForTick() {
    // Forty ticks of 1, then thirty-five of 0, then five of 6.
    byte[] keys = new byte[80];
    for (int i = 0; i < keys.length; i++) {
      keys[i] = (byte) (i < 40 ? 1 : i < 75 ? 0 : 6);
    }
    // Writer and reader are both given 3, and the reader reads back exactly what was written.
    Utils.initBitWriter(500, 3);
    for (int i = 0; i < keys.length; i++) {
      Utils.writeBit(keys[i]);
    }
    Utils.initBitReader(Utils.toBytes(), 3);
    for (int i = 0; i < keys.length; i++) {
      assertEquals("tick " + i, keys[i], Utils.readBit());
    }
  }
}

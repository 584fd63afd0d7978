/*
 * Plays one race from the track browser to its result and a retry, then tests the buggy rules on
 * their own. a to c share one game in name order: boot stops in the track browser, a opens the
 * first track's style screen, b races and retries, and c pauses and quits that retry. The later
 * tests call Buggy and Utils directly, building buggies by hand with alone() and at(); the last
 * saves a track and restarts.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Play > Single Race > a track > a style > Race, then the rules the race rests on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {

  @BeforeClass
  public static void boot() throws Exception {
    Phone.startKeepingRecords();
    Phone.choose("Play");
    Phone.choose("Single Race");
  }

  @Test
  public void a_theTrackBrowserShowsEachTrackWithItsThumbnail() {
    String[] names = {"Sandpit", "Dogleg", "Hilltop", "Canyon"};
    int[] previous = null;
    for (int i = 0; i < names.length; i++) {
      // Tag 1000 is the title and 999 the 68 × 68 thumbnail; more than 100 pixels of the one road
      // colour count as a shown road.
      assertEquals(names[i], Utils.findWidgetByTag(1000).text);
      assertEquals(i + 1, Utils.selectedTrack);
      int[] rgb = new int[68 * 68];
      Utils.findWidgetByTag(999).thumb.getRGB(rgb, 0, 68, 0, 0, 68, 68);
      int road = 0;
      for (int p = 0; p < rgb.length; p++) {
        road += (rgb[p] & 0xFFFFFF) == 12686711 ? 1 : 0;
      }
      assertTrue(names[i] + " shows its road", road > 100);
      assertFalse(Arrays.equals(previous, rgb));
      previous = rgb;
      Phone.keys(Phone.RIGHT);
    }
    // The fourth Right press, on the last track, changes nothing; then three Left presses go from
    // track 4 back to 1.
    assertEquals(-1, Utils.findWidgetByTag(1).value);
    Phone.keys(Phone.LEFT, Phone.LEFT, Phone.LEFT);
    assertEquals("Sandpit", Utils.findWidgetByTag(1000).text);
    Phone.keys(Phone.FIRE);
    assertEquals(-17, Utils.menuState);
  }

  @Test
  public void b_aWholeRaceAgainstRivalsToItsResultThenRetry() {
    Phone.press(Phone.FIRE);
    Phone.tickUntil(() -> Utils.canvas.state == 1);
    assertEquals(4, Utils.buggies.length);
    int[] body = new int[4];
    for (int i = 0; i < 4; i++) {
      // Pixel (5, 5), the body, of each buggy's thumbnail goes into body[i].
      Utils.thumbnails[i].getRGB(body, i, 1, 5, 5, 1, 1);
    }
    for (int i = 1; i < 4; i++) {
      assertNotEquals("rival " + i + " in another style", body[0], body[i]);
    }
    assertTrue("the visible tiles come back in turn", Utils.transitioning);
    Phone.tickUntil(() -> !Utils.transitioning);
    assertFalse(Utils.raceStarted);
    int start = Utils.buggies[0].y;
    Phone.tickUntil(() -> Utils.raceStarted);
    assertEquals("the countdown ran down to go", 0, Utils.lastCountdown);
    assertEquals(start, Utils.buggies[0].y);

    Phone.drive(5000);
    assertTrue(Utils.raceEnded);
    assertTrue(Utils.playerFinished);
    assertTrue("a time", Utils.score > 0);
    assertTrue("a place", Utils.position >= 0 && Utils.position <= 3);
    // Records start empty under the fresh home, so this first time on the track ranks 0.
    assertEquals("the first time kept on this track", 0, Utils.rank);
    // Below half the race time, the best lap is one lap's time and not the total.
    assertTrue("a best lap", Utils.bestLap > 0 && Utils.bestLap < Utils.score / 2);
    assertEquals("the minimap marks every buggy", 4, Utils.markerX.length);

    // 49 is key 1; two fires on the name entry reach the result menu, and the next Fire starts the
    // retry.
    Phone.press(49);
    Phone.idle();
    assertTrue(Phone.texts(), Phone.texts().contains("Enter your Name|"));
    Phone.keys(Phone.FIRE, Phone.FIRE);
    assertTrue(Phone.texts(), Phone.texts().contains("Race Finished|Retry|Change track|Main Menu|"));
    Image rival = Utils.thumbnails[1];
    assertNotNull(rival);
    Phone.press(Phone.FIRE);
    Phone.tickUntil(() -> Utils.canvas.state == 1);
    // The same Image object, not a new one: the rivals are kept, while the player's laps start
    // again from 0.
    assertSame("the same rivals race again", rival, Utils.thumbnails[1]);
    assertEquals(0, Utils.buggies[0].lap);
  }

  @Test
  public void c_starPausesAndResumesAndHashQuitsToTheMainMenu() {
    // The retry from b is still counting down.
    Phone.tickUntil(() -> Utils.raceStarted);
    Phone.press(42);
    assertTrue(Utils.canvas.paused);
    // Rival 1 moves with no key held, so its x and the frame counter show whether ticks still run
    // the race.
    int x = Utils.buggies[1].x;
    int frame = Utils.frameCounter;
    Phone.tick(10);
    assertEquals(x, Utils.buggies[1].x);
    assertEquals(frame, Utils.frameCounter);
    Phone.press(42);
    Phone.tick(10);
    assertNotEquals(x, Utils.buggies[1].x);
    Phone.press(35);
    Phone.idle();
    assertEquals(0, Utils.canvas.state);
    assertEquals(-1, Utils.menuState);
  }

  /**
   * A buggy alone on track 1 as the race would set it up, at start slot 0.
   */
  private static Buggy alone(int type) {
    // Each call replaces Utils.buggies with this one buggy, so buggies of earlier tests leave the
    // track; keyMask 0 releases any held key.
    Utils.loadTrack(1);
    Utils.raceStarted = true;
    Utils.canvas.keyMask = 0;
    Buggy b = new Buggy(type);
    Utils.buggies = new Buggy[] {b};
    b.place(Utils.startPositions[0], Utils.startPositions[1], 0, (byte) 0);
    b.update(false);
    return b;
  }

  private static void drive(Buggy b, int ticks) {
    for (int i = 0; i < ticks; i++) {
      b.update(true);
    }
  }

  @Test
  public void d_thePlayerSpeedsUpByItselfTurnsAndBrakesIntoReverse() {
    Buggy b = alone(1);
    b.place(368, 488, 8, (byte) 0);
    drive(b, 60);
    assertEquals("west along the south straight", Buggy.PLAYER_TOP_SPEED, b.speed);
    // keyMask 2 is right and 4 brake; one tick of right turns 8 to 7, and 6 comes only after
    // TURN_TICKS ticks in all.
    Utils.canvas.keyMask = 2;
    drive(b, 1);
    assertEquals("right turns clockwise", 7, b.heading);
    drive(b, Buggy.TURN_TICKS - 1);
    assertEquals(7, b.heading);
    drive(b, 1);
    assertEquals("a heading every few ticks", 6, b.heading);
    Utils.canvas.keyMask = 4;
    drive(b, 60);
    // Braking past zero reverses down to -REVERSE_SPEED, and the buggy then moves to larger x.
    assertEquals(-Buggy.REVERSE_SPEED, b.speed);
    int x = b.x;
    drive(b, 1);
    assertTrue("backs up", b.x > x);
  }

  @Test
  public void e_wallsStopABuggyAndShapedTilesPushItOut() {
    Buggy b = alone(1);
    b.heading = 4;
    drive(b, 40);
    // Coordinates carry 5 fraction bits, so y >> 5 is pixels; heading 4 drives north until the
    // wall, 6 pixels below row 96.
    assertEquals("stopped below the north wall (road from y 96)", 96 + 6, b.y >> 5);
    assertTrue(b.speed < Buggy.ACCELERATION * 2);

    // Tiles are 16 pixels (x >> 9 is pixel x / 16) in rows of 64; row 96 / 16 - 1 = 5 is just
    // above the road, and 16 << 1 = 32 below is one pixel.
    Utils.mapTiles[(96 / 16 - 1) * 64 + (b.x >> 9)] = 96;
    b.speed = 64;
    int y = b.y;
    b.update(true);
    assertEquals("tile 96 pushes down", y + (16 << 1), b.y);
  }

  private static void at(Buggy b, int point) {
    // trackData holds three values per path point, x and y in pixels first; << 5 makes them buggy
    // coordinates before update(false).
    b.x = Utils.trackData[point * 3] << 5;
    b.y = Utils.trackData[point * 3 + 1] << 5;
    b.update(false);
  }

  @Test
  public void f_lapsCountForwardOverTheStartBackOverItTakesOneAwayAndThreeFinish() {
    Buggy b = alone(2);
    // Before the start line the lap reads -1; point 1 makes it 0.
    at(b, Utils.segmentCount - 1);
    assertEquals(-1, b.lap);
    at(b, 1);
    assertEquals(0, b.lap);
    for (int lap = 1; lap <= Buggy.LAPS; lap++) {
      assertFalse(b.finished);
      // Every point in order, then point 1 again, crosses the start forward once.
      for (int i = 1; i < Utils.segmentCount; i++) {
        at(b, i);
      }
      at(b, 1);
      assertEquals(lap, b.lap);
      assertTrue(b.progress > lap * Utils.lapLength);
    }
    assertTrue(b.finished);
  }

  @Test
  public void g_rivalsDriveEveryTrackToTheFinish() {
    for (int id = 1; id <= 4; id++) {
      Utils.loadTrack(id);
      Utils.raceStarted = true;
      Buggy[] rivals = new Buggy[3];
      for (int i = 0; i < 3; i++) {
        // Start slots 1 to 3 come from startPositions index 2 on; slot 0 stays empty, and each
        // rival is active one tick in three.
        rivals[i] = new Buggy(2);
        rivals[i].place(Utils.startPositions[2 * i + 2], Utils.startPositions[2 * i + 3],
            Utils.startHeading, (byte) (i + 1));
      }
      Utils.buggies = rivals;
      for (int tick = 0; tick < 3000; tick++) {
        for (int i = 0; i < 3; i++) {
          rivals[i].update(true);
        }
        for (int i = 0; i < 3; i++) {
          rivals[i].setActive(i == tick % 3);
        }
      }
      for (int i = 0; i < 3; i++) {
        assertTrue("rival " + i + " on track " + id, rivals[i].finished);
      }
    }
  }

  @Test
  public void h_touchingBuggiesBounceApart() {
    Buggy a = alone(2);
    Buggy b = new Buggy(2);
    b.place(Utils.startPositions[0], Utils.startPositions[1], 0, (byte) 1);
    // Five pixels apart in buggy units; after a's setActive they end further apart, a stopped and
    // b with half a's 80.
    b.x += 5 << 5;
    Utils.buggies = new Buggy[] {a, b};
    a.speed = 80;
    a.setActive(true);
    assertTrue(b.x - a.x > 5 << 5);
    assertEquals(40, b.speed);
    assertEquals(0, a.speed);
  }

  @Test
  public void i_boostTilesSpeedUpAndOilSpins() {
    Buggy b = alone(1);
    // Tile values above 127 need the byte cast; 247 gives 1.5 × top speed on the next update, 251
    // turns with no key.
    Utils.mapTiles[(b.y >> 9) * 64 + (b.x >> 9)] = (byte) 247;
    b.update(true);
    assertEquals(Buggy.PLAYER_TOP_SPEED * 3 / 2, b.speed);
    b = alone(1);
    Utils.mapTiles[(b.y >> 9) * 64 + (b.x >> 9)] = (byte) 251;
    b.update(true);
    b.update(true);
    assertNotEquals("no key held, yet it turns", 0, b.heading);
  }

  @Test
  public void j_drivingAgainstThePathShowsWrongWay() {
    Buggy b = alone(1);
    b.heading = 8;
    Utils.wrongWayTimer = 0;
    drive(b, 3);
    assertTrue(Utils.wrongWayTimer > 0);
  }

  /**
   * A saved track: a row of wall, then sand to the map's end.
   */
  @Test
  public void k_aSavedTrackIsListedAfterTheBuiltInOnesWithItsThumbnail() throws Exception {
    java.io.ByteArrayOutputStream map = new java.io.ByteArrayOutputStream();
    // After the name Mine, the loop adds 16 entries, and 64 + 16 × 252 = 4096, the 64 × 64 tiles
    // of a map.
    map.write(new byte[] {0, 0, 'M', 'i', 'n', 'e', 0, 0, -1, 64, 70});
    for (int tiles = 64; tiles < 4096; tiles += 252) {
      map.write(new byte[] {-1, (byte) 252, 86});
    }
    Utils.saveRecord("track5", map.toByteArray());
    Class utils = Phone.restart();
    assertArrayEquals(new int[] {1, 2, 3, 4, 5}, (int[]) utils.getMethod("getTrackIds").invoke(null));
    assertEquals("Mine", ((String[]) utils.getMethod("getTrackNames").invoke(null))[4]);
    assertTrue(Phone.hasRecord("thumb5"));
  }
}

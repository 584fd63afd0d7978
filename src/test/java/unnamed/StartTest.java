/*
 * Boots the game once and checks that it comes up on the main menu with a thumbnail record for
 * each of the four tracks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

  @Test
  public void bootsThroughTheSplashToTheMainMenuWithTrackThumbnails() throws Exception {
    Phone.start();

    assertEquals(0, Utils.canvas.state);
    assertEquals(-1, Utils.menuState);
    // The substring starts at Play, so texts before it are not compared.
    assertEquals("Play|Best Times|Instructions|Options|Credits|Exit|Select|", Phone.texts().substring(Phone.texts().indexOf("Play")));
    for (int id = 1; id <= 4; id++) {
      assertTrue("thumb" + id, Phone.hasRecord("thumb" + id));
    }
  }
}

/*
 * One game with file records under a fresh home carries state from test to test in name order. The
 * style stored in b is found by a restart in c and deleted in d, and e races from the screen d
 * leaves. The last three tests call Style, SpriteRenderer and the record helpers directly.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Play > Single Race > a track > 'Select Style', and the style editor.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StyleTest {

  @BeforeClass
  public static void boot() throws Exception {
    Phone.startKeepingRecords();
    Phone.choose("Play");
    Phone.choose("Single Race");
    Phone.keys(Phone.FIRE);
  }

  private static String title() {
    return Utils.findWidgetByTag(1000).text;
  }

  /**
   * The colour of the shown buggy's body (frame 0, Base) or of its stripe A.
   */
  private static int preview(int y) {
    int[] rgb = new int[1];
    // Alpha is dropped; y 5 reads the body and 9 reads stripe A.
    Utils.thumbnails[0].getRGB(rgb, 0, 1, 5, y, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }

  @Test
  public void a_leftAndRightBrowseStylesEachInItsColours() {
    assertTrue(Phone.texts().contains("Select Style|"));
    assertEquals("Red", title());
    // Tag -1 is the left arrow and 1 the right; -1 means no style that way, and four Right presses
    // reach Purple, the fifth.
    assertEquals("no style left of the first", -1, Utils.findWidgetByTag(-1).value);
    int red = preview(5);
    Phone.keys(Phone.RIGHT);
    assertEquals("Blue", title());
    assertNotEquals(red, preview(5));
    Phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
    assertEquals("Purple", title());
    assertEquals("no style right of the last", -1, Utils.findWidgetByTag(1).value);
    Phone.keys(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT);
    assertEquals("Red", title());
    assertEquals(red, preview(5));
  }

  @Test
  public void b_newStyleIsEditedNamedAndStored() {
    Phone.choose("New Style");
    assertTrue(Phone.texts(), Phone.texts().contains("Change:|Colour:|Save|"));
    assertEquals("Colour:", Phone.focused());
    // Swatches run 0 to 8: Left at 0 stays, ten Right presses stop at 8, and each end's arrow
    // value drops to 0.
    Phone.keys(Phone.LEFT);
    assertEquals("the swatches stop at the first", 0, Utils.selectedStyleObj.colors[0]);
    assertEquals(0, Utils.findWidgetByTag(-1).value);
    Phone.keys(Phone.RIGHT);
    assertEquals(0x285AD2, preview(5));
    for (int i = 0; i < 9; i++) {
      Phone.keys(Phone.RIGHT);
    }
    assertEquals("and at the last", 8, Utils.selectedStyleObj.colors[0]);
    assertEquals(0, Utils.findWidgetByTag(1).value);
    Phone.keys(Phone.UP, Phone.RIGHT);
    assertEquals("Stripe A", Utils.findWidgetByTag(10).text);
    Phone.keys(Phone.DOWN, Phone.LEFT);
    assertEquals(0, Utils.selectedStyleObj.colors[1]);
    assertEquals(0xC82828, preview(9));

    Phone.choose("Save");
    assertTrue(Phone.texts().contains("Name your Style|"));
    Phone.keys(Phone.FIRE);
    assertEquals("an empty name is not taken", -19, Utils.menuState);
    // Four taps of 9 cycle to z and three of 3 to f; the name comes back as Zf, capitalised.
    Phone.press(57);
    Phone.press(57);
    Phone.press(57);
    Phone.press(57);
    Phone.press(51);
    Phone.press(51);
    Phone.press(51);
    Phone.keys(Phone.FIRE);
    assertEquals(-17, Utils.menuState);
    assertEquals("Zf", title());
    // Shown as style 5, after built-ins 0 to 4, and stored as record id 1.
    assertEquals(5, Utils.selectedStyle);
    assertArrayEquals(new int[] {1}, Utils.listRecordIds("style"));
  }

  @Test
  public void c_storedStylesAreListedAfterARestart() throws Exception {
    Class utils = Phone.restart();
    Object[] all = (Object[]) utils.getClassLoader().loadClass("unnamed.Style").getMethod("getAll")
        .invoke(null);
    assertEquals(6, all.length);
    assertEquals("Zf", Phone.get(all[5], "name"));
  }

  @Test
  public void d_deleteRemovesAStoredStyleButNoBuiltIn() {
    // On Zf, delete removes its record and shows the style before it; on built-in Purple the count
    // stays 5.
    Phone.choose("Delete Style");
    assertEquals("Purple", title());
    assertEquals(0, Utils.listRecordIds("style").length);
    assertEquals(5, Style.getAll().length);
    Phone.choose("Delete Style");
    assertEquals("Purple", title());
    assertEquals(5, Style.getAll().length);
  }

  @Test
  public void e_raceStartsWithTheShownStyle() {
    // From Purple, index 4, three Left presses reach Blue, index 1.
    Phone.keys(Phone.LEFT, Phone.LEFT, Phone.LEFT);
    assertEquals("Blue", title());
    int blue = preview(5);
    assertEquals("Race", Phone.focused());
    Phone.press(Phone.FIRE);
    Phone.tickUntil(() -> Utils.canvas.state == 1);
    assertEquals(1, Utils.selectedStyle);
    assertEquals(blue, preview(5));
  }

  @Test
  public void f_thePaletteFillKeepsThePngCrcRight() {
    // The fill uses the loaded image and the CRC table, so both come first and the table is
    // released after; mapTiles serves as the buffer.
    Style.loadImage();
    Style.initCrcTable();
    assertTrue(Style.fillPalette(Utils.mapTiles, Style.get(3)));
    CRC32 crc = new CRC32();
    // The CRC of the 100 bytes from 37 sits big-endian in the next four, as a PNG chunk's CRC
    // does; 0xFFL keeps a top byte of 0x80 or more from making the value negative.
    crc.update(Utils.mapTiles, 37, 100);
    long stored = ((Utils.mapTiles[137] & 0xFFL) << 24) | ((Utils.mapTiles[138] & 0xFF) << 16)
        | ((Utils.mapTiles[139] & 0xFF) << 8) | (Utils.mapTiles[140] & 0xFF);
    assertEquals(crc.getValue(), stored);
    Style.releaseCrcTable();
  }

  @Test
  public void g_spriteRendererMirrorsOnlyUnderTheClip() {
    Image strip = Image.createImage(4, 1);
    javax.microedition.lcdui.Graphics red = strip.getGraphics();
    red.setColor(0xFF0000);
    red.fillRect(0, 0, 1, 1);
    Image target = Image.createImage(4, 1);
    javax.microedition.lcdui.Graphics g = target.getGraphics();
    // The clip covers x 0 and 1; a new mutable image is white, so only x 1 turning red shows the
    // tile drawn inside the clip.
    g.setClip(0, 0, 2, 1);
    new SpriteRenderer(g).drawTile(strip, 0, 0, 0, 1);
    int[] rgb = new int[4];
    target.getRGB(rgb, 0, 4, 0, 0, 4, 1);
    assertEquals(0xFFFFFF, rgb[0] & 0xFFFFFF);
    assertEquals(0xFF0000, rgb[1] & 0xFFFFFF);
    assertEquals(0xFFFFFF, rgb[2] & 0xFFFFFF);
  }

  @Test
  public void h_newRecordIdsFollowTheLargestInUse() {
    // Ids 1 and 3 give 4, not the gap at 2; with both deleted the next id is 1.
    Utils.saveString("style3", "");
    Utils.saveString("style1", "");
    assertEquals(4, Utils.nextRecordId("style"));
    assertEquals(2, Utils.listRecordIds("style").length);
    Utils.deleteRecordStore("style1");
    Utils.deleteRecordStore("style3");
    assertEquals(1, Utils.nextRecordId("style"));
  }
}

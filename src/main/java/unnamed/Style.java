/*
 * Stores vehicle colour styles (a name, seven palette numbers, a shade byte and a locked flag) and
 * builds vehicle images from them. Built-in styles come from /styles.bin and user styles from
 * records named "style" plus an id. getAll merges both into a lazily built cache, which save and
 * delete clear through invalidate. For drawing, loadImage reads image bytes into a shared buffer.
 * fillPalette copies RGB entries from the style's palette files into a byte array and stamps a
 * CRC-32, and needs initCrcTable to run first. getImage decodes the buffered bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class Style {
  
  public String name;
  public byte[] colors;
  public byte shade;
  public boolean locked;
  /**
   * 0 marks a style with no record of its own, which includes every built-in style; save assigns a
   * record id on the first save.
   */
  public int id = 0;
  
  public static Style[] cache;
  
  public Style(String name, byte[] colors, byte shade, boolean locked) {
    this.name = name;
    this.colors = colors;
    this.shade = shade;
    this.locked = locked;
  }
  
  public static Style loadStyle(int id) {
    Style s = null;
    
    try {
      // Any read failure, including a missing record, yields null, and getAll stores that null as
      // it is.
      ByteArrayInputStream in = new ByteArrayInputStream(Utils.readRecord("style" + id));
      s = readStyle(in);
      s.id = id;
      in.close();
    } catch (Exception e) {
      // ignore
    }
    
    return s;
  }
  
  public static Style readStyle(InputStream in) {
    String name = Utils.readString(in);
    byte[] colors = new byte[7];
    
    // The field order must match toBytes: name, seven one-byte colours, shade, then the locked
    // flag.
    for (int i = 0; i < colors.length; i++) {
      colors[i] = (byte) Utils.readInt(in, 1);
    }
    
    byte shade = (byte) Utils.readInt(in, 1);
    boolean locked = Utils.readBoolean(in);
    
    return new Style(name, colors, shade, locked);
  }
  
  public void save() {
    // A new style takes an id from Utils.nextRecordId; later saves overwrite that same record.
    if (id == 0) {
      id = Utils.nextRecordId("style");
    }
    
    Utils.saveRecord("style" + id, toBytes());
    
    // Dropping the cache makes the next getAll reread the saved record.
    invalidate();
  }
  
  public int indexOf() {
    if (id != 0) {
      Style[] all = getAll();
      
      for (int i = 0; i < all.length; i++) {
        // Null entries from failed loads are skipped; a style with id 0, or one not found, maps to
        // index 0.
        if (all[i] != null && all[i].id == id) {
          return i;
        }
      }
      
      return 0;
    } else {
      return 0;
    }
  }
  
  public byte[] toBytes() {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      Utils.writeString(out, name);
      
      for (int i = 0; i < colors.length; i++) {
        Utils.writeInt(out, colors[i], 1);
      }
      
      // shade is written as a single byte, matching the one-byte readInt in readStyle.
      out.write(shade);
      Utils.writeBoolean(out, locked);
      
      byte[] b = out.toByteArray();
      out.close();
      
      return b;
    } catch (Exception e) {
      return null;
    }
  }
  
  public boolean delete() {
    // Locked styles and styles without a record are kept, and the method reports false for them.
    if (locked) {
      return false;
    }
    
    if (id != 0) {
      Utils.deleteRecordStore("style" + id);
      invalidate();
      return true;
    } else {
      return false;
    }
  }
  
  public static Style[] getAll() {
    if (cache == null) {
      int[] ids = Utils.listRecordIds("style");
      int i = 0;
      
      try {
        InputStream in = Utils.openResource("/styles.bin");
        int size = in.read();
        
        // Built-in styles fill indexes 0 to size-1 and user styles follow; for example, 4
        // built-ins plus record ids 2 and 5 give an array of 6, with the user styles at 4 and 5.
        cache = new Style[size + ids.length + i];
        
        for (i = 0; i < size; i++) {
          cache[i] = readStyle(in);
        }
        
        in.close();

        for (int j = 0; j < ids.length; j++) {
          cache[i++] = loadStyle(ids[j]);
        }
      } catch (Exception e) {
      }
      
      Utils.runGc();
    }

    return cache;
  }
  
  public static void invalidate() {
    cache = null;
    Utils.runGc();
  }
  
  public static Style get(int index) {
    return getAll()[index];
  }
  
  public static int imageLength;

  private static int[] crcTable = null;

  public static void initCrcTable() {
    if (crcTable == null) {
      crcTable = new int[256];
      int c;

      for (int n = 0; n < 256; n++) {
        c = n;

        for (int k = 0; k < 8; k++) {
          // Masking after >> emulates an unsigned shift, so the table matches the standard
          // reflected CRC-32 table.
          c = ((c & 1) == 1) ? 0xEDB88320 ^ ((c >> 1) & 0x7FFFFFFF) : ((c >> 1) & 0x7FFFFFFF);
        }

        crcTable[n] = c;
      }
    }
  }

  public static void releaseCrcTable() {
    crcTable = null;
  }

  public static void loadImage() {
    try {
      InputStream in = Utils.openResource("/images/vehicle16.png");
      // imageLength records how many bytes this single read returned, and getImage decodes only
      // that many from the same buffer, so any changes made to the buffer in between appear in the
      // image.
      imageLength = in.read(Utils.mapTiles, 0, Utils.mapTiles.length);
      in.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static Image getImage() {
    Image image = null;
  
    try {
      image = Image.createImage(Utils.mapTiles, 0, imageLength);
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    return image;
  }
  
  public static boolean fillPalette(byte[] array, Style s) {
	InputStream sbdIn = Utils.openResource("/sbd.bin");
	  
    try {	  
      // Every colour starts from offset 41, and palette entry n lands at 41 + 3n, so the seven
      // colours fill separate slots of one shared region.
      int p = 37 + 4;
      int count;
      int k;
      int pos;
  
      for (int i = 0; i < 7; i++) {
        InputStream paletteIn = Utils.openResource("/palettes/" + s.colors[i] + ".pal");
        
        // For each colour, sbd.bin holds a count byte followed by that many palette entry indexes.
        count = sbdIn.read();
        pos = p;
        k = 0;
  
        for (int j = 0; j < count; j++) {
          int index = sbdIn.read();
  
          // For example, indexes 2 then 3 skip entries 0 and 1, copy entry 2 to bytes 47..49, then
          // copy entry 3 to 50..52 without skipping; k always counts the palette entries already
          // consumed.
          if (index > k) {
            paletteIn.skip(3 * (index - k));
            pos += 3 * (index - k);
            k = index + 1;
          } else {
            k++;
          }
  
          array[pos++] = (byte) paletteIn.read();
          array[pos++] = (byte) paletteIn.read();
          array[pos++] = (byte) paletteIn.read();
        }
        
        paletteIn.close();
      }
      
      sbdIn.close();
      
      // CRC-32 of bytes 37..136, written big-endian at 137
      int crc = 0xFFFFFFFF;
      
      for (int i = 0; i < 100; i++) {
        // crcTable must already be built by initCrcTable; otherwise this lookup throws, and the
        // method returns false.
        crc = crcTable[(crc ^ array[37 + i]) & 0xFF] ^ ((crc >> 8) & 0x00FFFFFF);
      }
      
      crc ^= 0xFFFFFFFF;

      p = 137;
      int shift = 24;
      
      for (int i = 0; i < 4; i++) {
        array[p] = (byte) ((crc >> shift) & 0xFF);
        p++;
        shift -= 8;
      }
      
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  public static int[] readSwatchColors() {
    int[] colors = new int[9];

    // Each swatch is the third RGB entry of palette file i, read after skipping two 3-byte
    // entries; a file that cannot be read leaves its colour at 0.
    for (int i = 0; i < 9; i++) {
      try {
        InputStream in = Utils.canvas.getClass().getResourceAsStream("/palettes/" + i + ".pal");
        in.skip(6);
        colors[i] = Utils.readInt(in, 3);
        in.close();
      } catch (Exception e) {
        // ignore
      }
    }

    return colors;
  }

}

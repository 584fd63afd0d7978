package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws an image whose part under the clip may be mirrored inside the clip: flag bit 1
 * horizontally, bit 2 vertically.
 */
public class SpriteRenderer {

  private static final int[] TRANSFORMS = {
      Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180 };

  private final Graphics g;

  public SpriteRenderer(Graphics g) {
    this.g = g;
  }

  /**
   * Top-left at (x, y), as g.drawImage(img, x, y, anchor) would place it.
   */
  public void drawTile(Image img, int x, int y, int anchor, int flags) {
    int left = Math.max(x, g.getClipX());
    int top = Math.max(y, g.getClipY());
    int right = Math.min(x + img.getWidth(), g.getClipX() + g.getClipWidth());
    int bottom = Math.min(y + img.getHeight(), g.getClipY() + g.getClipHeight());

    if (right > left && bottom > top) {
      g.drawRegion(img, left - x, top - y, right - left, bottom - top, TRANSFORMS[flags & 3],
          left, top, Graphics.TOP | Graphics.LEFT);
    }
  }
}

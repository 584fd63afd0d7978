package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One piece of a menu screen: a title, text, menu item, image or arrow. It slides from its start
 * to its home and, once dismissed, off the screen. Coordinates are offsets from the screen edge or
 * centre that the anchor names: x from 0, 88 or 176 and y from 0 or 208.
 */
public class Widget {

  public static final int HIGHLIGHT = 0xFFCC00;

  public short posX;
  public short posY;
  public int homeX;
  public int homeY;
  /**
   * Ticks to wait before moving.
   */
  public int delay;
  public int key;
  public int value;
  public int tag;
  public String text;
  public int color = 0xFFFFFF;
  public Image thumb;
  public boolean focusable = true;
  public boolean selectable = true;

  private final int anchor;
  private final int startX;
  private final int startY;
  private Font font = Font.getDefaultFont();
  private int direction;
  private byte animation;
  private boolean item;
  private boolean arrived;
  private boolean dismissed;
  private int fromX;
  private int fromY;

  public Widget(int anchor, int startX, int startY, int homeX, int homeY, int key) {
    this.anchor = anchor;
    this.startX = startX;
    this.startY = startY;
    posX = (short) startX;
    posY = (short) startY;
    this.homeX = homeX;
    this.homeY = homeY;
    this.key = key;
  }

  public void setText(String text, Font font) {
    this.text = text;
    this.font = font;
  }

  public void setText(String text) {
    this.text = text;
  }

  /**
   * Makes this a menu item: index is its place for Utils.menuSelection, command what
   * Utils.handleCommand gets when it is fired.
   */
  public void setLabel(String label, int index, int command) {
    text = label;
    key = index;
    value = command;
    item = true;
  }

  public boolean isActive() {
    return item && !dismissed;
  }

  public void setImage(Image image) {
    thumb = image;
  }

  /**
   * An arrow pointing left (-1) or right (1).
   */
  public void setDirection(int d) {
    direction = d;
  }

  public void slide(int x) {
    homeX = x;
  }

  public void setPosY(int y) {
    posY = (short) y;
    homeY = y;
  }

  /**
   * How a dismissed widget leaves: 2 back toward its start, 1 off the bottom, otherwise toward
   * the mirror of its start.
   */
  public void animate(byte animation) {
    this.animation = animation;
  }

  public void dismiss() {
    if (dismissed) {
      return;
    }

    dismissed = true;
    // Its tag now names the widget built to replace it.
    tag = 0;
    Utils.pendingWidgets++;

    if (Utils.focusedWidget == this) {
      Utils.focusedWidget = null;
    }

    if (!arrived) {
      arrived = true;
      Utils.onWidgetDone(this);
    }

    fromX = posX;
    fromY = posY;
    homeX = animation == 2 ? startX : animation == 1 ? posX : -startX;
    homeY = animation == 1 ? 300 : startY;
  }

  public void tick() {
    if (item && !dismissed && key == Utils.menuSelection) {
      Utils.focusedWidget = this;
    }

    if (delay > 0) {
      delay--;
      return;
    }

    posX = (short) step(posX, homeX);
    posY = (short) step(posY, homeY);
    boolean home = posX == homeX && posY == homeY;

    if (dismissed) {
      if (!inSight() || (home && homeX == fromX && homeY == fromY)) {
        Utils.removeWidget(this);
      } else if (home) {
        // Still on the screen: go on the same way.
        homeX += homeX - fromX;
        homeY += homeY - fromY;
        fromX = posX;
        fromY = posY;
      }
    } else if (home && !arrived) {
      arrived = true;
      Utils.onWidgetDone(this);
    }
  }

  /**
   * A third of the way, at least a pixel.
   */
  private static int step(int from, int to) {
    int move = (to - from) / 3;

    if (move == 0) {
      move = Utils.sign(to - from);
    }

    return from + move;
  }

  private int screenX() {
    return posX + ((anchor & Graphics.HCENTER) != 0 ? 88 : (anchor & Graphics.RIGHT) != 0 ? 176 : 0);
  }

  private int screenY() {
    return posY + ((anchor & Graphics.BOTTOM) != 0 ? 208 : 0);
  }

  private boolean inSight() {
    int w = 20;
    int h = 20;

    if (thumb != null) {
      w = thumb.getWidth();
      h = thumb.getHeight();
    } else if (direction != 0) {
      w = 8;
      h = 12;
    } else if (text != null) {
      w = font.stringWidth(text);
      h = font.getHeight();
    }

    int x = screenX() - ((anchor & Graphics.HCENTER) != 0 ? w / 2 : (anchor & Graphics.RIGHT) != 0 ? w : 0);
    int y = screenY() - ((anchor & Graphics.BOTTOM) != 0 ? h : 0);
    return x < 176 && x + w > 0 && y < 208 && y + h > 0;
  }

  public void paint(Graphics g) {
    if (!selectable) {
      return;
    }

    int x = screenX();
    int y = screenY();

    if (thumb != null) {
      g.drawImage(thumb, x, y, anchor);
    } else if (direction != 0) {
      g.setColor(color);
      int left = (anchor & Graphics.RIGHT) != 0 ? x - 8 : x;
      int tip = direction < 0 ? left : left + 8;
      g.fillTriangle(tip, y + 6, left + 8 - (tip - left), y, left + 8 - (tip - left), y + 12);
    } else if (text != null) {
      g.setFont(font);
      g.setColor(this == Utils.focusedWidget ? HIGHLIGHT : color);
      g.drawString(text, x, y, anchor);
    }
  }
}

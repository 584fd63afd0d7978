package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One buggy in a race: 1 the player, driven by the keys; 2 a rival, driven along the track's
 * path; 3 the challenge opponent, driven by the keys recorded in its challenge. x and y are in
 * 1/32 pixel; heading is an index into Utils.circleVertices, 0 east, counting counter-clockwise.
 */
public class Buggy {

  public static final int PLAYER_TOP_SPEED = 112;
  public static final int RIVAL_TOP_SPEED = 112;
  public static final int ACCELERATION = 3;
  public static final int BRAKING = 6;
  public static final int REVERSE_SPEED = 32;
  public static final int TURN_TICKS = 2;
  public static final int SPIN_TICKS = 16;
  public static final int CONTACT = 12;
  public static final int LAPS = 3;
  public static final int LOOKAHEAD = 40;

  public int x;
  public int y;
  public int heading;
  public int speed;
  public int lap;
  public int progress;
  public boolean finished;
  public int finishTimer;

  private final int type;
  private byte slot;
  private int topSpeed = PLAYER_TOP_SPEED;
  private int segment = -1;
  private int distance;
  private int topLap;
  private int turnTimer;
  private int spinTimer;
  private int surface;

  public Buggy(int type) {
    this.type = type;

    if (type == 3) {
      Utils.initBitReader(Utils.challengeTrack.replayData, 3);
    }
  }

  public void release() {
    if (type == 3) {
      Utils.clearBitReader();
    }
  }

  /**
   * (px, py) is the pixel top-left of a start tile; the buggy stands at its centre.
   */
  public void place(int px, int py, int heading, byte slot) {
    x = (px + 8) << 5;
    y = (py + 8) << 5;
    this.heading = heading;
    this.slot = slot;
    segment = -1;

    if (type == 2) {
      topSpeed = RIVAL_TOP_SPEED - 4 * slot;
    }
  }

  /**
   * The camera's top-left that centres this buggy in the 160x160 playfield.
   */
  public int getX() {
    return (x >> 5) - 80;
  }

  public int getY() {
    return (y >> 5) - 80;
  }

  /**
   * With drive false, only the place on the path is worked out.
   */
  public void update(boolean drive) {
    boolean driving = drive && Utils.raceStarted;

    if (driving) {
      if (finished) {
        finishTimer++;
        speed -= Utils.sign(speed) * Utils.min(4, Utils.abs(speed));
        move();
      } else {
        drive(type == 1 ? Utils.canvas.keyMask : type == 3 ? Utils.readBit() : steer());
      }
    }

    boolean known = segment >= 0;
    int d = locate();
    int lapLength = Utils.lapLength;

    if (known && d < lapLength / 4 && distance > lapLength * 3 / 4) {
      lap++;
    } else if (known && d > lapLength * 3 / 4 && distance < lapLength / 4) {
      lap--;
    }

    distance = d;
    progress = lap * lapLength + d;

    if (lap > topLap) {
      topLap = lap;

      if (type == 1) {
        Utils.updateBestTime();
      }

      finished = lap >= LAPS;
    }

    short[] t = Utils.trackData;
    int i = segment * 3;

    if (driving && type == 1 && !finished && speed > 0
        && (t[i + 3] - t[i]) * Utils.circleVertices[heading << 1]
            + (t[i + 4] - t[i + 1]) * Utils.circleVertices[(heading << 1) + 1] < 0) {
      Utils.wrongWayTimer = 20;
    }
  }

  /**
   * keys: bit 0 left, 1 right, 2 brake.
   */
  private void drive(int keys) {
    if (turnTimer > 0) {
      turnTimer--;
    }

    if (spinTimer > 0) {
      spinTimer--;
      heading = (heading + 1) & 15;
    } else if ((keys & 3) != 0 && (keys & 3) != 3 && turnTimer == 0) {
      heading = (heading + ((keys & 1) != 0 ? 1 : -1)) & 15;
      turnTimer = TURN_TICKS;
    }

    if ((keys & 4) != 0) {
      speed = Utils.max(speed - BRAKING, -REVERSE_SPEED);
    } else if (speed < topSpeed) {
      speed = Utils.min(speed + ACCELERATION, topSpeed);
    } else if (speed > topSpeed) {
      speed -= 2;
    }

    move();
  }

  /**
   * A rival's keys: turn toward the path a little ahead, braking into sharp turns.
   */
  private int steer() {
    short[] t = Utils.trackData;
    int aim = (distance + LOOKAHEAD) % Utils.lapLength;
    int i = 0;

    while (t[i + 5] < aim) {
      i += 3;
    }

    int along = aim - t[i + 2];
    int len = Utils.max(1, t[i + 5] - t[i + 2]);
    int dx = t[i] + (t[i + 3] - t[i]) * along / len - (x >> 5);
    int dy = t[i + 1] + (t[i + 4] - t[i + 1]) * along / len - (y >> 5);
    int want = 0;
    int best = Integer.MIN_VALUE;

    for (int h = 0; h < 16; h++) {
      int dot = dx * Utils.circleVertices[h << 1] + dy * Utils.circleVertices[(h << 1) + 1];

      if (dot > best) {
        best = dot;
        want = h;
      }
    }

    int diff = (want - heading) & 15;
    int keys = diff == 0 ? 0 : diff < 8 ? 1 : 2;

    if (diff >= 3 && diff <= 13 && speed > topSpeed / 2) {
      keys |= 4;
    }

    return keys;
  }

  private void move() {
    int dx = Utils.circleVertices[heading << 1] * speed / 255;
    int dy = Utils.circleVertices[(heading << 1) + 1] * speed / 255;
    int tile = shift(dx, dy);

    if (tile >= 0) {
      speed /= 4;
      byte[] push = Utils.getTileShape(tile);

      if (push != null) {
        shift(push[0] << 1, push[1] << 1);
      }

      if (type == 1) {
        Utils.playEffect((byte) 6);
      }
    }

    int under = Utils.mapTiles[(((y >> 9) << 6) + (x >> 9)) & 4095] & 255;

    if (under >= 247 && under <= 250) {
      speed = topSpeed + topSpeed / 2;

      if (under != surface && type == 1) {
        Utils.playEffect((byte) 5);
      }
    } else if (under >= 251 && under <= 253 && under != surface && spinTimer == 0) {
      spinTimer = SPIN_TICKS;

      if (type == 1) {
        Utils.playEffect((byte) 7);
      }
    }

    surface = under;
  }

  /**
   * Moves by (dx, dy) unless that lands on a blocked spot; returns the blocking tile or -1.
   */
  private int shift(int dx, int dy) {
    x += dx;
    y += dy;
    int tile = blockedTile();

    if (tile >= 0) {
      x -= dx;
      y -= dy;
    }

    return tile;
  }

  /**
   * The tile under the first blocked corner of the 12x12 body, or -1.
   */
  private int blockedTile() {
    for (int i = 0; i < 4; i++) {
      int px = (x >> 5) + Utils.cornerOffsets[i];
      int py = (y >> 5) + Utils.cornerOffsets[(i + 1) & 3];

      if (px < 0 || py < 0 || px >= 1024 || py >= 1024) {
        return 255;
      }

      int tile = Utils.mapTiles[((py >> 4) << 6) + (px >> 4)] & 255;

      if (Utils.isTileBlocked((byte) (px & 15), (byte) (py & 15), tile, type)) {
        return tile;
      }
    }

    return -1;
  }

  /**
   * Distance along the path of the nearest point on it, searched near the last segment once one
   * is known.
   */
  private int locate() {
    short[] t = Utils.trackData;
    int n = Utils.segmentCount;
    int px = x >> 5;
    int py = y >> 5;
    int best = Integer.MAX_VALUE;
    int found = 0;
    int from = segment < 0 ? 0 : segment - 3;
    int to = segment < 0 ? n : segment + 4;

    for (int k = from; k < to; k++) {
      int s = (k + n) % n;
      int i = s * 3;
      int sx = t[i + 3] - t[i];
      int sy = t[i + 4] - t[i + 1];
      int len = t[i + 5] - t[i + 2];
      int along = len == 0 ? 0 : ((px - t[i]) * sx + (py - t[i + 1]) * sy) / len;
      along = Utils.max(0, Utils.min(len, along));
      int d = len == 0 ? 0 : Utils.distanceSquared(px - t[i] - sx * along / len,
          py - t[i + 1] - sy * along / len);

      if (d < best) {
        best = d;
        segment = s;
        found = t[i + 2] + along;
      }
    }

    return found;
  }

  /**
   * The active buggy bounces off those it touches; the opponent touches none.
   */
  public void setActive(boolean active) {
    if (!active || type == 3) {
      return;
    }

    Buggy[] all = Utils.buggies;

    for (int i = 0; i < all.length; i++) {
      Buggy b = all[i];

      if (b != this && b.type != 3) {
        int dx = (b.x - x) >> 5;
        int dy = (b.y - y) >> 5;

        if (Utils.distanceSquared(dx, dy) < CONTACT * CONTACT) {
          int sx = (dx == 0 && dy == 0) ? 64 : Utils.sign(dx) * 64;
          int sy = Utils.sign(dy) * 64;
          b.shift(sx, sy);
          shift(-sx, -sy);
          int s = speed;
          speed = b.speed / 2;
          b.speed = s / 2;

          if (type == 1 || b.type == 1) {
            Utils.playEffect((byte) 9);
          }
        }
      }
    }
  }

  /**
   * Its frame for its heading in a 20x20 clip centred on it, inside the playfield.
   */
  public void draw(Graphics g) {
    Image image = Utils.thumbnails[slot];
    int sx = screenX();
    int sy = screenY();
    g.setClip(8, 40, 160, 160);
    g.clipRect(sx, sy, 20, 20);

    if (image != null) {
      new SpriteRenderer(g).drawTile(image, spinX(sx, heading, 20), sy, 0, spinAngle(heading));
    }
  }

  public void drawShadow(Graphics g, SpriteRenderer r) {
    if (Utils.shadowImage != null) {
      g.setClip(8, 40, 160, 160);
      r.drawTile(Utils.shadowImage, screenX(), screenY() + 3, 0, 0);
    }
  }

  private int screenX() {
    return (x >> 5) - Utils.cameraX - 2;
  }

  private int screenY() {
    return (y >> 5) - Utils.cameraY + 30;
  }

  /**
   * The style image is a strip of all 16 frames, one per heading, so none is mirrored.
   */
  public static int spinX(int x, int heading, int w) {
    return x - heading * w;
  }

  public static int spinAngle(int heading) {
    return 0;
  }
}

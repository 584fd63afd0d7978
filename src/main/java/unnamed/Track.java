package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * One finished race: map, kind (2 single race, 3 challenges), racer, time in race ticks, date,
 * start slot, style and the keys recorded in modes 4 and 5. Each entry is a "time" plus number
 * record; an entry kept with its recorded keys is a challenge.
 */
public class Track {

  public static final int MAX_LISTED = 5;

  public int id;
  public int kind;
  public String name;
  public int bestTime;
  public int date;
  public int startSlot;
  public Style style;
  public byte[] replayData;
  public int recordId = 0;

  private static Track[] all;

  /**
   * The race just run, under the player's nickname until the name entry renames it.
   */
  public static Track create() {
    Track t = new Track();
    t.id = Utils.selectedTrack;
    t.kind = (Utils.gameMode == 4 || Utils.gameMode == 5) ? 3 : 2;
    t.name = Utils.canvas.nick;
    t.bestTime = Utils.score;
    t.date = Utils.recordTime;
    t.startSlot = Utils.startSlot;
    t.style = Style.get(Utils.selectedStyle);
    return t;
  }

  /**
   * How many stored entries of this kind and map are faster: 0 is a new track record.
   */
  public int getRank() {
    int rank = 0;
    Track[] entries = loadAll();

    for (int i = 0; i < entries.length; i++) {
      if (entries[i].kind == kind && entries[i].id == id && entries[i].bestTime < bestTime) {
        rank++;
      }
    }

    return rank;
  }

  /**
   * Stores this as a new record; with best false the recorded keys are not kept.
   */
  public void save(boolean best) {
    recordId = Utils.nextRecordId("time");
    write(best ? replayData : null);
  }

  private void write(byte[] replay) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Utils.writeInt(out, id, 2);
    Utils.writeInt(out, kind, 1);
    Utils.writeString(out, name);
    Utils.writeInt(out, bestTime, 4);
    Utils.writeInt(out, date, 4);
    Utils.writeInt(out, startSlot, 1);
    byte[] styleBytes = style.toBytes();
    out.write(styleBytes, 0, styleBytes.length);
    Utils.writeBoolean(out, replay != null);

    if (replay != null) {
      Utils.writeInt(out, replay.length, 2);
      out.write(replay, 0, replay.length);
    }

    Utils.saveRecord("time" + recordId, out.toByteArray());
    resetAll();
  }

  /**
   * Field order must match write.
   */
  private static Track read(int recordId) {
    InputStream in = new ByteArrayInputStream(Utils.readRecord("time" + recordId));
    Track t = new Track();
    t.recordId = recordId;
    t.id = Utils.readInt(in, 2);
    t.kind = Utils.readInt(in, 1);
    t.name = Utils.readString(in);
    t.bestTime = Utils.readInt(in, 4);
    t.date = Utils.readInt(in, 4);
    t.startSlot = Utils.readInt(in, 1);
    t.style = Style.readStyle(in);

    if (Utils.readBoolean(in)) {
      t.replayData = new byte[Utils.readInt(in, 2)];

      for (int i = 0; i < t.replayData.length; i++) {
        t.replayData[i] = (byte) Utils.readInt(in, 1);
      }
    }

    return t;
  }

  /**
   * Deletes this kind and map's entries beyond the fastest five.
   */
  public static void remove(int kind, int id) {
    Track[] entries = select(kind, id, false);

    for (int i = MAX_LISTED; i < entries.length; i++) {
      Utils.deleteRecordStore("time" + entries[i].recordId);
    }

    resetAll();
  }

  /**
   * This kind and map's entries, fastest first, at most five.
   */
  public static Track[] forTrack(int kind, int id) {
    Track[] entries = select(kind, id, false);

    if (entries.length <= MAX_LISTED) {
      return entries;
    }

    Track[] top = new Track[MAX_LISTED];
    System.arraycopy(entries, 0, top, 0, MAX_LISTED);
    return top;
  }

  /**
   * Ids of the maps that have challenges, ascending.
   */
  public static int[] listIds() {
    Track[] challenges = listSaved();
    int[] ids = new int[challenges.length];
    int count = 0;

    for (int i = 0; i < challenges.length; i++) {
      int id = challenges[i].id;
      int j = 0;

      while (j < count && ids[j] < id) {
        j++;
      }

      if (j == count || ids[j] != id) {
        System.arraycopy(ids, j, ids, j + 1, count - j);
        ids[j] = id;
        count++;
      }
    }

    int[] result = new int[count];
    System.arraycopy(ids, 0, result, 0, count);
    return result;
  }

  /**
   * The challenges on a map, fastest first.
   */
  public static Track[] listFor(int id) {
    return select(-1, id, true);
  }

  public static Track[] listSaved() {
    return select(-1, -1, true);
  }

  public static Track[] listRaces() {
    return select(2, -1, false);
  }

  public static boolean hasEntries() {
    return loadAll().length != 0;
  }

  /**
   * Drops the recorded keys, so this is no longer a challenge; the time stays.
   */
  public void clearBest() {
    replayData = null;
    write(null);
  }

  /**
   * The name of the map raced.
   */
  public String getAuthor() {
    return Utils.trackName(id);
  }

  public String getDate() {
    return Utils.formatDate(date);
  }

  public static void resetAll() {
    all = null;
  }

  private static Track[] loadAll() {
    if (all == null) {
      int[] ids = Utils.listRecordIds("time");
      all = new Track[ids.length];

      for (int i = 0; i < ids.length; i++) {
        all[i] = read(ids[i]);
      }
    }

    return all;
  }

  /**
   * Entries matching kind and map (-1 matches any) and, with challenges set, only those with
   * recorded keys; fastest first.
   */
  private static Track[] select(int kind, int id, boolean challenges) {
    Track[] entries = loadAll();
    Track[] found = new Track[entries.length];
    int count = 0;

    for (int i = 0; i < entries.length; i++) {
      Track t = entries[i];

      if ((kind == -1 || t.kind == kind) && (id == -1 || t.id == id)
          && (!challenges || t.replayData != null)) {
        int j = count++;

        while (j > 0 && found[j - 1].bestTime > t.bestTime) {
          found[j] = found[j - 1];
          j--;
        }

        found[j] = t;
      }
    }

    Track[] result = new Track[count];
    System.arraycopy(found, 0, result, 0, count);
    return result;
  }
}

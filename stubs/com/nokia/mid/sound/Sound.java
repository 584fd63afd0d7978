package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound, the phone's sound device, which no registry serves. It
 * keeps the clip, gain and playing state the game sets; nothing is heard.
 */
public class Sound {

  private final byte[] data;
  private final int type;
  private int gain = 100;
  private int loops;
  private boolean playing;

  public Sound(byte[] data, int type) {
    this.data = data;
    this.type = type;
  }

  public void setGain(int gain) {
    this.gain = gain;
  }

  public void play(int loops) {
    this.loops = loops;
    playing = true;
  }

  public void stop() {
    playing = false;
  }
}

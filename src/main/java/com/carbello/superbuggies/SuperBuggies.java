package com.carbello.superbuggies;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The MIDlet. Its thread drives the canvas at 21 ticks a second, the rate Utils.toPercent reads
 * the race clock at.
 */
public class SuperBuggies extends MIDlet implements Runnable {

  private static final int TICK_MS = 1000 / 21;

  private GameCanvas canvas;
  private volatile boolean running;
  private int delay;

  protected void startApp() {
    if (canvas == null) {
      canvas = new GameCanvas(this);
      running = true;
      canvas.start();
    }
  }

  protected void pauseApp() {
    canvas.setPaused(true);
  }

  protected void destroyApp(boolean unconditional) {
    stopLoop();
  }

  public void run() {
    long next = System.currentTimeMillis();

    while (running) {
      canvas.tick();
      next += TICK_MS * (1 + delay);
      delay = 0;
      long wait = next - System.currentTimeMillis();

      if (wait > 0) {
        try {
          Thread.sleep(wait);
        } catch (InterruptedException e) {
          return;
        }
      } else {
        next = System.currentTimeMillis();
      }
    }
  }

  public void stopLoop() {
    running = false;
  }

  /**
   * After the current tick the loop waits n tick periods more, once.
   */
  public void setDelay(int n) {
    delay = n;
  }

  /**
   * The canvas is the game's only screen. As on a phone, setting the screen already shown changes
   * nothing (MicroEmulator would hide and show it again, which pauses the game).
   */
  public void setScreen(int n) {
    Display display = Display.getDisplay(this);

    if (display.getCurrent() != canvas) {
      display.setCurrent(canvas);
    }
  }
}

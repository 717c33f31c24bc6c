/*
 * Dispatches AWT events as usual but catches any Throwable raised while handling one, logging it
 * at SEVERE through Main's logger instead of letting it escape the dispatch loop.
 */
package com.zenvitix.gui;

import com.zenvitix.Main;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.util.logging.Level;

public class EventQueueProxy extends EventQueue {

  @Override
  protected void dispatchEvent(AWTEvent newEvent) {
    try {
      super.dispatchEvent(newEvent);
    } catch(Throwable throwable) {
      String msg = throwable.getMessage();
      if(msg == null) {
        msg = "Fatal: " + throwable.getClass();
      }
      Main.getLogger().log(Level.SEVERE, msg, throwable);
    }
  }

}

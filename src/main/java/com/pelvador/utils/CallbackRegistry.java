/*
 * Keeps listeners, each paired with a Handler on the looper it asked for, and delivers events to
 * them as Messages. broadcast posts one message to every registered handler, and each handler's
 * callback passes it to the subclass's dispatchMessage on that listener's looper. Removing a
 * listener drops its queued messages, and registration is checked again at delivery. The map's
 * lock guards every read and write of the listener set.
 */
package com.pelvador.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Listeners that each take their calls as messages on their own looper.
 */
public abstract class CallbackRegistry<T> {
  private final Map<T, Handler> listeners = new LinkedHashMap<>();

  /** Hands msg to listener; false when the message code is unknown. */
  protected abstract boolean dispatchMessage(T listener, Message msg);

  /** @param looper the listener's looper, or null for the main one */
  public void addListener(final T listener, Looper looper) {
    Handler handler = new Handler(looper != null ? looper : Looper.getMainLooper(), new Handler.Callback() {
      @Override
      public boolean handleMessage(Message msg) {
        // Checked again at delivery, so a message for a listener that has since been removed is
        // not passed to dispatchMessage.
        return isRegistered(listener) && dispatchMessage(listener, msg);
      }
    });
    synchronized (listeners) {
      // Adding the same listener again replaces its handler, and LinkedHashMap keeps the listener
      // at its first position in broadcast order.
      listeners.put(listener, handler);
    }
  }

  public void removeListener(T listener) {
    synchronized (listeners) {
      Handler handler = listeners.remove(listener);
      if (handler != null) handler.removeCallbacksAndMessages(null);
    }
  }

  public void release() {
    synchronized (listeners) {
      for (Handler handler : listeners.values()) handler.removeCallbacksAndMessages(null);
      listeners.clear();
    }
  }

  protected void broadcast(int what, int arg1, int arg2, Object obj) {
    synchronized (listeners) {
      for (Handler handler : listeners.values()) handler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
    }
  }

  private boolean isRegistered(T listener) {
    synchronized (listeners) {
      return listeners.containsKey(listener);
    }
  }

  protected static class Tuple {
    public final Object first;
    public final Object second;
    public final Object third;

    public Tuple(Object first, Object second) {
      this(first, second, null);
    }

    public Tuple(Object first, Object second, Object third) {
      this.first = first;
      this.second = second;
      this.third = third;
    }
  }
}

/*
 * Routes events to handlers registered per class key, each handler paired with the executor it is
 * run on. While the pending queue exists, published events are only buffered; a() drains that
 * queue once and sets it to null, so later events go straight to every matching handler's
 * executor. Registration and the queue swap lock the instance, while the per-class maps are
 * ConcurrentHashMaps so dispatch can walk them outside the lock.
 */
package com.google.firebase.components;

import android.support.annotation.GuardedBy;

import com.google.android.gms.common.internal.Preconditions;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Minimal event bus implementation
 */

@SuppressWarnings("unchecked")
class o implements com.google.firebase.a.c, com.google.firebase.a.d {

  @GuardedBy("this")
  private final Map<Class<?>, ConcurrentHashMap<com.google.firebase.a.b<Object>, Executor>> a = new HashMap<>();
  /**
   * Executor used when a handler is registered without one.
   */
  private final Executor c;

  /**
   * Pending events; non-null means buffering, null once a() has run.
   */
  @GuardedBy("this")
  private Queue<com.google.firebase.a.a_2<?>> b = new ArrayDeque<>();

  o(Executor executor) {
    this.c = executor;
  }

  // Delivers the event to the handler held by the given subscriber entry
  static void access$000(Map.Entry entry, com.google.firebase.a.a_2 event) {
    ((com.google.firebase.a.b) entry.getKey()).a(event);
  }

  /**
   * Returns the map's live entry view, so handlers added during a dispatch may or may not see the
   * event.
   */
  private synchronized Set<Map.Entry<com.google.firebase.a.b<Object>, Executor>> b(com.google.firebase.a.a_2<?> event) {
    ConcurrentHashMap<com.google.firebase.a.b<Object>, Executor> handlers = a.get(event.a());
    if (handlers == null)
      return Collections.emptySet();

    return handlers.entrySet();
  }

  /**
   * Swaps the queue out under the lock and replays outside it; a second call finds null and does
   * nothing.
   */
  final void a() {
    Queue<com.google.firebase.a.a_2<?>> pending = null;
    synchronized (this) {
      if (b != null) {
        pending = b;
        b = null;
      }
    }

    if (pending != null) {
      for (com.google.firebase.a.a_2<?> event : pending) {
        a(event);
      }
    }

  }

  public void a(com.google.firebase.a.a_2<?> event) {
    Preconditions.checkNotNull(event);

    synchronized (this) {
      if (b != null) {
        b.add(event);
        return;
      }
    }

    for (Map.Entry<com.google.firebase.a.b<Object>, Executor> entry : b(event)) {
      entry.getValue().execute(p.a(entry, event));
    }

  }

  @Override
  public <T> void a(Class<T> type, com.google.firebase.a.b<? super T> handler) {
    a(type, c, handler);
  }

  /**
   * Registering the same handler again keeps one entry and replaces its executor.
   */
  public synchronized <T> void a(Class<T> type, Executor executor, com.google.firebase.a.b<? super T> handler) {

    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(executor);

    if (!a.containsKey(type)) {
      a.put(type, new ConcurrentHashMap<com.google.firebase.a.b<Object>, Executor>());
    }

    a.get(type).put((com.google.firebase.a.b<Object>) handler, executor);
  }
}

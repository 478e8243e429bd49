package com.weltario.miaomubao.startup;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class EventBus2 {
  /**
   * Softly held and keyed by identity hash plus class name, so the bus never keeps a subscriber
   * alive; insertion order sets dispatch order.
   */
  private static final Map<String, SoftReference<EventSubscriber>> listeners =
    new LinkedHashMap<>();

  public static SoftReference<EventSubscriber> register(final EventSubscriber eventSubscriber)
  {
    String key = keyOf(eventSubscriber);
    // Returns the reference previously stored under the same key, or null.
    return listeners.put(key, new SoftReference<>(eventSubscriber));
  }

  private static String keyOf(EventSubscriber eventSubscriber) {
    if (eventSubscriber == null) {
      // Every null subscriber shares this one key.
      return "null";
    }
    String name = eventSubscriber.getClass().getSimpleName();
    // Two subscribers with equal hashCode and same simple name collide and replace each other.
    return Integer.toHexString(eventSubscriber.hashCode()) +
      Integer.toHexString(name.hashCode());
  }


  /**
   * Dispatch event to specific object.
   * @param classz Model type.
   * @param event Event content.
   */
  public static void dispatchToClass(Class classz, Event event) {
    for (String key : listeners.keySet()) {
      SoftReference<EventSubscriber> ref = listeners.get(key);
      if (ref == null) continue;
      EventSubscriber subscriber = ref.get();
      // Matches the exact runtime class only, not subclasses, and stops after the first match.
      if (subscriber != null && subscriber.getClass().getName().equals(classz.getName())) {
        subscriber.onEvent(event);
        break;
      }
    }
  }

  public static void dispatchToAll(Event event)
  {
    // Iterating over a snapshot of the keys avoids ConcurrentModificationException; cleared references are
    // pruned here only.
    Iterator<String> iterator = new ArrayList<>(listeners.keySet()).iterator();
    while (iterator.hasNext()) {
      String key = iterator.next();
      SoftReference<EventSubscriber> ref = listeners.get(key);
      if (ref == null) {
        listeners.remove(key);
        continue;
      }
      EventSubscriber subscriber = ref.get();
      if (subscriber == null) {
        listeners.remove(key);
        continue;
      }
      // A subscriber registered during this call does not receive this event; one unregistered
      // during this call is skipped if not yet reached.
      subscriber.onEvent(event);
    }
  }

  /**
   * Dispatch event to specific objects.
   * @param event Event content.
   * @param classes Model types.
   */
  public static void dispatchToClasses(Event event, Class... classes) {
    // Each class receives the event in argument order, one subscriber per class at most.
    if (classes != null) {
      for (Class clazz : classes) {
          dispatchToClass(clazz, event);
      }
    }
  }

  /**
   * Returns the removed reference, or null if the subscriber was not registered.
   */
  public static SoftReference<EventSubscriber> unregister(EventSubscriber eventSubscriber) {
    String key = keyOf(eventSubscriber);
    return listeners.remove(key);
  }
}

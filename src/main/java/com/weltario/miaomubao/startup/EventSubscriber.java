/*
 * Callback that EventBus2's dispatch methods invoke with an Event.
 */
package com.weltario.miaomubao.startup;

public interface EventSubscriber {
  void onEvent(Event event);
}

/*
 * Adapts an EventHandler to the DOM EventListener interface and forwards each received event to it
 * unchanged.
 */
package sol.event;

import org.w3c.dom.events.Event;

public class EventListener implements org.w3c.dom.events.EventListener {

  EventHandler handler;

  public EventListener(EventHandler _handler) {
    this.handler = _handler;
  }

  @Override
  public void handleEvent(Event evt) {
    handler.handle(evt);
  }
}

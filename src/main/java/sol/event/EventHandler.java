package sol.event;

import org.w3c.dom.events.Event;

// interface for handling event
public interface EventHandler {
  
	/**
	 * Receives each DOM event that an EventListener forwards to it.
	 */
	void handle(Event evt);
}

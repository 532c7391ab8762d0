/*
 * Attaches DOM event listeners to elements found by id, tag or class, and every path ends in
 * setByElement. That method records each element's registered event types in its space-separated
 * data-events attribute. It refuses a second listener of a type already recorded on the same
 * element, so repeating a setup call does not stack handlers. Tag and class lookups start from the
 * given element, or from the document's start element when null is passed.
 */
package sol.event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.events.EventTarget;

import sol.app.App;
import sol.model.ElementEx;
import sol.model.SolDocument;

public class EventSetter {

  SolDocument solDoc;

  public EventSetter(SolDocument _solDoc) {
    this.solDoc = _solDoc;
  }

  public void setByElement(Element target, String eventType, EventHandler func) {
    String eventTypesStr = target.getAttribute("data-events");
    if (eventTypesStr == null) {
      eventTypesStr = "";
    }
    ArrayList<String> eventTypes = new ArrayList<>(Arrays.asList(eventTypesStr.split(" ")));
    // A duplicate type is skipped silently unless show-debug-info is on, in which case an alert
    // names the type and the tag.
    if (eventTypes.contains(eventType)) {
      if (App.config.getBool("show-debug-info")) {
        String tag = target.getNodeName();
        String msg = "Debug: cut a duplicated event listner: " + eventType + " on " + tag;
        App.appDlg.showAlert(msg);
      }
      return;
    }

    // The final false argument registers the listener for the bubbling phase, not the capture
    // phase.
    EventListener listener = new EventListener(func);
    ((EventTarget) target).addEventListener(eventType, listener, false);

    // A space goes only between entries: an empty attribute plus click becomes "click", and
    // "click" plus keydown becomes "click keydown".
    if (!eventTypesStr.isBlank()) {
      eventTypesStr += " ";
    }
    eventTypesStr += eventType;
    target.setAttribute("data-events", eventTypesStr);
  }

  public void setById(String id, String eventType, EventHandler func) {
    Document doc = solDoc.getDomDocument();
    Element target = doc.getElementById(id);
    setByElement(target, eventType, func);
  }

  public void setByTag(String tagName, String eventType, EventHandler func) {
    setByTag(null, tagName, eventType, func);
  }

  public void setByTag(Element startElement, String tagName, String eventType, EventHandler func) {
    if (startElement == null) {
      startElement = solDoc.getStartElement();
    }
    var elementExs = new ElementEx(solDoc.getController(), startElement).getElementExs(tagName);
    elementExs.forEach(elementEx -> setByElement(elementEx.element, eventType, func));
  }

  public void setByClass(String tagName, String className, String single, String eventType, EventHandler func) {
    setByClass(null, tagName, className, single, eventType, func);
  }

  public void setByClass(Element startElement, String tagName, String className, String single, String eventType,
      EventHandler func) {
    if (startElement == null) {
      startElement = solDoc.getStartElement();
    }
    List<ElementEx> elementExs;
    // With "single", only the first matching element gets the listener; any other value attaches
    // it to every match.
    if (single.equals("single")) {
      ElementEx elementEx = new ElementEx(solDoc.getController(), startElement).getFirstElementExWithClass(tagName,
          className);
      elementExs = new ArrayList<ElementEx>();
      elementExs.add(elementEx);
    } else {
      elementExs = new ElementEx(solDoc.getController(), startElement).getElementExsWithClass(tagName, className);
    }
    elementExs.forEach(elementEx -> setByElement(elementEx.element, eventType, func));
  }
}

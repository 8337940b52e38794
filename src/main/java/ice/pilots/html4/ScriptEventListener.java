/*
 * Adapts a script handler object into a DOM EventListener: handleEvent gets the viewport from the
 * target's document pilot and has the Scripter evaluate the handler with the target and the event.
 * Equality uses both scripter and handler, so separate wrappers of one handler compare equal.
 */
package ice.pilots.html4;

import ice.storm.Scripter;
import ice.storm.Viewport;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class ScriptEventListener implements EventListener {

    private final Scripter scripter; 
    private final Object handler; 

    ScriptEventListener(Scripter scripter, Object handler) {
        this.scripter   = scripter;
        this.handler    = handler;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof ScriptEventListener) {
        ScriptEventListener a = (ScriptEventListener)obj;
        return scripter.equals(a.scripter) && handler.equals(a.handler);
      } else {
        return false;
      }
    }

    @Override
    public int hashCode() {
      return scripter.hashCode() ^ handler.hashCode();
    }

    public void handleEvent(Event evt) {
      // The event is cast to DOMEvent, and its target must still belong to a document.
      DOMEvent dEvent = (DOMEvent)evt;
      DNode target = dEvent.target;
      Viewport viewport = target.doc.pilot.getPilotViewport();
      scripter.evalEventHandler(viewport, target, handler, dEvent);
    }

  }

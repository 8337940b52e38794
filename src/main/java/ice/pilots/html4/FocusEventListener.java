package ice.pilots.html4;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * Attached by FocusManager.dispatch; it reports the event captured at construction, not the one
 * passed to handleEvent.
 */
final class FocusEventListener implements EventListener{
    /**
     * <p>A DOMUIEvent instance that describes the focus change that the
     * associated DNode instance has undergone.</p>
     * 
     */
    private final DOMUIEvent event;
    
    /**
     * <p>Notifies the component factory of the pilot that the target node
     * gained (21) or lost (22) the focus.</p>
     * 
     * @param fe the event being handled
     */
    public void handleEvent(Event fe){
        DNode source = event.target;
        ComponentFactory cf 
                = source.doc.pilot.factory;
        // Without a factory nothing is reported; event types other than 21 and 22 are ignored.
        if(cf != null){
            if(event.typeId == DOMEvent.FOCUS){
                cf.onNodeFocusEvent(event, source);
            }else if(event.typeId == DOMEvent.BLUR){
                cf.onNodeBlurEvent(event, source);
            }
        }
    }

    FocusEventListener(final DOMUIEvent eve){
        event = eve;
    }
    
    
}

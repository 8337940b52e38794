/*
 * Base for factories that build the views, form controls and containers of one document, and that
 * turn AWT input into DOM UI events. attach must run first, because event handling uses the
 * DDocument and CSSLayout it stores. onComponentEvent sends mouse events to the subclass and
 * handles key and focus events here. Key events become DOM key events that pass through uiEvent,
 * which copies the modifier keys and button, dispatches the event to the layout and consumes the
 * AWT event when the default action is cancelled. Setting the system property
 * ice.browser.emulation to "ie" switches to IE-style key codes and context-menu events.
 */
package ice.pilots.html4;

import ice.util.Defs;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

public abstract class ComponentFactory  {
	private CSSLayout cssLayout;
	private DDocument doc;

	/**
	 * Read once, when the instance is constructed.
	 */
	private boolean msieEventEmulation = "ie".equals(Defs.sysProperty("ice.browser.emulation"));
	public boolean is_msie_event_emulation() {
		return msieEventEmulation;
	}

	public ComponentFactory() {}

	abstract protected String getMedia();

	public final CSSLayout cssLayout() {
		return cssLayout;
	}

	void attach(DDocument document, CSSLayout layout) {
		doc = document;
		cssLayout = layout;
	}

	/**
	 * Get a document associated with this component factory.
	 * @return a document
	 */
	public final DDocument document() {
		return doc;
	}

	public final DOMUIEvent createDomUIEvent(int eventType) {
		return (DOMUIEvent) doc.createDOMEvent(eventType);
	}

	protected abstract Component createDocView(ThePilot pilot, int mediaType);

	abstract protected ObjectPainter createFormControl(DElement element);


	abstract protected ObjectPainter createScroller();


	public final ObjectPainter getNodePainter(DNode element) {
		return doc.pilot.objectPool.getNodePainter(element);
	}
	abstract protected Container createEmbeddedContainer(EmbeddedObject embeddedObject, Component component);

	abstract protected void checkAwtTree(ObjectPainter painter, Component component);

	protected abstract void dispose();

	public boolean uiEvent(DOMUIEvent uiEvent, InputEvent inputEvent) {
		uiEvent.setAltKey(inputEvent.isAltDown());
		uiEvent.setCtrlKey(inputEvent.isControlDown());
		uiEvent.setShiftKey(inputEvent.isShiftDown());

		// A button counts if it is held in the extended modifiers or is the one getButton reports;
		// the checks run left, middle, right, so with left held while right is pressed the result
		// is 0, and non-mouse events leave the button unset.
		final int moddy = inputEvent instanceof MouseEvent ? inputEvent.getModifiersEx() : 0;
		final int button = inputEvent instanceof MouseEvent ? ((MouseEvent) inputEvent).getButton() : MouseEvent.NOBUTTON;
		if ((moddy & InputEvent.BUTTON1_DOWN_MASK) != 0 || button == MouseEvent.BUTTON1) {
			uiEvent.setButton((short) 0);
		}
		else if ((moddy & InputEvent.BUTTON2_DOWN_MASK) != 0 || button == MouseEvent.BUTTON2) {
			uiEvent.setButton((short) 1);
		}
		else if ((moddy & InputEvent.BUTTON3_DOWN_MASK) != 0 || button == MouseEvent.BUTTON3) {
			uiEvent.setButton((short) 2);
			// under IE emulation the right button changes the event type
			if(is_msie_event_emulation())
				uiEvent.typeId = DOMEvent.CONTEXTMENU;
		}
		// Only the grandparent is tried; if it is not an ObjectPainter, no painter is set.
		Component comp = inputEvent.getComponent();
		// A text area or list reports through the scroll pane that paints it (view, viewport, pane).
		if (!(comp instanceof ObjectPainter) && comp.getParent() != null)
			comp = comp.getParent().getParent();
		if (comp instanceof ObjectPainter)
			uiEvent.setObjectPainter((ObjectPainter) comp);

		// The painter is set before dispatch so that handlers in the layout can see it.
		cssLayout.handleEvent(uiEvent);

		switch (uiEvent.typeId) {
		  case DOMEvent.KEYPRESS : { // character event: handlers may have changed the char code
				char ch = (char) uiEvent.getCharCode();
				((KeyEvent) inputEvent).setKeyChar(ch);
				break;
			}
		}
		// Returning false tells the caller that the default action was cancelled.
		if (uiEvent.isDefaultCancelled()) {
			inputEvent.consume();
			return false;
		}
		return true;
	}

	/**
	 * Events other than mouse, key and focus are accepted unchanged with true.
	 */
	public boolean onComponentEvent(Component component, AWTEvent awtEvent) {
		if (awtEvent instanceof MouseEvent)
			return onComponentMouseEvent(component, (MouseEvent) awtEvent);
		if (awtEvent instanceof KeyEvent)
			return onComponentKeyEvent(component, (KeyEvent) awtEvent);
		if (awtEvent instanceof FocusEvent)
			return onComponentFocusEvent(component, (FocusEvent) awtEvent);
		return true;
    }

	protected abstract boolean onComponentMouseEvent(Component component, MouseEvent e);

	/**
	 * KEY_PRESSED maps to KEYDOWN, KEY_RELEASED to KEYUP, and every other ID, such as KEY_TYPED,
	 * to KEYPRESS.
	 */
	protected boolean onComponentKeyEvent(Component component, KeyEvent e) {
		int eventID = e.getID();
		int eType;
		switch (eventID) {
		  case KeyEvent.KEY_PRESSED :
				eType = DOMEvent.KEYDOWN;
				break;
		  case KeyEvent.KEY_RELEASED :
				eType = DOMEvent.KEYUP;
				break;
		  default :
				eType = DOMEvent.KEYPRESS;
		}

		DOMUIEvent helpEvent = null;
		int code = 0;
		char ch = 0;

		// Under IE emulation a typed event carries its char as both key code and char code, while
		// pressed and released events carry the key code, with Delete mapped to '.', Insert to
		// '-', Enter to 13, and F1 also creating a HELP event.
		if (is_msie_event_emulation()) {
			if (eventID == KeyEvent.KEY_TYPED) {
				ch = e.getKeyChar();
				code = ch;
			}
			else {
				code = e.getKeyCode();
				ch = e.getKeyChar();
				switch (code) { // IE key codes for some virtual keys
					case KeyEvent.VK_DELETE :
						code = '.';
						break;
					case KeyEvent.VK_INSERT :
						code = '-';
						break;
					case KeyEvent.VK_ENTER : // report Enter as carriage return
						code = 13;
						break;
					case KeyEvent.VK_F1 :
						if (code == KeyEvent.VK_F1)
							helpEvent = (DOMUIEvent) doc.createDOMEvent(DOMEvent.HELP);
						break;
				}
			}
		}
		else {
			// Without emulation, typed events carry only the char code and pressed or released
			// events only the key code; the other stays 0.
			if (eventID == KeyEvent.KEY_TYPED) {
				ch = e.getKeyChar();
			}
			else code = e.getKeyCode();
		}

		DOMUIEvent event = (DOMUIEvent) doc.createDOMEvent(eType);
		event.setKeyCode(code);
		event.setCharCode(ch);

		boolean accept = uiEvent(event, e);

		// The help event is dispatched after the key event, and only when uiEvent accepted it.
		if (accept && helpEvent != null)
			cssLayout.handleEvent(helpEvent);

		if (event.isDefaultCancelled())
			e.consume();

		return accept; // was accepted
	}


	/**
	 * Gaining focus marks the viewport active and the frame focused, and losing focus clears the
	 * frame flag; the null checks let this run before attach, and the event is accepted with true.
	 */
	protected boolean onComponentFocusEvent(Component component, FocusEvent e) {
		int eventID = e.getID();
		switch (eventID) {
		  case FocusEvent.FOCUS_GAINED :
				if (doc != null && doc.pilot != null) {
					doc.pilot.viewportBecameActive();
				}
				if (cssLayout != null && cssLayout.getFocusManager() != null) {
					cssLayout.getFocusManager().setFrameFocused(true);
				}
				break;
		  case FocusEvent.FOCUS_LOST :
				if (cssLayout != null && cssLayout.getFocusManager() != null) {
					cssLayout.getFocusManager().setFrameFocused(false);
				}
				break;
		}
        return true;
	}

	/**
	 * Only elements for which isFocusable() holds take the focus. Other nodes are ignored.
	 */
	void updateFocus(DNode node) {
		if (node instanceof DElement) {
			DElement elem = (DElement) node;
			if (elem.isFocusable()) {
				FocusManager focusman = cssLayout.getFocusManager();
				if (focusman != null)
					focusman.setFocusedBox(elem);
			}
		}
	}

	/**
	 * The node is not used; any focused box is cleared.
	 */
	void clearFocus(DNode node) {
		FocusManager focusman = cssLayout.getFocusManager();
		if (focusman != null)
			focusman.setFocusedBox(null);
	}


	protected abstract void onNodeSelectCall(DNode e);
	protected abstract void onNodeBlurEvent(DOMUIEvent e, DNode node);
	protected abstract void onNodeFocusEvent(DOMUIEvent e, DNode node);

}

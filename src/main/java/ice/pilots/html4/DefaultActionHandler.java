/*
 * Listens for DOM events and supplies the browser's default reactions to them. The constructor
 * chooses a focus manager and a scroll handler from system properties and gives the focus manager
 * to the layout. handleEvent dispatches on the event type: clicks and mouse hover go through
 * processElementEvent to the nearest link or input, mouse-down moves the focus, and key-down
 * handles Tab, Space, Enter, the arrows, paging, copy and zoom. Key-press handles Alt access keys,
 * and focus events scroll the view. Before dispatching, each UI event updates the Ctrl state that
 * the arrow handling reads.
 */
package ice.pilots.html4;

import ice.util.Defs;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.net.URL;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/* package */ class DefaultActionHandler implements EventListener {

  ThePilot pilot;
  FocusManager focusManager;
  ScrollHandler scrollHandler;

  private boolean ctrlPressed = false;
  private boolean focusOnlyFlag = false;
  /**
   * Holds the key code of the last Tab press, plus 1 if Shift was held, so Tab and Shift-Tab give
   * different values; -1 means nothing is recorded.
   */
  private long lastTabKey = -1;

  DefaultActionHandler(ThePilot pilot) {
    this.pilot = pilot;

    // create focus manager
    CSSLayout layout = pilot.getCssLayout();
    // DirectionFocusManager is used only when the property equals "true", ignoring case; an absent
    // or different value gives a plain FocusManager.
    String directionFocus = Defs.sysProperty("ice.browser.directionFocus");
    if (directionFocus != null && directionFocus.equalsIgnoreCase("true")) {
      focusManager = new DirectionFocusManager(pilot.getDDocument(), layout, pilot);
    } else {
      focusManager = new FocusManager(pilot.getDDocument(), layout, pilot);
    }
    // The layout receives the same focus manager instance that this handler uses.
    layout.setFocusManager(focusManager);
    // create scroll handler

    String scrollMode = Defs.sysProperty("ice.browser.scroll");
    // Smooth scrolling is used only for the value "smooth", ignoring case; anything else gives the
    // plain ScrollHandler.
    if (scrollMode != null && scrollMode.equalsIgnoreCase("smooth")) {
      scrollHandler = new SmoothScrollHandler(pilot);
    } else {
      scrollHandler = new ScrollHandler(pilot);
    }
  }

  private void copySelectedText() {
    String s = pilot.getSelectedText();
    // A null or empty selection leaves the clipboard unchanged. The selection object also serves
    // as the clipboard owner.
    if (s != null && s.length() > 0) {
      Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      StringSelection selection = new StringSelection(s);
      clipboard.setContents(selection, selection);
    }
  }

  /** Check if we are really using the Tab key. */
  protected boolean isTabKey(long code) {
    if (code != KeyEvent.VK_TAB) return false;
    return true;
  }

  /** checks if we are really using the "Action key" (space bar). */
  protected boolean isActionKey(long code) {
    if (code != KeyEvent.VK_SPACE) return false;
    return true;
  }

  /** checks if we are really using one of the "Form submit keys" (Return Enter). */
  protected boolean isFormSubmitKey(long code) {
    // Accepts VK_ENTER and also the raw code 13.
    if (code != KeyEvent.VK_ENTER && code != 13) return false;
    return true;
  }

  protected boolean isDirectionKey(long code) {
    if (code != KeyEvent.VK_UP && code != KeyEvent.VK_DOWN && code != KeyEvent.VK_LEFT && code != KeyEvent.VK_RIGHT) return false;
    return true;
  }

  /** if true, implies that the arrow keys should only do scrolling. */
  protected boolean scrollOnly() {
    return ctrlPressed;
  }

  /** if true, implies that the arrow keys should only move the focus. */
  protected boolean focusOnly() {
    return focusOnlyFlag;
  }

  private void changeZoom(int value) {
    CSSLayout layout = pilot.getCssLayout();
    // Adds the step to the current zoom; the keypad plus and minus keys pass +16 and -16.
    layout.setZoom(layout.getZoom() + value);
  }

  /**
   * EventListener
   */
  public void handleEvent(Event ev) {
    DOMEvent event = (DOMEvent) ev;

    if (ev instanceof DOMUIEvent) {
      // Refreshed from every UI event before dispatch, so scrollOnly reflects the Ctrl key of the
      // latest event.
      ctrlPressed = ((DOMUIEvent) ev).getCtrlKey();
    }

    switch (event.typeId) {
      case DOMEvent.CLICK:
        processElementEvent((DOMUIEvent) event);
        break;
      case DOMEvent.MOUSEDOWN:
        updateFocus((DOMUIEvent) event);
        break;
      case DOMEvent.MOUSEUP:
        DOMUIEvent mouseUp = (DOMUIEvent) event;
        break;
      case DOMEvent.MOUSEOVER:
        processElementEvent((DOMUIEvent) event);
        break;
      case DOMEvent.MOUSEMOVE:
        processElementEvent((DOMUIEvent) event);
        break;
      case DOMEvent.MOUSEOUT:
        processElementEvent((DOMUIEvent) event);
        break;
      case DOMEvent.KEYPRESS:
        handleAltKey((DOMUIEvent) event);
        break;
      case DOMEvent.KEYDOWN:
        handleKeyPress((DOMUIEvent) event);
        break;

      case DOMEvent.KEYUP:
        DOMUIEvent keyUp = (DOMUIEvent) event;
        break;
      case DOMEvent.FOCUS:
        DOMUIEvent focusEvent = (DOMUIEvent) event;
        // Asks the scroll handler to bring the focus event's position into view.
        scrollHandler.scrollRequest(focusEvent.getPosX(), focusEvent.getPosY());
        break;
      case DOMEvent.BLUR:
        DOMUIEvent blurEvent = (DOMUIEvent) event;
        break;
    }
  }

  private void updateFocus(DOMUIEvent event) {
    // If the event carries an object painter, the target itself receives focus; otherwise focus
    // goes to a qualifying ancestor, or is cleared when none is found.
    ObjectPainter orePainter = event.getObjectPainter();
    DNode t = (DNode) event.getTarget();
    if (orePainter == null) {
      DNode node = findFocusableAncestor(t);
      if (node != null) {
        focusManager.setFocusedBox(node);
      } else {
        focusManager.setFocusedBox(null);
      }
    } else {
      focusManager.setFocusedBox(t);
    }
  }

  private DNode findFocusableAncestor(DNode n) {
    // Starts at n itself and walks upward. It returns the first node whose nameId is 15 and gives
    // up on reaching nameId 13 or the top of the tree.
    while (n != null && n.nameId != 13) {
      if (n.nameId == 15) return n;
      n = n.getParentDNode();
    }
    return null;
  }

  private void handleKeyPress(DOMUIEvent event) {
    // Gives no default handling to a key whose default was already cancelled.
    if (event.isDefaultCancelled()) return;
    long code = event.getKeyCode();

    if (isTabKey(code)) {
      // check if we are tabbed into the document and need to 
      // handle event since we might be just tabbed into the source view
      int ndx;
      // If the same Tab combination repeats while nothing is focused, lastTabKey is reset and the
      // method returns without preventing the default. The key is then left to the surroundings,
      // and the next press starts over.
      if (lastTabKey == code + (event.getShiftKey() ? 1 : 0)) {
        if (focusManager.getFocusedElement() == null) {
          lastTabKey = -1;
          return;
        }
      }
      lastTabKey = code + (event.getShiftKey() ? 1 : 0);
      if (event.getShiftKey()) {
        ndx = focusManager.previousFocus();
      } else {
        ndx = focusManager.nextFocus();
      }
      // Gives focus to the index that previousFocus or nextFocus returned, then prevents the
      // default so the Tab is consumed.
      focusManager.setFocusedBox(ndx);
      event.preventDefault();
      return;
    } else if (isActionKey(code)) {
      DNode focused = focusManager.getFocusedElement();
      if (focused == null) return;
      // Returns without any action for nameIds 71 and 82, and for inputs of type text, password or
      // no type, so the space is left to the control itself.
      int tagId = focused.nameId;
      // this is right, no space should be passed for these element
      if (tagId == 71) return;
      if (tagId == 82) return;
      if (tagId == 47) {
        String inputType = ((DInputElement) focused).getType();
        if (inputType == null)            return; // allow
        if (inputType.equalsIgnoreCase("text")) return; // allow
        if (inputType.equalsIgnoreCase("password")) return; // allow
      }
      // Any other focused element receives a synthetic click.
      doAction(focused);
      event.preventDefault();
      return;
    } else if (isFormSubmitKey(code)) {
      DNode focused = focusManager.getFocusedElement();
      if (focused == null) return;
      // need to handle a special case when return is pressed in a single line
      // text field
      if (focused instanceof DInputElement) {
        DInputElement tinp = (DInputElement) focused;
        String inputType = tinp.getType();
        // For a text or password input, nothing happens when there is no form or when
        // submitImplicitly returns false; otherwise the default is prevented.
        if (inputType != null && (inputType.equalsIgnoreCase("text") || inputType.equalsIgnoreCase("password"))) {
          DFormElement tform = tinp.getDForm();
          if (tform == null) return;
          // check for default kb event enabled
          if (!tform.submitImplicitly()) return;
          event.preventDefault();
        }
      } else if (focused instanceof DHrefElement) {
        // activate the link
        doAction(focused);
        // Enter on a link sends the same synthetic click as the space key; Enter on any other kind
        // of focused element is ignored.
        event.preventDefault();
      }
      return;
    } else if (isDirectionKey(code)) {
      // The default is prevented only when doDirectionKey reports that it handled the key.
      if (doDirectionKey((int) code)) event.preventDefault();
      return;
    }

    // If the event carries an object painter, the remaining keys are left untouched.
    if (event.getObjectPainter() != null) return;

    switch ((int) code) {
      case KeyEvent.VK_HOME:
      case KeyEvent.VK_END:
      case KeyEvent.VK_PAGE_DOWN:
      case KeyEvent.VK_PAGE_UP:
        // Home, End, Page Up and Page Down prevent the default only when the scroll handler
        // reports that it scrolled.
        if (scrollHandler.scrollRequest((int) code)) event.preventDefault();
        break;
      case KeyEvent.VK_C: // Ctrl-C
      case KeyEvent.VK_X: // Ctrl-X
        // Without Ctrl, C and X are not handled. With Ctrl, both only copy the selection; neither
        // removes text.
        if (!event.getCtrlKey()) break;
        copySelectedText();
        event.preventDefault();
        break;
      case KeyEvent.VK_ADD:
        changeZoom(16);
        event.preventDefault();
        return;
      case KeyEvent.VK_SUBTRACT:
        changeZoom(-16);
        event.preventDefault();
        return;
    }
  }

  /** Handle the up, down, left, right keys. */
  protected boolean doDirectionKey(int code) {
    // Tries localDFM first, then scrollRequest, then globalDFM. Ctrl (scrollOnly) skips both focus
    // steps, so Ctrl+Down on a scrollable page only scrolls; focusOnly skips the scroll step.
    if (!scrollOnly() && focusManager.localDFM(code)) return true;
    if (!focusOnly() && scrollHandler.scrollRequest(code)) return true;
    if (!scrollOnly() && focusManager.globalDFM(code)) return true;
    return false;
  }

  private void handleAltKey(DOMUIEvent event) {
    if (event.isDefaultCancelled()) return;
    if (event.getAltKey()) {
      // access keys are registered in lower case, so either case of the letter matches
      long code = Character.toLowerCase((char) event.getCharCode());
      // The default is prevented only when the focus manager finds a matching access key.
      if (focusManager.focusAccesskey(code)) event.preventDefault();
    }
  }

  protected void doAction(DNode target) {
    DDocument doc = (DDocument) pilot.getDocument();
    if (doc == null) return;
    // Builds a CLICK event aimed at target and gives it to the document's processEvent, so the
    // action goes through the same event processing as a pointer click. Nothing happens when there
    // is no document.
    DOMEvent event = doc.createDOMEvent(DOMEvent.CLICK);
    event.target = target;
    doc.processEvent(event);
  }

  private void processElementEvent(DOMUIEvent event) {
    DNode t = event.target;
    // Walks event-chain parents starting at the target. The first node with nameId 1 or 6 is
    // handled as a link, and the first with 15 or 47 as an input; the walk ends at the first
    // match.
    while (t != null) {
      switch (t.nameId) {
      case 1:
        handleLink(event, (DElement)t);
        return;

      case 6:
        handleLink(event, (DElement)t);
        return;

      case 15:
      case 47:
        DInputElement input = (DInputElement) t;
        // Only clicks are passed on, with the pointer position; hover events on an input end the
        // walk with no effect.
        if (event.typeId == DOMEvent.CLICK) input.clickAt(event.posX, event.posY);
        return;
      }
      t = t.getEventChainParent(event);
    }
  }

  private void handleLink(DOMUIEvent event, DElement t) {
    String atts = t.getAttribute(46);
    // An element without attribute 46 is not treated as a link.
    if (atts == null) return;

    // A "#" link still updates the status line, but a click on it is ignored.
    boolean isLocLink = atts.equals("#");
    boolean isCircuit = false;
    // An image map applies only when the link element has nameId 1 and the event target is an
    // image with isMap set. A click at (12, 34) turns "map" into "map?12,34".
    if (t.nameId == 1
      && event.target instanceof DImageElement
      && !isLocLink
      && ((DImageElement) event.target).getIsMap()) {
      // append the click coordinates for a server-side image map
      atts += "?" + event.posX + "," + event.posY;
      isCircuit = true;
    }

    DDocument doc = pilot.getDDocument();
    // resolve the link against the document
    URL url = doc.resolveURL(atts);
    if (url != null) {
      // If resolveURL returns null, the unresolved string is kept.
      atts = url.toExternalForm();
    }

    switch (event.typeId) {
    case DOMEvent.MOUSEMOVE:
      // On mouse move only image-map links update the status line, since their text carries the
      // pointer position.
      if (isCircuit) {
        pilot.firePropertyChange("statusLine", null, atts);
      }
      break;
    case DOMEvent.MOUSEOVER:
      pilot.firePropertyChange("statusLine", null, atts);
      break;
    case DOMEvent.MOUSEOUT:
      pilot.firePropertyChange("statusLine", null, "");
      break;
    case DOMEvent.CLICK:
      if (isLocLink) return;
      short button = event.getButton();

      // Only buttons 0 and 1 follow the link. Button 1 opens "_blank". Button 0 uses attribute
      // 108, or the document's default target when that attribute is missing or empty.
      if (button != 0 &&
          button != 1) return;

      String target;
      if (button == 1) {
        target = "_blank";
      } else {
        target = t.getAttribute(108);
        if (target == null || target.length() == 0) {
          target = doc.getTarget();
        }
      }
      // Loads the resolved URL into the chosen target.
      pilot.renderContent(atts, null, target);
      break;
    }
  }
}

/*
 * Builds Swing components for form controls, scrollable regions and embedded objects, and turns
 * AWT input into document events. Created components are added to the document panel of the
 * DocView made in createDocView, so that call must come first. Later, checkAwtTree moves a
 * component into a Scroller's view when its box lies inside a scroll box. Radio inputs that share
 * a name share one ButtonGroup, kept in tables keyed by name. Mouse events become DOM UI events
 * with coordinates relative to the document panel, and a cancelled default stops Swing's own
 * handling.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.ComponentFactory;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DNode;
import ice.pilots.html4.DOMEvent;
import ice.pilots.html4.DOMUIEvent;
import ice.pilots.html4.EmbeddedObject;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;
import ice.pilots.html4.ScrollBox;
import ice.pilots.html4.ThePilot;
import ice.storm.ViewportLayoutManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

public class TheFactory extends ComponentFactory
{
	public DocView docView;
	/**
	 * Both tables are keyed by radio name and live as long as the factory, so radios with the same
	 * name created in separate calls join the same group.
	 */
	private Hashtable buttonGroups = new Hashtable();
	private Hashtable radioButtons = new Hashtable();

	protected Component createDocView(ThePilot pilot, int docId)
	{
		docView = new DocView(this, pilot, cssLayout(), docId);
		return docView;
	}

	public ObjectPainter createFormControl(DElement e)
	{
		Component c = null;
		String tag = e.getTagName();
		if (tag.equalsIgnoreCase("input"))
		{
			String type = e.getAttribute("type");
			// A missing type or "text" gives a text field; an unrecognised type leaves c null, so
			// the method returns null.
			if (type == null || type.equalsIgnoreCase("text"))
			{
				c = new FormInputText(this, e);
			}
			else if (type.equalsIgnoreCase("password"))
			{
				c = new FormInputPasswordText(this, e);
			}
			else if (type.equalsIgnoreCase("button"))
			{
				c = new FormInputButton(this, e, "button");
			}
			else if (type.equalsIgnoreCase("submit"))
			{
				c = new FormInputButton(this, e, "submit");
			}
			else if (type.equalsIgnoreCase("reset"))
			{
				c = new FormInputButton(this, e, "reset");
			}
			else if (type.equalsIgnoreCase("checkbox"))
			{
				c = new FormInputCheckbox(this, e);
			}
			else if (type.equalsIgnoreCase("file"))
			{
				c = new FormInputUpload(this, e);
			}
			else if (type.equalsIgnoreCase("radio"))
			{
				JRadioButton awtRadio = null;
				ButtonGroup awtGroup = null;
				// The first radio with a given name creates the group together with one extra
				// JRadioButton, which is kept in radioButtons; every later radio with that name
				// receives the same pair. A radio without a name gets null for both.
				String groupName = e.getAttribute("name");
				if (groupName != null)
				{
					awtRadio = (JRadioButton)radioButtons.get(groupName);
					awtGroup = (ButtonGroup)buttonGroups.get(groupName);
					if (awtGroup == null)
					{
						awtGroup = new ButtonGroup();
						awtRadio = new JRadioButton();
						awtGroup.add(awtRadio);
						buttonGroups.put(groupName, awtGroup);
						radioButtons.put(groupName, awtRadio);
					}
				}
				c = new FormInputRadio(this, e, awtRadio, awtGroup);
			}
		}
		else if (tag.equalsIgnoreCase("textarea"))
		{
			c = new FormTextArea(this, e);
		}
		else if (tag.equalsIgnoreCase("select"))
		{
			int size = e.getAttributeAsInt("size");
			// A size of 1 or less, negative included, gives a combo box; a larger size gives a
			// list built with that size.
			if (size <= 1)
			{
				c = new FormSelectChoice(this, e);
				// The combo box uses a heavyweight popup when the document view sits in a heavyweight panel.
				if (docView.heavyPanel != null) 
					((JComboBox)c).setLightWeightPopupEnabled(false);
			}
			else
			{
				c = new FormSelectList(this, e, size);
			}
		}

		if (c != null)
		{
			// add them invisible, so that they are not painted on the screen
			c.setVisible(false);
			if (docView != null)
				docView.docPanel.add(c);
		}
		return (ObjectPainter)c;
	}

	public ObjectPainter createScroller()
	{
		Scroller s = new Scroller(this);
		docView.docPanel.add(s);
		return s;
	}

	public Container createEmbeddedContainer(EmbeddedObject embeddee, Component component)
	{
		EmbeddedObjectContainer c = new EmbeddedObjectContainer(embeddee);
		// The container starts at the embedded object's preferred size and is then laid out again
		// through its parent.
		c.setLayout(new ViewportLayoutManager(embeddee));
		c.setSize(embeddee.getPrefWidth(), embeddee.getPrefHeight());
		c.add(component);
		docView.docPanel.add(c);
		((JComponent)c.getParent()).revalidate();
		return c;
	}

	protected void checkAwtTree(ObjectPainter painter, Component awtComponent)
	{
		ObjectBox box = painter.getBox();
		if (box == null)
			return;
		// Without a scroll box ancestor, the component is added to the document panel unless it is
		// already there; otherwise it goes into the view of the Scroller that paints that scroll
		// box. If that painter is not a Scroller, the component stays where it is.
		ScrollBox scroller = box.getAncestorScrollBox();
		if (scroller == null)
		{
			if (docView.docPanel != awtComponent.getParent())
			docView.docPanel.add(awtComponent);
		}
		else
		{
			ObjectPainter scrollerAwt = scroller.getObjectBox().getObjectPainter();
			if (scrollerAwt instanceof Scroller)
			{
				Scroller p = (Scroller)scrollerAwt;
				p.getView().add(awtComponent);
			}
		}
	}

	public String getMedia()
	{
		return "screen";
	}

	public void dispose()
	{
	}

	// Creates a UI event for a mouse event.
	private DOMUIEvent createMouseUIEvent(MouseEvent e)
	{
		// type stays -1 for clicks and other IDs, so no DOM event is made and null is returned.
		int type = -1;
		int x = computeClientX(e);
		int y = computeClientY(e);
		DOMUIEvent domEvent = null;

		switch (e.getID())
		{
			case MouseEvent.MOUSE_CLICKED:
				// ensure focus in doc
				if (e.getSource() == docView.docPanel)
					docView.docPanel.requestFocus();
				break;
			case MouseEvent.MOUSE_PRESSED:
				type = DOMEvent.MOUSEDOWN;
				break;
			case MouseEvent.MOUSE_RELEASED:
				type = DOMEvent.MOUSEUP;
				break;
			case MouseEvent.MOUSE_MOVED:
			case MouseEvent.MOUSE_DRAGGED:
				type = DOMEvent.MOUSEMOVE;
				break;
			case MouseEvent.MOUSE_ENTERED:
				type = DOMEvent.MOUSEOVER;
				break;
			case MouseEvent.MOUSE_EXITED:
				type = DOMEvent.MOUSEOUT;
				break;
		}
		if (type >= 0)
		{
			domEvent = createDomUIEvent(type);
			// The client coordinates are passed together with the document panel's scroll offsets.
			domEvent.setClientCoords(x, y, docView.docPanel.scrollX, docView.docPanel.scrollY);
			// getLocationOnScreen needs a showing component; any exception is swallowed, so the
			// event keeps only its client coordinates.
			try
			{
				Component comp = e.getComponent();
				if (comp.isShowing())
				{
					Point p = comp.getLocationOnScreen();
					domEvent.setScreenCoords(p.x + e.getX(), p.y + e.getY());
				}
			}
			catch (Exception ex)
			{
			}
		}
		return domEvent;
	}

	private int computeClientX(MouseEvent e)
	{
		// Adds the x location of each component on the way up to the document panel; for example,
		// a click at x=5 in a control at x=30, inside a panel at x=100, gives 135.
		int x = 0;
		Component src = e.getComponent();
		while (src != null && src != docView.docPanel)
		{
			x += src.getLocation().x;
			src = src.getParent();
		}
		return e.getX() + x;
	}

	private int computeClientY(MouseEvent e)
	{
		int y = 0;
		Component src = e.getComponent();
		while (src != null && src != docView.docPanel)
		{
			y += src.getLocation().y;
			src = src.getParent();
		}
		return e.getY() + y;
	}

	// user interaction with the top-level awt component
	// return if default handler should continue
	protected boolean onComponentMouseEvent(Component comp, MouseEvent evt)
	{
		DOMUIEvent e = createMouseUIEvent(evt);
		if (e != null)
		{
			e.getTypeId();
			e.getPosX();
			e.getPosY();

			uiEvent(e, evt);

			// A cancelled default consumes the AWT event and returns false, so the caller skips
			// Swing's normal processing.
			if (e.isDefaultCancelled())
			{
				evt.consume();
				return false;
			}
		}
		return true;
	}

	// user select call at DNode level
	protected void onNodeSelectCall(DNode n)
	{
		ObjectPainter painter = getNodePainter(n);
		if (painter instanceof Component)
		{
			Component component = (Component)painter;
			// For a scroll pane such as FormTextArea, the text component inside the viewport is
			// the one selected.
			if (component instanceof JScrollPane)
			{
				component = ((JScrollPane)component).getViewport().getView();
			}
			if (component instanceof JTextComponent)
			{
				((JTextComponent)component).selectAll();
			}
		}
	}

	// hands focus back to the parent when a radio button or checkbox
	// loses focus without a related target
	protected void onNodeBlurEvent(DOMUIEvent e, DNode n)
	{
		ObjectPainter painter = getNodePainter(n);
		// This applies only to radio and checkbox painters whose blur has no related target; focus
		// then moves to their parent container.
		if (painter instanceof Component && (painter instanceof FormInputRadio || painter instanceof FormInputCheckbox) && e.getRelatedTarget() == null)
		{
			((Component)painter).getParent().requestFocus();
		}
	}

	// user focus call at DNode level
	protected void onNodeFocusEvent(DOMUIEvent e, DNode n)
	{
		ObjectPainter painter = getNodePainter(n);
		if (painter instanceof Component)
		{
			Component component = (Component)painter;
			if (component instanceof JScrollPane)
			{
				// As in selection, a scroll pane hands focus to its inner view rather than to
				// itself.
				component = ((JScrollPane)component).getViewport().getView();
			}
			component.requestFocus();
		}
	}
}

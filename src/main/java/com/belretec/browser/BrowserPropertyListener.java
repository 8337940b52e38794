/*
 * Routes property-change events from viewports to per-window UI listeners. Each registry maps a
 * key string to a Vector of listeners. propertyChange finds the key by walking from the event's
 * source viewport up to its root and taking the root's id, so listeners registered under a
 * top-level id also hear events from nested viewports. The property name picks the listener family
 * by prefix, and the string new value picks the callback. Memory-warning listeners form one
 * unkeyed list, and navigation updates read the history manager handed in once through
 * setHistoryManager.
 */
package com.belretec.browser;

import com.belretec.browser.event.ContentLoadingListener;
import com.belretec.browser.event.ImageLoadingListener;
import com.belretec.browser.event.LocationListener;
import com.belretec.browser.event.MemoryWarningListener;
import com.belretec.browser.event.NavigationListener;
import com.belretec.browser.event.PilotLoadingListener;
import com.belretec.browser.event.StatusbarListener;
import com.belretec.browser.event.TitleListener;

import ice.storm.ContentLoader;
import ice.storm.HistoryManager;
import ice.storm.Viewport;
import ice.util.ICEException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class BrowserPropertyListener implements PropertyChangeListener
{
	/**
	 * Each Hashtable maps a root viewport id to a Vector of listeners; addListener creates the
	 * Vector on first use, and nothing removes a Vector once it is empty.
	 */
	private Hashtable navListeners		= new Hashtable();
	private Hashtable titleListeners	= new Hashtable();
	private Hashtable locationListeners	= new Hashtable();
	private Hashtable statusbarListeners	= new Hashtable();
	private Hashtable contentLoadingListeners     = new Hashtable();
	private Hashtable imageLoadingListeners  		= new Hashtable();
	private Hashtable pilotLoadingListeners = new Hashtable();
	/**
	 * Memory-warning listeners are not keyed: every one of them hears every memory problem from
	 * any viewport.
	 */
	private Vector memoryWarningListeners	= new Vector();
	private HistoryManager 	  m_historyManager;

	private static BrowserPropertyListener m_instance = null;


	private BrowserPropertyListener(){}
	/**
	 * Stores the history manager only while none is held, returning true when it was stored and
	 * false when one was already present; a null argument on the first call leaves the slot open.
	 */
	public boolean setHistoryManager(HistoryManager ws){
		if(m_historyManager == null){
			m_historyManager = ws;
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static BrowserPropertyListener getInstance() {
		if (m_instance != null)
			return m_instance;
		m_instance = new BrowserPropertyListener();
		return m_instance;
	}
	/**
	 * The registries nulled here are gone afterwards, so add methods for those listener families
	 * must not be called after this.
	 */
	public void clearListeners() {
		navListeners.clear();
		titleListeners.clear();
		locationListeners.clear();
		statusbarListeners.clear();
		contentLoadingListeners.clear();
		imageLoadingListeners.clear();
		pilotLoadingListeners.clear();

		navListeners		= null;
		titleListeners		= null;
		locationListeners	= null;
		statusbarListeners	= null;
		contentLoadingListeners = null;
		imageLoadingListeners	= null;
		memoryWarningListeners.removeAllElements();
		memoryWarningListeners = null;
	}

	/**
	 * True only for an error-state content event whose old value is a ContentLoader holding an
	 * ICEException with problem code 2; a null loader or any other exception type gives false. The
	 * new value must be a String, or the cast fails.
	 */
	public final boolean isMemoryProblem(PropertyChangeEvent e)
	{
		if (((String)e.getNewValue()).startsWith("err")) {
			ContentLoader loader = (ContentLoader)e.getOldValue();
			if (loader != null) {
				Exception ex = loader.getException();
				if (ex instanceof ICEException) {
					if (((ICEException)ex).problem == 2) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public void propertyChange(PropertyChangeEvent evt) {
		Viewport source = (Viewport)evt.getSource();
		// Title and location updates are passed on only when the source viewport has no parent.
		boolean isTopLevel = source.getParent() != null ? false : true;
		String pName=evt.getPropertyName();
		// Hint events are dropped before the new value is cast to String.
		if(pName.equals("hint")) return;
		String	value = (String)evt.getNewValue();
		Viewport v = source;
		// Climb to the root viewport; its id is the registry key, so a nested frame's events reach
		// the listeners of its top window.
		while (v.getParent() != null) {
			v = v.getParent();
		}
		String	key = v.getId();

		// Content-loading state events; the contentLoadingP prefix is excluded here so progress
		// events fall through to their own branch below.
		if (pName.startsWith("contentL") && !pName.startsWith("contentLoadingP")) {
			// A memory problem goes only to memory-warning listeners and stops here, so content
			// listeners never see that error.
			if (isMemoryProblem(evt)) {
				Enumeration e = memoryWarningListeners.elements();
				while (e.hasMoreElements()) {
					((MemoryWarningListener)e.nextElement()).memoryLow();
				}
				return;		// Don't do anything else for this event.
			}
			Enumeration en = getListeners(contentLoadingListeners, key);

			if (en == null || !en.hasMoreElements()) return;

			// The value prefix picks one callback and each branch returns; a value that matches
			// none of the tests notifies nobody.
			if (value.startsWith("b")) {
				while (en.hasMoreElements()) {
					ContentLoadingListener l =
						(ContentLoadingListener)en.nextElement();
					l.contentLoadingBegin();
				}
				return;
			}
			if (value.equals("end")) {
				while (en.hasMoreElements()) {
					ContentLoadingListener l =
						(ContentLoadingListener)en.nextElement();
					l.contentLoadingEnd();
				}
				return;
			}
			if (value.startsWith("con")) {
				while (en.hasMoreElements()) {
					ContentLoadingListener l =
						(ContentLoadingListener)en.nextElement();
					l.contentLoadingConnect();
				}
				return;
			}
			// For a request, the loader's location is passed on, or "Unknown" when the event
			// carries no loader.
			if (value.startsWith("req")) {
				ContentLoader loader = (ContentLoader)evt.getOldValue();
				String location = "Unknown";
				if (loader != null) {
					location = loader.getLocation();
				}
				while (en.hasMoreElements()) {
					ContentLoadingListener l =
						(ContentLoadingListener)en.nextElement();
					l.contentLoadingRequest(location);
				}
				return;
			}
			// The error text is the loader exception's string, or a fixed message when there is no
			// loader.
			if (value.startsWith("err")) {
				ContentLoader loader = (ContentLoader)evt.getOldValue();
				String msg = "Loading error";
				if (loader != null) {
					msg = loader.getException().toString();
				}
				while (en.hasMoreElements()) {
					ContentLoadingListener l =
						(ContentLoadingListener)en.nextElement();
					l.contentLoadingError(msg);
				}
				return;
			}
			if (value.startsWith("sto")) {
				while (en.hasMoreElements()) {
					ContentLoadingListener l =
						(ContentLoadingListener)en.nextElement();
					l.contentLoadingStop();
				}
				return;
			}
		} else if (pName.startsWith("history")) {

			if (value.equals("modified")) {
				// The listener key here comes from walking to the viewport that reports
				// isTopLevel, while the back and forward queries below use the root id found
				// earlier.
				Viewport mgr = source;
				while (!mgr.isTopLevel()) mgr = mgr.getParent();
				Enumeration en = getListeners(navListeners,
					mgr.getId());
				if (en == null || !en.hasMoreElements()) return;

				boolean backEnabled = false;
				boolean fwdEnabled = false;
				HistoryManager history = m_historyManager;
				// Without a history manager, both back and forward are reported as disabled.
				if (history != null) {
					backEnabled = history.canGoBack(key);
					fwdEnabled = history.canGoForward(key);
				}
				while (en.hasMoreElements()) {
					NavigationListener l =
						(NavigationListener)en.nextElement();
					l.setBackEnabled(backEnabled);
					l.setFwdEnabled(fwdEnabled);
				}
				return;
			} else {
				return;
			}
		} else if(isTopLevel && pName.startsWith("tit")) {
			Enumeration en = getListeners(titleListeners,
				key);
			if (en == null || !en.hasMoreElements()) return;

			while (en.hasMoreElements()) {
				TitleListener l =
					(TitleListener)en.nextElement();
				l.setDocumentTitle(value);
			}
			return;
		} else if(isTopLevel && pName.startsWith("loc")) {
			Enumeration en =
				getListeners(locationListeners, key);
			if (en == null || !en.hasMoreElements()) return;

			while (en.hasMoreElements()) {
				LocationListener l =
					(LocationListener)en.nextElement();
				l.setDocumentLocation(value);
			}
			return;
		} else if(pName.startsWith("sta")) {
			Enumeration en =
				getListeners(statusbarListeners, key);
			if (en == null || !en.hasMoreElements()) return;

			while (en.hasMoreElements()) {
				StatusbarListener l =
					(StatusbarListener)en.nextElement();
				l.setStatusbarText(value);
			}
			return;
		} else if(pName.startsWith("contentLoadingP")) {
			Enumeration en = getListeners(contentLoadingListeners,
				key);
			if (en == null || !en.hasMoreElements()) return;

			// The value holds two space-separated integers after a leading word. For "x 3 10",
			// startpos is 1 and endpos is 3, so p becomes 3 and t becomes 10. Without a second
			// space, endpos is -1, substring throws, and the catch drops the event.
			int startpos, endpos;
			startpos = value.indexOf(' ');
			endpos = value.indexOf(' ', startpos+1);
			try {
				int p = Integer.parseInt(value.substring(startpos+1,
					endpos));
				int t = Integer.parseInt(value.substring(endpos+1));
				while (en.hasMoreElements()) {
					ContentLoadingListener l =
						(ContentLoadingListener)en.nextElement();
					l.setContentLoadingProgress(p, t);
				}
				return;
			} catch (Exception e) {
				return;
			}
		} else if(pName.startsWith("out")) {
			Enumeration en = getListeners(imageLoadingListeners,
				key);
			if (en == null || !en.hasMoreElements()) return;

			// The value is the remaining image count as a decimal integer; a non-numeric value is
			// swallowed by the catch, and nobody is notified.
			try {
				int i = Integer.parseInt(value);
				while (en.hasMoreElements()) {
					ImageLoadingListener l =
						(ImageLoadingListener)en.nextElement();
					l.setRemainingImages(i);
				}
				return;
			} catch (Exception e) {
				return;
			}
		} else if(pName.startsWith("pil")) {
			Enumeration en =
				getListeners(pilotLoadingListeners, key);
			if (en == null || !en.hasMoreElements()) return;

			// "end" is matched before the "b" prefix; a value matching none of the three tests
			// notifies nobody.
			if (value.equals("end")) {
				while (en.hasMoreElements()) {
					PilotLoadingListener l =
						(PilotLoadingListener)en.nextElement();
					l.pilotLoadingEnd();
				}
				return;
			}
			if (value.startsWith("b")) {
				while (en.hasMoreElements()) {
					PilotLoadingListener l =
						(PilotLoadingListener)en.nextElement();
					l.pilotLoadingBegin();
				}
				return;
			}
			if (value.startsWith("err")) {
				while (en.hasMoreElements()) {
					PilotLoadingListener l =
						(PilotLoadingListener)en.nextElement();
					l.pilotLoadingError();
				}
				return;
			}
		} else {
			return;
		}
	}

	public void addNavigationListener(NavigationListener l, String key) {
		addListener(navListeners, l, key);
	}
	public void removeNavigationListener(NavigationListener l,
		String key) {
		removeListener(navListeners, l, key);
	}
	public void addTitleListener(TitleListener l, String key) {
		addListener(titleListeners, l, key);
	}
	public void removeTitleListener(TitleListener l, String key) {
		removeListener(titleListeners, l, key);
	}
	public void addLocationListener(LocationListener l, String key) {
		addListener(locationListeners, l, key);
	}
	public void removeLocationListener(LocationListener l, String key) {
		removeListener(locationListeners, l, key);
	}
	public void addStatusbarListener(StatusbarListener l, String key) {
		addListener(statusbarListeners, l, key);
	}
	public void removeStatusbarListener(StatusbarListener l, String key) {
		removeListener(statusbarListeners, l, key);
	}
	public void addImageLoadingListener(ImageLoadingListener l,
		String key) {
		addListener(imageLoadingListeners, l, key);
	}
	public void removeImageLoadingListener(ImageLoadingListener l,
		String key) {
		removeListener(imageLoadingListeners, l, key);
	}
	public void addPilotLoadingListener(PilotLoadingListener l,
		String key) {
		addListener(pilotLoadingListeners, l, key);
	}
	public void removePilotLoadingListener(PilotLoadingListener l,
		String key) {
		removeListener(pilotLoadingListeners, l, key);
	}
	public void addContentLoadingListener(ContentLoadingListener l,
		String key) {
		addListener(contentLoadingListeners, l, key);
	}
	public void removeContentLoadingListener(ContentLoadingListener l,
		String key) {
		removeListener(contentLoadingListeners, l, key);
	}
	public void addMemoryWarningListener(MemoryWarningListener l) {
		memoryWarningListeners.addElement(l);
	}
	public void removeMemoryWarningListener(MemoryWarningListener l) {
		memoryWarningListeners.removeElement(l);
	}
	/**
	 * Returns null for a key that was never registered, and every caller treats that like an empty
	 * list.
	 */
	private Enumeration getListeners(Hashtable table, String key) {
		Vector v = (Vector)table.get(key);
		if (v != null) {
			return v.elements();
		}
		return null;
	}
	/**
	 * Appends without checking for duplicates, so a listener added twice is called twice per
	 * event.
	 */
	private void addListener(Hashtable table, Object l, String key) {
		Vector v = (Vector)table.get(key);
		if (v == null) {
			v = new Vector();
			table.put(key, v);
		}
		v.addElement(l);
	}
	/**
	 * Removes only the first equal entry; an unknown key or listener is ignored.
	 */
	private void removeListener(Hashtable table, Object l, String key) {
		Vector v = (Vector)table.get(key);
		if (v != null) {
			v.removeElement(l);
		}
	}
}

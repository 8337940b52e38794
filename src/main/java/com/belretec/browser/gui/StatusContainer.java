/*
 * Shows browser status in a panel: a text label fills the centre and a skinned progress meter sits
 * at the east edge. The loading callbacks write messages into the label, and image counts from
 * setRemainingImages drive the meter through updateProgressMeter. At 100 percent a short thread
 * running this object's run hides the meter again. contentLoadingBegin starts each page by
 * resetting the counters the later calls compare against. Gesture listeners are kept apart and
 * notified by fireGesture.
 */
package com.belretec.browser.gui;

import com.belretec.browser.event.ContentLoadingListener;
import com.belretec.browser.event.ImageLoadingListener;
import com.belretec.browser.event.PilotLoadingListener;
import com.belretec.browser.event.StatusbarListener;
import com.belretec.browser.gesture.Gesture;
import com.belretec.browser.gesture.GestureListener;
import com.belretec.iscl.SkinManager;
import com.belretec.iscl.SkinnableProgressMeter;

import java.awt.BorderLayout;
import java.awt.Label;
import java.awt.Panel;
import java.util.Enumeration;
import java.util.Vector;

public class StatusContainer extends Panel implements StatusbarListener, PilotLoadingListener, ContentLoadingListener, ImageLoadingListener, Runnable {

	/**
	 * GestureListener objects in the order they were added; add and remove keep each listener in
	 * the list at most once.
	 */
	private Vector m_listenerList;

	private Label m_statusField;

	private SkinnableProgressMeter m_progressMeter;

	/**
	 * Largest remaining-image count seen since the last contentLoadingBegin, taken as the page's
	 * total.
	 */
	private int m_totalImages;
	private int m_doneImages;

	private boolean m_contentLoaded = false;
	
	static final long serialVersionUID = -9101127308156821344L;

/******************************************************************************/
	public StatusContainer() {
		m_listenerList = new Vector();

		setLayout(new BorderLayout());

		m_statusField = new Label();
		m_progressMeter = new SkinnableProgressMeter();

		// Skin images for the meter are looked up in the iceBrowser skin pack, with this panel as
		// the resource reference.
		SkinManager mgr = new SkinManager(this);
		mgr.setSkinPack("iceBrowser");
		m_progressMeter.setSkinManager(mgr);
		m_progressMeter.setSkin("progressMeter");

		add(m_progressMeter, BorderLayout.EAST);
		add(m_statusField, BorderLayout.CENTER);
	}

/******************************************************************************/
	public void addGestureListener(GestureListener l) {
		if (!m_listenerList.contains(l))
			m_listenerList.addElement(l);
	}

/******************************************************************************/
	public void removeGestureListener(GestureListener l) {
		if (m_listenerList.contains(l))
			m_listenerList.removeElement(l);
	}

/******************************************************************************/
	protected void fireGesture(Gesture g) {
		Enumeration e = m_listenerList.elements();
		while (e.hasMoreElements()) {
			// Fire off the event
			((GestureListener) e.nextElement()).handleGesture(g);
		}
	}

/******************************************************************************/
	public void setStatusbarText(String text) {
		m_statusField.setText(text);
	}

/******************************************************************************/
	// The statusbar's text is reloaded due to a canvas overwriting this message
	public void reloadStatusbarText() {
		// Force the statusbar to reload its text
		String s = m_statusField.getText();
		// Label only acts on setText when the text differs, so switching to a blank string first
		// makes restoring the old text a real change that redraws it.
		m_statusField.setText("    ");
		m_statusField.setText(s);
	}

/******************************************************************************/
	public void pilotLoadingBegin() {
	}

/******************************************************************************/
	public void pilotLoadingEnd() {
	}

/******************************************************************************/

	public void pilotLoadingError() {
		m_statusField.setText("ERROR loading pilot.");
	}

/******************************************************************************/
	public void contentLoadingBegin() {
		// Re-adding puts the meter back at the east edge, but it becomes visible again only when
		// updateProgressMeter shows it, since contentLoadingStop and run hide it.
		add(m_progressMeter, BorderLayout.EAST);
		m_statusField.setText("Loading...");
		m_contentLoaded = false;
		m_totalImages = 0;
		m_doneImages = 0;
	}

/******************************************************************************/
	public void contentLoadingEnd() {
		m_statusField.setText("Done.");
		m_contentLoaded = true;
	}

/******************************************************************************/
	public void setContentLoadingProgress(int x, int y) {
	}

/******************************************************************************/
	public void contentLoadingRequest(String urlBase) {
		invalidate();
		m_statusField.setText(new StringBuffer("Requesting: ").append(urlBase).toString());
	}

/******************************************************************************/
	public void contentLoadingConnect() {
		m_statusField.setText("Connecting...");
	}

/******************************************************************************/
	public void contentLoadingError(String s) {
		m_statusField.setText(new StringBuffer("Content Loading Error: ").append(s).toString());
	}

/******************************************************************************/
	public void contentLoadingStop() {
		m_statusField.setText("Stopped.");

		// Turn off the progress meter
		m_progressMeter.setVisible(false);
		// Re-lays out the panel so the label can take the space the hidden meter leaves.
		validate();
	}

/******************************************************************************/
	// ImageLoadingListener interface method - called with the # of images remaining
	public void setRemainingImages(int remaining) {
		if (remaining > 0) {
			m_statusField.setText(new StringBuffer(String.valueOf(remaining)).append(" images remaining.").toString());
		} else {
			m_statusField.setText("Done.");
		}

		// A count higher than any seen so far becomes the new total and leaves the meter alone;
		// otherwise progress is recomputed. For example remaining 5, then 3, then 0 gives total 5
		// and meter values 40, then 100.
		if (m_totalImages < remaining) {
			m_totalImages = remaining;
		} else {
			m_doneImages = m_totalImages - remaining;
			updateProgressMeter();
		}
	}

/******************************************************************************/
	private void updateProgressMeter() {
		double x = m_doneImages;
		double y = m_totalImages;

		// Dividing as doubles keeps the fraction, so 2 of 5 gives 40. With no images (0 of 0) the
		// NaN result casts to 0, and the y > 0 test hides the meter.
		int percentage = (int) ((x / y) * 100);

		m_progressMeter.setPercentage(percentage);
		m_progressMeter.setVisible(percentage <= 100 && y > 0);
		validate();

		// If we're done with all our work, then start a thread to kill off the progress meter
		if (percentage == 100)
			(new Thread(this)).start();
	}

/******************************************************************************/
	public void run() {
		try {
			// The 400 ms pause leaves the full meter visible for a moment. An interrupt only ends
			// the pause early, and the meter is hidden anyway.
			Thread.sleep(400);
		} catch (InterruptedException e) {
		}
		m_progressMeter.setVisible(false);
		validate();
	}

}

/*
 * Builds one browser viewport as a BorderLayout panel. A grey LocationContainer runs along the
 * top, and an initially empty white panel fills the centre; other code places the browser in that
 * panel through getBrowserContainer. The id passed in is only stored and handed back by
 * getViewportId.
 */
package com.belretec.browser.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Panel;

// Purpose of this class is to house the Location field and Browser panel.
public class TopLevelContainer extends Panel {

	private Container m_browserContainer;
	private LocationContainer m_locationContainer;

	// ContainerID
	private String m_viewportId;
	
	static final long serialVersionUID = -6993883490217687988L;

/******************************************************************************/
	public TopLevelContainer(String id) {
		// Save our id
		m_viewportId = id;

		// BorderLayout is perfect for this situation
		setLayout(new BorderLayout());

		// The location bar is given this container as its owner.
		m_locationContainer = new LocationContainer(this);
		m_locationContainer.setBackground(new Color(204, 204, 204));
		add(m_locationContainer, BorderLayout.NORTH);

		m_browserContainer = new Panel();
		m_browserContainer.setBackground(Color.white);
		add(m_browserContainer, BorderLayout.CENTER);

		invalidate();
		validate();
	}

/******************************************************************************/
	public Container getBrowserContainer() {
		return m_browserContainer;
	}

/******************************************************************************/
	public LocationContainer getLocationContainer() {
		return m_locationContainer;
	}

/******************************************************************************/
	public String getViewportId() {
		return m_viewportId;
	}

}

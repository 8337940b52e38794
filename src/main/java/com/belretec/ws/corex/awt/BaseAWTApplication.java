package com.belretec.ws.corex.awt;

import java.awt.Panel;

/**
 * The panel an AWT application is built on, with the applet life cycle: init() once, start() and
 * stop() as it is shown and left, destroy() at the end. A stand-alone main() calls parseArgs
 * with the command line first.
 */
public class BaseAWTApplication extends Panel {

	public void init() {
	}

	public void start() {
	}

	public void stop() {
	}

	public void destroy() {
	}

	/** Reads the command line. */
	protected void parseArgs(String[] args) {
	}

}

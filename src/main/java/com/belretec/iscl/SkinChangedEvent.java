package com.belretec.iscl;

import java.util.EventObject;

// Signals that a new skin has been applied to a component.
public class SkinChangedEvent extends java.util.EventObject {

	static final long serialVersionUID = -4039991602771921222L;

/**************************************************************************************************/
	public SkinChangedEvent(Object source) {
		// The source is kept by EventObject, which rejects null with IllegalArgumentException.
		super(source);
	}

}

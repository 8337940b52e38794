package com.belretec.browser.gui;

import java.io.Serializable;

/**
 * Saved by Java serialization in bookmarks.pst, so changing its fields affects reading files
 * already saved.
 */
class Bookmark implements Serializable {

    String title;
    String address;

	static final long serialVersionUID = 1301098398917763199L;

    Bookmark( String title, String address ) {
        this.title = title;
        this.address = address;
    }

    public String toString() {
        return title + " @ " + address;
    }

    /**
     * Two bookmarks are equal when their addresses match. The title is ignored.
     */
    public boolean equals( Object o ) {
        if ( o instanceof Bookmark ) {
            return (address.equals(((Bookmark)o).address));
        } else return false;
    }
}

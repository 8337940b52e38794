/*
 * Serializable pair of a title and an address, stored in the bookmarks file. Equality and hashing
 * look only at the address, so two entries with different titles for the same address count as
 * equal.
 */
package com.belretec.browser.gui;

import java.io.Serializable;

public class Bookmark implements Serializable {

    public String title;
    public String address;

	/**
	 * Bookmarks files written with a different value fail to deserialize, and restoreBookmarks
	 * then treats them as missing.
	 */
	static final long serialVersionUID = 1301098398917763199L;

    public Bookmark( String title, String address ) {
        this.title = title;
        this.address = address;
    }

    public String toString() {
        return title + " @ " + address;
    }

    public boolean equals( Object o ) {
        if ( o instanceof Bookmark ) {
            return (address.equals(((Bookmark)o).address));
        } else return false;
    }

    public int hashCode() {
        return address == null ? 0 : address.hashCode();
    }
}

/*
 * Keeps the media of a sheet or rule as trimmed, lower-cased names in a Vector. setMediaText
 * clears the list and appends each comma-separated part through appendMedium, which keeps each
 * name only once.
 */
package ice.pilots.html4;

import ice.util.alg.CharKit;

import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.stylesheets.MediaList;

/**
 * The media a style sheet or rule applies to. An empty list means all media.
 */
class DMediaList implements MediaList {
	private Vector media = new Vector();

	DMediaList() {
	}

	/** true if the list is empty, holds "all" or holds the medium */
	boolean matches(String medium) {
		// Lists store lower case and the query is lower-cased too, so "screen, print" matches
		// "PRINT"; a null medium matches only an empty list or one holding "all".
		if (media.isEmpty() || media.contains("all")) {
			return true;
		}
		return medium != null && media.contains(CharKit.toLowerCase(medium));
	}

	public String getMediaText() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < media.size(); i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(media.elementAt(i));
		}
		return sb.toString();
	}

	String getCssText() {
		return getMediaText();
	}

	public void setMediaText(String mediaText) throws DOMException {
		// Cleared first, so null text leaves an empty list, which matches every medium.
		media.removeAllElements();
		if (mediaText == null) {
			return;
		}
		String[] names = CharKit.split(',', mediaText, true);
		for (int i = 0; i < names.length; i++) {
			appendMedium(names[i]);
		}
	}

	public int getLength() {
		return media.size();
	}

	public String item(int index) {
		if (index < 0 || index >= media.size()) {
			return null;
		}
		return (String) media.elementAt(index);
	}

	public void deleteMedium(String oldMedium) throws DOMException {
		if (!media.removeElement(CharKit.toLowerCase(oldMedium.trim()))) {
			throw new DOMException(DOMException.NOT_FOUND_ERR, oldMedium);
		}
	}

	public void appendMedium(String newMedium) throws DOMException {
		String name = CharKit.toLowerCase(newMedium.trim());
		if (name.length() > 0) {
			// Removing before adding moves a repeated name to the end: "print, screen, print" is
			// stored as "screen, print".
			media.removeElement(name);
			media.addElement(name);
		}
	}
}

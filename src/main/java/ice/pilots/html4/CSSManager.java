/*
 * Lazily builds and caches two shared style sheets through DOM.instance, which is created on first
 * need: the user-agent sheet parsed from the ua.css resource, and an empty sheet; unload drops
 * both so the next call rebuilds them.
 */
package ice.pilots.html4;

import ice.util.encoding.ReaderUTF8;

import java.io.IOException;
import java.io.InputStream;

class CSSManager {

	private static DStyleSheet uaStyleSheet;
	private static DStyleSheet emptyStyleSheet;

	static DStyleSheet uaStyleSheet() {
		DStyleSheet s;
		if (uaStyleSheet == null) {
			if (DOM.instance == null) {

				DOM.instance = new DOM();

			}
			s = DOM.instance.createDStyleSheet(3, null, null, null);

			CSSBuilder cssb = new CSSBuilder(Names.DEFAULT);


			try {
				InputStream ins = cssb.getClass().getResourceAsStream("ua.css");
				try {

					cssb.build(s, new ReaderUTF8(ins), null);
				}
				finally {
					ins.close();
				}
			}
			catch (IOException e) {}
			uaStyleSheet = s;
		}

		return uaStyleSheet;
	}

	static DStyleSheet emptyStyleSheet() {
		if (emptyStyleSheet == null) {
			if (DOM.instance == null) {
				DOM.instance = new DOM();
			}
			emptyStyleSheet = DOM.instance.createDStyleSheet(
					3,
					null,
					null, null);


		}
		return emptyStyleSheet;
	}

	static void unload() {
		uaStyleSheet = null;
		emptyStyleSheet = null;
	}
}

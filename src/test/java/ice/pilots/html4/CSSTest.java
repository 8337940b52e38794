/*
 * Checks the cascade down to the computed CSSAttribs: documents are built by hand, style sheets
 * are parsed by CSSBuilder, and each element's box is made by CSSMatcher. newDocument must run
 * before add, box or style, because all three work on the doc field it replaces. box builds the
 * boxes from the root down, so every element gets its parent's box, and a new matcher each time
 * makes it see the current sheets and attributes. A few tests call the static parsers in CSSLookup
 * and CSSUtil directly on char arrays.
 */
package ice.pilots.html4;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Style sheets, selectors and HTML attributes down to the computed CSSAttribs. */
class CSSTest {

	/**
	 * Replaced by each newDocument; body is the element that tests add their content under.
	 */
	private DDocument doc;
	private DElement body;

	/** html > body; each further element is appended by add() */
	private void newDocument(String css) throws Exception {
		doc = DOM.getInstance().createDDocument(true);
		DElement html = (DElement) doc.createElement("html");
		doc.appendChild(html);
		body = add(html, "body", null);
		if (css != null) {
			// A null css leaves the document with no sheet, so a test can add its own, built with
			// a base URL.
			doc.addStyleSheet(sheet(css, null));
		}
	}

	private static DStyleSheet sheet(String css, java.net.URL base) throws Exception {
		DStyleSheet sheet = DOM.getInstance().createDStyleSheet(3, null, null, null);
		// The base URL resolves relative @import targets; in importedSheetApplies, main.css in the
		// folder resolves "imported.css" to the same folder.
		new CSSBuilder().build(sheet, new StringReader(css), base);
		return sheet;
	}

	private DElement add(DElement parent, String tag, String attrs) {
		DElement e = (DElement) doc.createElement(tag);
		if (attrs != null) {
			// Pairs are split on ";;" so a style value such as "color: green; color: blue" stays
			// one attribute, and each pair is split at its first '='. A pair with no '=' throws
			// from substring.
			for (String pair : attrs.split(";;")) {
				int eq = pair.indexOf('=');
				e.setAttribute(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		parent.appendChild(e);
		return e;
	}

	/** The box the matcher makes for e (null for none), building the boxes of its ancestors first. */
	private CSSBox box(String medium, DElement e) {
		CSSMatcher matcher = new CSSMatcher(medium, doc);
		CSSLayout layout = new CSSLayout(doc, matcher);
		java.util.ArrayList<DElement> chain = new java.util.ArrayList<>();
		// The walk stops at the document node, which is not a DElement, and inserting at index 0
		// puts the root first.
		for (DNode n = e; n instanceof DElement; n = n.getParentDNode()) {
			chain.add(0, (DElement) n);
		}
		CSSBox box = null;
		for (DElement el : chain) {
			// Each element gets its parent's box; the result is the last box, which is null when
			// createBox makes none for e.
			box = matcher.createBox(el, box, layout);
		}
		return box;
	}

	private CSSAttribs style(String medium, DElement e) {
		// Only for elements that get a box; a null box throws here.
		return box(medium, e).attribs;
	}

	private CSSAttribs style(DElement e) {
		return style("screen", e);
	}

	@Test
	void selectorsBySpecificityAndSourceOrder() throws Exception {
		// Worked case for p: the first two rules have equal specificity, so the later one's green
		// wins, while text-align comes from the first rule because the second does not set it.
		newDocument("p { color: red; text-align: right }\n"
				+ "p { color: green }\n"
				+ ".note { color: blue; margin-left: 5px }\n"
				+ "#main { color: olive }\n"
				+ "[title] { padding-top: 3px }\n"
				+ "div p { padding-left: 7px }\n"
				+ "div > span { padding-right: 9px }\n"
				+ "span { display: none }\n"
				+ "div span { display: block }");
		DElement div = add(body, "div", null);
		DElement p = add(div, "p", null);
		DElement note = add(div, "p", "class=note;;title=t");
		DElement main = add(div, "p", "class=note;;id=main");
		DElement span = add(div, "span", null);
		// This span lies in a p, not in a div, so only "span { display: none }" sets its display
		// and it gets no box.
		DElement deep = add(add(body, "p", null), "span", null);

		CSSAttribs a = style(p);
		assertEquals(new Color(0x008000), a.color, "the later of two equal rules wins");
		assertEquals(3, a.textAlign);
		assertEquals(41, a.display);
		assertEquals(7, a.paddingLeft, "descendant selector");
		a = style(note);
		assertEquals(Color.blue, a.color, "class beats type");
		assertEquals(5, a.marginLeft);
		assertEquals(3, a.paddingTop, "attribute selector");
		// main carries both class note and id main; the id rule's olive, #808000, wins.
		assertEquals(Color.decode("#808000"), style(main).color, "id beats class");
		assertEquals(9, style(span).paddingRight, "child selector");
		assertEquals(41, style(span).display);
		assertNull(box("screen", deep), "span not in a div: display none, no box");
	}

	@Test
	void mediaRulesOnlyForTheirMedium() throws Exception {
		// The print block changes only the colour, and only for print; the screen, tv block adds
		// padding only on screen.
		newDocument("p { color: red } @media print { p { color: blue } } @media screen, tv { p { padding-top: 4px } }");
		DElement p = add(body, "p", null);
		assertEquals(Color.red, style("screen", p).color);
		assertEquals(4, style("screen", p).paddingTop);
		assertEquals(Color.blue, style("print", p).color);
		assertEquals(0, style("print", p).paddingTop);
		DStyleSheet sheet = (DStyleSheet) doc.getStyleSheets().item(0);
		// Rule 0 is the plain p rule, so item 1 is the print block.
		assertEquals("print", ((DCSSRule) sheet.getCssRules().item(1)).getMedia().getMediaText());
	}

	@Test
	void importedSheetApplies(@TempDir File dir) throws Exception {
		File imported = new File(dir, "imported.css");
		Files.writeString(imported.toPath(), "p { color: red; padding-top: 6px }");
		newDocument(null);
		DStyleSheet sheet = sheet("@import url(imported.css) screen;\np { color: blue }", new File(dir, "main.css").toURI().toURL());
		doc.addStyleSheet(sheet);
		DElement p = add(body, "p", null);
		DCSSRule rule = (DCSSRule) sheet.getCssRules().item(0);
		// The href is the resolved absolute URL, not the text written in the sheet.
		assertEquals(imported.toURI().toURL().toExternalForm(), rule.getHref());
		assertSame(sheet, rule.getParentStyleSheet());
		assertEquals(1, rule.getStyleSheet().getCssRules().getLength());
		CSSAttribs a = style(p);
		// The imported rule comes before the importing sheet's own rule, so blue wins the colour
		// while the padding comes from the import.
		assertEquals(Color.blue, a.color, "the importing sheet's own rule comes later");
		assertEquals(6, a.paddingTop);
		// The import is limited to screen, so print gets none of its padding.
		assertEquals(0, style("print", p).paddingTop, "import for screen only");
	}

	@Test
	void inlineStyleBeatsSheetAndIsReplaced() throws Exception {
		newDocument("#x { color: red; margin-top: 2px }");
		// The inline text sets color twice, and the later blue wins; margin-top still comes from
		// the id rule because the inline text does not set it.
		DElement p = add(body, "p", "id=x;;style=color: green; color: blue; margin-left: 3px");
		CSSAttribs a = style(p);
		assertEquals(Color.blue, a.color, "inline beats id, later inline beats earlier");
		assertEquals(3, a.marginLeft);
		assertEquals(2, a.marginTop);
		// The new text replaces every inline declaration, so the colour falls back to the sheet's
		// red and margin-left falls back to 0.
		p.setAttribute("style", "padding-top: 4px");
		a = style(p);
		assertEquals(Color.red, a.color, "the new style text replaces the old");
		assertEquals(4, a.paddingTop);
		assertEquals(0, a.marginLeft);
		p.removeAttribute("style");
		assertEquals(0, style(p).paddingTop);
	}

	@Test
	void scriptEditsRulesAndDeclarations() throws Exception {
		newDocument("p { color: red }");
		DStyleSheet sheet = (DStyleSheet) doc.getStyleSheets().item(0);
		DElement p = add(body, "p", null);
		// With one rule in the sheet, index 1 appends the new rule, and insertRule returns that
		// index.
		assertEquals(1, sheet.insertRule("p { padding-top: 3px }", 1));
		assertEquals(3, style(p).paddingTop);
		// The sheet now holds 2 rules, so index 5 is out of range; unparsable rule text also
		// throws.
		assertThrows(org.w3c.dom.DOMException.class, () -> sheet.insertRule("p { color: blue }", 5));
		assertThrows(org.w3c.dom.DOMException.class, () -> sheet.insertRule("no rule", 0));
		// Deleting "p { color: red }" leaves black as the colour.
		sheet.deleteRule(0);
		assertEquals(Color.black, style(p).color);
		p.getStyle().setProperty("color", "blue", "");
		// The value is read back in normalized hex, not as the name that was set.
		assertEquals("#0000ff", p.getStyle().getPropertyValue("color"));
		assertEquals(Color.blue, style(p).color);
		assertEquals("color", p.getStyle().removeProperty("color"));
		assertEquals(Color.black, style(p).color);
	}

	@Test
	void shorthands() throws Exception {
		// Margin "1px 2px" sets top and bottom to 1 and right and left to 2. Padding "1px 2px 3px"
		// copies the right value 2 to the left. A two-value border-style gives top and bottom the
		// first value and right and left the second.
		newDocument("p { margin: 1px 2px; border: 2px solid red; font: bold 14px serif }"
				+ " div { padding: 1px 2px 3px; border-style: dotted none; margin: 1px 2px 3px 4px }");
		DElement p = add(body, "p", null);
		CSSAttribs a = style(p);
		assertArrayEquals(new int[] {1, 2, 1, 2}, new int[] {a.marginTop, a.marginRight, a.marginBottom, a.marginLeft});
		assertArrayEquals(new int[] {2, 2, 2, 2}, new int[] {a.borderTop, a.borderRight, a.borderBottom, a.borderLeft});
		assertEquals(150, a.borderLeftStyle);
		assertEquals(Color.red, a.borderColorBottom);
		assertEquals(14, a.fontSize);
		assertEquals(Font.BOLD, a.styleFlags & Font.BOLD);
		// The family is stored as FontCache's index for the name, not as the name itself.
		assertEquals(FontCache.familyIndex("serif"), a.fontFamily);
		a = style(add(body, "div", null));
		assertArrayEquals(new int[] {1, 2, 3, 2}, new int[] {a.paddingTop, a.paddingRight, a.paddingBottom, a.paddingLeft});
		assertArrayEquals(new int[] {1, 2, 3, 4}, new int[] {a.marginTop, a.marginRight, a.marginBottom, a.marginLeft});
		assertEquals(148, a.borderTopStyle);
		assertEquals(8, a.borderRightStyle);
	}

	@Test
	void invalidDeclarationsAreDropped() {
		// Four name/value pairs lie back to back, and parseDecls takes the offset and length of
		// the name, then of the value: "color" at 0 with length 5, "bold" at 5 with length 4,
		// through "width" at 45 and "auto" at 50. The semicolons only separate the pairs in the
		// array.
		char[] d = "colorbold;font14px;margin1px 2px 3px 4px 5px;widthauto".toCharArray();
		assertNull(CSSLookup.parseDecls(d, 0, 5, 5, 4), "color: bold");
		assertNull(CSSLookup.parseDecls(d, 10, 4, 14, 4), "font without family");
		assertNull(CSSLookup.parseDecls(d, 19, 6, 25, 19), "five margins");
		assertEquals(7, CSSLookup.parseDecls(d, 45, 5, 50, 4).kind);
		// An unknown property name gives -1.
		assertEquals(-1, CSSLookup.getPropertyId("azimuth"));
	}

	@Test
	void colourForms() {
		// "#abc" doubles each digit to aabbcc; names ignore case, as "Navy" shows; bare hex
		// without '#' is accepted; an unknown name and four hex digits give null.
		String[] forms = {"#abc", "#aabbcc", "rgb(170, 187, 204)", "rgb(100%, 0%, 0%)", "Navy", "white", "aabbcc", "nocolour", "#abcd"};
		Color[] expected = {new Color(0xaabbcc), new Color(0xaabbcc), new Color(0xaabbcc), Color.red, new Color(0x80), Color.white,
				new Color(0xaabbcc), null, null};
		for (int i = 0; i < forms.length; i++) {
			char[] c = forms[i].toCharArray();
			assertEquals(expected[i], CSSUtil.parseColor(c, 0, c.length), forms[i]);
		}
		assertEquals("#0000ff", CSSUtil.normalizeColor("blue"));
		// The definition is registered in CSSUtil and found again through a lowercase name.
		CSSUtil.addColorDefinition("Brand", new Color(0x123456));
		assertEquals(new Color(0x123456), CSSUtil.parseColor("brand".toCharArray(), 0, 5));
	}

	@Test
	void presentationalAttributes() throws Exception {
		newDocument("td { background-color: red }");
		// The percent width sets flag 0x100000 with width 50, bgcolor gives the background, and
		// align=right sets the float bits.
		DElement table = add(body, "table", "width=50%;;bgcolor=#00ff00;;align=right");
		// The cell sits inside tbody and tr, so the matcher sees an ordinary table; its bgcolor
		// loses to the author sheet's red.
		DElement cell = add(add(add(table, "tbody", null), "tr", null), "td", "bgcolor=blue;;align=center;;width=30;;nowrap=nowrap");
		CSSAttribs a = style(table);
		assertEquals(46, a.display);
		assertEquals(50, a.width);
		assertEquals(0x100000, a.flags & 0x100000, "width in percent");
		assertEquals(Color.green, a.backgroundColor);
		assertEquals(2, a.floatFlags & 3, "align=right floats the table");
		// The spacing comes out as 3 though the table has no cellspacing attribute.
		assertEquals(3, a.cellSpacingX);
		a = style(cell);
		assertEquals(Color.red, a.backgroundColor, "the author sheet beats bgcolor");
		assertEquals(2, a.textAlign);
		assertEquals(30, a.width);
		assertEquals(8, a.bits & 8, "nowrap");
	}

	@Test
	void apostropheInDoubleQuotesKeepsLaterRules() throws Exception {
		// an apostrophe inside a double-quoted string opens no quote of its own
		newDocument("p { font-family: \"Bob's Font\" } div { padding-left: 5px }");
		// The div rule still applies, so the apostrophe inside the double-quoted string did not
		// swallow the rest of the sheet.
		assertEquals(5, style(add(body, "div", null)).paddingLeft);
	}

	@Test
	void attributeSelectorFollowedByClassIsOneCompound() throws Exception {
		// ".note" right after ']' belongs to the same element
		newDocument("p[title].note { padding-top: 3px }");
		assertEquals(3, style(add(body, "p", "title=t;;class=note")).paddingTop);
	}

	@Test
	void classWordAfterALongerWordAndLanguagePrefix() throws Exception {
		// the word "bar" also stands inside "foobar"; |= takes the exact value too
		newDocument("p.bar { padding-top: 3px } [lang|=en] { padding-left: 4px } .bar { padding-bottom: 2px }");
		// "foobar" also contains "bar", so matching has to be by whole word in the class list;
		// lang "en" also matches |=en.
		DElement p = add(body, "p", "class=foobar bar;;lang=en");
		assertEquals(3, style(p).paddingTop);
		assertEquals(4, style(p).paddingLeft);
		assertEquals(2, style(p).paddingBottom);
	}

	@Test
	void sheetImportingItselfStops(@TempDir File dir) throws Exception {
		// a sheet that imports itself is read once
		File self = new File(dir, "self.css");
		Files.writeString(self.toPath(), "@import url(self.css);\np { padding-top: 6px }");
		newDocument(null);
		DStyleSheet sheet = DOM.getInstance().createDStyleSheet(3, null, null, null);
		// This overload reads the sheet from its URL, which lets the @import of self.css resolve
		// to the same file.
		new CSSBuilder().build(sheet, self.toURI().toURL());
		doc.addStyleSheet(sheet);
		assertEquals(1, sheet.getCssRules().getLength());
		// The p rule still applies after the self-import ends.
		assertEquals(6, style(add(body, "p", null)).paddingTop);
	}
}

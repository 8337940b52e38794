/*
 * Turns CSSLex callbacks into DOM style-sheet rules. At-rules handle imports, @media and
 * @namespace. Selector callbacks build Selector objects from SimpleSelector parts, and declaration
 * callbacks chain CSSDecl values until endDeclBlock emits one style rule per collected selector.
 * Parse state sits in fields between callbacks, so a builder serves one parse at a time, and
 * endStylesheet clears that state. Imports are parsed at once by a child builder that inherits the
 * chain of hrefs being imported.
 */
package ice.pilots.html4;

import ice.util.encoding.ReaderUTF8;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.util.Hashtable;

public class CSSBuilder implements CSSLexCallback {

	private URL baseUrl;
	private DStyleSheet styleSheet;
	/**
	 * Selectors of the current comma-separated group; endDeclBlock empties it, and it doubles when
	 * full, e.g. the 33rd selector grows it from 32 to 64 slots.
	 */
	private Selector[] selectors = new Selector[32];
	private int selectorCount;
	/**
	 * Selector being built and its pending compound; a class, id, attribute or pseudo part that
	 * arrives with no pending compound starts one with tag id 0.
	 */
	private Selector selector;
	private SimpleSelector simpleSelector;
	private CSSDecl firstDecl;
	private CSSDecl lastDecl;
	private DCSSRule currentRule;
	/**
	 * Cleared by the first block or selector; imports after that are dropped without a message.
	 */
	private boolean importAllowed = true;
	private int defaultNamespace;
	private Hashtable namespaces = new Hashtable();
	/** Hrefs of the sheets whose imports are being read along the current import chain. */
	private Hashtable importing = new Hashtable();
	private Names names;
	
	
	public CSSBuilder(Names names) {
		this.names = names;
	}
	
	public CSSBuilder() {
		this(Names.DEFAULT);
	}

	public void build(DStyleSheet styleSheet, URL url) throws IOException {
		// the sheet itself starts the import chain, so importing it again is skipped
		importing.put(url.toExternalForm(), url.toExternalForm());
		ReaderUTF8 reader = new ReaderUTF8(url.openStream());
		reader.setThrowOnBadUTF8(false);
		build(styleSheet, reader, url);
	}

	/**
	 * Called directly, nothing enters the import chain. The reader is closed even if parsing
	 * throws.
	 */
	public void build(DStyleSheet styleSheet, Reader reader, URL baseUrl) throws IOException {
		this.baseUrl = baseUrl;
		this.styleSheet = styleSheet;
		defaultNamespace = styleSheet.index;
		CSSLex lex = new CSSLex();
		lex.setLexCallback(this);
		lex.setReader(reader);
		try {
			lex.parse();
		} finally {
			reader.close();
		}
	}

	public void startStylesheet() {
	}

	public void endStylesheet() {
		baseUrl = null;
		styleSheet = null;
		selectorCount = 0;
		selector = null;
		simpleSelector = null;
		lastDecl = null;
		firstDecl = null;
		currentRule = null;
		importAllowed = true;
		namespaces.clear();
	}

	/**
	 * Dispatch is on the keyword's first letter alone, then the keyword length (6, 5 or 9) is
	 * skipped; other at-rules are ignored.
	 */
	public void atRule(char[] data, int offset, int count) {
		int end = offset + count;
		switch (data[offset]) {
			case 'i':
			case 'I':
				if (importAllowed) {
					String href = null;
					offset += 6;
					int hrefStart = CSSUtil.skipSpace(data, offset, end); // skip at-keyword
					int hrefEnd = CSSUtil.findEnd(data, hrefStart, end); // skip href
					if (hrefEnd < 0) {
						hrefEnd = end;
					}
					href = CSSUtil.makeString(data, hrefStart, hrefEnd);
					try {
						// Any failure, including an href already in the chain, is caught below and
						// only logged, so parsing goes on.
						URL url = new URL(baseUrl, href);
						if (null != url && !importing.containsKey(url.toExternalForm())) {
							// import rule
							DCSSRule importRule = new DCSSRule((short) 3, styleSheet, null);
							// Whatever follows the href is the media list. It is kept as the
							// rule's media and as the imported sheet's media.
							String media = new String(data, hrefEnd, end - hrefEnd).trim();
							importRule.media.setMediaText(media);
							DOM dom;
							if (null == DOM.instance) {
								DOM.instance = new DOM();
							}
							dom = DOM.instance;
							DStyleSheet newStylesheet = dom.createDStyleSheet(defaultNamespace, null, styleSheet, importRule);
							newStylesheet.getMedia().setMediaText(media);
							importRule.importedSheet = newStylesheet;
							importRule.href = url.toExternalForm();
							newStylesheet.setHref(importRule.href);
							DRuleList rules = (DRuleList)styleSheet.getCssRules();
							rules.append(importRule);
							// The child gets a copy of the chain plus this href: a.css importing
							// b.css which imports a.css skips the second a.css, while sibling
							// imports do not share entries.
							CSSBuilder child = new CSSBuilder(names);
							child.importing = (Hashtable) importing.clone();
							child.importing.put(importRule.href, importRule.href);
							child.build(newStylesheet, url);
						} else {
							throw new IOException("Could not open css file");
						}
					} catch (Exception exception) {
						System.err.println("Could not import " + href);
					}
				}
				break;
			case 'm':
			case 'M':
				offset += 5;
				// @media rule
				currentRule = new DCSSRule((short) 4, styleSheet, null);
				currentRule.media.setMediaText(new String(data, offset, end - offset).trim());
				DRuleList rules = (DRuleList)styleSheet.getCssRules();
				rules.append(currentRule);
				break;
			case 'n':
			case 'N':
				offset += 9;
				String prefix = null;
				String uri = null;
				// A lone URI sets the default namespace and 'prefix uri' maps the prefix; a
				// negative skipSpace result means no second token, and URIs Names gives no id for
				// are ignored.
				int start = CSSUtil.skipSpace(data, offset, end);
				int stop = CSSUtil.findEnd(data, start, end);
				if (stop > start) {
					int begin = CSSUtil.skipSpace(data, stop, end);
					if (begin < 0) {
						uri = CSSUtil.makeString(data, start, stop);
					} else {
						int xend = CSSUtil.findEnd(data, begin, end);
						if (xend < 0) {
							xend = end;
						}
						prefix = new String(data, start, stop - start);
						uri = CSSUtil.makeString(data, begin, xend);
					}
				} else {
					uri = CSSUtil.makeString(data, start, end);
				}
				if (uri != null) {
					int namespace = names.getNamespace(uri);
					if (namespace >= 0) {
						if (prefix != null) {
							namespaces.put(prefix, new Integer(namespace));
						} else {
							defaultNamespace = namespace;
						}
					}
				}
				break;
		}
	}

	public void startBlock() {
		importAllowed = false;
	}

	public void endBlock() {
		if (currentRule != null) {
			currentRule = null;
		}
	}

	public void startSelector() {
		importAllowed = false;

		selector = new Selector();
	}

	public void endSelector() {
		if (simpleSelector != null) {
			selector.add(simpleSelector);
		}
		// An empty selector still gets its specificity computed but is not kept.
		selector.computeSpecificity();
		if (!selector.isEmpty()) {
			if (selectorCount >= selectors.length) {
				Selector[] grown = new Selector[selectors.length * 2];
				System.arraycopy(selectors, 0, grown, 0, selectors.length);
				selectors = grown;
			}
			selectors[selectorCount++] = selector;
		}
		
		selector = null;
		simpleSelector = null;
	}

	/**
	 * The combinator is stored on the compound to its left; with no compound pending it is
	 * dropped.
	 */
	public void selectorCombinator(char combinator) {
		if (simpleSelector != null) {
			simpleSelector.combinator = combinator;
			selector.add(simpleSelector);
			simpleSelector = null;
		}
	}

	/**
	 * namespaceLength includes the separator: for svg|rect it is 4, so the prefix is svg and the
	 * name starts 4 chars in. An unknown prefix falls back to the default namespace.
	 */
	public void typeSelector(char[] data, int offset, int count, int namespaceLength) {
		int tagId = 0;

		if (data[offset] != '*') {
			int namespace = defaultNamespace;
			if (namespaceLength > 0) {
				String prefix = new String(data, offset, namespaceLength - 1);
				Integer uri = (Integer) namespaces.get(prefix);
				if (uri != null) {
					namespace = uri.intValue();
				}
			}
			tagId = names.getTagId(namespace, data, offset + namespaceLength, count - namespaceLength);			
		}

		// A type selector always opens a new compound, so a pending one is added first, without a
		// combinator.
		if (simpleSelector != null){
			selector.add(simpleSelector);
		}

		simpleSelector = new SimpleSelector(tagId);
	}

	/**
	 * ~= gives kind 1, |= kind 2, and = or a bare name kind 0, with a null value for the bare
	 * name. For lang|="en" the char before '=' is |, so kind 2, name lang, value en with quotes
	 * stripped.
	 */
	public void attributeSelector(char[] data, int offset, int count) {
		String name = null;
		String value = null;
		int what = 0;

		String text = new String(data, offset, count);

		int equalPos = text.indexOf('=');
		if (equalPos > 0) {
			value = text.substring(equalPos + 1).trim();

			if (value.length() > 1){
				char delimiter = value.charAt(0);
				if (delimiter == '\'') {
					value = value.substring(1, value.length() - 1);
				}else if (delimiter == '"') {
					value = value.substring(1, value.length() - 1);
				}
			}

			char type = text.charAt(equalPos - 1);
			// ~=
			if (type == '~') {
				what = 1;
				equalPos--;
			} else if(type == '|') {
				what = 2;
				equalPos--;
			}
			name = text.substring(0, equalPos).trim();
		} else {
			name = text.trim();
		}
		if (name != null && name.length() > 0){
			if (simpleSelector == null){
				simpleSelector = new SimpleSelector(0);
			}

			int id = names.getAttrId(3, name);
			AttributeSelector attribute = new AttributeSelector(id, value, what);
			simpleSelector.addAttribute(attribute);
		}
	}

	public void classSelector(char[] data, int offset, int count) {
		if (simpleSelector == null){
			simpleSelector = new SimpleSelector(0);
		}
		String text = new String(data, offset, count);
		// A class becomes attribute id 21 with kind 1, the same kind ~= yields in
		// attributeSelector.
		AttributeSelector attribute = new AttributeSelector(21, text, 1);
		simpleSelector.addAttribute(attribute);
	}

	public void pseudoSelector(char[] data, int offset, int count) {
		if (simpleSelector == null){
			simpleSelector = new SimpleSelector(0);
		}
		String text = new String(data, offset, count);
		simpleSelector.addPseudo(text);
	}

	public void idSelector(char[] data, int offset, int count) {
		if (simpleSelector == null){
			simpleSelector = new SimpleSelector(0);
		}
		String text = new String(data, offset, count);
		simpleSelector.setId(text);

	}

	public void startDeclBlock() {
	}

	/**
	 * For h1, h2 { color: red } two style rules are made, each with its own declaration object but
	 * the same chain head; slots are nulled and counters reset for the next block.
	 */
	public void endDeclBlock() {
		DRuleList rules = null;
		DCSSRule parent = null;

		if (currentRule != null) {
			rules = currentRule.cssRules;
			parent = currentRule;
		} else {
			rules = (DRuleList)styleSheet.getCssRules();
		}

		for (int index = 0; index < selectorCount; index++) {
			// style rule
			DCSSRule newRule = new DCSSRule((short) 1, styleSheet, parent);
			DOM dom;
			if (null == DOM.instance) {
				DOM.instance = new DOM();
			}
			dom = DOM.instance;
			DStyleDeclaration newDeclaration = dom.createDStyleDeclaration(newRule, null);
			newDeclaration.setDecls(firstDecl);
			newRule.setStyleRule(selectors[index], newDeclaration);
			rules.append(newRule);

			selectors[index] = null;
		}
		selectorCount = 0;
		lastDecl = null;
		firstDecl = null;
	}

	/**
	 * parseDecls may return null or a chain; the chain's tail is walked to so lastDecl stays the
	 * real end.
	 */
	public void declaration(char[] data, int offset, int count, int start, int end) {
		CSSDecl decl = CSSLookup.parseDecls(data, offset, count, start, end);
		if (decl != null) {
			CSSDecl last = decl;
			while (last.next != null){
				last = last.next;
			}
			if (firstDecl == null) {
				firstDecl = decl;
				lastDecl = last;
			} else {
				lastDecl.next = decl;
				lastDecl = last;
			}
		}
	}

} // CSSBuilder

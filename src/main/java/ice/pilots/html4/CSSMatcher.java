/*
 * Matches CSS rules to document elements and turns each element's matched declarations into
 * computed attributes and a layout box. build reads the agent sheet, the user sheet and the
 * document's enabled sheets for the medium. It raises their specificity by 0, 10000 and 20000 and
 * links each rule into an ascending chain kept in tagRules (by tag id) or classRules (by class
 * word). createBox calls matchElement, which merges the bucket-0, tag and class chains into
 * matchedDecls and matchedFlags. createBox then applies those entries in separate passes for the
 * element, its prefix and suffix generated content, and each pseudo-state level. matchedDecls,
 * matchedFlags, matchCount and the two counter fields are shared scratch state that each call
 * overwrites.
 */
package ice.pilots.html4;

import ice.util.alg.CharKit;

import java.awt.Color;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.stylesheets.StyleSheetList;

/**
 * Builds, per document and medium, specificity-sorted rule chains: one per tag bucket plus one per
 * class key. For each element it collects the matching declaration lists in ascending specificity, so
 * later entries override earlier ones.
 */
class CSSMatcher {

	private String medium;
	private DDocument doc;

	/**
	 * Chain heads indexed by the selector's tag id, sized by Names.DEFAULT.getNumTags(); each
	 * chain is sorted by ascending specificity, and chain 0 is walked for every element.
	 */
	private DCSSRule[] tagRules;
	/**
	 * Maps a class word to the head of its own ascending chain; it only holds bucket-0 rules whose
	 * selector yields a key.
	 */
	private Hashtable classRules;

	/**
	 * Output of matchElement: the declaration list heads of the matched rules, lowest specificity
	 * first, with each rule's pseudo flags at the same index in matchedFlags; matchCount is the
	 * number of slots in use.
	 */
	private CSSDecl[] matchedDecls = new CSSDecl[50];
	private byte[] matchedFlags = new byte[50];
	private int matchCount;

	/**
	 * A single placeholder rule, reused by every build, whose only declaration has id 1000;
	 * createBox reacts to it by calling HtmlToCss.applyAttribs at this rule's place in the
	 * cascade.
	 */
	private DCSSRule elementRule;
	/**
	 * Set by counter declarations inside createBox and consumed and nulled by applyCounters, so
	 * they never carry over to the next element.
	 */
	private Vector counterIncrement, counterReset;

	CSSMatcher(String medium, DDocument doc) {
		this.medium = medium;
		this.doc = doc;

		// Create dummy rule for 'style' attribute
		elementRule = new DCSSRule(CSSRule.STYLE_RULE, null, null);
		elementRule.selector = new Selector();
		// Equal specificities are inserted after existing ones, and the placeholder goes in before
		// document rules, so a document rule with raw specificity 0 (20000 after its offset) still
		// follows it.
		elementRule.selector.specificity = 20000;
		elementRule.selector.add(new SimpleSelector(0));
		DCSSRule rule = elementRule;
		// createDStyleDeclaration is reached through DOM.instance, so the instance is created here
		// if it does not yet exist.
		if (DOM.instance == null) {
			DOM.instance = new DOM();
		}
		rule.style = DOM.instance.createDStyleDeclaration(elementRule, null);
		elementRule.style.head = new CSSDecl(1000, 0, null);
		build();
	}

	final void build() {
		// build may run again on the same placeholder, so its old chain link and declaration link
		// are cut first; otherwise rules from the previous chain would stay reachable through it.
		elementRule.next = null;
		elementRule.style.head.next = null;

		// The tables are replaced rather than cleared, so nothing from an earlier build survives.
		tagRules = new DCSSRule[Names.DEFAULT.getNumTags()];
		classRules = new Hashtable();

		DStyleSheet agentSheet = CSSManager.uaStyleSheet();
		// Agent rules keep their raw specificity, user rules gain 10000 and document rules 20000,
		// so a later origin outranks an earlier one for any raw specificity below 10000.
		if (agentSheet != null && !agentSheet.getDisabled() && agentSheet.media.matches(medium)) {
			addRules(agentSheet.getCssRules(), 0);
		}

		DStyleSheet userSheet = CSSManager.emptyStyleSheet();
		if (userSheet != null && !userSheet.getDisabled() && userSheet.media.matches(medium)) {
			addRules(userSheet.getCssRules(), 10000);
		}

		// Add rules for 'style' attributes
		insertElementRule();

		// The placeholder was inserted after the agent and user rules but before these document
		// rules, so equal-specificity document rules land behind it.
		StyleSheetList sheets = doc.getStyleSheets();
		// Sheets are taken in list order; on equal specificity a later sheet's rule is inserted
		// after an earlier one and so applies later.
		for (int i = 0; i < sheets.getLength(); i++) {
			DStyleSheet sheet = (DStyleSheet) sheets.item(i);
			if (sheet.getDisabled() || !sheet.media.matches(medium)) {
				continue;
			}
			addRules(sheet.getCssRules(), 20000);
		}
	}

	/**
	 * Puts the placeholder into chain 0 using the same ordered insertion as addRules.
	 */
	private final void insertElementRule() {
		// see addRules method
		DCSSRule rule = elementRule;
		Selector selector = elementRule.selector;
		DCSSRule r = tagRules[0];
		// Walking past every rule with specificity <= the new one keeps equal rules in insertion
		// order; an empty chain or a larger head makes the new rule the head. Example: chain 3, 5,
		// 9 plus a new 5 gives 3, 5, 5 (new), 9.
		if (r != null && selector.specificity >= r.selector.specificity) {
			while (r.next != null && r.next.selector.specificity <= selector.specificity) {
				r = r.next;
			}
			rule.next = r.next;
			r.next = rule;
		} else {
			tagRules[0] = rule;
			rule.next = r;
		}
	}

	private final void addSheet(DStyleSheet sheet, int offset) {

		if (sheet.getDisabled()) {
			return;
		}
		if (!sheet.media.matches(medium)) {
			return;
		}

		addRules(sheet.getCssRules(), offset);
	}

	private final void addRules(CSSRuleList rules, int offset) {
		for (int i = 0; i < rules.getLength(); i++) {
			DCSSRule rule = (DCSSRule) rules.item(i);
			switch (rule.getType()) {
				case CSSRule.STYLE_RULE:
					// agent sheet rules are linked through copies
					if (offset == 0) {
						// The copy takes the link, so the agent sheet's own rule objects keep
						// their next fields untouched.
						DCSSRule r = new DCSSRule(CSSRule.STYLE_RULE, null, null);
						r.selector = rule.selector;
						r.style = rule.style;
						rule = r;
					}
					Selector selector = rule.selector;
					// Only raw values below 10000 are raised, so a selector already carrying an
					// offset keeps its value. Example: specificity 11 in a document sheet becomes
					// 20011.
					if (selector.specificity < 10000 && offset > 0) {
						selector.specificity += offset;
					}
					int bucket = selector.getTagId();
					// Rules whose bucket falls outside the tag table are dropped. Bucket 0 rules
					// with a class key go to classRules, the rest to tagRules[0].
					if (bucket >= 0 && bucket < tagRules.length) {
						if (bucket == 0) {
							String key = selector.getKey();
							if (key != null) {
								DCSSRule r = (DCSSRule) classRules.get(key);
								// Same ordered insertion as for tagRules, applied to the chain for
								// this key.
								if (r != null && selector.specificity >= r.selector.specificity) {
									while (r.next != null && r.next.selector.specificity <= selector.specificity) {
										r = r.next;
									}
									rule.next = r.next;
									r.next = rule;
								} else {
									classRules.put(key, rule);
									rule.next = r;
								}
								// Leaves the switch, so a keyed rule is not also linked into
								// tagRules[0].
								break;
							}
						}
						// Reached for nonzero buckets and for bucket-0 selectors without a key.
						DCSSRule r = tagRules[bucket];
						if (r != null && selector.specificity >= r.selector.specificity) {
							while (r.next != null && r.next.selector.specificity <= selector.specificity) {
								r = r.next;
							}
							rule.next = r.next;
							r.next = rule;
						} else {
							tagRules[bucket] = rule;
							rule.next = r;
						}

					}
					break;
				case CSSRule.IMPORT_RULE:
					if (rule.importedSheet != null) {
						addSheet(rule.importedSheet, offset);
					}
					break;
				case CSSRule.MEDIA_RULE:
					// The nested list is only read when the block's own media list matches.
					if (rule.media.matches(medium)) {
						addRules(rule.cssRules, offset);
					}
					break;
			}
		}
	}

	/**
	 * Returns null when the computed display is 8, so that element gets no box; counters have
	 * already been applied by then.
	 */
	CSSBox createBox(DElement element, CSSBox parent, CSSLayout cssl) {

		byte matchFlags = matchElement(element);

		// Bits 1, 2 and 4 are the pseudo-state levels; bits 8 and 0x10 drive the two
		// generated-content passes further down.
		byte pseudo = (byte) (matchFlags & 7);

		CSSAttribs parentAttribs = null, attribs;
		if (parent != null) {
			parentAttribs = parent.attribs;
			// Attributes start as a copy of the parent's; the root starts from the layout
			// defaults.
			attribs = new CSSAttribs(parentAttribs);
			if (parent.pseudo > 0 && pseudo == 0) {
				pseudo = (byte) parent.pseudo; // pass on the parent's :hover/:active/:focus match
				matchFlags |= pseudo;
			}
		} else {
			attribs = new CSSAttribs(cssl.defaultAttribs);
		}

		// process 'font-size' first
		int fontSize = attribs.fontSize;
		// Only plain rules (flag 0) count here; settling font-size first means every applyDecl
		// call in the next loop runs with attribs.fontSize already final, whatever order the
		// declarations came in.
		for (int i = 0; i < matchCount; i++) {
			if (matchedFlags[i] != 0) {
				continue;
			}
			for (CSSDecl decl = matchedDecls[i]; decl != null; decl = decl.next) {
				if (decl.id == 46) {
					fontSize = CSSLookup.applyFontSize(decl, attribs, cssl.defaultAttribs);
				}
			}
		}
		attribs.fontSize = fontSize;

		// process the rest of declarations
		for (int i = 0; i < matchCount; i++) {
			// Entries run in ascending specificity, so a later one overwrites an earlier one; the
			// inline style, added last by matchElement, wins.
			if (matchedFlags[i] != 0) {
				continue;
			}
			for (CSSDecl decl = matchedDecls[i]; decl != null; decl = decl.next) {
				if (decl.id == 36) {
					// Counter declarations are only remembered, last one winning, and take effect
					// once in applyCounters after the loop.
					if (decl.kind == -13) {
						counterReset = (Vector) decl.value;
					}
				} else if (decl.id == 35) {
					if (decl.kind == -13) {
						counterIncrement = (Vector) decl.value;
					}
				} else if (decl.id == 1000) {
					HtmlToCss.applyAttribs(element, attribs, parent, cssl.getZoom());
				} else {
					CSSLookup.applyDecl(attribs, decl, cssl.defaultAttribs, parentAttribs);
				}
			}
		}
		applyCounters(element, cssl);

		// A side's width is zeroed when its style is 8, so no space is reserved for that border.
		if (attribs.borderTop > 0 && attribs.borderTopStyle == 8) {
			attribs.borderTop = 0;
		}
		if (attribs.borderRight > 0 && attribs.borderRightStyle == 8) {
			attribs.borderRight = 0;
		}
		if (attribs.borderBottom > 0 && attribs.borderBottomStyle == 8) {
			attribs.borderBottom = 0;
		}
		if (attribs.borderLeft > 0 && attribs.borderLeftStyle == 8) {
			attribs.borderLeft = 0;
		}

		applyZIndex(attribs, cssl);

		// backgrounds are turned white unless backgrounds are printed
		if ((attribs.backgroundColor != null) && !cssl.getPrintBack()) {
			attribs.backgroundColor = Color.white;
		}

		// Only the root is forced to 41, and only when its display is neither 41 nor 46.
		if (attribs.display != 41 && attribs.display != 46) {
			// the root element is always displayed as a block
			if (element == cssl.doc.getDocumentDElement()) {
				attribs.display = 41;
			}
		}

		// set for table parts, which may need an anonymous table around them
		int tablePart = 0;
		CSSBox newBox;
		switch (attribs.display) {
			case 8: {
				return null;
			}
			case 41: {

				// Positions 126, 6 and 125 clear floats and build a PositionedBox inside the
				// parent's containing block, or none for the root.
				if (attribs.position == 126
						|| attribs.position == 6
						|| attribs.position == 125) {
					attribs.floatFlags = 0;
					newBox = new PositionedBox(element, attribs, cssl, pseudo, parent == null ? null : parent.getContainingBlock());
				} else {
					newBox = new BlockBox(element, attribs, cssl, pseudo);
				}
			}
			break;

			case 46:
			case 47: {
				newBox = new TableBox(element, attribs, cssl);
			}
			break;

			case 48:
			case 49:
			case 50: {
				newBox = new TableRowGroupBox(element, attribs, cssl);
				tablePart = 1;
			}
			break;

			case 51: {
				newBox = new TableRowBox(element, attribs, cssl);
				tablePart = 1;
			}
			break;

			case 52: {
				newBox = new TableColBox(element, attribs, cssl, true);
				tablePart = 1;
			}
			break;

			case 53: {
				newBox = new TableColBox(element, attribs, cssl, false);
				tablePart = 1;
			}
			break;

			case 54: {
				newBox = new TableCellBox(element, attribs, cssl);
				tablePart = 1;
			}
			break;

			case 55: {
				newBox = new TableCellBox(element, attribs, cssl);
				tablePart = 1;
			}
			break;

			// Checked in order: positioned values, then any float bit, then nameId 15 as a
			// ButtonBox, else an InlineBox.
			default: {
				if (attribs.position == 126
						|| attribs.position == 6
						|| attribs.position == 125) {
					attribs.floatFlags = 0;
					newBox = new PositionedBox(element, attribs, cssl, pseudo, parent == null ? null : parent.getContainingBlock());

				} else if ((attribs.floatFlags & 3) != 0) {
					newBox = new BlockBox(element, attribs, cssl, pseudo);

				} else if (element.nameId == 15) {
					newBox = new ButtonBox(element, attribs, cssl, pseudo);

				} else {
					newBox = new InlineBox(element, attribs, cssl, pseudo);
				}
			}
			break;
		}

		// Position 126 goes to cssl.addBox; floats are wrapped in a FloatBox and appended; a
		// position other than 124 or 125 is not appended here, and only 6 is registered as fixed;
		// 124 and 125 are appended normally. parent then holds appendChild's result, which
		// addBoxAfter and the pseudo-state lookups below use.
		if (attribs.position == 126) {
			cssl.addBox(newBox, parent);
		} else if ((attribs.floatFlags & 3) != 0) {
			FloatBox floatBox = new FloatBox(element, newBox);
			if (parent != null) {
				parent = parent.appendChild(floatBox);
			}
		} else if (attribs.position != 124 && attribs.position != 125) {
			if (attribs.position == 6) {
				cssl.addFixedBox(newBox);
			}
		} else if (parent != null) {
			// A table part directly in a BlockBox is placed inside a new TableBox built from a
			// copy of its attributes with display 46, and the part is appended to that table.
			if (tablePart != 0 && parent instanceof BlockBox) {

				// a table part inside a block gets an anonymous table
				CSSAttribs implAttribs = new CSSAttribs(attribs);
				implAttribs.display = 46;
				TableBox tbl = new TableBox(null, implAttribs, cssl);
				parent.appendChild(tbl);
				parent = tbl.appendChild(newBox);

			} else {
				parent = parent.appendChild(newBox);
			}
		}

		if (attribs.position == 125) {
			cssl.addBoxAfter(newBox, parent);
		}

		if ((matchFlags & 8) != 0) {

			// generated content
			int listStyle = 0;
			String pseudoContent = null;
			CSSAttribs pseudoAttribs = new CSSAttribs(attribs);
			// Only rules carrying bit 8 feed this pass; their declarations go onto a copy of the
			// element's attributes, and applyCounters runs again so their counter values act at
			// this point.
			for (int i = 0; i < matchCount; i++) {
				if ((matchedFlags[i] & 8) != 0) {
					for (CSSDecl decl = matchedDecls[i]; decl != null; decl = decl.next) {
						if (decl.id == 36) {
							if (decl.kind == -13) {
								counterReset = (Vector) decl.value;
							}
						} else if (decl.id == 35) {
							if (decl.kind == -13) {
								counterIncrement = (Vector) decl.value;
							}
						} else if (decl.id == 34) {
							if (decl.kind == -1) {
								pseudoContent = (String) decl.value;
							}
						} else {
							CSSLookup.applyDecl(pseudoAttribs, decl, cssl.defaultAttribs, parentAttribs);
						}
					}
				}
			}
			applyCounters(element, cssl);

			if (pseudoContent != null) {
				// Example: "attr(title)" becomes the element's title attribute value; when
				// getAttribute returns null the literal text stays.
				if (pseudoContent.startsWith("attr(")
						&& pseudoContent.endsWith(")")) {
					String attrName = pseudoContent.substring(5, pseudoContent.length() - 1).trim();
					String value = element.getAttribute(attrName);
					if (value != null) {
						pseudoContent = value;
					}

				} else if (pseudoContent.startsWith("counter(")
						&& pseudoContent.endsWith(")")) {
					String name;
					int pos = pseudoContent.indexOf(',');
					// "counter(" is 8 characters, so a comma after index 8 separates the name from
					// a style. Example: "counter(item, upper-roman)" gives name "item" and a style
					// parsed from "upper-roman"; with no comma the element's listStyleType is
					// used.
					if (pos > 8) {
						name = pseudoContent.substring(8, pos).trim();
						listStyle = CSSLookup.parseCounterStyle(pseudoContent.substring(pos + 1, pseudoContent.length() - 1).trim());
					} else {
						name = pseudoContent.substring(8, pseudoContent.length() - 1).trim();
						listStyle = attribs.listStyleType;
					}

					// these styles are not rendered as counter text
					if (listStyle != 97
							&& listStyle != 98
							&& listStyle != 99
							&& listStyle != 8) {
						pseudoContent = cssl.getCounter(name, false, null, listStyle) + ".";
					} else {
						// listStyle stays nonzero here, so these four styles end up as a BulletBox
						// below instead of text.
						pseudoContent = null;
					}

				} else if (pseudoContent.startsWith("counters(")
						&& pseudoContent.endsWith(")")) {
					String typeStr = "disc";
					int pos = pseudoContent.indexOf(',');
					// "counters(" is 9 characters; without a comma after it nothing is rewritten
					// and the raw text is used.
					if (pos > 9) {
						String name = pseudoContent.substring(9, pos).trim();
						// A comma inside a quoted separator does not end it.
						int after = pos + 1;
						String rest = pseudoContent.substring(after).trim();
						// Example: in counters(sec, ",", decimal) the first comma is at 12 and the
						// quoted separator spans 14 to 16, so after becomes 16 and pos2 finds the
						// comma at 17 instead of the one at 15 inside the quotes.
						if (rest.length() > 0 && (rest.charAt(0) == '"' || rest.charAt(0) == '\'')) {
							int open = pseudoContent.indexOf(rest.charAt(0), after);
							after = Math.max(after, pseudoContent.indexOf(rest.charAt(0), open + 1));
						}
						int pos2 = pseudoContent.indexOf(',', after);
						String separator = null;
						// 100 is the style used when no third argument is given.
						int counterStyle = 100;
						if (pos2 > 0) {
							separator = pseudoContent.substring(pos + 1, pos2).trim();
							typeStr = pseudoContent.substring(pos2 + 1, pseudoContent.length() - 1).trim();
							counterStyle = CSSLookup.parseCounterStyle(typeStr);
						} else {
							separator = pseudoContent.substring(pos + 1, pseudoContent.length() - 1).trim();
						}
						// the separator is a string: its quotes are not part of the text
						separator = CSSUtil.makeString(separator.toCharArray(), 0, separator.length());
						if (name != null) {
							pseudoContent = cssl.getCounter(name, true, separator, counterStyle);
						}
					}

				} else if (pseudoContent.equals("\\A")) {
					// A newline escape yields no text; a BreakBox becomes the pending prefix
					// instead.
					pseudoContent = null;
					cssl.pendingPrefix = new BreakBox(element, pseudoAttribs, cssl);
				}

				// Empty text counts as no content.
				if (pseudoContent != null && pseudoContent.length() == 0) {
					pseudoContent = null;
				}

				if (pseudoContent != null || listStyle != 0) {
					DTextNode node = null;
					CSSBox textBox = null;
					if (pseudoContent != null) {
						node = element.getOwnerDDocument().createDTextNode(pseudoContent, false);
						textBox = new TextBox(node, cssl);
					} else {
						textBox = new BulletBox(element, pseudoAttribs, listStyle, cssl);
					}

					CSSBox parentBox = null;
					// Display 41 or 45 wraps the content in a BlockBox, any other value in an
					// InlineBox.
					if (pseudoAttribs.display == 41
							|| pseudoAttribs.display == 45) {
						parentBox = new BlockBox(element, pseudoAttribs, cssl, (byte) 0);
					} else {
						parentBox = new InlineBox(element, pseudoAttribs, cssl, (byte) 0);
					}

					CSSBox pendingParent = parentBox.appendChild(textBox);
					// Display 45 content is attached to a BlockBox as its marker. Anything else
					// waits in cssl.pendingPrefix for the layout to pick up.
					if (pseudoAttribs.display == 45) {
						if (newBox instanceof BlockBox) {
							((BlockBox) newBox).overflowBox = (BlockBox) pendingParent;
							pendingParent.setParent(newBox);
						}
					} else {
						cssl.pendingPrefix = pendingParent;
					}

				}
			}
		}

		// Suffix content: like the prefix pass but without counters or list bullets, always
		// inline, and handed to the layout through cssl.pendingSuffix.
		if ((matchFlags & 0x10) != 0) {
			String pseudoContent = null;
			CSSAttribs pseudoAttribs = new CSSAttribs(attribs);
			for (int i = 0; i < matchCount; i++) {
				if ((matchedFlags[i] & 0x10) != 0) {
					for (CSSDecl decl = matchedDecls[i]; decl != null; decl = decl.next) {
						if (decl.id == 34) {
							if (decl.kind == -1) {
								pseudoContent = (String) decl.value;
							}
						} else {
							CSSLookup.applyDecl(pseudoAttribs, decl, cssl.defaultAttribs, parentAttribs);
						}
					}
				}
			}

			if (pseudoContent != null) {
				if (pseudoContent.startsWith("attr(")
						&& pseudoContent.endsWith(")")) {
					String attrName = pseudoContent.substring(5, pseudoContent.length() - 1).trim();
					String value = element.getAttribute(attrName);
					if (value != null) {
						pseudoContent = value;
					}
				}

				// hack
				if (pseudoContent.equals("\\A")) {
					// The newline escape becomes a real newline character in the text node.
					pseudoContent = "\n";
				}

				char[] content = pseudoContent.toCharArray();

				DTextNode node = element.getOwnerDDocument().createDTextNode(content, 0, content.length, false);
				CSSBox textBox = new TextBox(node, cssl);

				CSSBox inlBox = new InlineBox(element, pseudoAttribs, cssl, (byte) 0);
				cssl.pendingSuffix = inlBox.appendChild(textBox);
			}
		}

		if (pseudo > 0) {
			newBox.pseudo = pseudo;
			// Slot 0 is the element's own attributes (the same object, not a copy); slots 1 to 3
			// hold the attributes for pseudo bits 1, 2 and 4, looked up per element through
			// cssl.attribsMap.
			CSSAttribs[] pseudoAttribs = new CSSAttribs[4];
			pseudoAttribs[0] = attribs;
			cssl.attribsMap.put(element, pseudoAttribs);

			if ((matchFlags & 1) != 0) {

				// Each state starts from the parent's attributes for the same state, falling back
				// to this element's base attributes when the parent has none or there is no
				// parent.
				CSSAttribs pAttribs = attribs;
				if (parent != null) {
					pAttribs = cssl.getAttribs(parent, 1);
					if (pAttribs == null) {
						pAttribs = attribs;
					}
				}

				CSSAttribs tempAttribs = new CSSAttribs(pAttribs);

				// process 'font-size' first
				fontSize = tempAttribs.fontSize;
				// Font size comes from plain rules and rules whose flags are exactly 1.
				for (int i = 0; i < matchCount; i++) {
					byte flags = matchedFlags[i];
					if (flags != 0 && flags != 1) {
						continue;
					}
					for (CSSDecl decl = matchedDecls[i]; decl != null; decl = decl.next) {
						if (decl.id == 46) {
							fontSize = CSSLookup.applyFontSize(decl, tempAttribs, cssl.defaultAttribs);
						}
					}
				}
				tempAttribs.fontSize = fontSize;

				// Plain rules are reapplied on the state copy, then rules with bit 1 on top, so
				// state declarations override them.
				for (int i = 0; i < matchCount; i++) {
					if (matchedFlags[i] != 0) {
						continue;
					}
					for (CSSDecl decl = matchedDecls[i]; decl != null; decl = decl.next) {
						if (decl.id == 1000) {
							HtmlToCss.applyAttribs(element, tempAttribs, parent, cssl.getZoom());
						} else {
							CSSLookup.applyDecl(tempAttribs, decl, cssl.defaultAttribs, pAttribs);
						}
					}
				}

				for (int i = 0; i < matchCount; i++) {
					if ((matchedFlags[i] & 1) == 0) {
						continue;
					}
					for (CSSDecl decl = matchedDecls[i]; decl != null; decl = decl.next) {
						CSSLookup.applyDecl(tempAttribs, decl, cssl.defaultAttribs, pAttribs);
					}
				}

				pseudoAttribs[1] = tempAttribs;
				applyZIndex(tempAttribs, cssl);
			}

			if ((matchFlags & 2) != 0) {

				CSSAttribs pAttribs = attribs;
				if (parent != null) {
					pAttribs = cssl.getAttribs(parent, 2);
					if (pAttribs == null) {
						pAttribs = attribs;
					}
				}
				CSSAttribs tempAttribs = new CSSAttribs(pAttribs);

				// process 'font-size' first
				fontSize = tempAttribs.fontSize;
				// Font size comes from plain rules and rules whose flags are exactly 2.
				for (int i = 0; i < matchCount; i++) {
					byte flags = matchedFlags[i];
					if (flags != 0 && flags != 2) {
						continue;
					}
					for (CSSDecl decl = matchedDecls[i]; decl != null; decl = decl.next) {
						if (decl.id == 46) {
							fontSize = CSSLookup.applyFontSize(decl, tempAttribs, cssl.defaultAttribs);
						}
					}
				}
				tempAttribs.fontSize = fontSize;

				for (int i = 0; i < matchCount; i++) {
					if (matchedFlags[i] != 0) {
						continue;
					}
					for (CSSDecl decl = matchedDecls[i]; decl != null; decl = decl.next) {
						if (decl.id == 1000) {
							HtmlToCss.applyAttribs(element, tempAttribs, parent, cssl.getZoom());
						} else {
							CSSLookup.applyDecl(tempAttribs, decl, cssl.defaultAttribs, pAttribs);
						}
					}
				}

				// declarations for flag 1 apply here as well
				for (int i = 0; i < matchCount; i++) {
					if ((matchedFlags[i] & 3) == 0) {
						continue;
					}
					for (CSSDecl decl = matchedDecls[i]; decl != null; decl = decl.next) {
						CSSLookup.applyDecl(tempAttribs, decl, cssl.defaultAttribs, pAttribs);
					}
				}

				pseudoAttribs[2] = tempAttribs;
				applyZIndex(tempAttribs, cssl);
			}

			if ((matchFlags & 4) != 0) {

				CSSAttribs pAttribs = attribs;
				if (parent != null) {
					pAttribs = cssl.getAttribs(parent, 3);
					if (pAttribs == null) {
						pAttribs = attribs;
					}
				}
				CSSAttribs tempAttribs = new CSSAttribs(pAttribs);

				// process 'font-size' first
				fontSize = tempAttribs.fontSize;
				// Font size comes from plain rules and rules whose flags are exactly 4; only bit 4
				// rules are layered on afterwards.
				for (int i = 0; i < matchCount; i++) {
					byte flags = matchedFlags[i];
					if (flags != 0 && flags != 4) {
						continue;
					}
					for (CSSDecl decl = matchedDecls[i]; decl != null; decl = decl.next) {
						if (decl.id == 46) {
							fontSize = CSSLookup.applyFontSize(decl, tempAttribs, cssl.defaultAttribs);
						}
					}
				}
				tempAttribs.fontSize = fontSize;

				for (int i = 0; i < matchCount; i++) {
					if (matchedFlags[i] != 0) {
						continue;
					}
					for (CSSDecl decl = matchedDecls[i]; decl != null; decl = decl.next) {
						if (decl.id == 1000) {
							HtmlToCss.applyAttribs(element, tempAttribs, parent, cssl.getZoom());
						} else {
							CSSLookup.applyDecl(tempAttribs, decl, cssl.defaultAttribs, pAttribs);
						}
					}
				}

				for (int i = 0; i < matchCount; i++) {
					if ((matchedFlags[i] & 4) == 0) {
						continue;
					}
					for (CSSDecl decl = matchedDecls[i]; decl != null; decl = decl.next) {
						CSSLookup.applyDecl(tempAttribs, decl, cssl.defaultAttribs, pAttribs);
					}
				}

				pseudoAttribs[3] = tempAttribs;
				applyZIndex(tempAttribs, cssl);
			}
		}

		// text is turned black unless backgrounds are printed
		if (!cssl.getPrintBack() && attribs.color != null) {
			// The state copies were made before this point and keep their colour; only the base
			// attributes, which are also slot 0, are changed.
			attribs.color = Color.black;
		}

		// The ScrollBox is appended to the block and returned in its place, so the caller gets the
		// scroll box rather than the block.
		if ((attribs.bits & 0x10) != 0 && newBox instanceof BlockBox) {
			// wrap the content in a scroll box
			CSSAttribs scAttribs = new CSSAttribs(attribs);
			scAttribs.display = 41;
			scAttribs.flags |= 0x100008;
			scAttribs.width = 100;
			scAttribs.height = 100;
			scAttribs.copyPosition(attribs);
			CSSBox scBox = new ScrollBox(element, scAttribs, cssl, (byte) 0);
			newBox.appendChild(scBox);
			newBox = scBox;
		}

		return newBox;
	}

	/**
	 * Sends the pending reset and increment vectors to the layout and nulls them; nameId 61 and 53
	 * may swap in a counter named "_hcount" taken from an attribute.
	 */
	private final void applyCounters(DElement element, CSSLayout cssl) {
		if (counterReset != null) {
			if (element.nameId == 61) {
				// a numeric attribute of the element overrides the declared reset
				String strAttValue = element.getAttribute(104);
				try {
					int startInd = CSSUtil.parseInt(strAttValue);
					Vector vecCount = new Vector<>();
					vecCount.addElement("_hcount");
					// The reset is stored one below the attribute value: "5" gives 4.
					vecCount.addElement(new Integer(startInd - 1));
					counterReset = vecCount;
				} catch (Exception e) {
					// not a number: use the declared counters
				}
			}
			cssl.resetCounters(counterReset);
			counterReset = null;
		}
		if (counterIncrement != null) {
			if (element.nameId == 53) {
				// a numeric attribute of the element overrides the declared increment
				String strAttValue = element.getAttribute(114);
				try {
					int valueInd = CSSUtil.parseInt(strAttValue);
					Vector vecCount = new Vector<>();
					vecCount.addElement("_hcount");
					vecCount.addElement(new Integer(valueInd));
					cssl.incrementHCount(vecCount);
					counterIncrement = null;
					// The numeric override replaces the declared increment entirely, so those
					// counters are not touched.
					return;
				} catch (Exception e) {
					// not a number: use the declared counters
				}
			}
			cssl.addCounters(counterIncrement);
			counterIncrement = null;
		}
	}

	/**
	 * Only a positive zOrder matters: kind 8 zeroes it, anything else sets bit 2 and raises
	 * cssl.maxZIndex.
	 */
	private final void applyZIndex(CSSAttribs attribs, CSSLayout cssl) {

		if (attribs.zOrder > 0) {
			if (attribs.zIndexKind == 8) {
				attribs.zOrder = 0;
				return;
			}
			attribs.bits |= 2;
			if (attribs.zOrder > cssl.maxZIndex) {
				cssl.maxZIndex = attribs.zOrder;
			}
		}
	}

	/**
	 * Fills matchedDecls and matchedFlags from scratch and returns the OR of every matched rule's
	 * pseudo flags.
	 */
	private final byte matchElement(DElement element) {

		matchCount = 0;
		byte matchFlags = 0;

		// 'bucket 0'
		DCSSRule elementRule = tagRules[0];
		// bucket for 'element'
		DCSSRule tagRule = null;
		// Tag ids beyond the table have no tag chain.
		if (element.nameId < tagRules.length) {
			tagRule = tagRules[element.nameId];
		}
		// bucket for 'class': one chain for each word of the attribute, classRule heads the lowest
		DCSSRule[] classChains = new DCSSRule[0];
		String classes = element.getAttribute(21);
		if (classes != null && classes.length() > 0) {
			// Outside strict mode class names are matched in lower case, so classRules keys must be stored
			// that way.
			if (!DDocument.STRICT) {
				// classRules keys are looked up with the word as written, so a mismatch in case
				// finds no chain.
				classes = CharKit.toLowerCase( classes );
			}
			StringTokenizer words = new StringTokenizer(classes);
			classChains = new DCSSRule[words.countTokens()];
			for (int i = 0; i < classChains.length; i++) {
				// Words with no rules leave a null slot, which lowestHead skips.
				classChains[i] = (DCSSRule) classRules.get(words.nextToken());
			}
		}
		int classIndex = lowestHead(classChains, -1);
		DCSSRule classRule = classIndex < 0 ? null : classChains[classIndex];

		// merge the three lists in order of specificity
		while ((elementRule != null) || (tagRule != null) || (classRule != null)) {
			int elementSpecificity = 99999999;
			int tagSpecificity = 99999999;
			int classSpecificity = 99999999;
			int minSpecificity = 99999999;
			if (elementRule != null) {
				elementSpecificity = elementRule.selector.specificity;
			}
			if (tagRule != null) {
				tagSpecificity = tagRule.selector.specificity;
			}
			if (classRule != null) {
				classSpecificity = classRule.selector.specificity;
			}

			DCSSRule currRule = null;
			int bucket = -1;
			if (elementSpecificity <= tagSpecificity) {
				// elementRule <= tagRule
				if (elementSpecificity <= classSpecificity) {
					// elementRule <= classRule
					currRule = elementRule;
					bucket = 0;
					if (tagSpecificity <= classSpecificity) {
						minSpecificity = tagSpecificity;
					} else {
						minSpecificity = classSpecificity;
					}
				} else {
					currRule = classRule;
					bucket = 2;
					minSpecificity = elementSpecificity;
				}
			} else {
				// tagRule < elementRule
				if (tagSpecificity <= classSpecificity) {
					// tagRule <= classRule
					currRule = tagRule;
					bucket = 1;
					if (elementSpecificity <= classSpecificity) {
						minSpecificity = elementSpecificity;
					} else {
						minSpecificity = classSpecificity;
					}
				} else {
					// classRule < tagRule
					currRule = classRule;
					bucket = 2;
					minSpecificity = tagSpecificity;
				}
			}

			// The class chain must also stop at the next lowest class head. Example: class heads 4
			// and 6, bucket 0 at 10, no tag chain: the chain at 4 is drained up to min(10, 6) = 6.
			if (bucket == 2) {
				int next = lowestHead(classChains, classIndex);
				if (next >= 0) {
					minSpecificity = Math.min(minSpecificity, classChains[next].selector.specificity);
				}
			}

			// Drain the chosen chain while it stays at or below the smallest head of the other
			// two. On equal specificity, bucket 0 is taken before the tag chain, and the tag chain
			// before the class chain. Example: heads 5, 3 and 8 pick the tag chain with a limit of 5.
			while ((currRule != null) && (currRule.selector.specificity <= minSpecificity)) {
				if (currRule.selector.matches(element)) {
					// Every rule in the chosen chain is tested, but only matching ones add an
					// entry; its flags go at the same index.
					addDecl(currRule.style.head);
					// selector.pseudoFlags is stored as a flag set: 0 for plain element rules, bits 1,
					// 2 and 4 for the pseudo levels, 8 and 0x10 for the two generated-content
					// passes.
					matchedFlags[matchCount - 1] = currRule.selector.pseudoFlags;
					matchFlags |= currRule.selector.pseudoFlags;
				}
				currRule = currRule.next;
			}

			if (bucket == 0) {
				elementRule = currRule;
			} else if (bucket == 1) {
				tagRule = currRule;
			} else if (bucket == 2) {
				// After draining, the lowest class head is chosen again, since another class chain
				// may now be lowest.
				classChains[classIndex] = currRule;
				classIndex = lowestHead(classChains, -1);
				classRule = classIndex < 0 ? null : classChains[classIndex];
			}
		}

		DStyleDeclaration inlineStyle = element.inlineStyle;
		// The inline style is appended after all rule matches with flag 0, so every pass treats it
		// as the last plain entry.
		if (inlineStyle != null) {
			CSSDecl decl = inlineStyle.head;
			if (decl != null) {
				addDecl(decl);
				matchedFlags[matchCount - 1] = 0;
			}
		}

		return matchFlags;
	}

	/** The index of the chain whose head has the lowest specificity, leaving out skip; -1 if none. */
	private static int lowestHead(DCSSRule[] chains, int skip) {
		int lowest = -1;
		for (int i = 0; i < chains.length; i++) {
			// The strict comparison keeps the earlier index on ties.
			if (i != skip && chains[i] != null
					&& (lowest < 0 || chains[i].selector.specificity < chains[lowest].selector.specificity)) {
				lowest = i;
			}
		}
		return lowest;
	}

	/**
	 * Both arrays double together, 50 to 100 and so on, so each index pairs a declaration with its
	 * flags.
	 */
	private final void addDecl(CSSDecl decl) {

		// grow both arrays together when full
		if (matchCount >= matchedDecls.length) {
			CSSDecl[] temp = new CSSDecl[matchedDecls.length * 2];
			System.arraycopy(matchedDecls, 0, temp, 0, matchedDecls.length);
			matchedDecls = temp;
			byte[] tempFlags = new byte[matchedFlags.length * 2];
			System.arraycopy(matchedFlags, 0, tempFlags, 0, matchedFlags.length);
			matchedFlags = tempFlags;
		}
		matchedDecls[matchCount++] = decl;
	}
}

/*
 * Turns CSS declarations into CSSDecl chains and writes CSSDecls into CSSAttribs. Property and
 * keyword names live in two arrays indexed by id, with hash lookups built from them. parseDecls
 * tokenizes a value, expands shorthands such as border, margin, font and background into longhand
 * declarations linked through next, and checks each part against the kinds its property allows.
 * applyDecl takes one longhand declaration and stores it. It resolves lengths to pixels with a
 * zoom derived from the defaults' font size, resolves percentages against the parent's width, and
 * handles inherit by copying from the parent.
 */
package ice.pilots.html4;

import ice.util.alg.CharKit;

import java.awt.Color;
import java.awt.Font;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The property and keyword tables, the parser that turns one declaration into a CSSDecl chain
 * (shorthands expand into their parts) and the code that writes a CSSDecl into CSSAttribs.
 *
 * CSSDecl.kind: a keyword id (>= 0, value null), -1 String, -2 Color, -3 plain number, -4 %,
 * -5 em, -6 ex, -7 px, -8 in, -9 cm, -10 mm, -11 pt, -12 pc, -13 Vector of name and Integer
 * pairs. Numbers are Integer, or Float when they have decimals.
 */
final class CSSLookup {

	private CSSLookup() {}

	/** Property names by id, 1..102. */
	static final char[][] propertyNames = toChars(new String[] {
		null,
		"background", "background-attachment", "background-color", "background-image",
		"background-position", "background-repeat", "border", "border-bottom",
		"border-bottom-color", "border-bottom-style", "border-bottom-width", "border-collapse",
		"border-color", "border-left", "border-left-color", "border-left-style",
		"border-left-width", "border-right", "border-right-color", "border-right-style",
		"border-right-width", "border-spacing", "border-style", "border-top",
		"border-top-color", "border-top-style", "border-top-width", "border-width",
		"bottom", "caption-side", "clear", "clip", "color", "content", "counter-increment",
		"counter-reset", "cursor", "direction", "display", "empty-cells", "float", "font",
		"font-family", "font-size-adjust", "font-stretch", "font-size", "font-style",
		"font-variant", "font-weight", "", "height", "left", "letter-spacing", "line-height",
		"list-style", "list-style-image", "list-style-position", "list-style-type", "margin",
		"margin-bottom", "margin-left", "margin-right", "margin-top", "marker-offset",
		"max-height", "max-width", "min-height", "min-width", "orphans", "outline",
		"outline-color", "outline-style", "outline-width", "overflow", "padding",
		"padding-bottom", "padding-left", "padding-right", "padding-top", "page",
		"page-break-after", "page-break-before", "page-break-inside", "position", "quotes",
		"right", "size", "table-layout", "text-align", "text-decoration", "text-indent",
		"text-shadow", "text-transform", "top", "unicode-bidi", "vertical-align", "visibility",
		"white-space", "widows", "width", "word-spacing", "z-index",
	});

	/** Keyword names by id, 1..167. */
	static final char[][] keywordNames = toChars(new String[] {
		null,
		"left", "center", "right", "justify", "scroll", "fixed", "auto", "none", "normal", "inherit",
		"repeat", "repeat-x", "repeat-y", "no-repeat", "", "top", "bottom", "transparent", "thin", "medium",
		"thick", "bold", "bolder", "lighter", "italic", "oblique", "small-caps", "xx-small", "x-small", "small",
		"large", "x-large", "xx-large", "smaller", "larger", "underline", "overline", "line-through", "blink",
		"inline", "block", "list-item", "run-in", "compact", "marker", "table", "inline-table",
		"table-row-group", "table-header-group", "table-footer-group", "table-row", "table-column-group",
		"table-column", "table-cell", "table-caption",
		"both", "pre", "nowrap", "capitalize", "uppercase", "lowercase", "ltr", "rtl", "embed", "bidi-override",
		"collapse", "separate", "show", "hide", "inside", "outside", "crosshair", "default", "pointer", "move",
		"e-resize", "ne-resize", "nw-resize", "n-resize", "se-resize", "sw-resize", "s-resize", "w-resize", "text", "wait",
		"help", "always", "avoid", "open-quote", "close-quote", "no-open-quote", "no-close-quote", "serif", "sans-serif", "monospace",
		"cursive", "disc", "circle", "square", "decimal", "decimal-leading-zero", "lower-roman", "upper-roman", "lower-greek", "lower-alpha",
		"lower-latin", "upper-alpha", "upper-latin", "hebrew", "armenian", "georgian", "cjk-ideographic", "hiragana", "katakana", "hiragana-iroha",
		"katakana-iroha", "fantasy", "caption", "icon", "visible", "hidden", "menu", "message-box", "static", "relative",
		"absolute", "small-caption", "status-bar", "portrait", "landscape", "crop", "cross", "wider", "narrower", "ultra-condensed",
		"extra-condensed", "condensed", "expanded", "progress", "baseline", "sub", "super", "text-top", "middle", "text-bottom",
		"", "", "dotted", "dashed", "solid", "double", "groove", "ridge", "inset", "outset",
		"semi-condensed", "semi-expanded", "extra-expanded", "ultra-expanded", "", "", "", "", "", "", "", "",
	});

	/**
	 * Name-to-id lookups built once from the tables. Ids whose name is empty are left out, so a
	 * lookup never returns them.
	 */
	private static final Hashtable propertyIds = index(propertyNames);
	private static final Hashtable keywordIds = index(keywordNames);

	/**
	 * Index 0 stays null so that ids start at 1, which is why the loop also starts at 1.
	 */
	private static char[][] toChars(String[] names) {
		char[][] table = new char[names.length][];
		for (int i = 1; i < names.length; i++) {
			table[i] = names[i].toCharArray();
		}
		return table;
	}

	private static Hashtable index(char[][] names) {
		Hashtable table = new Hashtable();
		for (int i = 1; i < names.length; i++) {
			if (names[i].length > 0) {
				table.put(new String(names[i]), new Integer(i));
			}
		}
		return table;
	}

	/** @return the property id of the name, -1 if unknown */
	static int getPropertyId(String name) {
		// Property names are trimmed and lowercased before lookup, so " Color " gives 33.
		// getKeywordId below only lowercases.
		Integer id = (Integer) propertyIds.get(CharKit.toLowerCase(name.trim()));
		return id == null ? -1 : id.intValue();
	}

	static int getPropertyId(char[] data, int offset, int len) {
		return getPropertyId(new String(data, offset, len));
	}

	/** @return the keyword id of the name, -1 if unknown */
	static int getKeywordId(String name) {
		Integer id = (Integer) keywordIds.get(CharKit.toLowerCase(name));
		return id == null ? -1 : id.intValue();
	}

	/** list-style keyword of a counter() style, decimal (100) if it is none. */
	static int parseCounterStyle(String style) {
		// Accepts none (8) or one of the list styles from disc (97) through katakana-iroha (116).
		// Any other name, including an unknown one, falls back to decimal.
		int id = getKeywordId(style.trim());
		if (id == 8 || (id >= 97 && id <= 116)) {
			return id;
		}
		return 100;
	}

	// ------------------------------------------------------------
	// Parsing
	// ------------------------------------------------------------

	// side ids in the order top, right, bottom, left
	private static final int[] SIDE_COLORS = {25, 19, 9, 15};
	private static final int[] SIDE_STYLES = {26, 20, 10, 16};
	private static final int[] SIDE_WIDTHS = {27, 21, 11, 17};
	/**
	 * Ids of margin-top, -right, -bottom and -left, followed by the padding sides, in the same
	 * top, right, bottom, left order as the border arrays.
	 */
	private static final int[] MARGINS = {63, 62, 60, 61};
	private static final int[] PADDINGS = {79, 78, 76, 77};
	// which of 1, 2, 3 or 4 values gives top, right, bottom and left
	private static final int[][] SIDE_TOKENS = {{0, 0, 0, 0}, {0, 1, 0, 1}, {0, 1, 2, 1}, {0, 1, 2, 3}};

	/**
	 * Parses one declaration. A shorthand gives a chain of its parts.
	 * @return the chain, or null if the property is unknown or the value does not fit it
	 */
	static CSSDecl parseDecls(char[] data, int nameOffset, int nameLen, int valueOffset, int valueLen) {
		int id = getPropertyId(data, nameOffset, nameLen);
		if (id < 0 || valueLen <= 0) {
			return null;
		}
		String value = new String(data, valueOffset, valueLen).trim();
		// A trailing !important is cut off before parsing, so "red !important" becomes "red". The
		// returned declaration keeps no mark of it.
		int bang = value.lastIndexOf('!');
		if (bang >= 0 && value.substring(bang + 1).trim().equalsIgnoreCase("important")) {
			value = value.substring(0, bang).trim();
		}
		if (value.length() == 0) {
			return null;
		}
		String[] tokens = tokenize(value);
		// A lone inherit is accepted for every property, shorthands included. It is returned under
		// the property's own id, without expanding the shorthand.
		if (tokens.length == 1 && getKeywordId(tokens[0]) == 10) {
			return new CSSDecl(id, 10, null);
		}
		// Shorthands and properties with their own syntax go to dedicated parsers. The border side
		// shorthands pass the index of their side, from 0 for top to 3 for left, as used in the
		// SIDE_ arrays.
		switch (id) {
			case 1:
				return parseBackground(tokens);
			case 7:
				return parseBorder(tokens, new int[] {0, 1, 2, 3});
			case 24:
				return parseBorder(tokens, new int[] {0});
			case 18:
				return parseBorder(tokens, new int[] {1});
			case 8:
				return parseBorder(tokens, new int[] {2});
			case 14:
				return parseBorder(tokens, new int[] {3});
			case 13:
				return parseBoxSides(tokens, SIDE_COLORS);
			case 23:
				return parseBoxSides(tokens, SIDE_STYLES);
			case 28:
				return parseBoxSides(tokens, SIDE_WIDTHS);
			case 59:
				return parseBoxSides(tokens, MARGINS);
			case 75:
				return parseBoxSides(tokens, PADDINGS);
			case 42:
				return parseFont(tokens);
			case 55:
				return parseListStyle(tokens);
			case 70:
				return parseOutline(tokens);
			case 32:
				return parseClip(value);
			case 34:
			case 43: {
				// content (34) takes none or normal as keywords and any other value as a string
				// made by CSSUtil.makeString. font-family (43) keeps the whole trimmed value,
				// commas included, as a plain String.
				int kw = getKeywordId(value);
				if (id == 34 && (kw == 8 || kw == 9)) {
					return new CSSDecl(id, kw, null);
				}
				return new CSSDecl(id, -1, id == 34 ? CSSUtil.makeString(value.toCharArray(), 0, value.length()) : value);
			}
			case 35:
			case 36:
				return parseCounters(id, tokens);
			case 90: {
				// several decoration keywords give one declaration each
				CSSDecl first = null, last = null;
				// Each decoration keyword gives one declaration in the chain, so "underline
				// overline" gives two text-decoration decls that applyDecl ORs together. A number,
				// colour, string or unknown word rejects the whole value.
				for (int i = 0; i < tokens.length; i++) {
					CSSDecl d = parseValue(id, tokens[i]);
					if (d == null || d.kind < 0) {
						return null;
					}
					if (first == null) {
						first = d;
					} else {
						last.next = d;
					}
					last = d;
				}
				return first;
			}
			case 22:
				return fits(parseValue(id, tokens[0]));
		}
		// Every remaining property takes exactly one token, checked by fits.
		if (tokens.length != 1) {
			return null;
		}
		return fits(parseValue(id, tokens[0]));
	}

	/**
	 * Ids of background-color, the four border side colours, color and outline-color. These are
	 * the only properties that take a colour or transparent.
	 */
	private static final String COLOR_PROPERTIES = ",3,9,15,19,25,33,71,";
	/**
	 * Properties that take keywords only. fits rejects numbers and lengths for them but still lets
	 * strings of kind -1 through.
	 */
	private static final String KEYWORD_PROPERTIES = ",2,6,10,16,20,26,30,31,37,38,39,41,47,48,58,72,74,81,82,84,89,90,93,97,98,";

	/** @return d if its kind of value suits its property, else null */
	private static CSSDecl fits(CSSDecl d) {
		if (d == null) {
			return null;
		}
		// For example, "color: 10px" gives a length for id 33, which is in COLOR_PROPERTIES, so it
		// is rejected. "clear: 5px" gives a length for id 31, which is in KEYWORD_PROPERTIES, and
		// is rejected as well.
		boolean color = COLOR_PROPERTIES.indexOf("," + d.id + ",") >= 0;
		if (d.kind == -2 || d.kind == 18) {
			return color ? d : null;
		}
		if (color) {
			return null;
		}
		if (d.kind < 0 && d.kind != -1 && KEYWORD_PROPERTIES.indexOf("," + d.id + ",") >= 0) {
			return null;
		}
		return d;
	}

	/** Splits a value at spaces outside quotes and parentheses; commas stay inside tokens. */
	private static String[] tokenize(String value) {
		Vector tokens = new Vector();
		int depth = 0;
		char quote = 0;
		int start = -1;
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Inside quotes only the matching closing quote is looked for, so parentheses there do
			// not change depth.
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			} else if (c == '"' || c == '\'') {
				quote = c;
			} else if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			} else if (depth <= 0 && (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f')) {
				// Whitespace ends the open token only at depth 0 or below. A start of -1 means no
				// token is open, so runs of whitespace give no empty tokens.
				if (start >= 0) {
					tokens.addElement(value.substring(start, i));
					start = -1;
				}
				continue;
			}
			if (start < 0) {
				start = i;
			}
		}
		if (start >= 0) {
			tokens.addElement(value.substring(start));
		}
		String[] result = new String[tokens.size()];
		tokens.copyInto(result);
		return result;
	}

	/** A length, percentage or number; null if the token is none. */
	private static CSSDecl parseNumber(int id, String token) {
		int i = 0;
		int n = token.length();
		// An optional sign, then digits and dots; whatever follows is the unit.
		if (i < n && (token.charAt(i) == '-' || token.charAt(i) == '+')) {
			i++;
		}
		int digits = i;
		while (i < n && (Character.isDigit(token.charAt(i)) || token.charAt(i) == '.')) {
			i++;
		}
		// With no digit or dot after the sign, the token is no number, as with "auto" or a lone
		// "-".
		if (i == digits) {
			return null;
		}
		Number number;
		try {
			String text = token.substring(0, i);
			if (text.startsWith("+")) {
				text = text.substring(1);
			}
			if (text.indexOf('.') >= 0) {
				float f = Float.parseFloat(text);
				// A whole value written with a dot is stored as an Integer: "2.0px" gives Integer
				// 2, while "1.5em" gives Float 1.5. A text such as "1.2.3" fails to parse and
				// gives null.
				number = f == (int) f ? (Number) new Integer((int) f) : new Float(f);
			} else {
				number = new Integer(Integer.parseInt(text));
			}
		} catch (NumberFormatException e) {
			return null;
		}
		// The unit is matched case-insensitively against the ten kinds from -3 (no unit) to -12.
		// Any other suffix, such as "deg", gives null.
		String unit = CharKit.toLowerCase(token.substring(i));
		int kind;
		if (unit.length() == 0) {
			kind = -3;
		} else if (unit.equals("%")) {
			kind = -4;
		} else if (unit.equals("em")) {
			kind = -5;
		} else if (unit.equals("ex")) {
			kind = -6;
		} else if (unit.equals("px")) {
			kind = -7;
		} else if (unit.equals("in")) {
			kind = -8;
		} else if (unit.equals("cm")) {
			kind = -9;
		} else if (unit.equals("mm")) {
			kind = -10;
		} else if (unit.equals("pt")) {
			kind = -11;
		} else if (unit.equals("pc")) {
			kind = -12;
		} else {
			return null;
		}
		return new CSSDecl(id, kind, number);
	}

	/** One value token: a keyword, number, url, colour or string. */
	private static CSSDecl parseValue(int id, String token) {
		// The token is tried in order as a keyword, a number, url(...) and a colour. Only tokens
		// that are none of the first three reach CSSUtil.parseColor.
		int kw = getKeywordId(token);
		if (kw > 0 && keywordNames[kw].length > 0) {
			return new CSSDecl(id, kw, null);
		}
		CSSDecl d = parseNumber(id, token);
		if (d != null) {
			return d;
		}
		// A token that starts with url( in any case and is longer than those four characters
		// becomes a string of kind -1 through CSSUtil.makeString.
		if (token.length() > 4 && token.regionMatches(true, 0, "url(", 0, 4)) {
			char[] chars = token.toCharArray();
			return new CSSDecl(id, -1, CSSUtil.makeString(chars, 0, chars.length));
		}
		char[] chars = token.toCharArray();
		Color color = CSSUtil.parseColor(chars, 0, chars.length);
		if (color != null) {
			return new CSSDecl(id, -2, color);
		}
		return null;
	}

	private static boolean isColor(CSSDecl d) {
		return d != null && (d.kind == -2 || d.kind == 18);
	}

	private static boolean isBorderStyle(CSSDecl d) {
		// Border styles are none (8), hidden (121) and dotted through outset (148 to 155).
		return d != null && (d.kind == 8 || d.kind == 121 || (d.kind >= 148 && d.kind <= 155));
	}

	private static boolean isLength(CSSDecl d) {
		// A width is any number kind from -3 to -12, percentages included, or one of thin, medium
		// and thick (19 to 21).
		return d != null && (d.kind <= -3 && d.kind >= -12 || d.kind == 19 || d.kind == 20 || d.kind == 21);
	}

	/**
	 * Links the non-null entries through next in array order and returns the first one, or null if
	 * every entry is null.
	 */
	private static CSSDecl chain(CSSDecl[] decls) {
		CSSDecl first = null, last = null;
		for (int i = 0; i < decls.length; i++) {
			if (decls[i] == null) {
				continue;
			}
			if (first == null) {
				first = decls[i];
			} else {
				last.next = decls[i];
			}
			last = decls[i];
		}
		return first;
	}

	/** 1 to 4 values for top, right, bottom and left. */
	private static CSSDecl parseBoxSides(String[] tokens, int[] ids) {
		// More than four tokens, or any side value that fits rejects, voids the whole shorthand.
		if (tokens.length > 4) {
			return null;
		}
		CSSDecl[] decls = new CSSDecl[4];
		for (int side = 0; side < 4; side++) {
			// SIDE_TOKENS picks the token for each side. For "margin: 1px 2px 3px" the row {0, 1,
			// 2, 1} gives top 1px, right 2px, bottom 3px and left 2px.
			int t = SIDE_TOKENS[tokens.length - 1][side];
			decls[side] = fits(parseValue(ids[side], tokens[t]));
			if (decls[side] == null) {
				return null;
			}
		}
		return chain(decls);
	}

	private static CSSDecl parseBorder(String[] tokens, int[] sides) {
		CSSDecl width = null, style = null, color = null;
		for (int i = 0; i < tokens.length; i++) {
			// Each token is parsed under id 0, since real ids are set when the per-side decls are
			// built. It fills the first of width, style and colour that it matches and that is
			// still empty. A repeated kind or an unknown token rejects the value.
			CSSDecl d = parseValue(0, tokens[i]);
			if (width == null && isLength(d)) {
				width = d;
			} else if (style == null && isBorderStyle(d)) {
				style = d;
			} else if (color == null && isColor(d)) {
				color = d;
			} else {
				return null;
			}
		}
		Vector decls = new Vector();
		for (int i = 0; i < sides.length; i++) {
			int side = sides[i];
			// Each side gets a width decl and a style decl, with medium (20) and none (8) when
			// missing, plus a colour decl only when one was given. "border-top: 2px solid" yields
			// border-top-width 2px and border-top-style solid and leaves the colour unset.
			decls.addElement(new CSSDecl(SIDE_WIDTHS[side], width != null ? width.kind : 20, width != null ? width.value : null));
			decls.addElement(new CSSDecl(SIDE_STYLES[side], style != null ? style.kind : 8, null));
			if (color != null) {
				decls.addElement(new CSSDecl(SIDE_COLORS[side], color.kind, color.value));
			}
		}
		CSSDecl[] array = new CSSDecl[decls.size()];
		decls.copyInto(array);
		return chain(array);
	}

	private static CSSDecl parseOutline(String[] tokens) {
		CSSDecl width = null, style = null, color = null;
		for (int i = 0; i < tokens.length; i++) {
			CSSDecl d = parseValue(0, tokens[i]);
			if (width == null && isLength(d)) {
				width = new CSSDecl(73, d.kind, d.value);
			} else if (style == null && isBorderStyle(d)) {
				style = new CSSDecl(72, d.kind, null);
			} else if (color == null && isColor(d)) {
				color = new CSSDecl(71, d.kind, d.value);
			} else {
				return null;
			}
		}
		// Unlike border, missing parts are left out rather than set to defaults. The chain runs
		// colour, style, width.
		return chain(new CSSDecl[] {color, style, width});
	}

	private static CSSDecl parseBackground(String[] tokens) {
		CSSDecl color = null, image = null, repeat = null, attachment = null;
		for (int i = 0; i < tokens.length; i++) {
			CSSDecl d = parseValue(0, tokens[i]);
			if (d == null) {
				return null;
			}
			// A colour or transparent fills color, a url string (-1) or none fills image, repeat
			// to no-repeat (11 to 14) fills repeat, and scroll or fixed fills attachment.
			if (color == null && isColor(d)) {
				color = d;
			} else if (image == null && (d.kind == -1 || d.kind == 8)) {
				image = d;
			} else if (repeat == null && d.kind >= 11 && d.kind <= 14) {
				repeat = d;
			} else if (attachment == null && (d.kind == 5 || d.kind == 6)) {
				attachment = d;
			} else if (!(d.kind <= -3 && d.kind >= -12 || d.kind == 1 || d.kind == 2 || d.kind == 3
					|| d.kind == 16 || d.kind == 17)) {
				// positions are accepted and not used
				return null;
			}
		}
		// Parts not given fall back to transparent, none, repeat and scroll. "background: red"
		// therefore also resets the image, repeat and attachment.
		return chain(new CSSDecl[] {
			new CSSDecl(3, color != null ? color.kind : 18, color != null ? color.value : null),
			new CSSDecl(4, image != null ? image.kind : 8, image != null ? image.value : null),
			new CSSDecl(6, repeat != null ? repeat.kind : 11, null),
			new CSSDecl(2, attachment != null ? attachment.kind : 5, null),
		});
	}

	private static CSSDecl parseListStyle(String[] tokens) {
		CSSDecl type = null, position = null, image = null;
		for (int i = 0; i < tokens.length; i++) {
			CSSDecl d = parseValue(0, tokens[i]);
			if (d == null) {
				return null;
			}
			// none goes to type while type is still empty, so "none url(x.png)" gives type none
			// and an image. A second none fails, because image needs a url.
			if (type == null && (d.kind == 8 || d.kind >= 97 && d.kind <= 116)) {
				type = new CSSDecl(58, d.kind, null);
			} else if (position == null && (d.kind == 70 || d.kind == 71)) {
				position = new CSSDecl(57, d.kind, null);
			} else if (image == null && d.kind == -1) {
				image = new CSSDecl(56, d.kind, d.value);
			} else {
				return null;
			}
		}
		return chain(new CSSDecl[] {type, position, image});
	}

	/** [style] [variant] [weight] size[/line-height] family */
	private static CSSDecl parseFont(String[] tokens) {
		CSSDecl style = null, variant = null, weight = null, size = null, lineHeight = null;
		int i = 0;
		for (; i < tokens.length; i++) {
			String token = tokens[i];
			String sizeText = token;
			int slash = token.indexOf('/');
			if (slash >= 0) {
				sizeText = token.substring(0, slash);
			}
			// Each token is read up to any slash, with id 46, so a size comes out ready for
			// font-size. normal (9) is skipped, since it may stand for style, variant or weight.
			CSSDecl d = parseValue(46, sizeText);
			if (d == null) {
				return null;
			}
			if (d.kind == 9) {
				continue;
			} else if (style == null && (d.kind == 25 || d.kind == 26)) {
				style = new CSSDecl(47, d.kind, null);
			} else if (variant == null && d.kind == 27) {
				variant = new CSSDecl(48, d.kind, null);
			} else if (weight == null && (d.kind == 22 || d.kind == 23 || d.kind == 24
					|| d.kind == -3 && slash < 0 && ((Number) d.value).intValue() >= 100)) {
				weight = new CSSDecl(49, d.kind, d.value);
			} else if (d.kind < -3 || d.kind >= 28 && d.kind <= 35 || d.kind == 20) {
				size = d;
				String lh = null;
				// The line height may follow in the same token as "12px/1.5", in a separate "/1.5"
				// token, or after a lone "/". In "12px / 1.5" it reads the tokens "/" and "1.5".
				if (slash >= 0) {
					lh = token.substring(slash + 1);
					if (lh.length() == 0 && i + 1 < tokens.length) {
						lh = tokens[++i];
					}
				} else if (i + 1 < tokens.length && tokens[i + 1].startsWith("/")) {
					lh = tokens[++i].substring(1);
					if (lh.length() == 0 && i + 1 < tokens.length) {
						lh = tokens[++i];
					}
				}
				if (lh != null) {
					lineHeight = parseValue(54, lh);
					if (lineHeight == null) {
						return null;
					}
				}
				// Steps past the size, or past the line height, so that the remaining tokens start
				// the family list.
				i++;
				break;
			} else {
				return null;
			}
		}
		// A value without a size, or with nothing after the size for the family, is rejected.
		if (size == null || i >= tokens.length) {
			return null;
		}
		StringBuffer family = new StringBuffer();
		// Family tokens are joined with single spaces. "italic bold 12px/1.5 Arial, serif" gives
		// the family "Arial, serif" after the size 12px and the line height 1.5.
		for (; i < tokens.length; i++) {
			if (family.length() > 0) {
				family.append(' ');
			}
			family.append(tokens[i]);
		}
		// Every font part is set. Parts not given become normal (9), so the shorthand resets them.
		// The size decl keeps id 46 from parseValue.
		return chain(new CSSDecl[] {
			style != null ? style : new CSSDecl(47, 9, null),
			variant != null ? variant : new CSSDecl(48, 9, null),
			weight != null ? weight : new CSSDecl(49, 9, null),
			size,
			lineHeight != null ? lineHeight : new CSSDecl(54, 9, null),
			new CSSDecl(43, -1, family.toString()),
		});
	}

	/** rect(top, right, bottom, left) or auto */
	private static CSSDecl parseClip(String value) {
		if (getKeywordId(value) == 7) {
			return new CSSDecl(32, 7, null);
		}
		String lc = CharKit.toLowerCase(value);
		if (!lc.startsWith("rect(") || !lc.endsWith(")")) {
			return null;
		}
		// Commas become spaces, so "rect(0, 10px, 20px, 0)" and "rect(0 10px 20px 0)" both give
		// four parts. Each part may be a length or auto.
		String inner = value.substring(5, value.length() - 1).replace(',', ' ');
		String[] parts = tokenize(inner);
		if (parts.length != 4) {
			return null;
		}
		CSSRect rect = new CSSRect();
		CSSDecl[] decls = new CSSDecl[4];
		for (int i = 0; i < 4; i++) {
			decls[i] = parseValue(32, parts[i]);
			if (decls[i] == null) {
				return null;
			}
		}
		rect.topDecl = decls[0];
		rect.rightDecl = decls[1];
		rect.bottomDecl = decls[2];
		rect.leftDecl = decls[3];
		// The four sides travel in a CSSRect inside a decl of kind -1, and applyDecl turns them
		// into pixels when the declaration is applied.
		return new CSSDecl(32, -1, rect);
	}

	/** name [integer] pairs into a Vector of String and Integer */
	private static CSSDecl parseCounters(int id, String[] tokens) {
		if (tokens.length == 1 && getKeywordId(tokens[0]) == 8) {
			return new CSSDecl(id, 8, null);
		}
		Vector counters = new Vector();
		for (int i = 0; i < tokens.length; i++) {
			counters.addElement(tokens[i]);
			// Each name gets its own count: 1 for counter-increment (35) and 0 for counter-reset
			// (36), unless CSSUtil.parseInt reads the next token. With counter-increment, "chapter
			// section 2" gives chapter 1 and section 2, provided parseInt rejects "section" with
			// NumberFormatException.
			int n = id == 35 ? 1 : 0;
			if (i + 1 < tokens.length) {
				try {
					n = CSSUtil.parseInt(tokens[i + 1]);
					i++;
				} catch (NumberFormatException e) {
				}
			}
			counters.addElement(new Integer(n));
		}
		return new CSSDecl(id, -13, counters);
	}

	// ------------------------------------------------------------
	// Applying
	// ------------------------------------------------------------

	/** The zoom (256 = 1:1) the default attributes were made with. */
	private static int zoomOf(CSSAttribs defaults) {
		// The zoom is the ratio of the defaults' font size to the medium size at 1:1, in 256ths. A
		// medium of 16 px and defaults of 20 px give 20 * 256 / 16 = 320.
		if (defaults == null) {
			return 0x100;
		}
		int medium = FontCache.sizeFor(3, 0x100);
		// A medium size that is not positive gives 1:1 instead of a division by zero.
		return medium > 0 ? defaults.fontSize * 0x100 / medium : 0x100;
	}

	/** Pixels of a length; em and ex are relative to fontSize. */
	private static int toPixels(CSSDecl d, int fontSize, int zoom) {
		double v = ((Number) d.value).doubleValue();
		// em and ex scale the font size directly, ex as half of it, and skip the zoom. Absolute
		// units become pixels at FontCache.getResolution() per inch. They are then scaled by zoom
		// / 256, like px, percentages and plain numbers, so 2in at a resolution of 96 and zoom 256
		// gives 192.
		switch (d.kind) {
			case -5:
				return (int) (v * fontSize);
			case -6:
				return (int) (v * fontSize / 2);
			case -8:
				v *= FontCache.getResolution();
				break;
			case -9:
				v *= FontCache.getResolution() / 2.54;
				break;
			case -10:
				v *= FontCache.getResolution() / 25.4;
				break;
			case -11:
				v *= FontCache.getResolution() / 72;
				break;
			case -12:
				v *= FontCache.getResolution() / 6;
				break;
		}
		return (int) (v * zoom / 0x100);
	}

	private static boolean isNumber(CSSDecl d) {
		return d.kind <= -3 && d.kind >= -12;
	}

	/**
	 * A length in pixels: thin, medium and thick give 1, 3 and 5, a percentage gives the percent of
	 * base. Anything else gives dflt.
	 */
	private static int length(CSSDecl d, CSSAttribs a, int zoom, int base, int dflt) {
		// Percentages are taken of base, so with base 0 they give 0. thin, medium and thick are
		// fixed at 1, 3 and 5 px without zoom, and auto gives -123456.
		if (d.kind == -4) {
			return (int) (((Number) d.value).doubleValue() * base / 100);
		}
		if (isNumber(d)) {
			return toPixels(d, a.fontSize, zoom);
		}
		switch (d.kind) {
			case 19:
				return 1;
			case 20:
				return 3;
			case 21:
				return 5;
			case 7:
				return -123456;
		}
		return dflt;
	}

	private static Color color(CSSDecl d, Color dflt) {
		// transparent yields null, and any other non-colour kind keeps the current colour dflt.
		if (d.kind == -2) {
			return (Color) d.value;
		}
		if (d.kind == 18) {
			return null;
		}
		return dflt;
	}

	/** Font size in pixels of property 46 against the inherited size base. */
	private static int fontSize(CSSDecl d, int base, CSSAttribs defaults) {
		int zoom = zoomOf(defaults);
		// xx-small to xx-large map to FontCache size indexes 0, 1, 2, 4, 5 and 6, leaving 3 for
		// medium. large (31) gives index 3 + 1 = 4.
		if (d.kind >= 28 && d.kind <= 33) {
			int index = d.kind - 28;
			return FontCache.sizeFor(index < 3 ? index : index + 1, zoom);
		}
		switch (d.kind) {
			case 20:
				return FontCache.sizeFor(3, zoom);
			// smaller and larger step from the inherited size through FontCache.scaleSize. A
			// percentage is taken of that size, and em or ex lengths are relative to it. Any other
			// kind keeps the inherited size.
			case 34:
				return FontCache.scaleSize(-1, base);
			case 35:
				return FontCache.scaleSize(1, base);
			case -4:
				return (int) (((Number) d.value).doubleValue() * base / 100);
		}
		if (isNumber(d)) {
			return toPixels(d, base, zoom);
		}
		return base;
	}

	/** @return the font size that property 46 gives on top of a's inherited size */
	static int applyFontSize(CSSDecl d, CSSAttribs a, CSSAttribs defaults) {
		// The result is resolved against a's own current size rather than the parent's.
		return fontSize(d, a.fontSize, defaults);
	}

	static void applyDecl(CSSAttribs a, CSSDecl d, int zoom, CSSAttribs parent) {
		// The int zoom is wrapped in a new CSSAttribs used as defaults, and zoomOf reads the zoom
		// back from its font size.
		applyDecl(a, d, new CSSAttribs(zoom), parent);
	}

	/**
	 * Writes one declaration into a.
	 * @param defaults the initial values (its font size gives the zoom)
	 * @param parent the parent's attributes for 'inherit', or null
	 */
	static void applyDecl(CSSAttribs a, CSSDecl d, CSSAttribs defaults, CSSAttribs parent) {
		int kind = d.kind;
		// inherit (10) copies from the parent only for the properties that inherit handles.
		// Without a parent, or for any other property, a is left as it is.
		if (kind == 10) {
			if (parent != null) {
				inherit(a, d.id, parent);
			}
			return;
		}
		int zoom = zoomOf(defaults);
		// Percentages of margin-top, margin-bottom, padding and text-indent resolve against the
		// parent's width. This holds only when that width is positive and not itself a percentage,
		// marked by flag 0x100000, which percentLength sets for width. Otherwise base is 0 and
		// such percentages give 0.
		int base = parent != null && parent.width > 0 && (parent.flags & 0x100000) == 0 ? parent.width : 0;
		switch (d.id) {
			case 2:
				if (kind == 6) {
					a.backgroundFlags |= 4;
				} else if (kind == 5) {
					a.backgroundFlags &= ~4;
				}
				break;
			case 3:
				a.backgroundColor = color(d, a.backgroundColor);
				break;
			case 4:
				if (kind == -1) {
					a.backgroundImage = d.value;
				} else if (kind == 8) {
					a.backgroundImage = null;
				}
				break;
			case 6:
				if (kind >= 11 && kind <= 14) {
					a.backgroundFlags &= ~3;
					// The two low bits of backgroundFlags hold the repeat: 0 for repeat, 1 for
					// repeat-y, 2 for repeat-x and 3 for no-repeat.
					a.backgroundFlags |= kind == 12 ? 2 : kind == 13 ? 1 : kind == 14 ? 3 : 0;
				}
				break;
			case 9:
				a.borderColorBottom = color(d, a.borderColorBottom);
				break;
			case 15:
				a.borderColorLeft = color(d, a.borderColorLeft);
				break;
			case 19:
				a.borderColorRight = color(d, a.borderColorRight);
				break;
			case 25:
				a.borderColorTop = color(d, a.borderColorTop);
				break;
			case 10:
				a.borderBottomStyle = borderStyle(kind, a.borderBottomStyle);
				break;
			case 16:
				a.borderLeftStyle = borderStyle(kind, a.borderLeftStyle);
				break;
			case 20:
				a.borderRightStyle = borderStyle(kind, a.borderRightStyle);
				break;
			case 26:
				a.borderTopStyle = borderStyle(kind, a.borderTopStyle);
				break;
			case 11:
				// Border widths are clamped at 0, so auto's -123456 and negative lengths store 0.
				a.borderBottom = Math.max(0, length(d, a, zoom, 0, a.borderBottom));
				break;
			case 17:
				a.borderLeft = Math.max(0, length(d, a, zoom, 0, a.borderLeft));
				break;
			case 21:
				a.borderRight = Math.max(0, length(d, a, zoom, 0, a.borderRight));
				break;
			case 27:
				a.borderTop = Math.max(0, length(d, a, zoom, 0, a.borderTop));
				break;
			case 22:
				// One value sets both the horizontal and the vertical cell spacing.
				a.cellSpacingX = a.cellSpacingY = Math.max(0, length(d, a, zoom, 0, a.cellSpacingX));
				break;
			case 29:
				a.bottom = length(d, a, zoom, 0, a.bottom);
				break;
			case 86:
				a.right = length(d, a, zoom, 0, a.right);
				break;
			case 52:
				// left, top, height, width, margin-left and margin-right keep a percentage as the
				// raw number with a flag bit set, instead of pixels. Their flags are 0x10,
				// 0x80000, 8, 0x100000, 0x80 and 0x100.
				a.left = percentLength(a, d, zoom, 0x10, a.left);
				break;
			case 94:
				a.top = percentLength(a, d, zoom, 0x80000, a.top);
				break;
			case 31:
				if (kind == 8) {
					// none clears both clear bits. left and right add bit 4 or 8 to what is
					// already set, so clear: left followed by clear: right leaves 12, the same as
					// both.
					a.floatFlags &= ~12;
				} else if (kind == 1) {
					a.floatFlags |= 4;
				} else if (kind == 3) {
					a.floatFlags |= 8;
				} else if (kind == 56) {
					a.floatFlags |= 12;
				}
				break;
			case 41:
				if (kind == 8) {
					// float keeps its side in the two low bits of floatFlags: 0 for none, 1 for
					// left, 2 for right.
					a.floatFlags &= ~3;
				} else if (kind == 1) {
					a.floatFlags = (a.floatFlags & ~3) | 1;
				} else if (kind == 3) {
					a.floatFlags = (a.floatFlags & ~3) | 2;
				}
				break;
			case 32:
				if (kind == 7) {
					a.clip = null;
				} else if (kind == -1) {
					CSSRect rect = (CSSRect) d.value;
					// A new CSSRect is filled, so the parsed rect in d is never written. Each side
					// becomes pixels for this element's font size and zoom, and auto or an
					// unusable part gives -123456.
					CSSRect clip = new CSSRect();
					clip.topDecl = rect.topDecl;
					clip.rightDecl = rect.rightDecl;
					clip.bottomDecl = rect.bottomDecl;
					clip.leftDecl = rect.leftDecl;
					clip.top = length(rect.topDecl, a, zoom, 0, -123456);
					clip.right = length(rect.rightDecl, a, zoom, 0, -123456);
					clip.bottom = length(rect.bottomDecl, a, zoom, 0, -123456);
					clip.left = length(rect.leftDecl, a, zoom, 0, -123456);
					a.clip = clip;
				}
				break;
			case 33:
				a.color = color(d, a.color);
				break;
			case 37:
				a.cursor = cursor(kind, a.cursor);
				break;
			case 38:
				// rtl is stored as 1 and ltr as 2. Other keywords leave direction unchanged.
				if (kind == 63) {
					a.direction = 1;
				} else if (kind == 62) {
					a.direction = 2;
				}
				break;
			case 39:
				if (kind == 8 || kind >= 40 && kind <= 55) {
					a.display = kind;
				}
				break;
			case 43:
				if (kind == -1) {
					a.fontFamily = FontCache.familyIndex((String) d.value);
				}
				break;
			case 46:
				// font-size resolves against the parent's size, then the defaults' size, then a's
				// own size when neither is given.
				a.fontSize = fontSize(d, parent != null ? parent.fontSize : defaults != null ? defaults.fontSize : a.fontSize, defaults);
				break;
			case 47:
				if (kind == 25 || kind == 26) {
					a.styleFlags |= Font.ITALIC;
				} else if (kind == 9) {
					a.styleFlags &= ~Font.ITALIC;
				}
				break;
			case 48:
				if (kind == 27 || kind == 9) {
					a.fontVariant = kind;
				}
				break;
			case 49:
				// A numeric weight of 600 or more sets BOLD and a smaller one clears it, so 700
				// gives bold and 500 does not. bolder counts as bold and lighter as normal.
				if (kind == 22 || kind == 23 || kind == -3 && ((Number) d.value).intValue() >= 600) {
					a.styleFlags |= Font.BOLD;
				} else if (kind == 9 || kind == 24 || kind == -3) {
					a.styleFlags &= ~Font.BOLD;
				}
				break;
			case 51:
				a.height = percentLength(a, d, zoom, 8, a.height);
				break;
			case 100:
				a.width = percentLength(a, d, zoom, 0x100000, a.width);
				break;
			case 53:
				// normal spacing is 0. Other values go through length with no percentage base.
				a.letterSpacing = kind == 9 ? 0 : length(d, a, zoom, 0, a.letterSpacing);
				break;
			case 101:
				a.wordSpacing = kind == 9 ? 0 : length(d, a, zoom, 0, a.wordSpacing);
				break;
			case 54:
				// A plain factor and a percentage are both kept in hundredths with flag 0x200000
				// set, so 1.5 and 150% both store 150. A length stores pixels and clears the flag,
				// and normal stores 0.
				if (kind == 9) {
					a.lineHeight = 0;
					a.flags &= ~0x200000;
				} else if (kind == -3 || kind == -4) {
					double v = ((Number) d.value).doubleValue();
					a.lineHeight = (int) (kind == -3 ? v * 100 : v);
					a.flags |= 0x200000;
				} else if (isNumber(d)) {
					a.lineHeight = toPixels(d, a.fontSize, zoom);
					a.flags &= ~0x200000;
				}
				break;
			case 58:
				if (kind == 8 || kind >= 97 && kind <= 116) {
					a.listStyleType = (byte) kind;
				}
				break;
			case 60:
				// margin-top and margin-bottom turn percentages into pixels of base, unlike
				// margin-left and margin-right below.
				a.marginBottom = length(d, a, zoom, base, a.marginBottom);
				break;
			case 63:
				a.marginTop = length(d, a, zoom, base, a.marginTop);
				break;
			case 61:
				a.marginLeft = percentLength(a, d, zoom, 0x80, a.marginLeft);
				break;
			case 62:
				a.marginRight = percentLength(a, d, zoom, 0x100, a.marginRight);
				break;
			case 71:
				a.outlineColor = color(d, a.outlineColor);
				break;
			case 72:
				a.outlineStyle = (short) borderStyle(kind, a.outlineStyle);
				break;
			case 73:
				a.outlineWidth = Math.max(0, length(d, a, zoom, 0, a.outlineWidth));
				break;
			case 74:
				if (kind == 5 || kind == 7) {
					// scroll and auto set bit 0x10 of bits. visible and hidden clear it.
					a.bits |= 0x10;
				} else if (kind == 120 || kind == 121) {
					a.bits &= ~0x10;
				}
				break;
			case 76:
				a.paddingBottom = Math.max(0, length(d, a, zoom, base, a.paddingBottom));
				break;
			case 77:
				a.paddingLeft = Math.max(0, length(d, a, zoom, base, a.paddingLeft));
				break;
			case 78:
				a.paddingRight = Math.max(0, length(d, a, zoom, base, a.paddingRight));
				break;
			case 79:
				a.paddingTop = Math.max(0, length(d, a, zoom, base, a.paddingTop));
				break;
			case 81:
				// Only always gives 1. Every other keyword, avoid and auto included, gives 0.
				a.pageBreakAfter = kind == 87 ? 1 : 0;
				break;
			case 82:
				a.pageBreakBefore = kind == 87 ? 1 : 0;
				break;
			case 84:
				if (kind == 6 || kind >= 124 && kind <= 126) {
					a.position = kind;
				}
				break;
			case 89:
				if (kind >= 1 && kind <= 4) {
					a.textAlign = kind;
				}
				break;
			case 90:
				if (kind == 8) {
					a.decoration = 0;
				} else if (kind == 36) {
					a.decoration |= 1;
				} else if (kind == 38) {
					a.decoration |= 2;
				} else if (kind == 37) {
					a.decoration |= 4;
				}
				// Each text-decoration decl of the chain adds its bit to decoration, so "underline
				// overline" gives 1 | 4 = 5. none resets it to 0, and textDecoration mirrors the
				// result.
				a.textDecoration = a.decoration;
				break;
			case 91:
				a.textIndent = length(d, a, zoom, base, a.textIndent);
				break;
			case 93:
				if (kind == 8 || kind >= 59 && kind <= 61) {
					a.textTransform = (short) kind;
				}
				break;
			case 96:
				if (kind >= 140 && kind <= 145 || kind == 16 || kind == 17) {
					a.verticalAlign = (short) kind;
				}
				break;
			case 97:
				if (kind == 120) {
					// visible sets bit 1 of state. hidden and collapse clear it.
					a.state |= 1;
				} else if (kind == 121 || kind == 66) {
					a.state &= ~1;
				}
				break;
			case 98:
				if (kind == 57 || kind == 58) {
					a.bits |= 8;
				} else if (kind == 9) {
					a.bits &= ~8;
				}
				break;
			case 102:
				if (kind == -3) {
					// A plain number, with any decimals cut by intValue, sets the order with
					// zIndexKind 0. auto sets the order to 0 with zIndexKind 7.
					a.zOrder = ((Number) d.value).intValue();
					a.zIndexKind = 0;
				} else if (kind == 7) {
					a.zOrder = 0;
					a.zIndexKind = kind;
				}
				break;
		}
		// After any outline decl, bit 2 of state is set once the stored width is above 0 and the
		// stored style is not none. The bit is therefore set whichever of the three outline decls
		// comes last.
		if (d.id >= 71 && d.id <= 73 && a.outlineWidth > 0 && a.outlineStyle != 8) {
			a.state |= 2;
		}
	}

	/** A length that may be a percentage, which is kept as a number with flag set. */
	private static int percentLength(CSSAttribs a, CSSDecl d, int zoom, int flag, int dflt) {
		if (d.kind == -4) {
			// A percentage sets flag and returns the raw percent, so 50% gives 50. A number or
			// auto clears flag, while keywords such as thin leave it as it was.
			a.flags |= flag;
			return ((Number) d.value).intValue();
		}
		if (isNumber(d) || d.kind == 7) {
			a.flags &= ~flag;
		}
		return length(d, a, zoom, 0, dflt);
	}

	private static int borderStyle(int kind, int dflt) {
		// none and hidden both store none (8), dotted to outset keep their ids, and any other kind
		// keeps dflt.
		if (kind == 8 || kind == 121) {
			return 8;
		}
		if (kind >= 148 && kind <= 155) {
			return kind;
		}
		return dflt;
	}

	/** AWT cursor type of a cursor keyword, -1 for auto. */
	private static int cursor(int kind, int dflt) {
		// Maps keywords to java.awt.Cursor type numbers. default and help give 0, crosshair 1,
		// text 2, wait and progress 3, and pointer 12. sw-resize gives 4, se 5, nw 6, ne 7, n 8, s
		// 9, w 10 and e 11, and move gives 13.
		switch (kind) {
			case 7: return -1;
			case 73: return 0;
			case 72: return 1;
			case 84: return 2;
			case 85: case 139: return 3;
			case 81: return 4;
			case 80: return 5;
			case 78: return 6;
			case 77: return 7;
			case 79: return 8;
			case 82: return 9;
			case 83: return 10;
			case 76: return 11;
			case 74: return 12;
			case 75: return 13;
			case 86: return 0;
		}
		return dflt;
	}

	/** 'inherit': copies the property from the parent. */
	private static void inherit(CSSAttribs a, int id, CSSAttribs parent) {
		// Only these properties can be inherited. height and width also copy the parent's
		// percentage flag, so an inherited 50% stays a percentage.
		switch (id) {
			case 3:
				a.backgroundColor = parent.backgroundColor;
				break;
			case 33:
				a.color = parent.color;
				break;
			case 39:
				a.display = parent.display;
				break;
			case 43:
				a.fontFamily = parent.fontFamily;
				break;
			case 46:
				a.fontSize = parent.fontSize;
				break;
			case 51:
				a.height = parent.height;
				a.flags = (a.flags & ~8) | (parent.flags & 8);
				break;
			case 84:
				a.position = parent.position;
				break;
			case 89:
				a.textAlign = parent.textAlign;
				break;
			case 90:
				a.decoration = a.textDecoration = parent.decoration;
				break;
			case 100:
				a.width = parent.width;
				a.flags = (a.flags & ~0x100000) | (parent.flags & 0x100000);
				break;
		}
	}
}

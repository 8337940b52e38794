package ice.pilots.html4;

import ice.util.alg.CharKit;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Hashtable;

/**
 * Number, token and colour helpers shared by the style sheet parser and the HTML attribute code.
 */
final class CSSUtil {

	private CSSUtil() {}

	/** Colour names (lower case) to Color. */
	private static final Hashtable colors = new Hashtable();

	static {
		// The HTML 4 colour names first, then the other names the CSS colour table knows.
		String[] table = {
			"black", "000000", "silver", "c0c0c0", "gray", "808080", "white", "ffffff",
			"maroon", "800000", "red", "ff0000", "purple", "800080", "fuchsia", "ff00ff",
			"green", "008000", "lime", "00ff00", "olive", "808000", "yellow", "ffff00",
			"navy", "000080", "blue", "0000ff", "teal", "008080", "aqua", "00ffff",
			"aliceblue", "f0f8ff", "antiquewhite", "faebd7", "aquamarine", "7fffd4", "azure", "f0ffff",
			"beige", "f5f5dc", "bisque", "ffe4c4", "blanchedalmond", "ffebcd", "blueviolet", "8a2be2",
			"brown", "a52a2a", "burlywood", "deb887", "cadetblue", "5f9ea0", "chartreuse", "7fff00",
			"chocolate", "d2691e", "coral", "ff7f50", "cornflowerblue", "6495ed", "cornsilk", "fff8dc",
			"crimson", "dc143c", "cyan", "00ffff", "darkblue", "00008b", "darkcyan", "008b8b",
			"darkgoldenrod", "b8860b", "darkgray", "a9a9a9", "darkgrey", "a9a9a9", "darkgreen", "006400",
			"darkkhaki", "bdb76b", "darkmagenta", "8b008b", "darkolivegreen", "556b2f", "darkorange", "ff8c00",
			"darkorchid", "9932cc", "darkred", "8b0000", "darksalmon", "e9967a", "darkseagreen", "8fbc8f",
			"darkslateblue", "483d8b", "darkslategray", "2f4f4f", "darkslategrey", "2f4f4f", "darkturquoise", "00ced1",
			"darkviolet", "9400d3", "deeppink", "ff1493", "deepskyblue", "00bfff", "dimgray", "696969",
			"dimgrey", "696969", "dodgerblue", "1e90ff", "firebrick", "b22222", "floralwhite", "fffaf0",
			"forestgreen", "228b22", "gainsboro", "dcdcdc", "ghostwhite", "f8f8ff", "gold", "ffd700",
			"goldenrod", "daa520", "grey", "808080", "greenyellow", "adff2f", "honeydew", "f0fff0",
			"hotpink", "ff69b4", "indianred", "cd5c5c", "indigo", "4b0082", "ivory", "fffff0",
			"khaki", "f0e68c", "lavender", "e6e6fa", "lavenderblush", "fff0f5", "lawngreen", "7cfc00",
			"lemonchiffon", "fffacd", "lightblue", "add8e6", "lightcoral", "f08080", "lightcyan", "e0ffff",
			"lightgoldenrodyellow", "fafad2", "lightgray", "d3d3d3", "lightgrey", "d3d3d3", "lightgreen", "90ee90",
			"lightpink", "ffb6c1", "lightsalmon", "ffa07a", "lightseagreen", "20b2aa", "lightskyblue", "87cefa",
			"lightslategray", "778899", "lightslategrey", "778899", "lightsteelblue", "b0c4de", "lightyellow", "ffffe0",
			"limegreen", "32cd32", "linen", "faf0e6", "magenta", "ff00ff", "mediumaquamarine", "66cdaa",
			"mediumblue", "0000cd", "mediumorchid", "ba55d3", "mediumpurple", "9370db", "mediumseagreen", "3cb371",
			"mediumslateblue", "7b68ee", "mediumspringgreen", "00fa9a", "mediumturquoise", "48d1cc", "mediumvioletred", "c71585",
			"midnightblue", "191970", "mintcream", "f5fffa", "mistyrose", "ffe4e1", "moccasin", "ffe4b5",
			"navajowhite", "ffdead", "oldlace", "fdf5e6", "olivedrab", "6b8e23", "orange", "ffa500",
			"orangered", "ff4500", "orchid", "da70d6", "palegoldenrod", "eee8aa", "palegreen", "98fb98",
			"paleturquoise", "afeeee", "palevioletred", "db7093", "papayawhip", "ffefd5", "peachpuff", "ffdab9",
			"peru", "cd853f", "pink", "ffc0cb", "plum", "dda0dd", "powderblue", "b0e0e6",
			"rosybrown", "bc8f8f", "royalblue", "4169e1", "saddlebrown", "8b4513", "salmon", "fa8072",
			"sandybrown", "f4a460", "seagreen", "2e8b57", "seashell", "fff5ee", "sienna", "a0522d",
			"skyblue", "87ceeb", "slateblue", "6a5acd", "slategray", "708090", "slategrey", "708090",
			"snow", "fffafa", "springgreen", "00ff7f", "steelblue", "4682b4", "tan", "d2b48c",
			"thistle", "d8bfd8", "tomato", "ff6347", "turquoise", "40e0d0", "violet", "ee82ee",
			"wheat", "f5deb3", "whitesmoke", "f5f5f5", "yellowgreen", "9acd32",
		};
		for (int i = 0; i < table.length; i += 2) {
			colors.put(table[i], new Color(Integer.parseInt(table[i + 1], 16)));
		}
	}

	/** Adds or replaces a named colour. */
	static void addColorDefinition(String name, Color color) {
		colors.put(CharKit.toLowerCase(name.trim()), color);
	}

	/**
	 * Parses #rgb, #rrggbb, rrggbb, rgb(r,g,b) (numbers or percentages) and colour names.
	 * @return null if the text is no colour
	 */
	static Color parseColor(char[] data, int offset, int len) {
		String s = new String(data, offset, len).trim();
		if (s.length() == 0) {
			return null;
		}
		if (s.charAt(0) == '#') {
			return parseHex(s.substring(1));
		}
		String lc = CharKit.toLowerCase(s);
		if (lc.startsWith("rgb(") && lc.endsWith(")")) {
			String[] parts = CharKit.split(',', lc.substring(4, lc.length() - 1), false);
			if (parts.length != 3) {
				return null;
			}
			int[] rgb = new int[3];
			try {
				for (int i = 0; i < 3; i++) {
					String p = parts[i].trim();
					int v;
					if (p.endsWith("%")) {
						v = (int) (Float.parseFloat(p.substring(0, p.length() - 1)) * 255 / 100 + 0.5f);
					} else {
						v = Integer.parseInt(p);
					}
					rgb[i] = v < 0 ? 0 : v > 255 ? 255 : v;
				}
			} catch (NumberFormatException e) {
				return null;
			}
			return new Color(rgb[0], rgb[1], rgb[2]);
		}
		Color c = (Color) colors.get(lc);
		if (c == null && lc.length() == 6) {
			// HTML attributes often leave out the '#'.
			c = parseHex(lc);
		}
		return c;
	}

	private static Color parseHex(String hex) {
		try {
			if (hex.length() == 3) {
				int v = Integer.parseInt(hex, 16);
				int r = (v >> 8) & 0xf, g = (v >> 4) & 0xf, b = v & 0xf;
				return new Color(r * 17, g * 17, b * 17);
			} else if (hex.length() == 6) {
				return new Color(Integer.parseInt(hex, 16));
			}
		} catch (NumberFormatException e) {
		}
		return null;
	}

	/**
	 * Brings a colour attribute value to the form "#rrggbb". A value that is no colour is returned
	 * as it is.
	 */
	static String normalizeColor(String value) {
		char[] chars = value.toCharArray();
		Color c = parseColor(chars, 0, chars.length);
		if (c == null) {
			return value;
		}
		return valueToString(c);
	}

	/** Text of a colour value ("#rrggbb"); other values by toString. */
	static String valueToString(Object value) {
		if (value instanceof Color) {
			String hex = Integer.toHexString(((Color) value).getRGB() & 0xffffff);
			return "#000000".substring(0, 7 - hex.length()) + hex;
		}
		return String.valueOf(value);
	}

	/** Integer value of the trimmed text, with an optional '+'. */
	static int parseInt(String s) {
		s = s.trim();
		if (s.startsWith("+")) {
			s = s.substring(1);
		}
		return Integer.parseInt(s);
	}

	/** Value of a number that may have decimals, truncated to an int. */
	static int parseNumber(String s) {
		return (int) Double.parseDouble(s.trim());
	}

	/** parseInt that gives 0 for null or bad input. */
	static int parseIntOrZero(String s) {
		if (s == null) {
			return 0;
		}
		try {
			return parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * The integer at the start of the text, for "10", "10pt" or "5;url=...".
	 * @throws NumberFormatException if the text does not start with a digit
	 */
	static int parseSize(String s) {
		s = s.trim();
		int i = 0;
		while (i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9') {
			i++;
		}
		if (i == 0) {
			throw new NumberFormatException(s);
		}
		return Integer.parseInt(s.substring(0, i));
	}

	private static boolean isSpace(char c) {
		return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f';
	}

	/** @return the index of the first non-space char from pos, -1 if there is none */
	static int skipSpace(char[] data, int pos, int end) {
		if (pos < 0) {
			return -1;
		}
		while (pos < end) {
			if (!isSpace(data[pos])) {
				return pos;
			}
			pos++;
		}
		return -1;
	}

	/**
	 * End of the token at pos: after its closing quote, after the ')' of url(...), else at the
	 * first space or ';'.
	 * @return that index, or -1 if the token runs to end
	 */
	static int findEnd(char[] data, int pos, int end) {
		if (pos < 0 || pos >= end) {
			return -1;
		}
		char c = data[pos];
		if (c == '"' || c == '\'') {
			for (int i = pos + 1; i < end; i++) {
				if (data[i] == c) {
					return i + 1;
				}
			}
			return -1;
		}
		if (end - pos > 4 && (data[pos] == 'u' || data[pos] == 'U') && (data[pos + 1] == 'r' || data[pos + 1] == 'R')
				&& (data[pos + 2] == 'l' || data[pos + 2] == 'L') && data[pos + 3] == '(') {
			for (int i = pos + 4; i < end; i++) {
				if (data[i] == ')') {
					return i + 1;
				}
			}
			return -1;
		}
		for (int i = pos; i < end; i++) {
			if (isSpace(data[i]) || data[i] == ';') {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Text of the token between start and end, without quotes and without url( ).
	 * @return null if start is negative
	 */
	static String makeString(char[] data, int start, int end) {
		if (start < 0) {
			return null;
		}
		String s = new String(data, start, end - start).trim();
		if (s.length() > 4 && s.regionMatches(true, 0, "url(", 0, 4) && s.endsWith(")")) {
			s = s.substring(4, s.length() - 1).trim();
		}
		if (s.length() >= 2) {
			char c = s.charAt(0);
			if ((c == '"' || c == '\'') && s.charAt(s.length() - 1) == c) {
				s = s.substring(1, s.length() - 1);
			}
		}
		return s;
	}

	/** Draws a one pixel line in a border style: 148 dotted, 149 dashed, others solid. */
	static void drawStyledLine(Graphics g, int x1, int y1, int x2, int y2, int style) {
		if (style != 148 && style != 149) {
			g.drawLine(x1, y1, x2, y2);
			return;
		}
		int on = style == 148 ? 1 : 3;
		int step = on * 2;
		if (y1 == y2) {
			int from = Math.min(x1, x2), to = Math.max(x1, x2);
			for (int x = from; x <= to; x += step) {
				g.drawLine(x, y1, Math.min(x + on - 1, to), y1);
			}
		} else if (x1 == x2) {
			int from = Math.min(y1, y2), to = Math.max(y1, y2);
			for (int y = from; y <= to; y += step) {
				g.drawLine(x1, y, x1, Math.min(y + on - 1, to));
			}
		} else {
			g.drawLine(x1, y1, x2, y2);
		}
	}

	/**
	 * Draws a line width pixels thick in a border style, growing right of a vertical and below a
	 * horizontal line.
	 */
	static void drawStyledLine(Graphics g, int x1, int y1, int x2, int y2, int style, int width) {
		boolean horizontal = y1 == y2;
		for (int i = 0; i < width; i++) {
			if (horizontal) {
				drawStyledLine(g, x1, y1 + i, x2, y2 + i, style);
			} else {
				drawStyledLine(g, x1 + i, y1, x2 + i, y2, style);
			}
		}
	}
}

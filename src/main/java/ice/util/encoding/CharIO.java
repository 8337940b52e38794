package ice.util.encoding;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.alg.HashArray;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.text.BreakIterator;
import java.util.Locale;

/**
 * Utility methods to read streams in given encodings.
 */
public class CharIO {

	public static final int DEFAULT_DECODING_BUFFER_SIZE = 4096;
	
	public static final String ENC_UTF8 		= "UTF8";
	public static final String ENC_ISO8859_1 	= "ISO8859_1";
	
	/**
	 * Initialised before lock and the alias maps, so detectDefaultEncoding() must pass getDefault
	 * true: the other branch reads defaultEncoding and lock, both still null at this point.
	 */
	private static final String defaultEncoding = detectDefaultEncoding();

	private static final Object lock = new Object();
	private static HashArray encodingAliases;
	private static HashArray encodingToLanguageMap;

	
	/**
	 * Test default encoding used by reader.
	 */
	private static String detectDefaultEncoding() {
		// The empty stream is never read; only the encoding the reader picks is wanted.
		ByteArrayInputStream is = new ByteArrayInputStream(Defs.EMPTY_BYTE_ARRAY);
		InputStreamReader reader = new InputStreamReader(is);
		return normalizeEncoding(reader.getEncoding(), true);
	}
	 
	/**
	 * Returns detected default encoding.
	 */
	public static String getDefaultEncoding() {
		return defaultEncoding;
	}

	
	/**
	 * Maps UTF-8 and Latin-1 spellings to the interned constants ENC_UTF8 and ENC_ISO8859_1, and
	 * the system default to the defaultEncoding instance, so callers may compare by identity. The
	 * length picks one candidate spelling. Example: "utf-8" has length 5 and starts with 'u',
	 * matches "UTF_8" and gives "UTF8". ASCII names also give "ISO8859_1". Other names go through
	 * the alias map or come back unchanged.
	 */
	private static String normalizeEncoding(String encoding, boolean getDefault) {
		String starter = null;
		String ret = "ISO8859_1";
		int len = encoding.length();
		switch(len) {
			case 4: // UTF8
				starter = "UTF8";
				ret = "UTF8";
				break;
			case 5:
				switch(encoding.charAt(0)) {
					case 'u': case 'U':
						starter = "UTF_8";
						ret = "UTF8";
						break;
					case 'a': case 'A':
						starter = "ASCII";
						break;
					default: 
				}
				break;
			case 6: 
				switch(encoding.charAt(0)) {
					case '8': starter = "8859_1"; break;
					case 'l': case 'L': starter = "LATIN1"; break;
					default: 
				}
				break;
			case 7: // LATIN_1
				starter = "LATIN_1";
				break;
			case 8: //US_ASCII
				starter = "US_ASCII";
				break;
			case 9: //ISO8859_1
				starter = "ISO8859_1";
				break;
			case 10: //ISO_8859_1
				starter = "ISO_8859_1";
				break;
		}
		if(starter != null) {
			if(sameEncodingName(encoding, starter, len)) {
				return ret;
			}
		}
		if(!getDefault) {
			// check if encoding is exactly the same as a system default encoding
			if(len == defaultEncoding.length() && sameEncodingName(encoding, defaultEncoding, len)) {
				return defaultEncoding;
			}
			// check if need to rename
			String key = encoding.toUpperCase();
			String alias = (String) getEncodingAliases().get(key);
			if(alias != null) return alias;
		}
		return encoding;
	}
	
	
	
	/**
	 * Adds encoding names that are equivalent to other installed.
	 */
	private static void addDefaultAliases(HashArray map) {
		map.put("X-SJIS", "SJIS");
		map.put("SHIFT-JIS", "SJIS");
		map.put("SHIFT_JIS", "SJIS");
		map.put("ISO-2022-JP", "ISO2022JP");

		map.put("VISUAL", "ISO8859_8");
		map.put("ISO-8859-8 VISUAL", "ISO8859_8");
	}

	
	/**
	 * Map for encoding rename.
	 */
	private static HashArray getEncodingAliases() {
		// Built once under lock; the field is set only after the default aliases are added.
		HashArray map = encodingAliases; 
		if(map == null) {
			synchronized(lock) {
				map = encodingAliases;
				if(map == null) {
					map = new HashArray(lock);
					addDefaultAliases(map);
					encodingAliases = map;
				}
			}
		}
		return map;
	}

	
	/**
	 * Adds an alias for encoding name to substitute unknown (rare) encoding names.
	 * The alias is added to static map.
	 * @param encoding alias - found readable name of encoding
	 * @param canonical real encoding name  
	 */
	public static void addEncodingAlias(String encoding, String canonical) {
		getEncodingAliases().put(encoding.toUpperCase(), canonical);
	}
	
	
	/**
	 * Compares the first <code>alen</code> chars ignoring case of latin letters
	 * and treating '-' as '_'.
	 */
	private static boolean sameEncodingName(String a, String b, int alen) {
		// Both strings must have at least alen chars. Example: "utf-8" and "UTF_8" match, as '-'
		// counts as '_' and 'a'..'z' become upper case; all other chars compare exactly.
		if(a == b) return true;
		while(alen != 0) {
			char ca = a.charAt(--alen); 
			ca = (ca == '-') ? '_' : (ca >= 'a' && ca <= 'z') ? (char)(ca - 32) : ca;
			char cb = b.charAt(alen); 
			cb = (cb == '-') ? '_' : (cb >= 'a' && cb <= 'z') ? (char)(cb - 32) : cb;
			if(ca != cb) return false;
		}
		return true;
	}
	
	
	/**
	 * Create a reader from the stream using given encoding. Use the current default
	 * encoding if encoding name is null. 
	 * @param is the stream to read from
	 * @param encoding stream MIME or other name representing encoding
	 */
	public static Reader createInputStreamReader(InputStream is, String encoding) {
		return createInputStreamReader(is, encoding, false);
	}

	
	/**
	 * Create a reader from the stream using given encoding. Use the
	 * default encoding if encoding name is null. It tries to create reader for the
	 * encoding found by <code>encoding</code> param.
	 * 
	 * @param is the stream to read from
	 * @param encoding stream MIME or other name representing encoding
	 * @param useDefaultIfMissing if this flag is true and the desired encoding cannot be created
	 * 		create Reader for default encoding. If this is false, return null.
	 */
	public static Reader createInputStreamReader(InputStream is, String encoding, boolean useDefaultIfMissing) {
		// A null name takes the default as is; any other is normalized so createPreferredReader()
		// can match it by identity.
		String prefEncoding = (encoding == null) ? defaultEncoding : normalizeEncoding(encoding, false);
		Reader reader = createPreferredReader(is, prefEncoding);
		if(reader == null) {
			try {
				// Names with no preferred reader go to the platform decoder; an unknown name
				// throws and is only traced.
				reader = new InputStreamReader(is, prefEncoding);
			} catch(UnsupportedEncodingException e) {
				if(Debug.ex) Debug.ex(e);
			} catch(RuntimeException e) {
				if(Debug.ex) Debug.ex(e);
			}
			if(reader == null) {
				if(!useDefaultIfMissing) return null;
				// if requested encoding is missing or unsupported, let use the default
				reader = createPreferredReader(is, defaultEncoding);
			}
		}
		return reader;
	}
	
	
	private static Reader createPreferredReader(InputStream is, String ec) {
		Reader reader = null;
		// Malformed UTF-8 yields replacement marks instead of an IOException.
		if(ec == ENC_UTF8) {
			ReaderUTF8 rutf8 = new ReaderUTF8(is, DEFAULT_DECODING_BUFFER_SIZE);
			rutf8.setThrowOnBadUTF8(false);
			reader = rutf8;
		} else if(ec == ENC_ISO8859_1) {
			reader = new ReaderLatin1(is, DEFAULT_DECODING_BUFFER_SIZE);
		} else if(ec == defaultEncoding) {
			reader = new InputStreamReader(is);
		}
		return reader;
	}

	
	/**
	 * Opens a reader for the content at the given URL.
	 */
	public static Reader createURLReader(String url) throws IOException {
		return createURLReader(new URL(url));
	}
	
	
	/**
	 * Opens a reader for the content at the given URL.
	 */
	public static Reader createURLReader(URL url) throws IOException {
		URLConnection con = url.openConnection();
		// A content type without a charset gives null, which selects the default encoding.
		String encoding = getContentCharset(con.getContentType());
		InputStream is = con.getInputStream();
		// a connection may return no stream
		if(is == null) {
			if(Debug.trace) {
				Debug.trace("ALERT: " + con.getClass().getName() 
					+ ".getInputStream() returns null for " 
					+ url + ". Check it is OK.");
			}
			throw new EOFException();
		}
		// Falls back to the default reader when the named encoding is unsupported, so the result
		// is never null.
		return createInputStreamReader(is, encoding, true);
	}

	
	private static String getContentCharset(String contentType) {
		if(contentType == null) return null;
		int i = contentType.toLowerCase().indexOf("charset=");
		if(i < 0) return null;
		String cs = contentType.substring(i + 8);
		int end = cs.indexOf(';');
		if(end >= 0) cs = cs.substring(0, end);
		cs = cs.trim();
		if(cs.startsWith("\"")) cs = cs.substring(1);
		if(cs.endsWith("\"")) cs = cs.substring(0, cs.length() - 1);
		cs = cs.trim();
		return (cs.length() == 0) ? null : cs;
	}

	
	/**
	 * Get an instance of break iterator if lang has word's boundaries. Note that creation is expensive
	 * @return null if selection of word boundary is not sensible for lang
	 */
	public static BreakIterator getBreakIterator(Locale lang) {
		String ln = lang.getLanguage();
		// let build word selection in Chinese, Hebrew, Korean, Japanese, Thai, Turkish
		if(ln.equals("zh") || ln.equals("iw") || ln.equals("ko")
			|| ln.equals("ja") || ln.equals("th") || ln.equals("tr"))
		{
			return BreakIterator.getWordInstance(lang);
		}
		return null;
	}

	
	/**
	 * Keys are matched exactly, so they must be spelled as normalizeEncoding() returns them.
	 */
	private static void addLanguageMappings(HashArray langs) {
		// traditional/simplified chinese
		langs.put("Big5", "zh");
		langs.put("EUC_CN", "zh");
		langs.put("EUC_TW", "zh");
		langs.put("GBK", "zh");
		langs.put("ISO2022CN", "zh");
		langs.put("ISO2022CN_CNS", "zh");
		langs.put("ISO2022CN_GB", "zh");
		langs.put("EUC_CN", "zh");
		// hebrew
		langs.put("ISO8859_8", "iw");
		langs.put("Cp1255", "iw");
		// korean
		langs.put("EUC_KR", "ko");
		langs.put("Johab", "ko");
		langs.put("ISO2022KR", "ko");
		// japanese
		langs.put("EUC_JP", "ja");
		langs.put("ISO2022JP", "ja");
		langs.put("JISAutoDetect", "ja");
		langs.put("SJIS", "ja");
		// thai
		langs.put("TIS620", "th");
		// turkish
		langs.put("Cp857", "tr");
		langs.put("Cp1254", "tr");
		langs.put("ISO8859_9", "tr");
		langs.put("MacTurkish", "tr");
	}
	
	
	private static HashArray encodingToLanguageMap() {
		HashArray langs = encodingToLanguageMap; 
		if(langs == null) {
			synchronized(lock) {
				langs = encodingToLanguageMap;
				if(langs == null) {
					langs = new HashArray(lock);
					addLanguageMappings(langs);
					encodingToLanguageMap = langs;
				}
			}
		}
		return langs;
	}
	
	
	/**
	 * Map encoding to a Locale's language MIME name. Few languages 
	 * are always encoded by the same encoding. 
	 * @param encoding Java encoding name.
	 * @return language name (ISO shortcut, see Locale.getLanguage()) for the encoding
	 * 		or null if can&#39;t estimate.
	 * @see Locale#getLanguage()
	 */
	public static String getEncodingLanguage(String encoding) {
		String langName = null;
		// Latin-1 and UTF-8 don't imply a language
		encoding = normalizeEncoding(encoding, false);
		// An identity test is enough because normalizeEncoding() returns these constants for both
		// encodings.
		if(encoding != ENC_ISO8859_1 && encoding != ENC_UTF8) {
			langName = (String) encodingToLanguageMap().get(encoding);
		}
		return langName;
	}
	
	
	/**
	 * Same as getEncodingLanguage(), returns locale.
	 */
	public static Locale getEncodingLocale(String encoding) {
		String lname = getEncodingLanguage(encoding);
		// Only the language is set; country and variant stay empty.
		return (lname == null) ? null : new Locale(lname, "", "");
	}

	
	// charset identifiers returned by getCharsetId()
	public static final int CHARSET_DEFAULT 	= 0;
	public static final int CHARSET_WINDOWS_1255= 1;
	public static final int CHARSET_VISUAL 		= 2;
	public static final int CHARSET_ISO8859_8	= 3;
	
	/**
	 * Case-insensitive. Unknown names give CHARSET_DEFAULT, and a null name throws
	 * NullPointerException.
	 */
	public static int getCharsetId(String charset) {
		int rc = CHARSET_DEFAULT;
		if(charset.equalsIgnoreCase("windows-1255")) {
			rc = CharIO.CHARSET_WINDOWS_1255;
		} else
		if(charset.equalsIgnoreCase("visual")) {
			rc = CharIO.CHARSET_VISUAL;
		} else
		if(charset.equalsIgnoreCase("iso-8859-8") || charset.equalsIgnoreCase("ISO8859_8")) {
			rc = CharIO.CHARSET_ISO8859_8;
		}
		return rc;
	}
	
}

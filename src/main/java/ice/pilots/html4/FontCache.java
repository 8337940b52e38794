package ice.pilots.html4;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.util.Hashtable;

/**
 * Manages fonts for the HTML rendering engine.
 */
class FontCache{

    private static String defaultFamily = "SansSerif";
    private static int defaultSize = 10;
    static int minSize = 4;
    static int defaultIndex;
    static int serifIndex;
    static float resolution = 120;

    /**
     * indices correspond to CSS names:
     * xx-small, x-small, small, medium, large, x-large, xx-large
     * <br>
     * Interpreted as powers of 1.2
     */

    private static final int sizeTable[] = { 256, 307, 369, 442, 531, 637, 764, 850 };

    // FontMetrics keyed by family, style and size
    private static Hashtable metricsCache = new Hashtable();

    /**
     * Substring and Java logical family pairs, tried in order; "sansserif" and "sans-serif" come
     * before "serif" because both contain it.
     */
    private static final String aliasPairs [] = {
        "monospace", "Monospaced",
        "sansserif", "SansSerif",
        "sans-serif", "SansSerif",
        "helvetica","SansSerif",
        "arial","SansSerif",
        "serif", "Serif"
    };

    /**
     * indices parallel to aliasPairs
     */

    private static final int aliasIndex [] = new int[6];

    // font family names loaded during Font cache initialization
    private static String familyNames[];
    /**
     * Keys are lowercase family names; values are indices into familyNames.
     */
    private static Hashtable familyIndexByName = null;

    static boolean initialized;

    static void init(){
        if(initialized) return;
        resolution=Toolkit.getDefaultToolkit().getScreenResolution();
        // Addon fonts from the property are added only when GraphicsEnvironment could not be used.
        if(!loadFontFamilyNames()) loadAddonFonts();
        //create the index of font names
        familyIndexByName = new Hashtable();
        for (int i = 0; i < familyNames.length; i++ ) {
            familyIndexByName.put(ice.util.alg.CharKit.toLowerCase(familyNames[i]), new Integer(i));
        }
	for (int i = 0; i < aliasPairs.length; ) {
	    Integer index = (Integer) familyIndexByName.get(ice.util.alg.CharKit.toLowerCase(aliasPairs[i + 1]));
	    if (index != null) {
		// Aliases whose family is absent keep index 0 from the array default.
		aliasIndex[i >> 1] = index.intValue();
	    }
	    i += 2;
        }
        // Set before the familyIndex calls, which would otherwise call init again.
        initialized = true;
	defaultIndex = familyIndex(defaultFamily);
	serifIndex = familyIndex("Serif");
    }

    private static void loadAddonFonts(){
	familyNames = java.awt.Toolkit.getDefaultToolkit().getFontList();
	String additional = ice.util.Defs.sysProperty("ice.pilots.html4.addonFonts");
	if(additional != null){
	    int count = 1;
	    int ci = additional.indexOf(',');
	    // Comma count plus one gives the entry count, for example "A, B,C" adds three names after
	    // the system list.
	    while(ci > 0){
		count++;
		ci = additional.indexOf(',', ci + 1);
	    }
	    String fontNames[] = new String[familyNames.length + count];
	    System.arraycopy(familyNames, 0, fontNames, 0, familyNames.length);
	    int start = 0;
	    ci = additional.indexOf(',');
	    int insertionPoint = familyNames.length;
	    while(ci > 0){
		fontNames[insertionPoint++] = additional.substring(start, ci).trim();
		start = ci + 1;
		ci = additional.indexOf(',', start);
	    }
	    fontNames[insertionPoint] = additional.substring(start).trim();
	    familyNames = fontNames;
	}
    }

    /**
     * Loads the font family names through GraphicsEnvironment, accessed
     * by reflection.
     *
     * @return false if GraphicsEnvironment could not be used
     */

    private static boolean loadFontFamilyNames(){
        try{
	    Class geClass = Class.forName("java.awt.GraphicsEnvironment");
	    java.lang.reflect.Method ge = geClass.getMethod("getLocalGraphicsEnvironment",null);
	    java.lang.reflect.Method fnames = geClass.getMethod("getAvailableFontFamilyNames",null);
            // getLocalGraphicsEnvironment is static, so it is invoked with a null receiver.
            familyNames = (String[])(fnames.invoke(ge.invoke(null,null),null));
            return true;
        }catch(Exception runtimeexc){
            return false;
        }
    }

    static float getResolution(){
	if(!initialized) init();
	return resolution;
    }

    /**
     * Resolve a font family name to an index
     * used in the font cache.
     */

    static int familyIndex(String face){
	if(!initialized) init();
	int index = -1;
	// A comma list is tried left to right and the first known family wins, then the last segment;
	// for example "Foo, Arial" finds Arial.
	int ci = face.indexOf(',');
	if (ci > 0) {
	    int start = 0;
	    while (ci > 0) {
		index = lookupFamily(face.substring(start, ci));
		if (index != -1) {
		    break;
		}
		start = ci + 1;
		ci = face.indexOf(',', start);
	    }
	    if (index == -1 && start < face.length()) {
		index = lookupFamily(face.substring(start));
	    }
	} else {
	    index = lookupFamily(face);
	}

	// now check aliases: slow & sloppy approach

        if (index == -1) {
            String idxface = ice.util.alg.CharKit.toLowerCase(face);
	    for (int i = 0; i < aliasPairs.length;) {
		if (idxface.indexOf(aliasPairs[i]) >= 0){
		    index = aliasIndex[i >> 1];
		    break;
	        }
		i += 2;
	    }
        }
	// Unknown faces fall back to the Serif family index.
	if (index == -1) index = serifIndex;
	return index;
    }

    private static int lookupFamily(String face){
	String lcface = face.trim();
        // Strips one pair of surrounding double quotes; an empty or blank segment matches no
        // family.
        if (lcface.length() == 0) {
            return -1;
        }
        if (lcface.charAt(0) == '"' && lcface.charAt(lcface.length() - 1) == '"') {
            lcface = lcface.substring(1, lcface.length() - 1);
        }
        lcface = ice.util.alg.CharKit.toLowerCase(lcface);
	Integer index = (Integer) familyIndexByName.get(lcface);
	if (index != null) {
	    return index.intValue();
	}
	return -1;
    }

     /**
      * Returns the cached FontMetrics for the font described by the
      * attributes, creating them if needed.
      */

     static java.awt.FontMetrics getFontMetrics(CSSAttribs attribs){
         //maybe should synchronize
	 if(!initialized) init();
	 // Size takes the low 16 bits and style bits 16 and 17, for example family 3, BOLD, size 12
	 // gives 786432 + 65536 + 12 = 851980.
	 int key = (attribs.fontFamily << 18) + (attribs.styleFlags << 16) + attribs.fontSize;
         //maybe should use a sparse vector instead of Hashtable
	 Integer ikey = new Integer(key);
	 FontMetrics fm =(FontMetrics) metricsCache.get(ikey);
	 if(fm != null) return fm;
	 java.awt.Font font = new Font(familyNames[attribs.fontFamily], attribs.styleFlags, attribs.fontSize);
	 fm = Toolkit.getDefaultToolkit().getFontMetrics(font);
	 metricsCache.put(ikey, fm);
	 return fm;
     }

     /**
      * clear the cached font metrics.
      */

     static void clear(){
	 metricsCache.clear();
     }

     /**
      * Set the default font family.
      */

     static void setDefaultFamily(String faceID){
	 defaultFamily = faceID;
	 if (initialized) {
	     defaultIndex = familyIndex(defaultFamily);
	 }
     }

     static void setDefaultSize(int sz){
	 defaultSize = sz;
     }

     /**
      * @param index CSS font constant, for example, "medium".
      */

     static int sizeFor(int index,int zoom){
	 if(!initialized) init();

	 if (index < 0) {
	     index = 0;
	 }
	 else if (index > 7) {
	     index = 7;
	 }
	 // sizeTable holds factors in 256ths, 256 = 1.0 and 307 about 1.2; index is clamped to 0..7.
	 // Example: default size 10, index 3 gives 4420 >> 8 = 17; zoom 0x180 then gives 25.
	 int res = (defaultSize * FontCache.sizeTable[index]) >> 8;
	 if (zoom != 0x100) {
	     res = (res * zoom) >> 8;
	     if (res < minSize) {
		 res = minSize;
	     }
	 }
	 return res;
     }

     /** @param curSize current (unscaled) size.
      * @param incr increment desired.  (Typical values -4,-3,-2,-1,+1,+2,+3,+4.
      * Zero is ignored.   Negative values are smaller; positive values larger.
      * Each step scales the size by a factor of 1.2.
      * @return resolved curSize */
     static int scaleSize(int incr,int curSize){
	 if(!initialized) init();
	 // Each step multiplies or divides by 307/256 and truncates, for example 10 up one step gives
	 // 11 and down one gives 8; repeated steps compound the truncation.
	 if (incr == 0) return curSize;
	 else if (incr < 0) {
	     while (incr < 0) {
		 curSize = (curSize << 8) / 307;
		 incr++;
	     }
	 }
	 else if (incr > 0) {
	     while (incr > 0) {
		 curSize = (curSize * 307) >> 8;
		 incr--;
	     }
	 }
	 if (curSize < minSize) curSize = minSize;
	 return curSize;
     }


}//class FontCache

/*
 * Holds window and dialog options for a Viewport, filled one key/value pair at a time through
 * setValue. keyId maps each key to a numeric id. The value is then converted by toBoolean, toInt
 * or toPixels and stored in the matching public field. A key that keyId does not recognise leaves
 * every field unchanged.
 */
package ice.storm;

import ice.util.alg.CharKit;

/**
 * The ViewportGuiParams stores GUI parameters of Viewport.
 **/
public class ViewportGuiParams {
    /**
     * Size and position fields start at -1, which is also what toInt stores when parsing fails, so
     * -1 reads as not given. The plain keys (height) and the dialog keys (dialogHeight) write the
     * same fields, so whichever is set later wins.
     */
    public int height = -1;
    public int left = -1;
    public int top = -1;
    public int width = -1;

    public boolean center;
    public boolean dialog;
    public boolean dialogHide;
    public boolean help;
    public boolean location = true;
    public boolean menubar = true;
    public boolean modal = false;
    public boolean resizable = true;
    public boolean scroll;
    public boolean scrollbars = true;
    public boolean status = true;
    public boolean toolbar = true;
    public boolean unadorned;

    public static final int EDGE_RAISED = 0;
    /**
     * EDGE_RAISED is the only edge style defined; the edge key resets this field to it without
     * reading the value.
     */
    public int edge = EDGE_RAISED;

    /**
     * keyId returns 0 for unknown or misspelt keys, and no case matches 0, so the call then does
     * nothing. Keys are case sensitive, so dialogheight is not dialogHeight. A null key throws
     * inside keyId.
     */
    public void setValue(String key, String value) {
    int id = keyId(key);
    switch (id) {
    case 1:
        // center
        center = toBoolean(value);
        break;
    case 2:
        // dialog
        dialog = toBoolean(value);
        break;
    case 3:
        // dialogHeight
        height = toPixels(value);
        break;
    case 4:
        // dialogHide
        dialogHide = toBoolean(value);
        break;
    case 5:
        // dialogLeft
        left = toPixels(value);
        break;
    case 6:
        // dialogTop
        top = toPixels(value);
        break;
    case 7:
        // dialogWidth
        width = toPixels(value);
        break;
    case 8:
        // edge
        edge = EDGE_RAISED;
        break;
    case 9:
        // height
        height = toInt(value);
        break;
    case 10:
        // help
        help = toBoolean(value);
        break;
    case 11:
        // left
        left = toInt(value);
        break;
    case 12:
        // location
        location = toBoolean(value);
        break;
    case 13:
        // menubar
        menubar = toBoolean(value);
        break;
    case 14:
        // modal
        modal = toBoolean(value);
        break;
    case 15:
        // resizable
        resizable = toBoolean(value);
        break;
    case 16:
        // scroll
        scroll = toBoolean(value);
        break;
    case 17:
        // scrollbars
        scrollbars = toBoolean(value);
        break;
    case 18:
        // status
        status = toBoolean(value);
        break;
    case 19:
        // top
        top = toInt(value);
        break;
    case 20:
        // toolbar
        toolbar = toBoolean(value);
        break;
    case 21:
        // unadorned
        unadorned = toBoolean(value);
        break;
    case 22:
        // width
        width = toInt(value);
        break;                
    }    
    }

    /**
     * Only a two-letter no, in any letter case, gives false. Every other value gives true,
     * including empty, yes, 0 and false. A null value throws.
     */
    private boolean toBoolean(String value) {
    if (value.length() == 2) {
        char ch0 = value.charAt(0);
        if (ch0 == 'n' || ch0 == 'N') {
        char ch1 = value.charAt(1);
        if (ch1 == 'o' || ch1 == 'O') {
            return false;
        }
        }
    }
    return true;
    }

    private int toInt(String value) {
    long l = CharKit.parseInt(value, 0, value.length());
    // A negative result from the parse is taken as failure and stored as -1.
    return (l >= 0) ? (int)l : -1;
    }

    private int toPixels(String value) {
    int result;
    int multiplier = 1;

    // Values without px are multiplied by ten at the end; for example, 20 becomes 200 when the
    // whole string parses.
    if (value.indexOf("px") == -1) {
        multiplier = 10;
    }

    int len = value.length();

    long l = CharKit.parseInt(value, 0, len);    
    if (l >= 0) {
        result = (int)l;
    } else {
        // When the whole string does not parse, the first run of digits is used instead; for
        // example, 100px gives start 0, end 3 and a result of 100 pixels.
        result = -1;
        int start = -1;
        for (int i = 0; i != len; ++i) {
        char ch = value.charAt(i);
        if (ch >= '0' && ch <= '9') {
            start = i;
            break;
        }
        }
        if (start >= 0) {
        int end = len;
        for (int i = start + 1; i != len; ++i) {
            char ch = value.charAt(i);
            if (ch < '0' || ch > '9') {
            end = i;
            break;
            }                
        }
        l = CharKit.parseInt(value, start, end);
        if (l >= 0) {
            result = (int)l;
        } else {
            // If even the digit run fails to parse, the multiplier is reset so that -1 is returned
            // unscaled.
            multiplier = 1;
        }
        }
    }
    return result * multiplier;
    }

    /**
     * Picks a candidate name from the key's length and one letter that differs among the names of
     * that length, then confirms it with a full comparison. For example, scroll has length 6 and
     * 'l' at index 4, giving 16, while status has 'u' there, giving 18. A new key needs a branch
     * here and a case in setValue.
     */
    private static int keyId(String key) {
    int result = 0;
    String id = null;
    switch (key.length()) {
    case  3: id = "top";            result = 19; break;
    case  4:
        switch (key.charAt(0)) {
        case 'l': id = "left";            result = 11; break;
        case 'e': id = "edge";            result = 8;  break;
        case 'h': id = "help";            result = 10; break;
        }
        break;
    case  5:
        switch (key.charAt(0)) {
        case 'w': id = "width";            result = 22; break;
        case 'm': id = "modal";            result = 14; break;
        }
        break;
    case  6:
        switch (key.charAt(4)) {
        case 'e': id = "center";           result = 1;  break;
        case 'o': id = "dialog";           result = 2;  break;
        case 'h': id = "height";           result = 9;  break;
        case 'l': id = "scroll";           result = 16; break;
        case 'u': id = "status";           result = 18; break;
        }
        break;
    case  7:
        switch (key.charAt(0)) {
        case 'm': id = "menubar";          result = 13; break;
        case 't': id = "toolbar";          result = 20; break;
        }
        break;
    case  8: id = "location";       result = 12; break;
    case  9: 
        switch (key.charAt(0)) {
        case 'd': id = "dialogTop";        result = 6; break;
        case 'r': id = "resizable";        result = 15;  break;
        case 'u': id = "unadorned";        result = 21; break;        
        }
        break;
    case 10: 
        switch (key.charAt(6)) {
        case 'b': id = "scrollbars";       result = 17; break;
        case 'H': id = "dialogHide";       result = 4;  break;
        case 'L': id = "dialogLeft";       result = 5; break;
        }
        break;
    case 11: id = "dialogWidth";    result = 7; break;
    case 12: id = "dialogHeight";   result = 3; break;
    }
    // A key that matches on length and the tested letter but not the whole name, such as a
    // six-letter key with 'l' at index 4 other than scroll, returns 0 here. The identity test only
    // skips equals when the key is the same string object.
    if (id != null && id != key && !id.equals(key)) {
        result = 0;
    }
    return result;
    }
}

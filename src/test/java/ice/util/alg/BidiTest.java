package ice.util.alg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ice.util.encoding.CharIO;
import org.junit.jupiter.api.Test;

class BidiTest {

    // shin lamed vav mem ("shalom"), ayin vav lamed mem ("olam")
    private static final String SHALOM = "\u05e9\u05dc\u05d5\u05dd", OLAM = "\u05e2\u05d5\u05dc\u05dd";

    private static String visual(int charset, String text, int start, int end) {
        return new String(Bidi.createBidi(charset, text.toCharArray(), start, end).getChars());
    }

    private static String rev(String s) {
        return new StringBuilder(s).reverse().toString();
    }

    @Test
    void hebrewComesBackInVisualOrder() {
        int cs = CharIO.getCharsetId("windows-1255");
        // Hebrew reversed, Latin runs and numbers kept, brackets around them mirrored.
        assertEquals(rev(OLAM) + " (abc) " + rev(SHALOM), visual(cs, SHALOM + " (abc) " + OLAM, 0, 15));
        assertEquals(rev(OLAM) + " 12 " + rev(SHALOM), visual(cs, SHALOM + " 12 " + OLAM + "  ", 0, 14));
        // a Latin run closed by the last character, and a range that starts inside the buffer
        assertEquals("\u05e9 abc", visual(cs, "abc \u05e9", 0, 5));
        assertEquals(rev(SHALOM) + " a b(c)d", visual(cs, "xx a b(c)d " + SHALOM, 3, 15));
        // visual charsets keep the order
        assertEquals(SHALOM + " ab", visual(CharIO.getCharsetId("iso-8859-8"), SHALOM + " ab", 0, 7));
    }
}

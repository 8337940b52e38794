package ice.util.alg;

import ice.util.encoding.CharIO;

/**
 * Turns a range of logically ordered text into display (visual) order. The base class is used for
 * charsets whose text already comes in visual order and keeps the order as it is.
 */
public class Bidi {

    protected char[] buf;
    protected int startPos;
    protected int endPos;

    protected Bidi(int flags, char[] buf, int start, int end) {
        this.buf = buf;
        this.startPos = start;
        this.endPos = end;
    }

    /**
     * Bidi for the charset id given by CharIO.getCharsetId over buf[start..end).
     */
    public static Bidi createBidi(int charsetId, char[] chars, int start, int end) {
        if (charsetId == CharIO.CHARSET_WINDOWS_1255) {
            return new Bidi_WINDOWS_1255(charsetId, chars, start, end);
        }
        return new Bidi(charsetId, chars, start, end);
    }

    /**
     * The range in visual order.
     */
    public char[] getChars() {
        reset();
        StringBuffer sb = getStringBuffer();
        char[] chars = new char[sb.length()];
        sb.getChars(0, chars.length, chars, 0);
        return chars;
    }

    protected void reset() {
    }

    protected StringBuffer getStringBuffer() {
        return new StringBuffer(endPos - startPos).append(buf, startPos, endPos - startPos);
    }

    /**
     * Mirror image of a paired bracket, for characters laid out right to left.
     */
    protected char mirror(char c) {
        switch (c) {
            case '(': return ')';
            case ')': return '(';
            case '[': return ']';
            case ']': return '[';
            case '{': return '}';
            case '}': return '{';
            case '<': return '>';
            case '>': return '<';
        }
        return c;
    }
}

package ice.pilots.html4;

/**
 * Receives the tokens that Lex2 scans. Offsets and lengths refer to the
 * buffer passed with each call; a prefix position of 0 means no prefix,
 * otherwise it is the index after the colon.
 */
interface LexCallback {

    boolean isStopRequested();

    void progress(int pos, ProgressDetail detail);

    void startDocument();

    void endDocument();

    void textCharacters(char[] buf, int offset, int len);

    void cdataBody(char[] buf, int offset, int len);

    void startElement(Lex2 lex, char[] buf, int offset, int len, int prefixPos, boolean selfClosed);

    void elementAttribute(char[] buf, int offset, int len, int prefixPos, int valueOffset, int valueLen);

    void endElement(Lex2 lex, char[] buf, int offset, int len, int prefixPos);
}

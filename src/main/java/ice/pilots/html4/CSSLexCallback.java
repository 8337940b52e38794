package ice.pilots.html4;

/**
 * Receives the parts of a style sheet as CSSLex finds them. Offsets and lengths index the lexer's
 * buffer.
 */
interface CSSLexCallback {

	void startStylesheet();

	void endStylesheet();

	void atRule(char[] data, int offset, int len);

	void startBlock();

	void endBlock();

	void startSelector();

	void endSelector();

	void selectorCombinator(char c);

	void typeSelector(char[] data, int offset, int len, int ns_len);

	void attributeSelector(char[] data, int offset, int len);

	void classSelector(char[] data, int offset, int len);

	void pseudoSelector(char[] data, int offset, int len);

	void idSelector(char[] data, int offset, int len);

	void startDeclBlock();

	void endDeclBlock();

	void declaration(char[] data, int prop_offset, int prop_len, int val_offset, int val_len);
}

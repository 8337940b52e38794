package ice.pilots.html4;

/**
 * Collects only declarations. Every selector and rule callback is ignored.
 */
class CSSInlineBuilder implements CSSLexCallback {

	private CSSDecl decls;


	/** Returns the collected CSS declarations.
	 *  The declaration list is cleared.
	 */
	CSSDecl takeDecls() {
		CSSDecl decls = this.decls;
		this.decls = null; 
		return decls;
	} 
	
	/** Implementation of CSSLexCallback interfaces.
	 */
	public void startStylesheet() {
	}

	public void endStylesheet() {
	}

	public void atRule(char[] data,int offset, int len) {
	}

	public void startBlock() {
	}

	public void endBlock() {
	}

	public void startSelector() {
	}

	public void endSelector() {
	}

	public void selectorCombinator(char c) {
	}

	public void typeSelector(char[] data, int offset, int len, int ns_len) {
	}

	public void attributeSelector(char[] data, int offset, int len) {
	}

	public void classSelector(char[] data, int offset, int len) {
	}

	public void pseudoSelector(char[] data, int offset, int len) {
	}

	public void idSelector(char[] data, int offset, int len) {
	}

	public void startDeclBlock() {
	}

	public void endDeclBlock() {
	}

	public void declaration(char[] data, int prop_offset, int prop_len, int val_offset, int val_len) {
		CSSDecl cd = CSSLookup.parseDecls(data, prop_offset, prop_len, val_offset, val_len);
		
		if (cd != null) {
			// the lookup may yield a chain of declarations; chains are appended in source order, so
			// a later declaration wins
			if (decls == null) {
				decls = cd;
			} else {
				CSSDecl last = decls;
				while (last.next != null){
					last = last.next;
				}
				last.next = cd;
			}
		}
	}	
}

/*
 * Turns CSS text into a stream of callback events. parse reads the whole input into a char array,
 * from the Reader if one is set and otherwise from the InputStream field. It then walks that
 * array, skipping whitespace, comments and the "<!--" and "-->" markers, and reports at-rules,
 * selector lists and declaration blocks to the CSSLexCallback. parseInlineDeclaration runs only
 * the declaration loop over a string and sends no stylesheet start or end events. Every helper
 * shares the cursor fields buffer, pos, end and current: each one advances pos and leaves current
 * on the char where it stopped, so callers test current right after the call.
 */
package ice.pilots.html4;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Lexer for CSS style sheets and inline declarations.
 */
class CSSLex {
	// constructor, attributes
	public CSSLex() {}

	/**
	 * Receives every event; setLexCallback must be called before either entry point, or the first
	 * event fails.
	 */
	private CSSLexCallback callback;

	public void setLexCallback(CSSLexCallback callback) {
		this.callback = callback;
	}

	/**
	 * The whole input being scanned; parseInlineDeclaration clears it when done.
	 */
	private char[] buffer;

	private int pos;

	/**
	 * Exclusive limit of the scan, set to buffer.length by both entry points.
	 */
	private int end;

	/**
	 * Last char loaded by a helper; skipQuoted leaves it stale, so its callers reload it from
	 * buffer[pos].
	 */
	private char current;

	private int depth;

	void setReader(Reader reader) {
		this.reader = reader;
	}

	// interface to the outside world
	public void parseInlineDeclaration(String inline) {
		buffer = inline.toCharArray();
		depth = 0;
		pos = 0;
		end = buffer.length;

		while (parseDeclaration());

		buffer = null;
	}

	public void parse() throws IOException {
		int lastPos = 0;

		readInput();
		if (buffer == null)
			return;

		callback.startStylesheet();
		depth = 0;
		pos = 0;
		end = buffer.length;
		while (pos < end) {
			current = buffer[pos];

			if ((current == ' ') || (current == '\t') || (current == '\r') || (current == '\n') || (current == '\f'))
				skipWhitespace();
			else if (current == '/' && pos + 1 < end && buffer[pos + 1] == '*')
				skipComment();
			else if (current == '@')
				parseAtRule();
			else if (current == '}') {
				if (depth > 0) {
					--depth;
					callback.endBlock();
				}
				++pos;
			}
			else if (current == '<' && pos + 1 < end && buffer[pos + 1] == '!') // skip "<!--"
				pos += 4;
			else if (current == '-' && pos + 1 < end && buffer[pos + 1] == '-') // skip "-->"
				pos += 3;
			else {
				// Any other char starts a rule; parseSelectors stops on '{' when a block follows,
				// the declarations run until '}' or the end of input, and the ++pos below steps
				// over that '}'.
				parseSelectors();
				if (current == '{') {
					callback.startDeclBlock();
					++pos;
					while (parseDeclaration());
					callback.endDeclBlock();
					++pos;
				}
			}

			if (lastPos == pos) // parsing problem, don't stall it forever
				++pos;
			lastPos = pos;
		}
		callback.endStylesheet();
	}

	private final void skipComment() {
		while (pos < end) {
			current = buffer[pos];
			if (current == '*' && pos + 1 < end && buffer[pos + 1] == '/') {
				pos += 2;
				if (pos < end) {
					current = buffer[pos];
					return;
				}
				break;
			}
			++pos;
		}
	}

	private Reader reader;

	/**
	 * Stops with current on the first non-whitespace char; at the end of input current keeps the
	 * last char scanned, so callers also check pos.
	 */
	private final void skipWhitespace() {
		while (pos < end) {
			current = buffer[pos];
			if (!((current == ' ') || (current == '\t') || (current == '\n') || (current == '\r') || (current == '\f')))
				break;
			++pos;
		}
	}

	private final void parseAtRule() {
		int start = pos;
		while (pos < end) {
			current = buffer[pos];
			if (current == ';' || current == '{') // end of atrule
				break;
			else if (current == '\'' || current == '"')
				skipQuoted();
			else ++pos;
		}

		callback.atRule(buffer, start + 1, pos - start - 1);

		// Only '{' opens a nested block counted in depth; the ++pos below steps over either
		// terminator.
		if (current == '{') {
			++depth;
			callback.startBlock();
		}
		++pos;
	}

	/**
	 * Brackets each comma-separated selector with startSelector and endSelector, e.g. "div > p, a
	 * {" gives typeSelector div, combinator '>', typeSelector p, endSelector, startSelector,
	 * typeSelector a, endSelector; whitespace with no '+' or '>' reports ' ' as the descendant
	 * combinator.
	 */
	private final void parseSelectors() {
		callback.startSelector();

		// This local limit stops one char short of the buffer's last char and hides the field end
		// inside this method only.
		int end = buffer.length - 1;
		while (pos < end) {
			parseSimpleSelector();

			skipWhitespace();
			if (current == '/' && pos + 1 < buffer.length && buffer[pos + 1] == '*')
				skipComment(); // comments or whitespace may preceed or follow selector combinator(+ or >)
			if (current == '-' && pos + 1 < buffer.length && buffer[pos + 1] == '-')
				break;
			if (current == '{')
				break;
			else if (current == '+' || current == '>') {
				callback.selectorCombinator(current);
				++pos;
				skipWhitespace();
				if (current == '/' && pos + 1 < buffer.length && buffer[pos + 1] == '*')
					skipComment(); // comments are skipped here as well
			}
			else if (current == ',') {
				callback.endSelector();
				++pos;
				callback.startSelector();
				skipWhitespace(); // comments or whitespace may preceed or follow selector separator (,)
				if (current == '/' && pos + 1 < buffer.length && buffer[pos + 1] == '*')
					skipComment();
			}
			else {
				callback.selectorCombinator(' ');
			}
		}
		callback.endSelector();
	}

	/**
	 * The first loop reads the element name: whitespace, '+', '>', ',' or '{' end the whole simple
	 * selector and set exception, while '.', '#', '[' or ':' stop it so that suffixes follow.
	 */
	private final void parseSimpleSelector() {
		boolean exception = false;
		int start = pos;
		int colon_exception = 0;
		while (pos < end) {
			current = buffer[pos];
			if (current == ' ' || current == '\t' || current == '\r' || current == '\n' || current == '\f') {
				exception = true;
				break;
			}
			if (current == '+' || current == '>') {
				exception = true;
				break;
			}
			if (current == ',') {
				exception = true;
				break;
			}
			if (current == '{') {
				exception = true;
				break;
			}
			// class / attribute / pseudo class selectors
			if (current == '.' || current == '#' || current == '[' || current == ':')
				break;

			// namespace naming
			if (current == '|') {
				// Offset just past the latest '|', e.g. "svg|rect" gives 4, so the callback can
				// split namespace from name; it stays 0 when there is no '|'.
				colon_exception = pos - start + 1;
			}
			else if (current == '-' && pos + 1 < end && buffer[pos + 1] == '-') {
				// A "--" ends the selector without reporting the name read so far.
				return;
			}
			++pos;
		}

		if (start < pos)
			callback.typeSelector(buffer, start, pos - start, colon_exception);

		if (exception)
			return;

		// Reads suffixes until '{', ',' or another char ends them, e.g. "a.b#c:hover" gives
		// typeSelector a, classSelector b, idSelector c, pseudoSelector hover.
		while (pos < end) {
			int last;

			if (current == '/' && pos + 1 < end && buffer[pos + 1] == '*')
				skipComment(); // comments can come at the end of selector(i.e. p/* comment */#some_id)

			if (current == '{')
				break;
			if (current == ',')
				break;

			if (current == '.') {
				++pos;
				last = pos;
				while (pos < end) {
					current = buffer[pos];
					if (current == ' ' || current == '\t' || current == '\r' || current == '\n' || current == '\f'
							|| current == '+' || current == '>' || current == '.' || current == '#' || current == '['
							|| current == '/' || current == '{' || current == ',' || current == ':')
						break;
					else ++pos;
				}
				if (pos > last)
					callback.classSelector(buffer, last, pos - last);
			}
			else if (current == '#') {
				++pos;
				last = pos;
				while (pos < end) {
					current = buffer[pos];
					if (current == ' ' || current == '\t' || current == '\r' || current == '\n' || current == '\f'
							|| current == '+' || current == '>' || current == '.' || current == '#' || current == '['
							|| current == '/' || current == '{' || current == ',' || current == ':')
						break;
					else ++pos;
				}
				if (pos > last)
					callback.idSelector(buffer, last, pos - last);
			}
			else if (current == ':') {
				++pos;
				last = pos;
				while (pos < end) {
					current = buffer[pos];
					if (current == ' ' || current == '\t' || current == '\r' || current == '\n' || current == '\f'
							|| current == '+' || current == '>' || current == '.' || current == '#' || current == '['
							|| current == '/' || current == '{' || current == ',' || current == ':')
						break;
					else ++pos;
				}
				if (pos > last)
					callback.pseudoSelector(buffer, last, pos - last);
			}
			else if (current == '[') {
				++pos;
				last = pos;
				while (pos < end) {
					current = buffer[pos];
					if (current == ']')
						break;
					else if (current == '\'' || current == '"')
						skipQuoted();
					else ++pos;
				}
				if (pos > last)
					callback.attributeSelector(buffer, last, pos - last);
				++pos;
				if (pos < end)
					current = buffer[pos];
			}
			else break;
		}
	}

	/**
	 * Parses one "name: value" pair and returns true only when a ';' follows, which keeps the
	 * caller's loop going; end of input, '}' or a malformed pair returns false and ends the block.
	 */
	private final boolean parseDeclaration() {
		skipWhitespace();
		while (current == '/' && pos + 1 < end && buffer[pos + 1] == '*') {
			skipComment();
			skipWhitespace(); // comments and whitespace can come after eachother
		}

		if (pos >= end)
			return false;
		// pos is left on the '}' so that parse's ++pos consumes it.
		if (current == '}')
			return false;
		if (current == ';') {
			++pos;
			return true;
		}

		// propname
		int opos = pos;
		// The name ends at whitespace, '/', ':' or '='; '=' is accepted in place of ':'.
		while (pos < end) {
			current = buffer[pos];
			if ((current == ' ') || (current == '\t') || (current == '\r') || (current == '\n') || (current == '\r')
					|| (current == '\f') || (current == '/') || (current == ':') || (current == '='))
				break;
			++pos;
		}

		if (pos >= end)
			return false;

		int propnameLength = pos - opos;

		// read ':' & whitespace
		boolean any_colon = false;
		while (pos < end) {
			current = buffer[pos];
			if (current == ':' || current == '=') {
				any_colon = true;
				++pos;
			}
			else if (current == '/' && pos + 1 < end && buffer[pos + 1] == '*')
				skipComment();
			else if ((current == ' ') || (current == '\t') || (current == '\n') || (current == '\r') || (current == '\f'))
				++pos;
			else
				break;
		}

		// Without any ':' or '=' the pair is malformed and the whole block stops.
		if (pos >= end || !any_colon) {
			return false;
		}

		// inlayed propval
		int ipos = pos;
		// Quoted strings are skipped so that ';' or '}' inside quotes do not end the value.
		while (pos < end) {
			current = buffer[pos];
			// read until ; or }
			if (current == '}' || current == ';')
				break;
			else if (current == '\'' || current == '"')
				skipQuoted();
			else ++pos;
		}

		if (pos > end) {
			return false;
		}

		// trim trailing whitespace from the value
		int epos = pos;
		// Trims trailing whitespace, e.g. "red  " becomes "red"; a value that is empty after
		// trimming is rejected.
		while (epos > ipos) {
			char c = buffer[--epos];
			if (!(c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f')) {
				++epos;
				break;
			}
		}
		if (epos == ipos) {
			return false;
		}
		int valpos = epos - ipos;
		int propvalLength = valpos;
		char a = buffer[ipos];
		char b = buffer[ipos + propvalLength - 1];
		// Reuses skipQuoted from the value start to test whether a single quoted string spans the
		// whole trimmed value: "a b" in double quotes is reported as a b, while "a" "b" keeps its
		// quotes.
		int savedPos = pos;
		pos = ipos;
		skipQuoted();
		boolean wholeQuoted = pos == epos;
		pos = savedPos;
		// strip surrounding quotes from the value
		if (propvalLength >= 2 && wholeQuoted && (a == '\'' && b == '\'' || a == '"' && b == '"')) {
			callback.declaration(buffer, opos, propnameLength, ipos + 1, propvalLength - 2);
		}
		else {
			callback.declaration(buffer, opos, propnameLength, ipos, propvalLength);
		}

		// consume the terminating ';'
		if (current == ';') {
			++pos;
			return true;
		}

		return false;
	}

	// open quote kind (true for double quote) of the quoted string being skipped
	private boolean[] quoteStack = new boolean[32];

	/**
	 * The other quote kind inside is literal, and only the opening kind closes it, so
	 * "a'b'c" ends at its last char. Leaves pos after the closing quote, or at end if
	 * unterminated. current is not updated.
	 */
	private final void skipQuoted() {
		// qpos counts the open quotes; a quote matching the kind stored at quoteStack[qpos - 1]
		// closes it, and the loop ends when qpos reaches 0.
		int qpos = 1;

		char endQuote = buffer[pos];
		if (endQuote == '\'')
			quoteStack[0] = false;
		else if (endQuote == '"')
			quoteStack[0] = true;
		else return;

		char c;
		++pos;

		while (qpos > 0 && pos < end) {
			c = buffer[pos++];
			if (c == '\'') {
				if (!quoteStack[qpos - 1])
					--qpos;
			}
			else if (c == '"') {
				if (quoteStack[qpos - 1])
					--qpos;
			}
		}
	}

	/**
	 * Doubles quoteStack when size reaches its length, copying the existing entries.
	 */
	private void ensureQuoteCapacity(int size) {
		if (size >= quoteStack.length) {
			boolean[] nu = new boolean[quoteStack.length * 2];
			System.arraycopy(quoteStack, 0, nu, 0, quoteStack.length);
			quoteStack = nu;
		}
	}

	/**
	 * Collects the source in an array that doubles each time pos reaches its length (2048, 4096,
	 * 8192), copies it into a buffer of exactly pos chars, then closes the source and clears its
	 * field.
	 */
	private final void readInput() throws IOException {
		pos = 0;
		if (reader != null) {
			char[] output = new char[2048];
			// The loop ends when read returns 0 or -1.
			int readcount = reader.read(output, pos, output.length - pos);
			while (readcount > 0) {
				pos += readcount;
				if (pos == output.length) {
					// extend output
					char[] nu = new char[output.length * 2];
					System.arraycopy(output, 0, nu, 0, output.length);
					output = nu;
				}
				readcount = reader.read(output, pos, output.length - pos);
			}

			buffer = new char[pos];
			System.arraycopy(output, 0, buffer, 0, pos);
			reader.close();
			reader = null;
		} else {
			byte[] tmp = new byte[2048];
			int readcount = inputStream.read(tmp, pos, tmp.length - pos);
			while (readcount > 0) {
				pos += readcount;
				if (pos == tmp.length) {
					// extend output
					byte[] nu = new byte[tmp.length * 2];
					System.arraycopy(tmp, 0, nu, 0, tmp.length);
					tmp = nu;
				}
				readcount = inputStream.read(tmp, pos, tmp.length - pos);
			}
			inputStream.close();

			buffer = new char[pos];
			// Each byte is cast to a char one for one, with no charset decoding.
			for (int i = 0; i < pos; i++)
				buffer[i] = (char) tmp[i];
			inputStream = null;
		}
	}

	private InputStream inputStream;
}

/*
 * Scans HTML decoded from a byte stream and reports text, tags with attributes, raw element
 * bodies, document start and end, and progress to a LexCallback; it is also the InputStream its
 * own Reader decodes from. setInput keeps the first 512 bytes so that, until they are used up, a
 * changeEncoding request can restart decoding in another charset. parse loops over states,
 * scanning chars from tokStart to bufEnd and pulling input through ensureAvailable and readMore;
 * eofSignal ends a pass. During tag callbacks chars is swapped out so text given to append stays
 * apart, and restoreChars puts it ahead of the unread input.
 */
package ice.pilots.html4;

import ice.util.Defs;
import ice.util.ICEException;
import ice.util.encoding.CharIO;
import ice.util.memory.MemoryManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 ****************************************************************************
 * Lex2 is a lexical scanner. Lex2 parses an HTML stream and reports
 * its tokens to a LexCallback.
 ****************************************************************************
 */

final class Lex2 extends InputStream {
    private LexCallback    callback;                // receives the scanned tokens
    /**
     * One shared instance, thrown by ensureAvailable and readMore and recognized in parseLoop by
     * identity rather than by type, so any other IOException from the reader is told apart from
     * it.
     */
    private final static IOException eofSignal = new IOException();  // end of input
    private               byte[]     buffer;        // first bytes of the input, kept to restart with another encoding
    /**
     * Reset to 0 by resetForEncoding to replay the prefix; while it is -1 changeEncoding returns
     * false, because the bytes already decoded can no longer be read again.
     */
    private               int        bufPos;        // read position in buffer, -1 once it is used up
    private               int        bufLimit;      // number of bytes in buffer
    /**
     * The underlying byte stream; its bytes are read only after the prefix in buffer is exhausted.
     * It is null until setInput, and while it is null no encoding change is accepted.
     */
    private               InputStream in;
    /**
     * Set back to 0 by resetForEncoding; readMore reports it through callback.progress after each
     * refill.
     */
    private               int        charCount;     // total number of chars read
    /**
     * One object reused for every progress report; readMore overwrites its fields each time, and
     * its characters field points at the live chars array.
     */
    private final         ProgressDetail progress = new ProgressDetail();
                          /**
                           * The charset name in use after initReader: the one reported by the
                           * InputStreamReader when the reader is one, otherwise the unquoted
                           * requested name or the ISO8859_1 fallback.
                           */
                          String     encoding;
    /**
     * Set by changeEncoding and applied, then cleared, by restoreChars once a top-level tag's
     * callbacks have returned.
     */
    private               String     pendingEncoding;
    /**
     * Decodes the bytes this object serves through its own read methods, or is whatever reader was
     * given to setReader.
     */
    private               Reader     reader;
    /**
     * Decoded input; chars before tokStart are consumed and may be overwritten or dropped when the
     * array is compacted or grown, and chars from tokStart up to bufEnd are unread.
     */
    private               char[]     chars = new char[ 4096 ];
    /**
     * Start of the token being scanned. Any index a scan method keeps across a call to
     * ensureAvailable must be taken from the value that call returns, since it moves the unread
     * chars to index 0.
     */
    private               int        tokStart;
    /**
     * One past the last valid char in chars; append and readMore advance it.
     */
    private               int        bufEnd;
    /**
     * Scan state chosen by parseLoop: 0 text, 1 just after '<', 2 just after '<!', 3 inside a
     * '<!--' comment, 4 to 6 raw content, each with its own end rule.
     */
    private               int        state;
    /**
     * Progress inside a '<!--' comment, kept in a field rather than a local so that a comment scan
     * cut short at a refill resumes in the right state.
     */
    private               int        commentState;
    /**
     * Set when the top-level pass with doEnd reaches end of input; parse then reports endDocument
     * and parseLoop stops at its next turn.
     */
    private               boolean    done;
    /**
     * Nesting level of parse calls. Only level 1 reads new input, counts lines, reports start and
     * end of document, and applies a pending encoding.
     */
    private               int        depth;
    /**
     * Loop turns left before checkMemory asks the MemoryManager again.
     */
    private               int        checkCountdown;
                          int        lineCount;     // total number of lines

    /**
     * Input arrives later through setInput or setReader; until one of them is called there is
     * nothing for parse to read.
     */
    Lex2( LexCallback client ) {
        this.callback = client;
    }

    /**
     * Drops the replay prefix so no later read serves it, then closes the underlying stream.
     */
    public void close() throws IOException {
        if ( bufPos >= 0 ) {
            bufPos = -1;
            buffer = null;
        }
        in.close();
    }

    /**
     * While the prefix is live, only its remaining bytes are counted, even if the underlying
     * stream has more ready.
     */
    public int available() throws IOException {
        if ( bufPos >= 0 ) {
            return bufLimit - bufPos;
        }
        return in.available();
    }

    /**
     * Serves the prefix byte by byte, masked to 0..255 as InputStream requires, then switches to
     * the underlying stream for good.
     */
    public int read() throws IOException {
        if ( bufPos >= 0 ) {
            if ( bufPos != bufLimit ) {
                return 0xff & buffer[ bufPos++ ];
            }
            // Once the prefix is exhausted it is dropped, which ends any chance of an encoding
            // restart.
            bufPos = -1;
            buffer = null;
        }
        return in.read();
    }

    /**
     * A call never spans prefix and stream: it returns at most the rest of the prefix, which
     * InputStream allows as a short read, and the next call falls through to the stream. With 12
     * prefix bytes left and 100 asked for, 12 are returned.
     */
    public int read( byte[] buffer, int offset, int length ) throws IOException {
        if ( bufPos >= 0 ) {
            int avail = bufLimit - bufPos;
            if ( avail != 0 ) {
                if ( length > avail ) {
                    length = avail;
                }
                // this.buffer is the prefix; plain buffer is the caller's array, which shadows the
                // field inside this method.
                System.arraycopy(this.buffer, bufPos, buffer, offset, length );
                bufPos += length;
                return length;
            }
            bufPos = -1;
            this.buffer = null;
        }
        return in.read(buffer, offset, length);
    }

    /**
     * Skips within the prefix first; like read, it never crosses from the prefix into the stream
     * in one call.
     */
    public long skip( long n ) throws IOException {
        if ( bufPos >= 0 ) {
            int avail = bufLimit - bufPos;
            if ( avail != 0 ) {
                // When n does not exceed avail it fits in an int, so the cast keeps its value.
                int count = avail < n ? avail : (int) n;
                bufPos += count;
                return count;
            }
            bufPos = -1;
            buffer = null;
        }
        return in.skip(n);
    }

    /**
     * Returns the charset name chosen by the last initReader call.
     */
    String getEncoding() {
        return encoding;
    }

    /**
     * Reads up to 512 bytes ahead into a fresh prefix buffer, then builds the Reader over this
     * object so decoding starts from that prefix.
     */
    void setInput(InputStream in, String encoding) {
        int count = 0;
        byte[] buffer = new byte[ 512 ];
        try {
            // read may return fewer bytes than asked, so the loop keeps filling until 512 are held
            // or the stream ends; with a 300-byte stream count ends at 300, which becomes
            // bufLimit.
            do {
                int read = in.read(buffer, count, 512 - count);
                if (read < 0) {
                    break;
                }
                count += read;
            } while(count != 512);
        } catch(IOException x) {
        }

        // An IOException during the fill is swallowed; the prefix then holds whatever was read
        // before it.
        this.buffer = buffer;
        bufLimit    = count;
        this.in     = in;

        if ( encoding == null ) {
            encoding = CharIO.getDefaultEncoding();
        }
        initReader( encoding );
    }

    /**
     * Strips one quote char, single or double, from each end independently and returns null for an
     * empty result. So "utf-8" gives utf-8, a mismatched pair such as "x' also gives x, and a lone
     * quote gives from 1, to 0 and so null.
     */
    private static String unquote(String encoding) {
        if ( encoding != null ) {
            int length = encoding.length();
            if ( length == 0 ) {
                encoding = null;
            } else {
                char first = encoding.charAt( 0 );
                char last  = encoding.charAt(length - 1);
                if (first == '"' || first == '\'' || last  == '"' || last == '\'') {
                    int from = first == '"' || first  == '\'' ? 1 : 0;
                    int to   = last  == '"' || last   == '\'' ? length - 1 : length;
                    if ( from >= to ) {
                        encoding = null;
                    } else {
                        encoding = encoding.substring( from, to );
                    }
                }
            }
        }
        return encoding;
    }

    /**
     * Builds the Reader over this object, not over in, so its bytes come through the prefix replay
     * first. If CharIO yields no reader for the name, ISO8859_1 is tried instead, and the name
     * stored is the one actually used.
     */
    private void initReader( String encoding ) {
        encoding = unquote( encoding );
        Reader r = CharIO.createInputStreamReader(this, encoding );
        if ( r == null ) {
            encoding = "ISO8859_1";
            r = CharIO.createInputStreamReader(this, encoding );
        }
        // InputStreamReader reports the name the JDK uses for its charset, which can differ in
        // spelling from the requested one; that reported name is what changeEncoding later
        // compares against.
        if ( r instanceof InputStreamReader ) {
            encoding = ((InputStreamReader) r).getEncoding();
        }
        this.encoding = encoding;
        reader = r;
    }

    /**
     * Only records the request; restoreChars applies it after the current top-level tag's
     * callbacks return. It returns false when the name equals the current one exactly, when there
     * is no byte stream, or when the prefix is already gone, since decoding could then not start
     * over.
     */
    boolean changeEncoding( String encoding ) {
        if (encoding.equals( this.encoding ) || in == null || bufPos < 0) {
            return false;
        }
        // A second accepted call before the switch replaces the first; only the latest name is
        // applied.
        pendingEncoding = encoding;
        return true;
    }

    /**
     * Restarts decoding from the first prefix byte under the new charset and throws away
     * everything decoded so far, so the document is scanned again from its start with line and
     * char counts at zero.
     */
    private void resetForEncoding( String encoding ) {
        // The same test as in changeEncoding, made again at the time of the switch; when it fails
        // nothing is reset, and restoreChars still clears the pending name.
        if (in == null || bufPos < 0) {
            return;
        }

        // bufPos 0 replays the prefix from its first byte; the old Reader is dropped together with
        // whatever it had buffered.
        bufPos     = 0;
        initReader( encoding );

        // Emptying the char buffer and going back to state 0 makes the next parseLoop turn rescan
        // from the first decoded char.
        tokStart    = 0;
        bufEnd      = 0;
        state       = 0;
        done        = false;
        charCount   = 0;
        checkCountdown = 0;
        lineCount   = 0;
    }

    /**
     * Replaces the Reader without touching in, the prefix or encoding; if setInput was never
     * called, in stays null and changeEncoding refuses every request.
     */
    void setReader( Reader r ) {
        reader = r;
    }

    // raw content that ends at the next "</"
    void enterStateFive() {
        // Takes effect at the next parseLoop turn. scanTag stores state 0 before it runs the tag
        // callbacks, so a call from one of them overrides that and the element body is scanned as
        // raw content.
        state = 5;
    }

    // raw content that ends at "</xml>"
    void enterStateSix() {
        // For state 6, scanRawContent compares the four chars after '</' with x, m and l in either
        // case and then '>'.
        state = 6;
    }

    // raw content that ends at "</script"
    void enterStateFour() {
        // For state 4 the six chars after '</' must spell script in any case and be followed by
        // '>' or whitespace, so '</scripts>' does not end the body.
        state = 4;
    }

    /**
     * Adds text after the unread chars. Called while a tag's callbacks run, it fills the array
     * scanTag swapped in, and restoreChars later places that text ahead of the rest of the input
     * so it is scanned first.
     */
    void append( StringBuffer value )  {
        int length = value.length();
        if ( length != 0 ) {
            // ensureCapacity may move the unread chars and bufEnd, so getChars writes at the
            // updated bufEnd.
            ensureCapacity(length);
            value.getChars(0, length, chars, bufEnd );
            bufEnd += length;
        }
    }

    /**
     * Same as the StringBuffer overload; an empty string changes nothing.
     */
    void append( String value )  {
        int length = value.length();
        if ( length != 0 ) {
            ensureCapacity(length);
            value.getChars(0, length, chars, bufEnd );
            bufEnd += length;
        }
    }

    /**
     * Makes room for needed more chars after bufEnd, keeping only the unread part from tokStart.
     * If that part plus needed fits, it slides to index 0; otherwise a new array of twice the
     * size, or of the exact need if larger, is made. With 4096 slots, tokStart 4000, bufEnd 4090
     * and 20 needed, the 90 unread chars move to 0 and bufEnd becomes 90.
     */
    private void ensureCapacity( int needed )  {
        int capacity = chars.length;
        if ( bufEnd + needed > capacity ) {
            int oldSize = bufEnd - tokStart;
            needed += oldSize;
            if ( needed <= capacity ) {
                System.arraycopy(chars, tokStart, chars, 0, oldSize );
            } else {
                // When chars has length 0, doubling still gives 0 and the array is sized to
                // exactly the need.
                capacity *= 2;
                if ( needed > capacity ) {
                    capacity = needed;
                }
                char[] newChars = new char[ capacity ];
                System.arraycopy(chars, tokStart, newChars, 0, oldSize );
                chars = newChars;
            }
            // After either branch the consumed chars before the old tokStart are gone.
            tokStart = 0;
            bufEnd   = oldSize;
        }
    }

    /**
     * Puts the saved buffer back, with any text appended meanwhile
     * placed in front of its unread part.
     */
    private void restoreChars( char[] buffer, int start, int end ) {
        // fresh counts appended chars still unread in the temporary array; when none are left, the
        // saved buffer is put back as it was.
        if ( tokStart != bufEnd ) {
            int fresh = bufEnd - tokStart;
            // The appended text fits in the consumed space before start, so it is copied there and
            // start moves back. With start 100, end 150 and 30 fresh chars, they land at 70..99
            // and tokStart becomes 70.
            if ( fresh <= start ) {
                start -= fresh;
                System.arraycopy(chars, tokStart, buffer, start, fresh );
            } else {
                // Otherwise the unread saved part, end - start chars, moves right to make room.
                // With start 10, end 50 and 30 fresh chars, the 40 saved chars move to 30..69, the
                // fresh ones fill 0..29, and tokStart and bufEnd become 0 and 70.
                int added = end - start;
                fresh += added;
                int capacity = buffer.length;
                // arraycopy handles the overlap when source and target ranges lie in the same
                // buffer.
                if ( fresh <= capacity ) {
                    System.arraycopy(buffer, start, buffer, fresh - added, added );
                    System.arraycopy(chars, tokStart, buffer, 0, fresh - added );
                } else {
                    // Too big for the saved buffer: a new one twice as large, or of exact size if
                    // still short, takes both parts in the same order.
                    capacity *= 2;
                    if ( fresh > capacity ) {
                        capacity = fresh;
                    }
                    char[] newChars = new char[ capacity ];
                    System.arraycopy(buffer, start, newChars, fresh - added, added );
                    System.arraycopy(chars, tokStart, newChars, 0, fresh - added );
                    buffer = newChars;
                }
                start = 0;
                end   = fresh;
            }
        }
        // The saved buffer, possibly replaced by a larger one, becomes chars again, so scanning
        // resumes at the appended text and then at the input after the tag.
        chars = buffer;
        tokStart = start;
        bufEnd   = end;

        // Here the tag's callbacks have returned and, at depth 1, no outer parse holds indexes
        // into the buffer that the reset empties.
        if ( depth == 1 && pendingEncoding != null ) {
            resetForEncoding( pendingEncoding );
            pendingEncoding = null;
        }
    }

    /**
     * Makes chars[pos .. pos+len) valid and returns pos, moved if the buffer was shifted. len
     * first becomes the count of missing chars: with tokStart 10, bufEnd 20, pos 19 and len 4, 3
     * are missing, the 10 unread chars slide to 0, pos comes back as 9, and readMore(3) runs.
     */
    private int ensureAvailable( int pos, int len ) throws IOException {
        len += pos - bufEnd;
        if ( len > 0 ) {
            // A nested parse never reads new input; it treats the end of the buffered chars as end
            // of input and leaves the rest to the outer pass. With neither a stream nor a reader
            // there is nothing to read.
            if ( depth > 1 || in == null && reader == null ) {
                throw eofSignal;
            }
            // Consumed chars are discarded before reading, so readMore grows the array only when
            // the unread part plus the new need exceeds it.
            if ( tokStart != 0 ) {
                System.arraycopy(chars, tokStart, chars, 0, bufEnd - tokStart );
                pos   -= tokStart;
                bufEnd -= tokStart;
                tokStart = 0;
            }
            readMore( len );
        }
        return pos;
    }

    /**
     * Reads until at least min more chars are in chars, then reports progress once for everything
     * this call read. Each read asks for all free space, so one call may bring in far more than
     * min.
     */
    private void readMore( int min ) throws IOException {
        int old = charCount;
        int needed = bufEnd + min;
        int capacity = chars.length;
        // Growth doubles the array, or sizes it exactly if doubling is not enough; capacity is
        // then the array length, and since min chars are still missing, each read below asks for a
        // positive length.
        if (needed > capacity) {
            capacity *= 2;
            if (needed > capacity) {
                capacity = needed;
            }
            char[] newChars = new char[capacity];
            System.arraycopy(chars, 0, newChars, 0, bufEnd);
            chars = newChars;
        }

        for ( ; ; ) {
            int len = reader.read(chars, bufEnd, capacity - bufEnd);
            if (len < 0) {
                break;
            }
            bufEnd += len;
            charCount += len;
            min -= len;
            // progress.offset is where this call's chars begin: with bufEnd 100 before the call
            // and 412 chars read, numCharacters is 412 and offset is 100.
            if ( min <= 0 ) {
                progress.numCharacters    = charCount - old;
                progress.offset    = bufEnd - progress.numCharacters;
                progress.characters    = chars;
                progress.encoding    = encoding;
                callback.progress(charCount, progress );
                return;
            }
        }
        // The reader ended before min chars arrived; the chars read so far stay in the buffer, and
        // parseLoop deals with the end of input.
        throw eofSignal;
    }

    /**
     * Full parse of the document: reports its start and, once the input ends, its end.
     */
    final void parse() throws IOException {
        parse(true, true);
    }

    /**
     * Re-entrant: each call raises depth for its duration. Only the outermost call with doStart
     * reports startDocument, and endDocument needs doEnd at depth 1 plus the end of input actually
     * reached, not a stop request.
     */
    void parse(boolean doStart, boolean doEnd) throws IOException {
        try {
            depth += 1;
            if ( depth == 1 && doStart ) {
                callback.startDocument();
            }
            parseLoop(doEnd);
            if ( done && depth == 1 && doEnd ) {
                callback.endDocument();
            }
        } finally {
            // Decremented in finally so depth stays right when a callback or the memory check
            // throws.
            depth -= 1;
        }
    }

    /**
     * Runs the state handlers until the document is done or the callback asks to stop. eofSignal,
     * matched by identity, ends the loop normally. Any other IOException from the reader leaves
     * through sneakyThrow unwrapped; parse declares it.
     */
    private void parseLoop(boolean doEnd) {
        try {
            for ( ; ; ) {
                // Checked before every state step, so a stop request from the callback takes
                // effect between tokens; done then stays false and no endDocument follows.
                if (done || callback.isStopRequested()) {
                    break;
                }
                // Runs every turn but asks MemoryManager only every 201st time; low memory aborts
                // the parse with an ICEException.
                checkMemory();
                // Each handler consumes at most one token, or part of one, and stores the state
                // for the next turn.
                switch (state) {
                case 0:
                    scanText();
                    continue;
                case 1:
                    scanMarkupStart();
                    continue;
                case 2:
                    scanComment();
                    continue;
                case 3:
                    scanCommentTail();
                    continue;
                case 4:
                case 5:
                case 6:
                    scanRawContent();
                    continue;
                default:
                    continue;
                }
            }
        } catch ( IOException x ) {
            if ( x == eofSignal ) {
                // At a nested level, or without doEnd, end of input just returns: tokStart and
                // state stay as they are, so the unfinished token is scanned again when more chars
                // are there.
                if ( depth == 1 && doEnd ) {
                    // At the real end, what is left unread is flushed as text, decoded from its
                    // start since amp is 0; inside a '<!--' comment the rest is dropped. Raw
                    // content left open is flushed as ordinary text, and in state 1 the text
                    // starts just past the '<'.
                    if ( state != 3 ) {
                        emitText(chars, tokStart, bufEnd, 0 );
                    }
                    done = true;
                }
                return;
            }
            // Any other IOException gets a fresh stack trace from this point and is rethrown with
            // its type unchanged.
            x.fillInStackTrace();
            throw sneakyThrow(x);
        }
    }

    /**
     * Limits how often the low-memory query runs: after a check passes, the next 200 calls only
     * count down, so MemoryManager is asked once per 201 loop turns.
     */
    private void checkMemory() {
        if ( checkCountdown > 0 ) {
            --checkCountdown;
            return;
        }
        if ( MemoryManager.getInstance().isLowMemory() ) {
            // The ICEException leaves through sneakyThrow, the same way other exceptions leave
            // parseLoop.
            throw sneakyThrow(new ICEException(ICEException.MOD_BROWSER, ICEException.PHASE_LOAD, ICEException.PROBLEM_MEMORY));
        }
        checkCountdown = 200;
    }

    /**
     * Counts one line for each '\n' and each '\r' not followed by '\n', so CRLF, CR and LF each
     * count once; nested passes count nothing. It returns the index, which moves if peeking past a
     * '\r' at the buffer end shifts the buffer.
     */
    private int countLine( char ch, int __ ) throws IOException {
        if ( depth == 1 ) {
            if ( ch == '\r' ) {
                if ( __ + 1 == bufEnd ) {
                    __ = ensureAvailable(__, 2 );
                }
                // For 'a\r\nb' the '\r' adds nothing here and the following '\n' adds one line.
                if ( chars[__+1] == '\n' ) {
                    return __;
                }
            }
            ++lineCount;
        }
        return __;
    }

    /**
     * Scans text up to a '<' that starts markup; the text before it is reported and state 1 begins
     * just past the '<'.
     */
    private void scanText() throws IOException {
        int amp = -1;
        int __  = tokStart;
        for ( ; ; ) {
            if ( __ == bufEnd ) {
                __ = ensureAvailable(__, 1);
            }
            char ch = chars[ __ ];
            if ( ch == '\r' || ch == '\n' ) {
                __ = countLine(ch, __);
            }
            ++__;
            // The char after '<' is only peeked: __ is not advanced, so the next turn rereads it,
            // and it decides whether this '<' opens markup.
            if ( ch == '<' ) {
                if ( __ == bufEnd ) {
                    __ = ensureAvailable(__, 1);
                }
                ch = chars[ __ ];
                if ( ch == '\r' || ch == '\n' ) {
                    __ = countLine(ch, __);
                }
                // Whitespace, '%', '-' or another '<' after '<' keep it as plain text, so 'a < b'
                // and '<<' stay text; anything else, such as a letter, '/' or '!', ends the run.
                if ( ch != ' ' && ch != '\t' && ch != '\n' &&
                     ch != '\r' && ch != '\f' && ch != '%'  &&
                     ch != '-'  && ch != '<' ) {
                    break;
                }

            } else if ( ch == '&' && amp < 0 ) {
                // amp keeps the offset of the first '&' from tokStart, not an index, because
                // ensureAvailable may shift the buffer during the scan; emitText starts decoding
                // there.
                amp = __ - tokStart - 1;
            }
        }

        // end excludes the '<', which lies at __ - 1: for 'ab<p' with tokStart 0 the text is 'ab'
        // and tokStart becomes 3, at 'p'.
        int start = tokStart;
        int end   = __ - 1;
        tokStart  = __;
        state     = 1;
        emitText(chars, start, end, amp );
    }

    /**
     * Reports chars[start..end) unless it is empty. When amp is not negative, the text holds an
     * '&' at start + amp, and decoding in place from there may shorten it before it is reported.
     */
    private void emitText( char[] chars, int start, int end, int amp ) {
        if ( start != end ) {
            if ( amp >= 0 ) {
                end = decodeEntities(chars, start + amp, end );
            }
            callback.textCharacters(chars, start, end - start );
        }
    }

    /**
     * Scans raw content up to its end tag, skipping comments inside it.
     */
    private void scanRawContent() throws IOException {
        // sub tracks the scan relative to a possible end tag or '<!--' comment: 0 plain, 1 after
        // '<', 2 after '<!', 3 after '<!-', 4 inside the comment, 5 after one '-', 6 after '--'.
        int  sub = 0;
        char ch;
        // sub is local and tokStart does not move until the end tag is found, so after a nested
        // pass hits end of input the next turn rescans the whole body from tokStart.
        int  __ = tokStart;
        for ( ; ; ) {
            if ( __ == bufEnd ) {
                __ = ensureAvailable(__, 1);
            }
            ch = chars[ __ ];
            if ( ch == '\r' || ch == '\n' ) {
                __ = countLine(ch, __);
            }
            ++__;
            switch (sub) {
            case 0:
                if ( ch == '<' ) {
                    sub = 1;
                }
                continue;
            case 1:
                if ( ch == '/' ) {
                    // When the chars after '</' do not match, break leaves the switch with sub
                    // still 1, so the next turn treats the char after '/' as if it followed '<';
                    // in state 5 any '</' ends the body.
                    if ( state == 6 ) {
                        __ = ensureAvailable(__, 4);
                        if ((ch = chars[__]) != 'x' && ch != 'X' ||
                            (ch = chars[__ + 1]) != 'm' && ch != 'M' ||
                            (ch = chars[__ + 2]) != 'l' && ch != 'L' ||
                            (ch = chars[__ + 3]) != '>' ) {
                            break;
                        }
                    } else if ( state == 4 ) {
                        __ = ensureAvailable(__, 7);
                        if ((ch = chars[__]) != 's' && ch != 'S' ||
                            (ch = chars[__ + 1]) != 'c' && ch != 'C' ||
                            (ch = chars[__ + 2]) != 'r' && ch != 'R' ||
                            (ch = chars[__ + 3]) != 'i' && ch != 'I' ||
                            (ch = chars[__ + 4]) != 'p' && ch != 'P' ||
                            (ch = chars[__ + 5]) != 't' && ch != 'T' ||
                            (ch = chars[__ + 6]) != '>' &&
                            ch != ' ' && ch != '\t' && ch != '\n' &&
                            ch != '\r' && ch != '\f' ) {
                            break;
                        }
                    }
                    // __ is just past '/', so stepping back 2 puts it on '<'. The body ends before
                    // '<', and tokStart stays on '<' so scanText reports the end tag as a tag. For
                    // 'x</script>' with tokStart 0, cdataBody gets length 1.
                    __ -= 2;
                    int start  = tokStart;
                    int length = __ - tokStart;
                    state      = 0;
                    tokStart   = __;
                    callback.cdataBody(chars, start, length );
                    return;
                }
                // A char other than '/' or '!' is stepped back over so sub 0 sees it again; a
                // second '<', as in '<</script>', then starts a new match.
                if ( ch != '!' ) {
                    --__;
                    sub = 0;
                } else {
                    sub = 2;
                }
                continue;

            // Only '<!--' opens a comment; after '<!' or '<!-' any other char is stepped back over
            // and rescanned in sub 0.
            case 2:
                if ( ch == '-' ) {
                    sub = 3;
                } else {
                    --__;
                    sub = 0;
                }
                continue;
            case 3:
                if ( ch == '-' ) {
                    sub = 4;
                } else {
                    --__;
                    sub = 0;
                }
                continue;
            // Inside the comment '<' is ignored, so '</script>' within '<!-- ... -->' does not end
            // the body.
            case 4:
                if ( ch == '-' ) {
                    sub = 5;
                }
                continue;
            case 5:
                if ( ch == '-' ) {
                    sub = 6;
                } else {
                    sub = 4;
                }
                continue;
            // After '--', only '>' closes the comment; more '-' keep sub 6, so '--->' also closes
            // it, and any other char returns to the comment body.
            case 6:
                if ( ch == '>' ) {
                    sub = 0;
                } else if (ch != '-') {
                    sub = 4;
                }
            }
        }
    }

    /**
     * Runs with tokStart just past '<'. '<!' goes to state 2; anything else goes to scanTag as a
     * start or end tag.
     */
    private void scanMarkupStart() throws IOException {
        int __ = tokStart;
        if ( __ == bufEnd ) {
            // ensureAvailable shifts the unread chars so that __, the old tokStart, comes back as
            // 0; assigning tokStart keeps both in step.
            tokStart = __ = ensureAvailable(__, 1);
        }
        if ( chars[__] == '!' ) {
            tokStart = __ + 1;
            state  = 2;
            return;
        }
        scanTag();
    }


    /**
     * Runs with tokStart just past '<!'. '--' opens a comment scanned in state 3; anything else,
     * such as a DOCTYPE declaration, is skipped up to its closing '>' and nothing is reported for
     * it.
     */
    private void scanComment() throws IOException {
        // Two chars are needed to test for '--'; the returned index is used instead of tokStart
        // because the buffer may have been shifted.
        int  __ = ensureAvailable(tokStart, 2);
        char ch = chars[__];
        if ( ch == '-' && chars[__ + 1] == '-' ) {
            tokStart = __ + 2;
            state  = 3;
            commentState = 0;
            return;
        }
        // The declaration ends at the index just past its '>', and text scanning goes on from
        // there.
        tokStart = findCommentEnd(__);
        state  = 0;
    }

    /**
     * scan the end of a comment or DTD declaration
     */
    private int findCommentEnd( int pos ) throws IOException {
        int  __, sub;
        char ch;
        // sub tracks dashes: 0 plain, 1 after '-', 2 after '--', 3 inside a '--' section, 4 after
        // '-' in it, 5 after the closing '--'. '>' ends the declaration in sub 0, 1, 2 and 5 but
        // not inside a section, so in '<!x -- a > b -- >' the first '>' is skipped.
        __  = pos;
        sub = 0;
        for ( ; ; ) {
            // Unlike scanCommentTail, tokStart is not moved here, so the whole declaration stays
            // buffered until its end.
            if ( __ == bufEnd ) {
                __ = ensureAvailable(__, 1);
            }
            ch = chars[ __ ];
            if ( ch == '\r' || ch == '\n' ) {
                __ = countLine(ch, __);
            }
            ++__;
            switch (sub) {
            case 0:
                if ( ch == '>' ) {
                    return __;
                }
                if ( ch == '-' ) {
                    sub = 1;
                }
                continue;
            case 1:
                if ( ch == '>' ) {
                    return __;
                }
                if ( ch == '-' ) {
                    sub = 2;
                } else {
                    sub = 0;
                }
                continue;
            case 2:
                if ( ch == '>' ) {
                    return __;
                }
                if ( ch != '-' ) {
                    sub = 3;
                }
                continue;
            case 3:
                if ( ch == '-' ) {
                    sub = 4;
                }
                continue;
            case 4:
                if ( ch == '-' ) {
                    sub = 5;
                } else {
                    sub = 3;
                }
                continue;
            case 5:
                if ( ch == '>' ) {
                    return __;
                }
                if ( ch != '-' ) {
                    sub = 0;
                }
            }
        }
    }

    /**
     * Skips to the end of a comment that started with "<!--".
     */
    private void scanCommentTail() throws IOException {
        char ch;
        // commentState is kept from any earlier scan of the same comment that ended at a refill,
        // so that scan's progress is not lost.
        int  __   = tokStart;
        for ( ; ; ) {
            if ( __ == bufEnd ) {
                // tokStart follows the scan before each refill, so comment text already seen is
                // dropped and a long comment does not make the buffer grow.
                tokStart = __;
                __ = ensureAvailable(__, 1);
            }
            ch = chars[ __ ];
            if ( ch == '\r' || ch == '\n' ) {
                __ = countLine(ch, __);
            }
            ++__;
            // commentState: 0 just after '<!--', 1 in the body, 2 after one '-', 3 after '--'. '>'
            // closes in state 0, so '<!-->' and '<!--->' are empty comments, and in state 3, so
            // '-->' and '--->' close.
            switch (commentState) {
            case 0:
                if ( ch == '>' ) {
                    break;
                }
                if ( ch != '-' ) {
                    commentState = 1;
                }
                continue;
            case 1:
                if ( ch == '-' ) {
                    commentState = 2;
                }
                continue;
            case 2:
                if ( ch == '-' ) {
                    commentState = 3;
                } else {
                    commentState = 1;
                }
                continue;
            case 3:
                if ( ch == '>' ) {
                    break;
                }
                if ( ch != '-' ) {
                    commentState = 1;
                }
                continue;
            default:
                continue;
            }
            // Reached only through a break inside the switch, that is when '>' closed the comment;
            // every other path continues the loop.
            break;
        }
        // The comment is dropped without any callback; text scanning resumes after its '>'.
        tokStart = __;
        state    = 0;
    }

    /**
     * Runs with tokStart just past the '<' of a tag. It finds the tag's closing '>' outside
     * quotes, moves tokStart past it, and then reports an end tag or, through emitStartTag, a
     * start tag with its attributes.
     */
    private void scanTag() throws IOException {
        int pos = tokStart;
        char ch, quote = 0;
        for ( ; ; ) {
            if ( pos == bufEnd ) {
                pos = ensureAvailable(pos, 1);
            }
            ch = chars[ pos ];
            if ( ch == '\r' || ch == '\n' ) {
                pos = countLine(ch, pos);
            }
            // A quote opens a quoted run only right after whitespace or '=', so in title=don't the
            // apostrophe is ordinary and the next '>' still ends the tag; the same quote char
            // closes the run, and '>' inside it is skipped.
            if ( ch == '\'' || ch == '"' ) {
                if ( quote == ch ) {
                    quote = 0;
                } else if (quote == 0) {
                    char prev = chars[pos - 1];
                    if ( prev == ' ' || prev == '\t' || prev == '\n' ||
                         prev == '\r' || prev == '\f' || prev == '=' ) {
                        quote = ch;
                    }
                }
            } else if ( ch == '>' && quote == 0 ) {
                break;
            }
            ++pos;
        }

        // pos moves past '>'; thenPos is the first char of the tag text, which is '/' for an end
        // tag.
        ++pos;
        int thenPos = tokStart;
        tokStart  = pos;
        // state 0 is stored before the callbacks, so a callback can replace it through
        // enterStateFour, enterStateFive or enterStateSix.
        state     = 0;

        // the callbacks may append text; restoreChars merges it back
        char[] chars    = this.chars;
        // The tag text stays in the saved array during the callbacks. bufStart and bufEnd mark its
        // unread rest after the tag and go to restoreChars in finally, which runs even when a
        // callback throws.
        int    bufStart = tokStart;
        int    bufEnd   = this.bufEnd;
        // The swapped-in array takes text added by callbacks through append, and any nested parse
        // of it, away from the saved array whose ranges the callbacks were handed.
        this.chars = Defs.EMPTY_CHAR_ARRAY;
        tokStart   = 0;
        this.bufEnd  = 0;
        try {
            // An end tag's name runs from after '/' to the first whitespace, and anything after it
            // is ignored. colon is 1 plus the index of the last ':' in the name, or 0, so '</x:y>'
            // gives colon 2.
            if (chars[thenPos] == '/') {
                ++thenPos;
                int colon = 0;
                int i = thenPos;
                while ( i < pos ) {
                    ch = chars[i++];
                    if (ch == ':') {
                        colon = i - thenPos;
                    }
                    if (ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r' || ch == '\f') {
                        break;
                    }
                }
                // i stops one past the whitespace or past '>', hence the minus 1: for '</a>'
                // thenPos is at 'a' and i is 2 beyond it, so the length is 1.
                callback.endElement(this, chars, thenPos, i - thenPos - 1, colon );
                return;
            }
            // The length pos - thenPos - 1 leaves out '>', so for '<br/>' the text passed is
            // 'br/'.
            emitStartTag( chars, thenPos, pos - thenPos - 1);
        } finally {
            restoreChars(chars, bufStart, bufEnd );
        }
    }

    private void emitStartTag( char[] chars, int start, int length ) {
        int     nameColon = 0;
        boolean empty     = false;
        char    ch        = chars[start + length - 1];

        // '<br/>' arrives as 'br/' of length 3, becomes length 2 and is marked empty.
        if ( ch == '/' ) {
            empty = true;
            // a, base, option and form tags with attributes keep a trailing
            // '/' as part of the tag instead of marking them empty
            ch = chars[start];
            char ch1 = chars[start + 1];
            if ( (ch == 'a' || ch == 'A') && ch1 == ' ' ||
                 (ch == 'b' || ch == 'B') && (ch1 == 'a' || ch1 == 'A') &&
                 chars[start + 4] == ' ' ||
                 (ch == 'o' || ch == 'O') && (ch1 == 'p' || ch1 == 'P') &&
                 chars[start + 6] == ' ' ||
                 (ch == 'f' || ch == 'F') && (ch1 == 'o' || ch1 == 'O') &&
                 chars[start + 4] == ' ' ) {

                empty = false;
                // This increment cancels the decrement below, so the '/' stays in the text the
                // attribute loop reads; an unquoted last value such as 'x/' keeps it.
                ++length;
            }
            --length;
        } else if ( ch == '?' ) {
            // A trailing '?', as in '<?xml version="1.0"?>', is left out of the text but does not
            // mark the tag empty.
            --length;
        }

        // The element name runs to the first whitespace; nameColon is 1 plus the index of its last
        // ':', or 0 when it has none.
        int i   = start;
        int end = start + length;
        for ( ; i < end; i++ ) {
            ch = chars[i];
            if (ch == ' ' || ch == '\t' || ch == '\n' ||
                ch == '\r' || ch == '\f') {
                break;
            }
            if (ch == ':') {
                nameColon = i - start + 1;
            }
        }
        int name       = start;
        int nameLength = i - start;

        // Each turn reads one attribute: whitespace, a name up to whitespace or '=', then an
        // optional '=' and value. Every path through the body moves i forward or ends the loop at
        // end.
        while (i < end) {
            for ( ; i < end; i++ ) {
                ch = chars[i];
                if (ch != ' ' && ch != '\t' && ch != '\n' &&
                    ch != '\r' && ch != '\f') {
                    break;
                }
            }
            int attrStart = i;
            int attrColon = 0;
            for ( ; i < end; i++ ) {
                ch = chars[i];
                if (ch == ' ' || ch == '\t' || ch == '\n' ||
                    ch == '\r' || ch == '\f' || ch == '=') {
                    break;
                }
                if (ch == ':') {
                    attrColon = i - attrStart + 1;
                }
            }
            int attrLength = i - attrStart;
            boolean hasValue = false;
            // Whitespace and any number of '=' between name and value are skipped, and one '=' is
            // enough for hasValue. ch is left on the first value char when there is one.
            for ( ; i < end; i++ ) {
                ch = chars[i];
                if (ch == '=') {
                    hasValue = true;
                } else if (ch != ' ' && ch != '\t' && ch != '\n' &&
                    ch != '\r' && ch != '\f') {
                    break;
                }
            }

            // A bare attribute gets its own name as value, so 'checked' reports value 'checked'. A
            // zero-length name, as from whitespace before the end, is not reported.
            if ( !hasValue ) {
                if ( attrLength > 0 ) {
                    callback.elementAttribute(chars, attrStart, attrLength, attrColon, attrStart, attrLength );
                }
                continue;
            }

            // valueStart is the first value char, or the opening quote; for a quoted value i ends
            // past the closing quote.
            int  valueStart = i;
            // non-zero when the value needs decoding, then the number of chars removed
            int  removed    = 0;
            char quote      = 0;
            if ( ch == '\'' || ch == '"' ) {
                quote = ch;
            }
            // An unquoted value runs to whitespace or the end of the tag text and needs decoding
            // only if it holds '&'.
            if ( quote == 0 ) {
                for ( ; i < end; i++ ) {
                    ch = chars[i];
                    if (ch == ' ' || ch == '\t' || ch == '\n' ||
                        ch == '\r' || ch == '\f') {
                        break;
                    }
                    if (ch == '&') {
                        removed = 1;
                    }
                }
            } else {
                // A quoted value also needs decoding for CR, LF or tab, which decodeAttribute
                // removes or turns into spaces.
                ++i;
                for ( ; i < end; i++ ) {
                    ch = chars[i];
                    if ( ch == quote ) {
                        ++i;
                        break;
                    }
                    if ( ch == '&' || ch == '\n' || ch == '\r' || ch == '\t' ) {
                        removed = 1;
                    }
                }
            }

            // result becomes the item argument: for a name of 3 or more chars starting with 'on'
            // in any case, such as onclick, decodeAttribute keeps CR, LF and tab and only decodes
            // entities.
            boolean result = false;
            if ( removed > 0 && attrLength > 2 &&
                 ( chars[attrStart    ] == 'o' || chars[attrStart    ] == 'O' ) &&
                 ( chars[attrStart + 1] == 'n' || chars[attrStart + 1] == 'N' )) {
                result = true;
            }
            // For quoted values valueLength counts both quotes, so x="ab" gives 4 and the reported
            // value is 2 chars from valueStart + 1. Values shorter than 2 are not reported.
            int valueLength = i - valueStart;
            if (quote != 0) {
                if ( valueLength >= 2 ) {
                    if ( removed > 0 ) {
                        // removed changes from a flag to the count of chars the value shrank by,
                        // which is taken off the reported length.
                        removed = decodeAttribute(chars, valueStart + 1, valueLength - 2, result);
                    }
                    callback.elementAttribute(chars, attrStart, attrLength, attrColon, valueStart + 1, valueLength - 2 - removed);
                }
                continue;
            }
            if ( removed > 0 ) {
                removed = decodeAttribute(chars, valueStart, valueLength, result);
            }
            // With hasValue but nothing after '=', the unquoted loop ran zero times and an empty
            // value is reported.
            callback.elementAttribute(chars, attrStart, attrLength, attrColon, valueStart, valueLength - removed);
        }
        // startElement comes after all elementAttribute calls for the tag, with the name range and
        // the empty flag found above.
        callback.startElement(this, chars, name, nameLength, nameColon, empty);
    }

    /**
     * Decodes a value in place and returns how many chars shorter it became. Unless item is true,
     * CR and LF are removed and a tab becomes a space. After an '&', each following ';' and then
     * the end of the value are tried in turn as the end of the name. The first one that gives a
     * known entity wins; if none does, the '&' is kept. An entity without ';' therefore decodes
     * only at the end of the value. For 'a&lt;b' the name 'lt' ends at the ';', the 4 chars '&lt;'
     * become '<', and 3 is returned.
     */
    private int decodeAttribute(char[] chars, int pos, int count, boolean item ) {
        char c;
        // Reads come from the copy while output is written into chars from pos, so output never
        // overwrites input not yet read.
        char[] original = new char[count];
        System.arraycopy(chars, pos, original, 0, count );
        char[] buffer = original;

        // length counts removed chars: one per CR or LF dropped, and per decoded entity the name
        // length plus 1 when a ';' ends it.
        int length = 0;
        for (int a = 0; a < count; a++) {
            c = buffer[a];
            if (!item) {
                if (c == '\r' || c == '\n') {
                    ++length;
                    continue;
                }
                if (c == '\t') {
                    chars[pos++] = ' ';
                    continue;
                }
            }
            // The search tries b at each ';' after a and finally at count. For '&foo;&lt;' the
            // names 'foo', 'foo;&lt' and 'foo;&lt;' all fail, so '&' is written as is and the loop
            // goes on at 'f', later decoding '&lt;'.
            if (c == '&') {
                int b;
                for (b = a + 1; b <= count; b++) {
                    if (b == count || buffer[b] == ';') {
                        int nameLength = b - a - 1;
                        int val = lookupEntityOrNumber(buffer, a + 1, nameLength);
                        if (val >= 0) {
                            // a moves to the ';' or to count, and the for loop's a++ steps past
                            // it.
                            a = b;
                            chars[pos++] = (char) val;
                            length += nameLength;
                            if (b < count) {
                                ++length;
                            }
                            break;
                        }
                    }
                }
                // b passes count only when no candidate end gave a known entity.
                if (b > count) {
                    chars[pos++] = c;
                }
            } else {
                chars[pos++] = c;
            }
        }

        return length;
    }

    /**
     * Chars that end an entity name in text when no ';' comes first; 12 and 38 are the char codes
     * of form feed and '&'.
     */
    private boolean isDelimiter( int c ) {
        switch (c) {
        case ' ':
        case '\t':
        case '\n':
        case '\r':
        case 12:
        case '<':
        case 38:
        case '"':
        case '\'':
            return true;
        }
        return false;
    }

    /**
     * Decodes entities in chars[pos..end) in place and returns the new end. A name ends at a ';',
     * which is dropped, at a delimiter, which is kept, or at end. The first loop only looks for
     * the first entity that decodes; if none does, the text is untouched and end comes back
     * unchanged. For 'a&lt b' the result is 'a< b' and end moves back by 2.
     */
    private int decodeEntities( char[] chars, int pos, int end ) {
        // val and i stay -1 until the first entity decodes; i then becomes the write index,
        // starting at that '&'.
        int val = -1;
        int i   = -1;
        while ( pos != end ) {
            char c = chars[pos++];
            if (c == '&') {
                int to   = end;
                int next;
                // The name ends at the first ';' or delimiter after '&', or runs to end if there
                // is neither. next is where reading resumes: past the ';', at the delimiter, or at
                // end.
                for ( next = pos; next != end; next++ ) {
                    c = chars[ next ];
                    if ( c == ';' ) {
                        to = next++;
                        break;
                    }
                    if ( isDelimiter(c) ) {
                        to = next;
                        break;
                    }
                }
                // When the lookup fails, the outer loop goes on from the char after '&', so a
                // later '&' in the text is still tried.
                val = lookupEntityOrNumber( chars, pos, to - pos );
                if (val >= 0) {
                    i   = pos - 1;
                    pos = next;
                    break;
                }
            }
        }
        // Second phase: from the first decoded entity on, every char is copied down to i, decoding
        // further entities on the way; nothing before it is moved.
        if ( val >= 0 ) {
            chars[i] = (char) val;
            ++i;
            while ( pos != end ) {
                int c = chars[pos++];
                if (c == '&') {
                    int to   = end;
                    int next;
                    for ( next = pos; next != end; next++ ) {
                        char c1 = chars[ next ];
                        if ( c1 == ';' ) {
                            to = next++;
                            break;
                        }
                        if ( isDelimiter(c1) ) {
                            to = next;
                            break;
                        }
                    }
                    c = lookupEntityOrNumber( chars, pos, to - pos );
                    // An unknown name leaves '&' in the output and pos just after it, so the name
                    // chars are copied as they are.
                    if ( c < 0 ) {
                        c = '&';
                    } else {
                        pos = next;
                    }
                }
                chars[i] = (char) c;
                ++i;
            }
            // i is one past the last char written and becomes the new end. For '&foo;&amp;x' the
            // first entity that decodes is '&amp;', and the text becomes '&foo;&x'.
            end = i;
        }
        return end;
    }

    /**
     * Returns the char for an entity name, or for '#' followed by a decimal number, and -1
     * otherwise. A name needs at least 2 chars and a number at least one digit. Integer.parseInt
     * also accepts a sign, and the cast to char keeps the low 16 bits. So '&#65601;' gives 65, and
     * any number that parses, even a negative one, gives a value from 0 to 65535, never -1. Hex
     * forms and numbers too large for int fail and give -1.
     */
    private int lookupEntityOrNumber( char[] chars, int start, int length ) {
        int val = -1;
        if ( length > 1 ) {
            if ( chars[start] == '#' ) {
                String str = new String(chars, start + 1, length - 1);
                try {
                    val = (char) Integer.parseInt( str );
                } catch ( Exception x ) {
                }
            } else {
                val = lookupNamedEntity(chars, start, length);
            }
            // A result equal to one of these listed values is replaced, whether it came from a
            // number or a name, so '&#9;' yields 32 and '&#128;' yields 8364; values not listed,
            // and -1, pass through.
            switch (val) {
            case 9:
                val = 32;
                break;
            case 155:
                val = 62;
                break;
            case 149:
                val = 42;
                break;
            case 146:
                val = 39;
                break;
            case 151:
                val = 45;
                break;
            case 147:
                val = 34;
                break;
            case 132:
                val = 8222;
                break;
            case 128:
                val = 8364;
                break;
            case 137:
                val = 8240;
                break;
            case 134:
                val = 8224;
                break;
            case 135:
                val = 8225;
                break;
            case 153:
                val = 8482;
                break;
            case 152:
                val = 126;
                break;
            case 133:
                val = 8230;
                break;
            case 150:
                val = 45;
                break;
            case 130:
                val = 44;
                break;
            case 139:
                val = 60;
                break;
            case 148:
                val = 34;
                break;
            case 136:
                val = 94;
                break;
            case 145:
                val = 39;
            }
        }
        return val;
    }

    /**
     * Case-sensitive lookup dispatched first on the name length, then on its first char, returning
     * the code point or -1. Only lengths 2 to 8 are handled; any other length returns -1 without
     * reading chars.
     */
    private static int lookupNamedEntity( char[] chars, int start, int length ) {
        char ch1, ch2, ch3, ch4, ch5, ch6, ch7;
        switch (length) {
        // Each length case reads exactly that many chars from start, so it never looks past the
        // name.
        case 2:
            ch1 = chars[start + 1];
            switch (chars[start]) {
            case 'M':
                if (ch1 == 'u') {
                    return 0x39c;
                }
                break;
            case 'N':
                if (ch1 == 'u') {
                    return 0x39d;
                }
                break;
            case 'P':
                if (ch1 == 'i') {
                    return 0x3a0;
                }
                break;
            case 'X':
                if (ch1 == 'i') {
                    return 0x39e;
                }
                break;
            case 'g':
                if (ch1 == 'e') {
                    return 0x2265;
                } else if (ch1 == 't') {
                    return 0x3e;
                }
                break;
            case 'l':
                if (ch1 == 'e') {
                    return 0x2264;
                } else if (ch1 == 't') {
                    return 0x3c;
                }
                break;
            case 'm':
                if (ch1 == 'u') {
                    return 0x3bc;
                }
                break;
            case 'n':
                if (ch1 == 'e') {
                    return 0x2260;
                } else if (ch1 == 'i') {
                    return 0x220b;
                } else if (ch1 == 'u') {
                    return 0x3bd;
                }
                break;
            case 'o':
                if (ch1 == 'r') {
                    return 0x2228;
                }
                break;
            case 'p':
                if (ch1 == 'i') {
                    return 0x3c0;
                }
                break;
            case 'x':
                if (ch1 == 'i') {
                    return 0x3be;
                }
                break;
            }
            break;

        // Three-char names; amp, and and ang share 'a' and are told apart by ch2 first.
        case 3:
            ch1 = chars[start + 1];
            ch2 = chars[start + 2];
            switch (chars[start]) {
            case 'a':
                if (ch2 == 'p') {
                    if (ch1 == 'm') {
                        return 0x26;
                    }
                } else if (ch2 == 'd') {
                    if (ch1 == 'n') {
                        return 0x2227;
                    }
                } else if (ch2 == 'g') {
                    if (ch1 == 'n') {
                        return 0x2220;
                    }
                }
                break;
            case 'C':
                // The XOR-OR test is zero only if every char equals its letter, since equal chars
                // XOR to 0 and any differing bit survives the OR; for 'Chi' both terms are 0.
                if ((ch1 ^ 'h' | ch2 ^ 'i')  == 0) {
                    return 0x3a7;
                }
                break;
            case 'E':
                // Names differ by case: 'ETH' and 'Eta' share the first char and are told apart by
                // ch1.
                if (ch1 == 'T') {
                    if (ch2 == 'H') {
                        return 208;
                    }
                } else if (ch1 == 't') {
                    if (ch2 == 'a') {
                        return 0x397;
                    }
                }
                break;
            case 'P':
                if (ch2 == 'i') {
                    if (ch1 == 'h') {
                        return 0x3a6;
                    } else if (ch1 == 's') {
                        return 0x3a8;
                    }
                }
                break;

            case 'R':
                if ((ch1 ^ 'h' | ch2 ^ 'o')  == 0) {
                    return 0x3a1;
                }
                break;
            case 'T':
                if ((ch1 ^ 'a' | ch2 ^ 'u')  == 0) {
                    return 0x3a4;
                }
                break;

            case 'c':
                if (ch1 == 'a') {
                    if (ch2 == 'p') {
                        return 0x2229;
                    }
                } else if (ch1 == 'h') {
                    if (ch2 == 'i') {
                        return 0x3c7;
                    }
                } else if (ch1 == 'u') {
                    if (ch2 == 'p') {
                        return 0x222a;
                    }
                }
                break;
            case 'd':
                if ((ch1 ^ 'e' | ch2 ^ 'g')  == 0) {
                    return 0xb0;
                }
                break;
            case 'e':
                if (ch1 == 't') {
                    if (ch2 == 'a') {
                        return 951;
                    } else if (ch2 == 'h') {
                        return 240;
                    }
                }
                break;
            case 'i':
                if ((ch1 ^ 'n' | ch2 ^ 't')  == 0) {
                    return 0x222b;
                }
                break;
            case 'l':
                if (ch1 == 'o') {
                    if (ch2 == 'z') {
                        return 0x25ca;
                    }
                } else if (ch1 == 'r') {
                    if (ch2 == 'm') {
                        return 0x200e;
                    }
                }
                break;
            case 'n':
                if ((ch1 ^ 'o' | ch2 ^ 't')  == 0) {
                    return 0xac;
                }
                break;
            case 'p':
                if (ch1 == 'h') {
                    if (ch2 == 'i') {
                        return 0x3c6;
                    }
                } else if (ch1 == 'i') {
                    if (ch2 == 'v') {
                        return 0x3d6;
                    }
                } else if (ch1 == 's' && ch2 == 'i') {
                    return 0x3c8;
                }
                break;
            case 'r':
                if (ch1 == 'e') {
                    if (ch2 == 'g') {
                        return 0xae;
                    }
                } else if (ch1 == 'h') {
                    if (ch2 == 'o') {
                        return 0x3c1;
                    }
                } else if (ch1 == 'l') {
                    if (ch2 == 'm') {
                        return 0x200f;
                    }
                }
                break;
            case 's':
                if (ch1 == 'h') {
                    if (ch2 == 'y') {
                        return 0xad;
                    }
                } else if (ch1 == 'i') {
                    if (ch2 == 'm') {
                        return 0x223c;
                    }
                } else if (ch1 == 'u') {
                    if (ch2 == 'b') {
                        return 0x2282;
                    } else if (ch2 == 'm') {
                        return 0x2211;
                    } else if (ch2 == 'p') {
                        return 0x2283;
                    }
                }
                break;
            case 't':
                if ((ch1 ^ 'a' | ch2 ^ 'u')  == 0) {
                    return 0x3c4;
                }
                break;
            case 'u':
                if ((ch1 ^ 'm' | ch2 ^ 'l')  == 0) {
                    return 0xa8;
                }
                break;
            case 'y':
                if ((ch1 ^ 'e' | ch2 ^ 'n')  == 0) {
                    return 0xa5;
                }
                break;
            case 'z':
                if ((ch1 ^ 'w' | ch2 ^ 'j')  == 0) {
                    return 0x200d;
                }
                break;
            }
            break;

        // Four-char names; some branches test later chars first, but every return still needs all
        // chars to match.
        case 4:
            ch1 = chars[start + 1];
            ch2 = chars[start + 2];
            ch3 = chars[start + 3];
            switch (chars[start]) {
            case 'A':
                if ((ch1 ^ 'u' | ch2 ^ 'm' | ch3 ^ 'l') == 0) {
                    return 196;
                }
                break;
            case 'B':
                if ((ch1 ^ 'e' | ch2 ^ 't' | ch3 ^ 'a') == 0) {
                    return 0x392;
                }
                break;
            case 'E':
                if ((ch1 ^ 'u' | ch2 ^ 'm' | ch3 ^ 'l') == 0) {
                    return 203;
                }
                break;
            case 'I':
                if (ch1 == 'o') {
                    if ((ch2 ^ 't' | ch3 ^ 'a') == 0) {
                        return 0x399;
                    }
                } else if (ch1 == 'u') {
                    if ((ch2 ^ 'm' | ch3 ^ 'l') == 0) {
                        return 207;
                    }
                }
                break;
            case 'O':
                if ((ch1 ^ 'u' | ch2 ^ 'm' | ch3 ^ 'l')  == 0) {
                    return 214;
                }
                break;
            case 'U':
                if ((ch1 ^ 'u' | ch2 ^ 'm' | ch3 ^ 'l')  == 0) {
                    return 220;
                }
                break;
            case 'Y':
                if ((ch1 ^ 'u' | ch2 ^ 'm' | ch3 ^ 'l')  == 0) {
                    return 376;
                }
                break;
            case 'Z':
                if ((ch1 ^ 'e' | ch2 ^ 't' | ch3 ^ 'a')  == 0) {
                    return 0x396;
                }
                break;
            case 'a':
                if ((ch1 ^ 'u' | ch2 ^ 'm' | ch3 ^ 'l') == 0) {
                    return 228;
                }
                break;
            case 'b':
                if (ch1 == 'e') {
                    if ((ch2 ^ 't' | ch3 ^ 'a') == 0) {
                        return 0x3b2;
                    }
                } else if (ch1 == 'u') {
                    if ((ch2 ^ 'l' | ch3 ^ 'l')  == 0) {
                        return 0x2022;
                    }
                }
                break;
            case 'c':
                // Within 'c', the last char ch3 separates circ, cong, cent and copy before the
                // middle chars are compared.
                switch (ch3) {
                case 'c':
                    if ((ch1 ^ 'i' | ch2 ^ 'r') == 0) {
                        return 0x2c6;
                    }
                    break;
                case 'g':
                    if ((ch1 ^ 'o' | ch2 ^ 'n')  == 0) {
                        return 0x2245;
                    }
                    break;
                case 't':
                    if ((ch1 ^ 'e' | ch2 ^ 'n') == 0) {
                        return 0xa2;
                    }
                    break;
                case 'y':
                    if ((ch1 ^ 'o' | ch2 ^ 'p') == 0) {
                        return 0xa9;
                    }
                    break;
                }
                break;
            case 'd':
                // darr and dArr differ only in ch1, the case of the 'a'.
                if ((ch2 ^ 'r' | ch3 ^ 'r') == 0) {
                    if (ch1 == 'A') {
                        return 0x21d3;
                    } else if (ch1 == 'a') {
                        return 0x2193;
                    }
                }
                break;
            case 'e':
                if (ch1 == 'u') {
                    if ((ch2 ^ 'm' | ch3 ^ 'l')  == 0) {
                        return 235;
                    } else if (ch2 == 'r') {
                        if (ch3 == 'o') {
                            return 0x20ac;
                        }
                    }
                } else if (ch1 == 'm') {
                    if ((ch2 ^ 's' | ch3 ^ 'p')  == 0) {
                        return 0x2003;
                    }
                } else if (ch1 == 'n') {
                    if ((ch2 ^ 's' | ch3 ^ 'p')  == 0) {
                        return 0x2002;
                    }
                }
                break;
            case 'f':
                if ((ch1 ^ 'n' | ch2 ^ 'o' | ch3 ^ 'f')  == 0) {
                    return 0x192;
                }
                break;
            case 'h':
                if ((ch2 ^ 'r' | ch3 ^ 'r') == 0) {
                    if (ch1 == 'A') {
                        return 0x21d4;
                    } else if (ch1 == 'a') {
                        return 0x2194;
                    }
                }
                break;

            case 'i':
                if (ch1 == 'o') {
                    if ((ch2 ^ 't' | ch3 ^ 'a')  == 0) {
                        return 0x3b9;
                    }
                } else if (ch1 == 's') {
                    if ((ch2 ^ 'i' | ch3 ^ 'n') == 0) {
                        return 0x2208;
                    }
                } else if (ch1 == 'u') {
                    if ((ch2 ^ 'm' | ch3 ^ 'l') == 0) {
                        return 239;
                    }
                }
                break;

            case 'l':
                if (ch3 == 'r') {
                    if (ch2 == 'r') {
                        if (ch1 == 'A') {
                            return 0x21d0;
                        } else if (ch1 == 'a') {
                            return 0x2190;
                        }
                    }
                } else if (ch3 == 'g') {
                    if ((ch1 ^ 'a' | ch2 ^ 'n')  == 0) {
                        return 0x2329;
                    }
                }
                break;

            case 'm':
                if ((ch1 ^ 'a' | ch2 ^ 'c' | ch3 ^ 'r') == 0) {
                    return 0xaf;
                }
                break;
            case 'n':
                if (ch1 == 'b') {
                    if ((ch2 ^ 's' | ch3 ^ 'p')  == 0) {
                        return 0xa0;
                    }
                } else if (ch1 == 's') {
                    if ((ch2 ^ 'u' | ch3 ^ 'b') == 0) {
                        return 0x2284;
                    }
                }
                break;
            case 'o':
                if (ch3 == 'f') {
                    if ((ch1 ^ 'r' | ch2 ^ 'd') == 0) {
                        return 0xaa;
                    }
                } else if (ch3 == 'l') {
                    if ((ch1 ^ 'u' | ch2 ^ 'm')  == 0) {
                        return 0xf6;
                    }
                } else if (ch3 == 'm') {
                    if ((ch1 ^ 'r' | ch2 ^ 'd')  == 0) {
                        return 0xba;
                    }
                }
                break;
            case 'p':
                if (ch1 == 'a') {
                    if (ch2 == 'r') {
                        if (ch3 == 'a') {
                            return 0xb6;
                        } else if (ch3 == 't') {
                            return 0x2202;
                        }
                    }
                } else if (ch1 == 'e') {
                    if ((ch2 ^ 'r' | ch3 ^ 'p') == 0) {
                        return 0x22a5;
                    }
                } else if (ch1 == 'r') {
                    // (ch2 ^ 'o') == 0 is just ch2 == 'o'; prod and prop then differ in ch3.
                    if ((ch2 ^ 'o') == 0) {
                        if (ch3 == 'd') {
                            return 0x220f;
                        } else if (ch3 == 'p') {
                            return 0x221d;
                        }
                    }
                }
                break;
            case 'q':
                if ((ch1 ^ 'u' | ch2 ^ 'o' | ch3 ^ 't')  == 0) {
                    return 0x22;
                }
                break;
            case 'r':
                if (ch1 == 'A') {
                    if ((ch2 ^ 'r' | ch3 ^ 'r')  == 0) {
                        return 0x21d2;
                    }
                } else if (ch1 == 'a') {
                    if (ch2 == 'n') {
                        if (ch3 == 'g') {
                            return 0x232a;
                        }
                    } else if (ch2 == 'r' && ch3 == 'r') {
                        return 0x2192;
                    }
                } else if (ch1 == 'e') {
                    if ((ch2 ^ 'a' | ch3 ^ 'l')  == 0) {
                        return 0x211c;
                    }
                }
                break;
            case 's':
                switch (ch2) {
                case 'b':
                    if ((ch1 ^ 'u' | ch3 ^ 'e')  == 0) {
                        return 0x2286;
                    }
                    break;
                case 'c':
                    if ((ch1 ^ 'e' | ch3 ^ 't')  == 0) {
                        return 0xa7;
                    }
                    break;
                case 'o':
                    if ((ch1 ^ 'd' | ch3 ^ 't')  == 0) {
                        return 0x22c5;
                    }
                    break;
                case 'p':
                    if (ch1 == 'u') {
                        // After 'sup', ch3 picks supe, sup1, sup2 or sup3.
                        switch (ch3) {
                        case 'e':
                            return 0x2287;
                        case '1':
                            return 0xb9;
                        case '2':
                            return 0xb2;
                        case '3':
                            return 0xb3;
                        }
                    }
                    break;
                }
                break;
            case 'u':
                if (ch1 == 'A') {
                    if ((ch2 ^ 'r' | ch3 ^ 'r')  == 0) {
                        return 0x21d1;
                    }
                } else if (ch1 == 'a') {
                    if ((ch2 ^ 'r' | ch3 ^ 'r')  == 0) {
                        return 0x2191;
                    }
                } else if (ch1 == 'u') {
                    if ((ch2 ^ 'm' | ch3 ^ 'l')  == 0) {
                        return 252;
                    }
                }
                break;
            case 'y':
                if ((ch1 ^ 'u' | ch2 ^ 'm' | ch3 ^ 'l') == 0) {
                    return 255;
                }
                break;
            case 'z':
                if (ch1 == 'e') {
                    if ((ch2 ^ 't' | ch3 ^ 'a') == 0) {
                        return 0x3b6;
                    }
                } else if (ch1 == 'w') {
                    if ((ch2 ^ 'n' | ch3 ^ 'j') == 0) {
                        return 0x200c;
                    }
                }
                break;
            }
            break;

        // Five-char names.
        case 5:
            ch1 = chars[start + 1];
            ch2 = chars[start + 2];
            ch3 = chars[start + 3];
            ch4 = chars[start + 4];
            switch (chars[start]) {
            case 'A':
                switch (ch1) {
                case 'E':
                    if ( ( ch2 ^ 'l' | ch3 ^ 'i' | ch4 ^ 'g') == 0 ) {
                        return 198;
                    }
                    break;
                case 'c':
                    if ( ( ch2 ^ 'i' | ch3 ^ 'r' | ch4 ^ 'c') == 0 ) {
                        return 194;
                    }
                    break;
                case 'l':
                    if ( ( ch2 ^ 'p' | ch3 ^ 'h' | ch4 ^ 'a') == 0 ) {
                        return 0x391;
                    }
                    break;
                case 'r':
                    if ( ( ch2 ^ 'i' | ch3 ^ 'n' | ch4 ^ 'g') == 0 ) {
                        return 197;
                    }
                    break;
                }
                break;
            case 'D':
                if ( ( ch1 ^ 'e' | ch2 ^ 'l' | ch3 ^ 't' | ch4 ^ 'a') == 0 ) {
                    return 0x394;
                }
                break;
            case 'E':
                if ( ( ch1 ^ 'c' | ch2 ^ 'i' | ch3 ^ 'r' | ch4 ^ 'c') == 0 ) {
                    return 202;
                }
                break;
            case 'G':
                if ( ( ch1 ^ 'a' | ch2 ^ 'm' | ch3 ^ 'm' | ch4 ^ 'a') == 0 ) {
                    return 0x393;
                }
                break;
            case 'I':
                if ( ( ch1 ^ 'c' | ch2 ^ 'i' | ch3 ^ 'r' | ch4 ^ 'c') == 0 ) {
                    return 206;
                }
                break;
            case 'K':
                if ( ( ch1 ^ 'a' | ch2 ^ 'p' | ch3 ^ 'p' | ch4 ^ 'a') == 0 ) {
                    return 0x39a;
                }
                break;
            case 'O':
                if (ch1 == 'E') {
                    if ( ( ch2 ^ 'l' | ch3 ^ 'i' | ch4 ^ 'g') == 0 ) {
                        return 338;
                    }
                } else if (ch1 == 'c') {
                    if ( ( ch2 ^ 'i' | ch3 ^ 'r' | ch4 ^ 'c') == 0 ) {
                        return 212;
                    }
                } else if (ch1 == 'm') {
                    if ( ( ch2 ^ 'e' | ch3 ^ 'g' | ch4 ^ 'a') == 0 ) {
                        return 0x3a9;
                    }
                }
                break;
            case 'P':
                if ( ( ch1 ^ 'r' | ch2 ^ 'i' | ch3 ^ 'm' | ch4 ^ 'e') == 0 ) {
                    return 0x2033;
                }
                break;
            case 'S':
                if ( ( ch1 ^ 'i' | ch2 ^ 'g' | ch3 ^ 'm' | ch4 ^ 'a') == 0 ) {
                    return 0x3a3;
                }
                break;
            case 'T':
                if (ch1 == 'H') {
                    if ( ( ch2 ^ 'O' | ch3 ^ 'R' | ch4 ^ 'N') == 0 ) {
                        return 222;
                    }
                } else if (ch1 == 'h') {
                    if ( ( ch2 ^ 'e' | ch3 ^ 't' | ch4 ^ 'a') == 0 ) {
                        return 0x398;
                    }
                }
                break;
            case 'U':
                if ( ( ch1 ^ 'c' | ch2 ^ 'i' | ch3 ^ 'r' | ch4 ^ 'c') == 0 ) {
                    return 219;
                }
                break;
            case 'a':
                // For 'a', ch3 is tested first: alpha, aelig, asymp, aring, acirc and acute differ
                // there.
                switch (ch3) {
                case 'h':
                    if ( ( ch1 ^ 'l' | ch2 ^ 'p' | ch4 ^ 'a') == 0 ) {
                        return 0x3b1;
                    }
                    break;
                case 'i':
                    if ( ( ch1 ^ 'e' | ch2 ^ 'l' | ch4 ^ 'g') == 0 ) {
                        return 230;
                    }
                    break;
                case 'm':
                    if ( ( ch1 ^ 's' | ch2 ^ 'y' | ch4 ^ 'p') == 0 ) {
                        return 0x2248;
                    }
                    break;
                case 'n':
                    if ( ( ch1 ^ 'r' | ch2 ^ 'i' | ch4 ^ 'g') == 0 ) {
                        return 229;
                    }
                    break;
                case 'r':
                    if ( ( ch1 ^ 'c' | ch2 ^ 'i' | ch4 ^ 'c') == 0 ) {
                        return 226;
                    }
                    break;
                case 't':
                    if ( ( ch1 ^ 'c' | ch2 ^ 'u' | ch4 ^ 'e') == 0 ) {
                        return 180;
                    }
                    break;
                }
                break;
            case 'b':
                if ( ( ch1 ^ 'd' | ch2 ^ 'q' | ch3 ^ 'u' | ch4 ^ 'o') == 0 ) {
                    return 0x201e;
                }
                break;
            case 'c':
                if (ch1 == 'e') {
                    if ( ( ch2 ^ 'd' | ch3 ^ 'i' | ch4 ^ 'l') == 0 ) {
                        return 184;
                    }
                } else if (ch1 == 'l') {
                    if ( ( ch2 ^ 'u' | ch3 ^ 'b' | ch4 ^ 's') == 0 ) {
                        return 0x2663;
                    }
                } else if (ch1 == 'r') {
                    if ( ( ch2 ^ 'a' | ch3 ^ 'r' | ch4 ^ 'r') == 0 ) {
                        return 0x21b5;
                    }
                }
                break;
            case 'd':
                if (ch1 == 'e') {
                    if ( ( ch2 ^ 'l' | ch3 ^ 't' | ch4 ^ 'a') == 0 ) {
                        return 0x3b4;
                    }
                } else if (ch1 == 'i') {
                    if ( ( ch2 ^ 'a' | ch3 ^ 'm' | ch4 ^ 's') == 0 ) {
                        return 0x2666;
                    }
                }
                break;
            case 'e':
                if (ch1 == 'c') {
                    if ( ( ch2 ^ 'i' | ch3 ^ 'r' | ch4 ^ 'c') == 0 ) {
                        return 234;
                    }
                } else if (ch1 == 'm') {
                    if ( ( ch2 ^ 'p' | ch3 ^ 't' | ch4 ^ 'y') == 0 ) {
                        return 0x2205;
                    }
                } else if (ch1 == 'q') {
                    if ( ( ch2 ^ 'u' | ch3 ^ 'i' | ch4 ^ 'v') == 0 ) {
                        return 0x2261;
                    }
                } else if (ch1 == 'x') {
                    if ( ( ch2 ^ 'i' | ch3 ^ 's' | ch4 ^ 't') == 0 ) {
                        return 0x2203;
                    }
                }
                break;
            case 'f':
                if ( ( ch1 ^ 'r' | ch2 ^ 'a' | ch3 ^ 's' | ch4 ^ 'l') == 0 ) {
                    return 0x2044;
                }
                break;
            case 'g':
                if ( ( ch1 ^ 'a' | ch2 ^ 'm' | ch3 ^ 'm' | ch4 ^ 'a') == 0 ) {
                    return 0x3b3;
                }
                break;
            case 'i':
                switch (ch1) {
                case 'c':
                    if ( ( ch2 ^ 'i' | ch3 ^ 'r' | ch4 ^ 'c') == 0 ) {
                        return 238;
                    }
                    break;
                case 'e':
                    if ( ( ch2 ^ 'x' | ch3 ^ 'c' | ch4 ^ 'l') == 0 ) {
                        return 161;
                    }
                    break;
                case 'm':
                    if ( ( ch2 ^ 'a' | ch3 ^ 'g' | ch4 ^ 'e') == 0 ) {
                        return 0x2111;
                    }
                    break;
                case 'n':
                    if ( ( ch2 ^ 'f' | ch3 ^ 'i' | ch4 ^ 'n') == 0 ) {
                        return 0x221e;
                    }
                    break;
                }
                break;
            case 'k':
                if ( ( ch1 ^ 'a' | ch2 ^ 'p' | ch3 ^ 'p' | ch4 ^ 'a') == 0 ) {
                    return 0x3ba;
                }
                break;
            case 'l':
                switch (ch1) {
                case 'a':
                    if ( ( ch2 ^ 'q' | ch3 ^ 'u' | ch4 ^ 'o') == 0 ) {
                        return 171;
                    }
                    break;
                case 'c':
                    if ( ( ch2 ^ 'e' | ch3 ^ 'i' | ch4 ^ 'l') == 0 ) {
                        return 0x2308;
                    }
                    break;
                case 'd':
                    if ( ( ch2 ^ 'q' | ch3 ^ 'u' | ch4 ^ 'o') == 0 ) {
                        return 0x201c;
                    }
                    break;
                case 's':
                    if ( ( ch2 ^ 'q' | ch3 ^ 'u' | ch4 ^ 'o' ) == 0) {
                        return 0x2018;
                    }
                    break;
                }
                break;
            case 'm':
                if (ch2 == 'a') {
                    if ( ( ch1 ^ 'd' | ch3 ^ 's' | ch4 ^ 'h' ) == 0) {
                        return 0x2014;
                    }
                } else if (ch2 == 'c') {
                    if ( ( ch1 ^ 'i' | ch3 ^ 'r' | ch4 ^ 'o' ) == 0) {
                        return 181;
                    }
                } else if (ch2 == 'n') {
                    if ( ( ch1 ^ 'i' | ch3 ^ 'u' | ch4 ^ 's' ) == 0) {
                        return 0x2212;
                    }
                }
                break;
            case 'n':
                if (ch1 == 'a') {
                    if ( ( ch2 ^ 'b' | ch3 ^ 'l' | ch4 ^ 'a') == 0 ) {
                        return 0x2207;
                    }
                } else if (ch1 == 'd') {
                    if ( ( ch2 ^ 'a' | ch3 ^ 's' | ch4 ^ 'h') == 0 ) {
                        return 0x2013;
                    }
                } else if (ch1 == 'o') {
                    if ( ( ch2 ^ 't' | ch3 ^ 'i' | ch4 ^ 'n') == 0 ) {
                        return 0x2209;
                    }
                }
                break;
            case 'o':
                switch (ch1) {
                case 'c':
                    if ( ( ch2 ^ 'i' | ch3 ^ 'r' | ch4 ^ 'c') == 0 ) {
                        return 244;
                    }
                    break;
                case 'e':
                    if ( ( ch2 ^ 'l' | ch3 ^ 'i' | ch4 ^ 'g') == 0 ) {
                        return 0x153;
                    }
                    break;
                case 'l':
                    if ( ( ch2 ^ 'i' | ch3 ^ 'n' | ch4 ^ 'e') == 0 ) {
                        return 0x203e;
                    }
                    break;
                case 'm':
                    if ( ( ch2 ^ 'e' | ch3 ^ 'g' | ch4 ^ 'a') == 0 ) {
                        return 0x3c9;
                    }
                    break;
                case 'p':
                    if ( ( ch2 ^ 'l' | ch3 ^ 'u' | ch4 ^ 's') == 0 ) {
                        return 0x2295;
                    }
                    break;
                }
                break;
            case 'p':
                if (ch1 == 'o') {
                    if ( ( ch2 ^ 'u' | ch3 ^ 'n' | ch4 ^ 'd') == 0 ) {
                        return 163;
                    }
                } else if (ch1 == 'r') {
                    if ( ( ch2 ^ 'i' | ch3 ^ 'm' | ch4 ^ 'e') == 0 ) {
                        return 0x2032;
                    }
                }
                break;
            case 'r':
                switch (ch1) {
                case 'a':
                    if (ch2 == 'q') {
                        if ( ( ch3 ^ 'u' | ch4 ^ 'o') == 0) {
                            return 0xbb;
                        }
                    } else if (ch2 == 'd' && (ch3 ^ 'i' | ch4 ^ 'c')  == 0) {
                        return 0x221a;
                    }
                    break;
                case 'c':
                    if ( ( ch2 ^ 'e' | ch3 ^ 'i' | ch4 ^ 'l') == 0 ) {
                        return 0x2309;
                    }
                    break;
                case 'd':
                    if ( ( ch2 ^ 'q' | ch3 ^ 'u' | ch4 ^ 'o') == 0 ) {
                        return 0x201d;
                    }
                    break;
                case 's':
                    if ( ( ch2 ^ 'q' | ch3 ^ 'u' | ch4 ^ 'o') == 0 ) {
                        return 0x2019;
                    }
                    break;
                }
                break;
            case 's':
                if (ch1 == 'b') {
                    if ( ( ch2 ^ 'q' | ch3 ^ 'u' | ch4 ^ 'o') == 0 ) {
                        return 0x201a;
                    }
                } else if (ch1 == 'i') {
                    if ( ( ch2 ^ 'g' | ch3 ^ 'm' | ch4 ^ 'a' ) == 0) {
                        return 0x3c3;
                    }
                } else if (ch1 == 'z') {
                    if ( ( ch2 ^ 'l' | ch3 ^ 'i' | ch4 ^ 'g' ) == 0) {
                        return 223;
                    }
                }
                break;
            case 't':
                switch (ch2) {
                case 'a':
                    if ( ( ch1 ^ 'r' | ch3 ^ 'd' | ch4 ^ 'e' ) == 0) {
                        return 0x2122;
                    }
                    break;
                case 'e':
                    if ( ( ch1 ^ 'h' | ch3 ^ 't' | ch4 ^ 'a' ) == 0) {
                        return 0x3b8;
                    }
                    break;
                case 'l':
                    if ( ( ch1 ^ 'i' | ch3 ^ 'd' | ch4 ^ 'e' ) == 0) {
                        return 732;
                    }
                    break;
                case 'm':
                    if ( ( ch1 ^ 'i' | ch3 ^ 'e' | ch4 ^ 's' ) == 0) {
                        return 215;
                    }
                    break;
                case 'o':
                    if ( ( ch1 ^ 'h' | ch3 ^ 'r' | ch4 ^ 'n' ) == 0) {
                        return 254;
                    }
                    break;
                }
                break;
            case 'u':
                if (ch1 == 'c') {
                    if ( ( ch2 ^ 'i' | ch3 ^ 'r' | ch4 ^ 'c') == 0 ) {
                        return 251;
                    }
                } else if (ch1 == 'p') {
                    if ( ( ch2 ^ 's' | ch3 ^ 'i' | ch4 ^ 'h') == 0 ) {
                        return 0x3d2;
                    }
                }
                break;
            }
            break;
        // Six-char names.
        case 6:
            ch1 = chars[start + 1];
            ch2 = chars[start + 2];
            ch3 = chars[start + 3];
            ch4 = chars[start + 4];
            ch5 = chars[start + 5];
            switch (chars[start]) {
            case 'A':
                if (ch1 == 'a') {
                    if ( ( ch2 ^ 'c' | ch3 ^ 'u' | ch4 ^ 't' | ch5 ^ 'e' ) == 0 ) {
                        return 193;
                    }
                } else if (ch1 == 'g') {
                    if ( ( ch2 ^ 'r' | ch3 ^ 'a' | ch4 ^ 'v' | ch5 ^ 'e' ) == 0 ) {
                        return 192;
                    }
                } else if (ch1 == 't') {
                    if ( ( ch2 ^ 'i' | ch3 ^ 'l' | ch4 ^ 'd' | ch5 ^ 'e' ) == 0 ) {
                        return 195;
                    }
                }
                break;
            case 'C':
                if ( ( ch1 ^ 'c' | ch2 ^ 'e' | ch3 ^ 'd' | ch4 ^ 'i' | ch5 ^ 'l' ) == 0 ) {
                    return 199;
                }
                break;
            case 'D':
                if ( ( ch1 ^ 'a' | ch2 ^ 'g' | ch3 ^ 'g' | ch4 ^ 'e' | ch5 ^ 'r' ) == 0 ) {
                    return 0x2021;
                }
                break;
            case 'E':
                if (ch1 == 'a') {
                    if ( ( ch2 ^ 'c' | ch3 ^ 'u' | ch4 ^ 't' | ch5 ^ 'e' ) == 0 ) {
                        return 0xc9;
                    }
                } else if (ch1 == 'g') {
                    if ( ( ch2 ^ 'r' | ch3 ^ 'a' | ch4 ^ 'v' | ch5 ^ 'e' ) == 0 ) {
                        return 200;
                    }
                }
                break;
            case 'I':
                if (ch1 == 'a') {
                    if ( ( ch2 ^ 'c' | ch3 ^ 'u' | ch4 ^ 't' | ch5 ^ 'e' ) == 0 ) {
                        return 205;
                    }
                } else if (ch1 == 'g') {
                    if ( ( ch2 ^ 'r' | ch3 ^ 'a' | ch4 ^ 'v' | ch5 ^ 'e' ) == 0 ) {
                        return 204;
                    }
                }
                break;
            case 'L':
                if ( ( ch1 ^ 'a' | ch2 ^ 'm' | ch3 ^ 'b' | ch4 ^ 'd' | ch5 ^ 'a' ) == 0 ) {
                    return 0x39b;
                }
                break;
            case 'N':
                if ( ( ch1 ^ 't' | ch2 ^ 'i' | ch3 ^ 'l' | ch4 ^ 'd' | ch5 ^ 'e' ) == 0 ) {
                    return 209;
                }
                break;
            case 'O':
                switch (ch1) {
                case 'a':
                    if ( ( ch2 ^ 'c' | ch3 ^ 'u' | ch4 ^ 't' | ch5 ^ 'e' ) == 0 ) {
                        return 211;
                    }
                    break;
                case 'g':
                    if ( ( ch2 ^ 'r' | ch3 ^ 'a' | ch4 ^ 'v' | ch5 ^ 'e' ) == 0 ) {
                        return 210;
                    }
                    break;
                case 's':
                    if ( ( ch2 ^ 'l' | ch3 ^ 'a' | ch4 ^ 's' | ch5 ^ 'h' ) == 0 ) {
                        return 216;
                    }
                    break;
                case 't':
                    if ( ( ch2 ^ 'i' | ch3 ^ 'l' | ch4 ^ 'd' | ch5 ^ 'e' ) == 0 ) {
                        return 213;
                    }
                    break;
                }
                break;
            case 'S':
                if ( ( ch1 ^ 'c' | ch2 ^ 'a' | ch3 ^ 'r' | ch4 ^ 'o' | ch5 ^ 'n' ) == 0 ) {
                    return 0x160;
                }
                break;
            case 'U':
                if (ch1 == 'a') {
                    if ( ( ch2 ^ 'c' | ch3 ^ 'u' | ch4 ^ 't' | ch5 ^ 'e' ) == 0 ) {
                        return 0xda;
                    }
                } else if (ch1 == 'g') {
                    if ( ( ch2 ^ 'r' | ch3 ^ 'a' | ch4 ^ 'v' | ch5 ^ 'e' ) == 0 ) {
                        return 217;
                    }
                }
                break;
            case 'Y':
                if ( ( ch1 ^ 'a' | ch2 ^ 'c' | ch3 ^ 'u' | ch4 ^ 't' | ch5 ^ 'e' ) == 0 ) {
                    return 221;
                }
                break;
            case 'a':
                if (ch1 == 'a') {
                    if ( ( ch2 ^ 'c' | ch3 ^ 'u' | ch4 ^ 't' | ch5 ^ 'e' ) == 0 ) {
                        return 225;
                    }
                } else if (ch1 == 'g') {
                    if ( ( ch2 ^ 'r' | ch3 ^ 'a' | ch4 ^ 'v' | ch5 ^ 'e' ) == 0 ) {
                        return 224;
                    }
                } else if (ch1 == 't') {
                    if ( ( ch2 ^ 'i' | ch3 ^ 'l' | ch4 ^ 'd' | ch5 ^ 'e' ) == 0 ) {
                        return 227;
                    }
                }
                break;
            case 'b':
                if ( ( ch1 ^ 'r' | ch2 ^ 'v' | ch3 ^ 'b' | ch4 ^ 'a' | ch5 ^ 'r' ) == 0 ) {
                    return 166;
                }
                break;
            case 'c':
                if (ch1 == 'c') {
                    if ( ( ch2 ^ 'e' | ch3 ^ 'd' | ch4 ^ 'i' | ch5 ^ 'l' ) == 0 ) {
                        return 231;
                    }
                } else if (ch1 == 'u') {
                    if ( ( ch2 ^ 'r' | ch3 ^ 'r' | ch4 ^ 'e' | ch5 ^ 'n' ) == 0 ) {
                        return 0xa4;
                    }
                }
                break;
            case 'd':
                if (ch1 == 'a') {
                    if ( ( ch2 ^ 'g' | ch3 ^ 'g' | ch4 ^ 'e' | ch5 ^ 'r' ) == 0 ) {
                        return 0x2020;
                    }
                } else if (ch1 == 'i') {
                    if ( ( ch2 ^ 'v' | ch3 ^ 'i' | ch4 ^ 'd' | ch5 ^ 'e' ) == 0 ) {
                        return 0xf7;
                    }
                }
                break;
            case 'e':
                if (ch1 == 'a') {
                    if ( ( ch2 ^ 'c' | ch3 ^ 'u' | ch4 ^ 't' | ch5 ^ 'e' ) == 0 ) {
                        return 233;
                    }
                } else if (ch1 == 'g') {
                    if ( ( ch2 ^ 'r' | ch3 ^ 'a' | ch4 ^ 'v' | ch5 ^ 'e' ) == 0 ) {
                        return 232;
                    }
                }
                break;
            case 'f':
                // For 'f', the last char ch5 separates forall, frac12, frac14 and frac34; the two
                // quarter forms then differ in ch4.
                if (ch5 == 'l') {
                    if ( ( ch1 ^ 'o' | ch2 ^ 'r' | ch3 ^ 'a' | ch4 ^ 'l') == 0 ) {
                        return 0x2200;
                    }
                } else if (ch5 == '2') {
                    if ( ( ch1 ^ 'r' | ch2 ^ 'a' | ch3 ^ 'c' | ch4 ^ '1' ) == 0 ) {
                        return 0xbd;
                    }
                } else if (ch5 == '4') {
                    if ( ( ch1 ^ 'r' | ch2 ^ 'a' | ch3 ^ 'c' ) == 0 ) {
                        if (ch4 == '1') {
                            return 0xbc;
                        } else if (ch4 == '3') {
                            return 0xbe;
                        }
                    }
                }
                break;
            case 'h':
                if (ch2 == 'a') {
                    if ( ( ch1 ^ 'e' | ch3 ^ 'r' | ch4 ^ 't' | ch5 ^ 's' ) == 0 ) {
                        return 0x2665;
                    }
                } else if (ch2 == 'l') {
                    if ( ( ch1 ^ 'e' | ch3 ^ 'l' | ch4 ^ 'i' | ch5 ^ 'p' ) == 0 ) {
                        return 0x2026;
                    }
                }
                break;
            case 'i':
                if (ch1 == 'a') {
                    if ( ( ch2 ^ 'c' | ch3 ^ 'u' | ch4 ^ 't' | ch5 ^ 'e' ) == 0 ) {
                        return 237;
                    }
                } else if (ch1 == 'g') {
                    if ( ( ch2 ^ 'r' | ch3 ^ 'a' | ch4 ^ 'v' | ch5 ^ 'e' ) == 0 ) {
                        return 236;
                    }
                } else if (ch1 == 'q') {
                    if ( ( ch2 ^ 'u' | ch3 ^ 'e' | ch4 ^ 's' | ch5 ^ 't' ) == 0 ) {
                        return 191;
                    }
                }
                break;
            case 'l':
                switch (ch1) {
                case 'a':
                    if ( ( ch2 ^ 'm' | ch3 ^ 'b' | ch4 ^ 'd' | ch5 ^ 'a' ) == 0 ) {
                        return 0x3bb;
                    }
                    break;
                case 'f':
                    if ( ( ch2 ^ 'l' | ch3 ^ 'o' | ch4 ^ 'o' | ch5 ^ 'r' ) == 0 ) {
                        return 0x230a;
                    }
                    break;
                case 'o':
                    if ( ( ch2 ^ 'w' | ch3 ^ 'a' | ch4 ^ 's' | ch5 ^ 't' ) == 0 ) {
                        return 0x2217;
                    }
                    break;
                case 's':
                    if ( ( ch2 ^ 'a' | ch3 ^ 'q' | ch4 ^ 'u' | ch5 ^ 'o' ) == 0 ) {
                        return 0x2039;
                    }
                    break;
                }
                break;
            case 'm':
                if ( ( ch1 ^ 'i' | ch2 ^ 'd' | ch3 ^ 'd' | ch4 ^ 'o' | ch5 ^ 't' ) == 0 ) {
                    return 183;
                }
                break;
            case 'n':
                if ( ( ch1 ^ 't' | ch2 ^ 'i' | ch3 ^ 'l' | ch4 ^ 'd' | ch5 ^ 'e' ) == 0 ) {
                    return 241;
                }
                break;
            case 'o':
                switch (ch1) {
                case 'a':
                    if ( ( ch2 ^ 'c' | ch3 ^ 'u' | ch4 ^ 't' | ch5 ^ 'e' ) == 0 ) {
                        return 243;
                    }
                    break;
                case 'g':
                    if ( ( ch2 ^ 'r' | ch3 ^ 'a' | ch4 ^ 'v' | ch5 ^ 'e' ) == 0 ) {
                        return 242;
                    }
                    break;
                case 's':
                    if ( ( ch2 ^ 'l' | ch3 ^ 'a' | ch4 ^ 's' | ch5 ^ 'h' ) == 0 ) {
                        return 248;
                    }
                    break;
                case 't':
                    // For 'ot', otilde and otimes are told apart by ch5 before the rest is
                    // compared.
                    if (ch5 == 'e') {
                        if ( ( ch2 ^ 'i' | ch3 ^ 'l' | ch4 ^ 'd' ) == 0 ) {
                            return 245;
                        }
                    } else if (ch5 == 's' && (ch2 ^ 'i' | ch3 ^ 'm' | ch4 ^ 'e' )  == 0) {
                        return 0x2297;
                    }
                    break;
                }
                break;
            case 'p':
                if (ch1 == 'e') {
                    if ( ( ch2 ^ 'r' | ch3 ^ 'm' | ch4 ^ 'i' | ch5 ^ 'l' ) == 0 ) {
                        return 0x2030;
                    }
                } else if (ch1 == 'l' && (ch2 ^ 'u' | ch3 ^ 's' | ch4 ^ 'm' | ch5 ^ 'n' )  == 0) {
                    return 0xb1;
                }
                break;
            case 'r':
                if (ch1 == 'f') {
                    if ( ( ch2 ^ 'l' | ch3 ^ 'o' | ch4 ^ 'o' | ch5 ^ 'r' ) == 0 ) {
                        return 0x230b;
                    }
                } else if (ch1 == 's' && (ch2 ^ 'a' | ch3 ^ 'q' | ch4 ^ 'u' | ch5 ^ 'o' )  == 0) {
                    return 0x203a;
                }
                break;
            case 's':
                if (ch1 == 'c') {
                    if ( ( ch2 ^ 'a' | ch3 ^ 'r' | ch4 ^ 'o' | ch5 ^ 'n' ) == 0 ) {
                        return 0x161;
                    }
                } else if (ch1 == 'i') {
                    if ( ( ch2 ^ 'g' | ch3 ^ 'm' | ch4 ^ 'a' | ch5 ^ 'f' ) == 0 ) {
                        return 0x3c2;
                    }
                } else if (ch1 == 'p' && (ch2 ^ 'a' | ch3 ^ 'd' | ch4 ^ 'e' | ch5 ^ 's' )  == 0) {
                    return 0x2660;
                }
                break;
            case 't':
                if (ch5 == '4') {
                    if ( ( ch1 ^ 'h' | ch2 ^ 'e' | ch3 ^ 'r' | ch4 ^ 'e' ) == 0 ) {
                        return 0x2234;
                    }
                } else if (ch5 == 'p' && (ch1 ^ 'h' | ch2 ^ 'i' | ch3 ^ 'n' | ch4 ^ 's' )  == 0) {
                    return 0x2009;
                }
                break;
            case 'u':
                if (ch1 == 'a') {
                    if ( ( ch2 ^ 'c' | ch3 ^ 'u' | ch4 ^ 't' | ch5 ^ 'e' ) == 0 ) {
                        return 0xfa;
                    }
                } else if (ch1 == 'g') {
                    if ( ( ch2 ^ 'r' | ch3 ^ 'a' | ch4 ^ 'v' | ch5 ^ 'e' ) == 0 ) {
                        return 249;
                    }
                }
                break;
            case 'w':
                if ( ( ch1 ^ 'e' | ch2 ^ 'i' | ch3 ^ 'e' | ch4 ^ 'r' | ch5 ^ 'p' ) == 0 ) {
                    return 0x2118;
                }
                break;
            case 'y':
                if ( ( ch1 ^ 'a' | ch2 ^ 'c' | ch3 ^ 'u' | ch4 ^ 't' | ch5 ^ 'e' ) == 0 ) {
                    return 253;
                }
                break;
            }
            break;
        // Seven-char names.
        case 7:
            ch1 = chars[start + 1];
            ch2 = chars[start + 2];
            ch3 = chars[start + 3];
            ch4 = chars[start + 4];
            ch5 = chars[start + 5];
            ch6 = chars[start + 6];
            switch (chars[start]) {
            case 'E':
                if ( ( ch1 ^ 'p' | ch2 ^ 's' | ch3 ^ 'i' | ch4 ^ 'l' | ch5 ^ 'o' | ch6 ^ 'n' ) == 0 ) {
                    return 0x395;
                }
                break;
            case 'O':
                if ( ( ch1 ^ 'm' | ch2 ^ 'i' | ch3 ^ 'c' | ch4 ^ 'r' | ch5 ^ 'o' | ch6 ^ 'n' ) == 0 ) {
                    return 0x39f;
                }
                break;
            case 'U':
                if ( ( ch1 ^ 'p' | ch2 ^ 's' | ch3 ^ 'i' | ch4 ^ 'l' | ch5 ^ 'o' | ch6 ^ 'n' ) == 0 ) {
                    return 0x3a5;
                }
                break;
            case 'a':
                if ( ( ch1 ^ 'l' | ch2 ^ 'e' | ch3 ^ 'f' | ch4 ^ 's' | ch5 ^ 'y' | ch6 ^ 'm' ) == 0 ) {
                    return 0x2135;
                }
                break;
            case 'e':
                if ( ( ch1 ^ 'p' | ch2 ^ 's' | ch3 ^ 'i' | ch4 ^ 'l' | ch5 ^ 'o' | ch6 ^ 'n' ) == 0 ) {
                    return 0x3b5;
                }
                break;
            case 'o':
                if ( ( ch1 ^ 'm' | ch2 ^ 'i' | ch3 ^ 'c' | ch4 ^ 'r' | ch5 ^ 'o' | ch6 ^ 'n' ) == 0 ) {
                    return 0x3bf;
                }
                break;
            case 'u':
                if ( ( ch1 ^ 'p' | ch2 ^ 's' | ch3 ^ 'i' | ch4 ^ 'l' | ch5 ^ 'o' | ch6 ^ 'n' ) == 0 ) {
                    return 0x3c5;
                }
                break;
            }
            break;
        // thetasym is the only eight-char name in the table.
        case 8:
            ch1 = chars[start + 1];
            ch2 = chars[start + 2];
            ch3 = chars[start + 3];
            ch4 = chars[start + 4];
            ch5 = chars[start + 5];
            ch6 = chars[start + 6];
            ch7 = chars[start + 7];
            switch (chars[start]) {
            case 't':
                if ( ( ch1 ^ 'h' | ch2 ^ 'e' | ch3 ^ 't' | ch4 ^ 'a' | ch5 ^ 's' | ch6 ^ 'y' | ch7 ^ 'm' ) == 0 ) {
                    return 0x3d1;
                }
                break;
            }
            break;
        }
        // Unknown names, names of an unhandled length and near misses all end here.
        return -1;
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast to T unchecked, so nothing is converted and the original
        // exception is thrown as it is; T is inferred as a RuntimeException at the call sites, so
        // no throws clause is needed there. The declared return type lets a caller write throw
        // sneakyThrow(x), so the compiler sees that the statement never completes.
        throw (T) thrown;
    }
}

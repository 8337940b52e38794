/*
 * Reorders the characters in buf between startPos and endPos into a StringBuffer for display.
 * getStringBuffer first drops trailing spaces by moving endPos. computeLevels then sets each
 * position's entry in levels to 0 or 1, looking up CHAR_TYPES only for characters up to 126 and
 * using findStrong and clearLevels to undo a run. Output is built by walking from the end: level-1
 * runs are copied in stored order, and every other character is passed through mirror one at a
 * time. levels and pos hold per-call state, and reset clears them.
 */
package ice.util.alg;

class Bidi_WINDOWS_1255 extends Bidi {

    // Directional class of each ASCII character
    private static final byte[] CHAR_TYPES =
     {
         5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
         5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
         6, 3, 5, 7, 7, 7, 5, 5, 4, 4, 5, 5, 3, 5, 3, 5,
         1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 3, 4, 5, 4, 3,
         5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
         0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 5, 4, 5, 5,
         5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
         0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 5, 4, 5, 5
     };

    /**
     * One entry per position relative to startPos, each 0 or 1; null until computeLevels runs.
     */
    private int[] levels;
    /**
     * Absolute index into buf of the next character getStringBuffer handles; it only moves down.
     */
    private int pos;

    protected Bidi_WINDOWS_1255(int flags, char[] buf, int start, int end) {
        super(flags, buf, start, end);
    }

    protected void reset() {
        levels = null;
        pos = 0;
    }

    /**
     * Steps one position at a time, forward when shiftLE and backward otherwise, to the nearest
     * class 0, 1 or 7 character within the range; -1 if there is none.
     */
    private int findStrong(int i, boolean shiftLE) {
        int shift = shiftLE ? 1 : -1;
        // Starts at the neighbour of i, so i itself is never returned.
        i += shift;
        while ((i >= startPos) && (i < endPos)) {
            char c;
            c = buf[i];
            switch (CHAR_TYPES[c]) {
                case 0:
                case 1:
                case 7:
                    return i;
            }
            i += shift;
        }
        return -1;
    }

    /**
     * Zeroes levels from the slot after the nearest earlier class 0, 1 or 7 character up to new_i;
     * i is an absolute buf index while new_i is relative to startPos, so the search result is
     * rebased before the loop.
     */
    private void clearLevels(int i, int new_i) {
        i = findStrong(i, false);
        if (i < 0) {
            System.out.println("!!!! ERROR");
        }
        i++;
        int start_i = i - startPos;
        for (i = start_i; i <= new_i; i++) {
            levels[i] = 0;
        }
    }

    // Marks the positions that belong to left-to-right runs with level 1
    private void computeLevels() {
        int len = endPos - startPos;
        levels = new int[len];
        len--;
        for (int i = 0; i <= len; i++)
            levels[i] = 0;
        // state becomes 1 at the first class 0 character and returns to 0 when a run is undone.
        int state = 0;
        // No CHAR_TYPES entry is 2, so 2 marks no class: past the range end or above 126;
        // latestStrong ends each step holding only the previous character's class, not the latest
        // strong one.
        int latestStrong = 2;
        int prev = 2;
        int next = 2;
        for (int j = startPos; j < endPos; j++) {
            char c;
            int i;
            c = buf[j];
            i = j - startPos;
            prev = 2;
            next = 2;
            // next is the following character's class, looked up only when that character exists
            // and is at most 126.
            if ((j + 1) < endPos) {
                c = buf[j + 1];
                if (c <= 126)
                    next = CHAR_TYPES[c];
            }
            c = buf[j];
            if (c <= 126) {
                prev = CHAR_TYPES[c];
                switch (prev) {
                    case 0:
                        if (state == 0)
                            state = 1;
                        levels[i] = 1;
                        break;
                    case 1:
                        levels[i] = 1;
                        break;
                    case 6:
                        if (state == 1)
                            levels[i] = 1;
                        if (state == 0)
                            levels[i] = 0;
                        break;
                    case 7:
                        // Inside a run, a class 7 character keeps level 1 only when a class 0 or 1
                        // character sits on either side; otherwise the run is cleared back to the
                        // last class 0, 1 or 7 character and state drops to 0.
                        if (state == 1) {
                            if ((latestStrong == 0) || (latestStrong == 1) || (next == 0) || (next == 1))
                                levels[i] = 1;
                            else {
                                clearLevels(j, i);
                                state = 0;
                            }
                        }
                        else if (latestStrong == 1)
                            levels[i] = 1;
                        else
                            levels[i] = 0;
                        break;
                    default:
                        // Other classes join a run in state 1, or bridge two class 1 neighbours,
                        // e.g. a class 3 character between two class 1 characters gets level 1.
                        if ((state == 1) || ((latestStrong == 1) && (next == 1)))
                            levels[i] = 1;
                        else
                        if (state == 0)
                            levels[i] = 0;
                        break;
                }
            }
            else
            if (state == 1) {
                clearLevels(j, i);
                state = 0;
            }
            // prev stays 2 for a character above 126, so latestStrong is reset there.
            latestStrong = prev;
        }
    }

    protected StringBuffer getStringBuffer() {
        StringBuffer buffer = new StringBuffer();
        if (endPos == startPos) return buffer;
        pos = endPos - 1;
        // Only the space character counts as trailing; an all-space range returns an empty buffer.
        while (buf[pos] == ' ') {
            if (pos == startPos) return buffer;
            pos--;
        }
        // The shrunk endPos stays in the object, so later calls see the trimmed range.
        endPos = pos + 1;
        // Must run after endPos shrinks so levels matches the trimmed length.
        computeLevels();
        while (pos >= startPos) {
            char c;
            int  i;
            c = buf[pos];
            i = pos - startPos;
            // Level-1 runs are copied forward as they are, while everything else is emitted backward
            // with brackets mirrored: levels 0,0,1,1 over "xyAB" give "AB", then y, then x.
            if (levels[i] == 1) {
                int start_i = i;
                int end_i = i;
                // Scans left while the level stays 1 to find where the run begins; end_i is its
                // last slot.
                i--;
                while ((i >= 0) && (levels[i] == 1))
                    i--;
                start_i = i + 1;
                for (i = start_i; i <= end_i; i++)
                    buffer.append(buf[i + startPos]);
                // A run reaching the first slot completes the output.
                if (start_i == 0) return buffer;
                // Resumes just left of the run.
                pos = start_i + startPos - 1;
            }
            else {
                buffer.append(mirror(c));
                pos--;
            }
        }
        return buffer;
    }

}

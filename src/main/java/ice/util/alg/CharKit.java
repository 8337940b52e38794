/*
 * Static helpers over ranges of a char array or String given as a start index i and an exclusive
 * end: searching, skipping, trimming, ASCII-only case handling, character replacement, comparison,
 * integer parsing and splitting on one delimiter. Loops stop on i != end rather than i < end, so
 * each range needs i <= end with both inside the array. The void methods change cs in place, while
 * the array form of replace returns either a new array or cs itself. No method keeps state between
 * calls.
 */
package ice.util.alg;

import ice.util.Defs;

public class CharKit {

    /**
     * Returns the absolute index of the first ch in the range, or -1.
     */
    public static int indexOf(int ch, char[] cs, int i, int end) {
        while (i != end) {
            if (cs[i] == ch) return i;
            i++;
        }
        return -1;
    }

    /**
     * Returns the first index whose char occurs in chars, or end if none does.
     */
    public static int skipWhileNot(String chars, char[] cs, int i, int end) {
        while (i != end) {
            if (chars.indexOf(cs[i]) >= 0) break;
            i++;
        }
        return i;
    }

    /**
     * Returns the first index whose char is not in chars, or end.
     */
    public static int skipAny(String chars, char[] cs, int i, int end) {
        while (i != end) {
            if (chars.indexOf(cs[i]) < 0) break;
            i++;
        }
        return i;
    }

    /**
     * Treats every char up to ' ' as blank, control characters included.
     */
    public static int trimStart(char[] cs, int i, int end) {
        while (i != end) {
            if (cs[i] > ' ') break;
            i++;
        }
        return i;
    }

    /**
     * Returns the index of the last char above ' ', not one past it; e.g. "ab  " over 0 to 4 gives
     * 1, and an all-blank range gives i.
     */
    public static int trimEnd(char[] cs, int i, int end) {
        while (i != end) {
            end--;
            if (cs[end] > ' ') break;
        }
        return end;
    }

    public static void asciiToLowerCase(char[] cs, int i, int end) {
        while (i != end) {
            // Subtracting 'A' lets one range check cover A to Z, since chars below 'A' turn
            // negative.
            int ch = cs[i] - 'A';
            if ((ch >= 0) && (ch <= 'Z' - 'A'))
                cs[i] = (char)(ch + 'a');
            i++;
        }
    }

    public static void asciiToUpperCase(char[] cs, int i, int end) {
        while (i != end) {
            int ch = cs[i] - 'a';
            if ((ch >= 0) && (ch <= 'z' - 'a'))
                cs[i] = (char)(ch + 'A');
            i++;
        }
    }

    public static void replace(char oldChar, char newChar, char[] cs, int i, int end){
        while (i != end) {
            if (cs[i] == oldChar)
                cs[i] = newChar;
            i++;
        }
    }

    /**
     * Returns cs itself when nothing matches. The result has cs.length + count * (newChars.length - 1)
     * slots, e.g. 10 + 2 * (3 - 1) = 14.
     */
    public static char[] replace(char oldChar, char[] newChars, char[] cs, int i, int end){
        // Counting first sizes the result exactly, so no growing is needed.
        int count = 0;
        for (int j = i; j != end; j++) {
            if (cs[j] == oldChar) count++;
        }
        if (count == 0) return cs;

        int newLen = newChars.length;
        char[] res = new char[cs.length + count * (newLen - 1)];
        // Chars outside the range are copied unchanged; j is the write position in res and runs
        // ahead of i by the extra chars inserted so far.
        System.arraycopy(cs, 0, res, 0, i);
        int j = i;
        for (; i != end; i++, j++) {
            if (cs[i] == oldChar) {
                for (int k = 0; k < newLen; j++, k++) {
                    res[j] = newChars[k];
                }
                // Undoes the inner loop's final step because the outer loop's j++ advances too;
                // with an empty newChars each match is simply dropped.
                j--;
            }
            else {
                res[j] = cs[i];
            }
        }
        System.arraycopy(cs, end, res, j, cs.length - end);
        return res;
    }

    public static boolean equals(String s, char[] cs, int i, int end) {
        int iMax = s.length();
        // Lengths are compared first, so the loop only runs over equal-length text.
        if (iMax != end - i) return false;
        int j = 0;
        while (j != iMax) {
            if (s.charAt(j) != cs[i]) return false;
            j++;
            i++;
        }
        return true;
    }

    public static boolean equalsIgnoreAsciiCase(String s, char[] cs, int i, int end) {
        int iMax = s.length();
        if (iMax != end - i) return false;
        // Compares from the last char down, folding only A to Z; any other letters must match
        // exactly.
        while (true) {
            if (iMax == 0) return true;
            iMax--;

            int c1 = s.charAt(iMax);
            end--;
            int c2 = cs[end];

            if ((c1 >= 'A') && (c1 <= 'Z'))
                c1 += 'a' - 'A';
            if ((c2 >= 'A') && (c2 <= 'Z'))
                c2 += 'a' - 'A';

            if (c1 != c2) return false;
        }
    }

    public static boolean equalsIgnoreAsciiCase(String s1, String s2) {
        int len = s1.length();
        if (len != s2.length()) return false;
        while (true) {
            if (len == 0) return true;
            len--;

            int c1 = s1.charAt(len);
            int c2 = s2.charAt(len);

            if ((c1 >= 'A') && (c1 <= 'Z'))
                c1 += 'a' - 'A';
            if ((c2 >= 'A') && (c2 <= 'Z'))
                c2 += 'a' - 'A';

            if (c1 != c2) return false;
        }
    }

    public static boolean startsWith(String s, char[] cs, int i, int end) {
        int iMax = s.length();
        // True when s fits in the range and equals its first s.length() chars; an empty s always
        // matches.
        if (iMax > end - i) return false;
        int j = 0;
        while (j != iMax) {
            if (s.charAt(j) != cs[i]) return false;
            j++;
            i++;
        }
        return true;
    }

    public static String toString(char[] cs, int i, int end) {
        int size = end - i;
        return (size != 0) ? new String(cs, i, size) : "";
    }

    public static String toLowerCase(String s) {
        int length = s.length();
        int i = 0;
        // Looks for the first A to Z; with none, s itself is returned, and a char above 127 met
        // before it hands the whole string to String.toLowerCase.
        while (true) {
            if (i == length) return s;
            int ch = s.charAt(i);
            if (ch > 127) return s.toLowerCase();
            ch -= 'A';
            if ((ch >= 0) && (ch <= 'Z' - 'A')) break;
            i++;
        }
        char[] cs = new char[length];
        s.getChars(0, length, cs, 0);
        // Lowering starts at i, since no earlier char is A to Z; from there only A to Z change.
        asciiToLowerCase(cs, i, length);
        return new String(cs, 0, length);
    }

    // Returns the parsed value as an unsigned 32-bit number, or -1 if the text is not a valid int
    public static long parseInt(char[] cs, int i, int end) {
        if (i == end) return -1;

        // Digits accumulate as a negative number so Integer.MIN_VALUE, which has no positive
        // counterpart, still fits; limit is the most negative allowed value and multmin the
        // smallest value that can be multiplied by 10 without passing it.
        boolean negative = false;
        int limit  = -Integer.MAX_VALUE;
        int multmin = limit / 10;
        char c = cs[i];
        if ((c == '-') || (c == '+')) {
            // A lone sign with no digits is rejected.
            if ((++i) == end) return -1;
            if (c == '-') {
                negative = true;
                limit = Integer.MIN_VALUE;
                multmin = limit / 10;
            }
            c = cs[i];
        }

        int digit = c - '0';
        if ((digit < 0) || (digit > 9)) return -1;

        int result = - digit;
        while (true) {
            i++;
            if (i == end) break;

            digit = cs[i] - '0';
            if ((digit < 0) || (digit > 9)) return -1;
            // Both checks run before the arithmetic so the int never overflows; e.g. "2147483648"
            // reaches -2147483640, and taking 8 more would pass limit -2147483647, so -1 is
            // returned.
            if (result < multmin) return -1;
            result *= 10;

            if (result < limit + digit) return -1;
            result -= digit;
        }

        if (!negative) result = - result;
        // Masking to 32 bits sends negative results above 2^31, e.g. "-1" gives 4294967295, so no
        // valid input ever yields -1.
        return result & 0xFFffFFffL;
    }

    // Returns the parsed value as an unsigned 32-bit number, or -1 if the text is not a valid int
    public static long parseInt(String s, int i, int end) {
        // Same steps as the char array form, reading chars from s.
        if (i == end) return -1;

        boolean negative = false;
        int limit  = -Integer.MAX_VALUE;
        int multmin = limit / 10;
        char c = s.charAt(i);
        if ((c == '-') || (c == '+')) {
            if ((++i) == end) return -1;
            if (c == '-') {
                negative = true;
                limit = Integer.MIN_VALUE;
                multmin = limit / 10;
            }
            c = s.charAt(i);
        }

        int digit = c - '0';
        if ((digit < 0) || (digit > 9)) return -1;

        int result = - digit;
        while (true) {
            i++;
            if (i == end) break;

            digit = s.charAt(i) - '0';
            if ((digit < 0) || (digit > 9)) return -1;
            if (result < multmin) return -1;
            result *= 10;

            if (result < limit + digit) return -1;
            result -= digit;
        }

        if (!negative) result = - result;
        return result & 0xFFffFFffL;
    }

    /**
     * Keeps empty items, so "a,,b" gives "a", "", "b" and "a," gives "a", "".
     */
    public static String[] split(int delim, String s) {
        return splitImpl(delim, s, false, 0, 0);
    }

    /**
     * With skipEmptyStrings, "a,,b" gives "a", "b" and an empty s gives a zero-length array.
     */
    public static String[] split(int delim, String s, boolean skipEmptyStrings) {
        return splitImpl(delim, s, skipEmptyStrings, 0, 0);
    }

    // Recurses once per item; the array is allocated at the last item and filled on the way back
    private static String[] splitImpl(int delim, String s, boolean skipEmptyStrings, int itemnr, int start) {
        String[] resArray;
        int end = s.indexOf(delim, start);
        boolean lastItem = (end < 0);
        if (lastItem) end = s.length();
        // itemnr counts the items up to and including this one, leaving out an empty item when
        // skipping.
        if ((end != start) || !skipEmptyStrings) itemnr++;
        if (lastItem) {
            // Only the last call allocates; recursion depth grows with the number of delimiters.
            resArray = (itemnr == 0) ? Defs.EMPTY_STRING_ARRAY : new String[itemnr];
        }
        else {
            resArray = splitImpl(delim, s, skipEmptyStrings, itemnr, end + 1);
        }
        if (start != end) {
            // itemnr is this call's own count, so each item lands in its slot as the calls return.
            resArray[itemnr-1] = s.substring(start, end);
        }
        else {
            if (!skipEmptyStrings) resArray[itemnr-1] = "";
        }
        return resArray;
    }

}

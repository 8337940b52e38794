package ice.pilots.html4;

/** Detail of a content type progress event. */
public class ProgressDetail {
    char[] characters;

    int offset;

    int numCharacters;

    String encoding;

    /** Returns the number of characters handled. */
    public int getNumCharacters() {
	return numCharacters;
    }

    /** Copies the characters handled into the specified buffer for later use. */
    public void copyCharacters(char[] buffer) {
	// buffer needs room for numCharacters from index 0. Only the range starting at offset is
	// copied.
	System.arraycopy(characters, offset, buffer, 0, numCharacters);
    }

    /** Returns the detected character encoding for the characters. */
    public String getEncoding() {
	return encoding;
    }
}

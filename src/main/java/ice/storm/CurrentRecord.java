package ice.storm;

/**
 * The location a viewport shows and the data it was posted with; the array is kept as given,
 * not copied.
 */
class CurrentRecord {
    String location;
    byte[] postData;

    CurrentRecord(String n, byte[] d) {
	location = n;
	postData = d;
    }
}

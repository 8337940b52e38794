package ice.storm;

/**
 * Pairs a name with its bytes; the array is kept as given, not copied.
 */
class CurrentRecord {
    String name;
    byte[] data;

    CurrentRecord(String n, byte[] d) {
	name = n;
	data = d;
    }
}

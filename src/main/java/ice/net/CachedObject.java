/*
 * Holds one cached HTTP response: the URL without its fragment, the body, parallel header key and
 * value arrays, and times in milliseconds. isFresh takes the freshness lifetime from max-age, then
 * Expires minus Date, and otherwise a tenth of the time between Last-Modified and receipt. It
 * compares that lifetime with an estimated age.
 */
package ice.net;

import java.io.Serializable;

class CachedObject  implements Serializable {

	/**
	 * Copied from the manager and added to every header date parsed here.
	 */
	long skew=-1;

	String url;
	byte[] data;
	String[] headerKeys;
	String[] headers;
	long lastModified;
	long lastAccessed;
	long recieved;
	long expires;

	long maxAge;

	String getHeader(String h) {
		// Returns the first match by name, ignoring case. The two arrays are indexed together, so
		// they must have equal length.
		for (int i=0;i<headers.length;i++) {
			if (headerKeys[i].equalsIgnoreCase(h))
				return headers[i];
		}
		return null;
	}

	String getUrl(){
		return url;
	}

	void setLastModified(long w) {
		lastModified = w;
	}

	void setRecieved(long w) {
		recieved = w;
	}

	boolean isFresh() {

		long freshnessLifetime = 0;
		boolean hasFreshness = false;

		if (maxAge!=-1) {
			freshnessLifetime = maxAge;
			hasFreshness = true;
		} else if ((getHeader("Expires")!=null) && (getHeader("Date")!=null) ) {
			
			freshnessLifetime = 	(getLongDateFromHeader("Expires")-getLongDateFromHeader("Date"))  ;
			
			hasFreshness = true;

		}

		if (!hasFreshness) {
			if (getHeader("Last-Modified")!=null) {
				long LM = (getLongDateFromHeader("Last-Modified"));
				// Content last modified 10 days before receipt stays fresh until its estimated age
				// reaches 1 day.
				long t = (recieved-LM)/10;
				if (age()>=t) {
					return false;
				} else {
					return true;
				}
			} else
				return false;
		} else {

			if (freshnessLifetime<=age()) {
				return false;
			} else {
				return true;
			}
		}
	}


	private long age() {
		long date = getLongDateFromHeader("Date");
		long apparent_age = java.lang.Math.max(0, (recieved-date));
		long corrected_received_age=java.lang.Math.max(apparent_age, getAgeMillisFromHeader());

		// A fixed 4000 ms is added to the corrected received age.
		long corrected_initial_age = 4000+corrected_received_age;

		long resident_time = (System.currentTimeMillis()-recieved);

		return corrected_initial_age+resident_time;
	}


	private long getAgeMillisFromHeader() {
		String m = getHeader("Age");
		if (m!=null) {
			try {
				return Long.parseLong(m.trim())*1000;
			} catch (NumberFormatException e) {
			}
		}
		return 0;
	}


	/**
	 * A missing or unparsable header gives 0.
	 */
	private long getLongDateFromHeader(String s) {
		String m = getHeader(s);
		java.util.Date d = null;
		long t=0;
		if (m!=null) {
			d = Util.parseDate(m);
			if (d!=null) {
				t = d.getTime();
				t+= skew;
				return t;
			}
		}
		return 0;
	}

}

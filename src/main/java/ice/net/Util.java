/*
 * Turns HTTP date strings into Date objects by trying six SimpleDateFormat patterns in turn,
 * returning the first success or null. The patterns are built on first use and shared as statics,
 * and parseDate is synchronized because SimpleDateFormat instances are not thread-safe.
 */
package ice.net;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * General utilities for the ice.net subsystem
 */

public class Util {

    /**
     * Built lazily by parseDate and used only under its lock.
     */
    static SimpleDateFormat rfc850 = null;
    static SimpleDateFormat rfc1123DashAlt = null;
    static SimpleDateFormat rfc1123Spaced = null;
    static SimpleDateFormat rfc1036Spaced = null;
    static SimpleDateFormat rfc850Zone = null;
    static SimpleDateFormat rfc1123Dash = null;

    /**
     * Parse a web-style date-string into a java Date class
     * Handle RFC1036, RFC1123, RFC850
     */
    public static synchronized java.util.Date parseDate(String dateStr) {

	java.util.Date date = null;

	if(dateStr == null) return null;

        if(date == null) {
	    if(rfc850Zone == null)
	        rfc850Zone = new SimpleDateFormat("EEEE, dd-MMM-yy HH:mm:ss zzzz",
						   Locale.US);

	    try {
	        // DateFormat.parse may succeed without using all of the text, so an earlier pattern
	        // can win.
	        date = rfc850Zone.parse(dateStr);
	    } catch(Exception e) {
            }
        }

        if(date == null) {
	    if(rfc1123Dash == null)
	        rfc1123Dash = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzzz",
						   Locale.US);
	    try {
	        date = rfc1123Dash.parse(dateStr);
	    } catch(Exception e) {
            }
        }

	if(date == null) {
	    if(rfc850 == null) 
	  	rfc850 = new SimpleDateFormat("EEEE, dd-MMM-yy HH:mm:ss",
					       Locale.US);
	    try {
	        date = rfc850.parse(dateStr);
	    } catch(Exception e) {
            }
        }

	if(date == null) {
	    if(rfc1123DashAlt == null)
	        rfc1123DashAlt = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss",
						   Locale.US);
	    try {
	        date = rfc1123DashAlt.parse(dateStr);
	    } catch(Exception e) {
            }
        }

	// Chop off the day name and parse the rest
	if(date == null) {
	    if(rfc1036Spaced == null) {
	        rfc1036Spaced = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z",
						      Locale.US);
	    }
	    try {
	        // Drops a five-character day prefix, e.g. "Sun, 06 Nov 1994 08:49:37 GMT" becomes "06
	        // Nov 1994 08:49:37 GMT"; shorter strings throw and are skipped.
	        date = rfc1036Spaced.parse(dateStr.substring(5, dateStr.length()));
	    } catch(Exception e) {
            }
	}

	if(date == null) {
	    if(rfc1123Spaced == null)
	        rfc1123Spaced = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss",
						   Locale.US);
	    try {
	        date = rfc1123Spaced.parse(dateStr);
	    } catch(Exception e) {
            }
        }

	// Null when no pattern matched.
	return date;
    }
}

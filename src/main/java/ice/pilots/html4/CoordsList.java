/*
 * Splits a length list on whitespace and commas into parallel arrays of values and unit types (0
 * pixels, 1 percent, 2 relative '*'). parseToken leaves its result in the value and unittype
 * fields, which the constructor copies into slot i after each token.
 */
package ice.pilots.html4;

import java.util.StringTokenizer;

final class CoordsList {
    CoordsList(String coordlist) {
	String spec = coordlist;
	StringTokenizer st = new StringTokenizer(spec, " \t\n\r,");
	values = new int[st.countTokens()];
	types = new int[values.length];
	try {
	    int i = 0;
	    while (st.hasMoreElements()) {
		parseToken(st.nextToken());
		values[i] = value;
		types[i] = unittype;
		i++;
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
	// A list that is a single zero pixel value, such as "0", becomes 100 percent.
	if (values.length == 1 &&
	    types[0] == 0 && values[0] == 0) {
	    types[0] = 1; // make it % wide
	    values[0] = 100;
	}
    }

    // unittype: 0 pixels, 1 percent, 2 relative (*)
    private void parseToken(String token) {
	value = 0;

	// Percent and '*' tokens lose their last char before parsing, so "50%" gives 50 and "3*" gives
	// 3; a pixel token loses a trailing "px", so "10px" gives 10.
	if (token.indexOf("%") != -1)
	    unittype = 1;
	else
	if (token.indexOf("*") != -1) {
	    unittype = 2;
	    // A '*' value is preset to 1 and keeps it if parseNumber throws.
	    if (value == 0)
		value+=1;
	} else {
	    unittype = 0;
	    if (token.endsWith("px"))
		token = token.substring(0, token.length() - 2);
	}

	if (unittype > 0)
	    token = token.substring(0, token.length() - 1);

	try {
	    value=CSSUtil.parseNumber(token);
	}
	catch ( Exception e ) {
	}
    }

    int[] getValues() { return values; }
    int[] getTypes() { return types; }

    private int value;
    private int unittype;

    private int[] values;
    private int[] types;
}

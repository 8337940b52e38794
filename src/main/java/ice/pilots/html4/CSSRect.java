/*
 * Holds the four edges of a CSS rect() value as pixel ints and as declarations; toString prints
 * the declarations when all four exist and the pixel numbers otherwise, e.g. rect(0px, 10px, 20px,
 * 0px).
 */
package ice.pilots.html4;

public class CSSRect {

    int top, right, bottom, left;
    CSSDecl topDecl, rightDecl, bottomDecl, leftDecl;


    public boolean equals(Object obj) {
	return false;
    }


    public String toString() {
	if ((topDecl == null)
	    || (rightDecl == null)
	    || (bottomDecl == null)
	    || (leftDecl == null))
	    return "rect(" + top + "px, " + right + "px, " + bottom + "px, "
		+ left + "px)";

	return "rect(" + topDecl + ", " + rightDecl + ", " + bottomDecl + ", "
	    + leftDecl + ")";
    }

}

package ice.pilots.html4;

import ice.debug.Debug;

/**
 * One property value. next links it into a declaration chain.
 */
class CSSDecl
{
    CSSDecl next;

    int id;		// which property
    int kind;	// type of value
    Object value;

    CSSDecl(int id, int kind, Object value) {
    	this.id = id;
    	this.kind = kind;
    	this.value = value;
    }

	boolean sameProperty(CSSDecl that) {
		if (this.id != that.id) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true only when this declaration changed. A value equal to the current one leaves it
	 * unchanged.
	 */
	boolean merge(CSSDecl that) {
		if (Debug.chk && !sameProperty(that)) Debug.bug();
		// Where properties have different types, the last in sequence wins.
		// which for now simply means overwriting the current value with the newer.
		if (this.kind != that.kind) {
			this.kind = that.kind;
			this.value = that.value;
			return true;
		} else if (this.value != that.value) {
			if ( ( this.value != null ) && this.value.equals(that.value) )
				return false;
			this.value = that.value;
			return true;
		}
		return false;
	}
	
    public String toString() {
		String unit = null;
		
		// Kinds 1 to 167 name a keyword, and other non-negative kinds give null. Negative kinds
		// are units. Kind -2 is formatted by CSSUtil, and unlisted negative kinds print the value
		// alone.
		if (kind >= 0) {
			if (kind < 1 || kind > 167)
    			return null;

			return  new String( CSSLookup.keywordNames[kind] );
		}

		switch (kind) {
			case -12:
				unit = "pc";
				break;
			case -11:
				unit = "pt";
				break;
			case -10:
				unit = "mm";
				break;
			case -9:
				unit = "cm";
				break;
			case -8:
				unit = "in";
				break;
			case -7:
				unit = "px";
				break;
			case -6:
				unit = "ex";
				break;
			case -5:
				unit = "em";
				break;
			case -4:
				unit = "%";
				break;
			case -2:
				return CSSUtil.valueToString( value );
		}

		String text = value.toString();
		if( null != unit ) text = text + unit;
		
		return text;
    } // toString()
}

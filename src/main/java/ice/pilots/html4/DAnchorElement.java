/*
 * Exposes an anchor element through the HTML DOM interface and to scripts. Access key and target
 * are read from and written to the element's attributes, and the visited flag lives only in a
 * field. The other properties return fixed values, and their setters do nothing. Script access
 * runs through propertyIndex, which maps a name to a positive property code, a negative method
 * code or 0, and code 0 falls through to the DHrefElement handlers.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;

import org.w3c.dom.html.HTMLAnchorElement;

public class DAnchorElement extends DHrefElement implements HTMLAnchorElement
{


 /**
  * Starts false and changes only through setVisited, which also covers a script assigning to
  * visited.
  */
 private boolean	visited=false;

 protected DAnchorElement(DDocument doc,int itype)
	{
	 super(doc,itype);
	}

 public boolean getVisited()
	{
	 return visited;
	}

 public void setVisited(boolean value)
	{
	 visited=value;
	}

 public String getAccessKey()
	{
	 return getAttribute(4);
	}

 public void setAccessKey(String value)
	{
	 setAttribute(4,value);
	}

 public String getCharset()
	{
	 return null;
	}

 public void setCharset(String value)
	{
	}

 public String getCoords()
	{
	 return null;
	}

 public void setCoords(String value)
	{
	}

 public String getHreflang()
	{
	 return null;
	}

 public void setHreflang(String value)
	{
	}

 public String getRel()
	{
	 return null;
	}

 public void setRel(String value)
	{
	}

 public String getRev()
	{
	 return null;
	}

 public void setRev(String value)
	{
	}

 public String getShape()
	{
	 return null;
	}

 public void setShape(String value)
	{
	}

 public int getTabIndex()
	{
	 return 0;
	}

 public void setTabIndex(int value)
	{
	}

 public String getTarget()
	{
	 return getAttribute(108);
	}

 public void setTarget(String value)
	{
	 setAttribute(108,value);
	}

 public String getType()
	{
	 return null;
	}

 public void setType(String value)
	{
	}

 /**
  * Blur and focus hand this element to the document's DOM view as a node exit or a node enter.
  */
 public void blur()
	{
	 doc.getDomView().onNodeExit(this);
	}

 public void focus()
	{
	 doc.getDomView().onNodeEnter(this);
	}


 public void click()
	{
	 // A click reports a UI event for this anchor through the same DOM view.
	 doc.getDomView().fireUiEvent(this);
	}


 public Object getDynamicValue(String pname,DynEnv env)
	{
	 int	 pcode=propertyIndex(pname);
	 // A method name yields a wrapped callable bound to this element instead of a value.
	 if(pcode<0) return env.wrapMethod(this,pname);
	 if(pcode>0) return getDynamicValue(pcode,env);
	 return super.getDynamicValue(pname,env);
	}

 public int setDynamicValue(String pname,Object value,DynEnv env)
	{
	 int	 pcode=propertyIndex(pname);
	 // Method names cannot be assigned and report SETD_IGNORE, as unknown properties do.
	 if(pcode<0) return SETD_IGNORE;
	 if(pcode>0) return setDynamicValue(pcode,value,env);
	 return super.setDynamicValue(pname,value,env);
	}


 public Object execDynamicMethod(String pname,Object parms[],DynEnv env)
	{
	 int	 pcode=propertyIndex(pname);
	 // Only negative codes run here; property names and unknown names go to the superclass.
	 if(pcode<0) return execDynamicMethod(pcode,parms,env);
	 return super.execDynamicMethod(pname,parms,env);
	}


 private Object getDynamicValue(int pcode,DynEnv env)
	{
	 switch(pcode)
		{case 1:	   return getAccessKey();
		 case 2:	  return getCharset();
		 case 3:   return getCoords();
		 // Booleans and ints are wrapped for the script engine, while string results are returned
		 // as they are.
		 case 4:  return env.wrapBoolean(getVisited());
		 case 5:	  return getHreflang();
		 case 6:  return getRel();
		 case 7:   return getRev();
		 case 8: return getShape();
		 case 9: return env.wrapInt(getTabIndex());
		 case 10:   return getTarget();
		 case 11: return getType();
		}
	 return null;
	}


 // returns SETD_OK when the property was set, SETD_IGNORE when it is unknown
 private int setDynamicValue(int pcode,Object value,DynEnv env)
	{
	 switch(pcode)
		{case 1: setAccessKey(env.toStr(value)); return SETD_OK;
		 case 2:setCharset(env.toStr(value)); return SETD_OK;
		 case 3: setCoords(env.toStr(value)); return SETD_OK;
		 case 4: setVisited(env.toBoolean(value)); return SETD_OK;
		 case 5: setHreflang(env.toStr(value)); return SETD_OK;
		 case 6: setRel(env.toStr(value)); return SETD_OK;
		 case 7: setRev(env.toStr(value)); return SETD_OK;
		 case 8: setShape(env.toStr(value)); return SETD_OK;
		 case 9: setTabIndex(env.toInt(value)); return SETD_OK;
		 case 10: setTarget(env.toStr(value)); return SETD_OK;
		 case 11: setType(env.toStr(value)); return SETD_OK;
		}
	 return SETD_IGNORE;
	}

 private Object execDynamicMethod(int pcode,Object parms[],DynEnv env)
	{
	 switch(pcode)
		{case -1: blur(); break;
		 case -3:   focus(); break;
		 case -2: click(); break;
		}
	 // All three methods give the engine's void value as their result.
	 return env.wrapVoid();
	}

 // positive codes are properties, negative codes are methods, 0 is unknown
 private static int propertyIndex(String pname)
	{
	 String  ref=null;
	 int	 pcode=0;
	 // The name's length, and then one distinguishing character, picks a single candidate that the
	 // full comparison below confirms. For example, "rel" has length 3 and 'l' at index 2, giving
	 // 6, while "ref" has 'f' there and gets 0.
	 switch(pname.length())
		{case 3:
			{char  c=pname.charAt(2);
			 if(c=='l'){ref="rel";pcode=6;break;}
			 if(c=='v'){ref="rev";pcode=7;break;}
			 break;
			}

		 case 4:
			{char  c=pname.charAt(0);
			 if(c=='b'){ref="blur";pcode=-1;break;}
			 if(c=='t'){ref="type";pcode=11;break;}
			 break;
			}

		 case 5:
			{char  c=pname.charAt(0);
			 if(c=='c'){ref="click";pcode=-2;break;}
			 if(c=='f'){ref="focus";pcode=-3;break;}
			 if(c=='s'){ref="shape";pcode=8;break;}
			 break;
			}
		 case 6:
			{char  c=pname.charAt(0);
			 if(c=='c'){ref="coords";pcode=3;break;}
			 if(c=='t'){ref="target";pcode=10;break;}
			 break;
			}
		 case 7:
			{char  c=pname.charAt(0);
			 if(c=='c'){ref="charset";pcode=2;break;}
			 if(c=='v'){ref="visited";pcode=4;break;}
			 break;
			}
		 case 8:
			{char  c=pname.charAt(0);
			 if(c=='h'){ref="hreflang";pcode=5;break;}
			 if(c=='t'){ref="tabIndex";pcode=9;break;}
			 break;
			}
		 // Only one nine-letter name exists, so no character test is needed.
		 case 9:
			{ref="accessKey";pcode=1;break;
			}
		}
	 // The identity check skips equals when the caller passes the very same string object, such as
	 // the same interned literal.
	 if(ref==null || ref!=pname && !ref.equals(pname)) return 0;
	 return pcode;
	}

}

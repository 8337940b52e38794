/*
 * Represents an image-map area. It exposes its attributes to the DOM and to scripts, and it tests
 * whether a point falls inside its shape. containsPoint first calls parseCoords, which turns the
 * coords attribute into coordValues, and then applies a rect, circle or polygon test sized against
 * the given width and height. Script names are resolved by propertyIndex into codes handled here,
 * and code 0 is passed on to DHrefElement.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;

import java.util.StringTokenizer;

import org.w3c.dom.html.HTMLAreaElement;

public class DAreaElement extends DHrefElement implements HTMLAreaElement
{


 private String lastCoords=null;
 /**
  * Holds the parsed coordinates: x/y pairs for polygons and plain values as given, with
  * percentages stored negated.
  */
 int[]			coordValues;

 protected DAreaElement(DDocument doc,int itype)
	{super(doc,itype);
	}

 public String getAccessKey()
	{return getAttribute(4);
	}

 public void setAccessKey(String accessKey)
	{setAttribute(4, accessKey);
	}

 public String getAlt()
	{return getAttribute(8);
	}

 public void setAlt(String alt)
	{setAttribute(8, alt);
	}

 public String getCoords()
	{return getAttribute(32);
	}

 public void setCoords(String coords)
	{setAttribute(32, coords);
	}

 public boolean getNoHref()
	{return false;
	}

 public void setNoHref(boolean noHref)
	{
	}

 public String getShape()
	{return getAttribute(99);
	}

 public void setShape(String shape)
	{setAttribute(99, shape);
	}

 public int getTabIndex()
	{
	 return -1;
	}

 public void setTabIndex(int tabIndex)
	{
	}

 public String getTarget()
	{return getAttribute(108);
	}

 public void setTarget(String target)
	{setAttribute(108, target);
	}

 // negative coordinate values are percentages of w (x) or h (y)
 boolean containsPoint(int x, int y, int w, int h)
	{if(!parseCoords()) return false;
	 String	shape=getShape();
	 if(shape==null || shape.equalsIgnoreCase("rect")){
		int left=coordValues[0];
		// For example, a coordinate of 50% is stored as -50 and, with w=200, becomes 100.
		if(left<0) left=-left*w/100;
		int top=coordValues[1];
		if(top<0) top=-top*h/100;
		int right=coordValues[2];
		if(right<0) right=-right*w/100;
		int bottom=coordValues[3];
		if(bottom<0) bottom=-bottom*h/100;
		// The left and top edges count as inside; the right and bottom edges do not.
		if(x>=left && x<right && y>=top && y<bottom) return true;
	 }
	 else if(shape.equalsIgnoreCase("circle")){
		int cx=coordValues[0];
		if(cx<0) cx=-cx*w/100;
		int cy=coordValues[1];
		if(cy<0) cy=-cy*h/100;
		int radius=coordValues[2];
		// A percentage radius is taken from the smaller of w and h.
		if(radius<0)
		 if(w<h) radius=-radius*w/100;
		 else radius=-radius*h/100;
		int  dx=x-cx;
		int  dy=y-cy;
		// Points exactly on the circle count as outside.
		if(dx*dx+dy*dy<radius*radius) return true;
	 }
	 else if(shape.equalsIgnoreCase("poly") || shape.equalsIgnoreCase("polygon")){
		// The polygon test counts how many edges cross a ray from the point toward positive x; an
		// odd count means inside.
		int	cross=0;
		int	xi=0;
		int	x1=coordValues[xi++];
		if(x1<0) x1=-x1*w/100;
		int	y1=coordValues[xi++];
		if(y1<0) y1=-y1*h/100;
		int	fdx=x1-x;
		int	fdy=y1-y;
		int	dx0=fdx;
		int	dy0=fdy;
		int	dx;
		int	dy;
		while(xi<coordValues.length){
		 int	 x2=coordValues[xi++];
		 if(x2<0) x2=-x2*w/100;
		 int	 y2=coordValues[xi++];
		 if(y2<0) y2=-y2*h/100;
		 dx=x2-x;
		 dy=y2-y;
		 if(crosses(dx0,dy0,dx,dy)) cross++;
		 dx0=dx;
		 dy0=dy;
		}
		// The last edge closes the polygon back to the first vertex.
		if(crosses(dx0,dy0,fdx,fdy)) cross++;
		if((cross & 1)>0) return true;
	 }
	 return false;
	}

 // whether the edge between the two points, relative to the test point, crosses the positive x axis
 private final boolean crosses(int dx0,int dy0,int dx1,int dy1)
	{
	 // An edge counts only when one end has dy<=0 and the other dy>0, so a vertex lying on the
	 // point's row is counted with just one of its edges.
	 if(dy0<=0 && dy1>0 || dy0>0 && dy1<=0){
		if(dx0>=0 && dx1>=0) return true;
		// Otherwise the x offset of the crossing is interpolated with integer division. For
		// example, (-2,-1) to (4,1) gives -2+6*1/2=1, which lies to the right.
		if((dx0>0 || dx1>0) && dx0+(dx1-dx0)*(-dy0)/(dy1-dy0)>0) return true;
	 }
	 return false;
	}

 boolean parseCoords()
	{
	 String	coords=getCoords();
	 if(coords==null) return false;
	 if(coords.equals(lastCoords)) return true;
	 String	shape=getShape();
	 // Commas become spaces, so "1,2,3,4" and "1 2 3 4" split the same way.
	 coords=coords.replace(',',' ');
	 StringTokenizer  tk=new StringTokenizer(coords);
	 int	nil=tk.countTokens();
	 if(shape==null || shape.equalsIgnoreCase("rect")){
		// Values beyond the ones a shape needs are ignored, and too few values make the area match
		// nothing.
		if(nil<4) return false;
		nil=4;
	 }
	 else if(shape.equalsIgnoreCase("circle")){
		if(nil<3) return false;
		nil=3;
	 }
	 else if(shape.equalsIgnoreCase("poly") || shape.equalsIgnoreCase("polygon")){
		// An odd count drops its last value, so 7 becomes 6 and only whole pairs remain; at least
		// three points are needed.
		if((nil & 1)>0) nil=nil ^ 1;
		if(nil<6) return false;
	 }
	 coordValues=new int[nil];
	 int i=0;
	 String elem;
	 while(tk.hasMoreTokens() && i<nil){
		try{
		 elem=tk.nextToken();
		 if(elem.endsWith("%"))
			coordValues[i]=-CSSUtil.parseNumber(elem.substring(0,elem.length()-1));
		 else{
			int ii=CSSUtil.parseNumber(elem);
			// Negative plain numbers are clamped to 0, so a negative stored value marks a
			// percentage.
			if(ii<0) ii=0;
			coordValues[i]=ii;
		 }
		 i++;
		}catch(Exception ex){
		 // A token that fails to parse rejects the whole coords string.
		 return false;
		}
	 }
	 return true;
	}

// Script

 public Object getDynamicValue(String pname,DynEnv env)
	{
	 int	 pcode=propertyIndex(pname);
	 if(pcode<0) return env.wrapMethod(this,pname);
	 if(pcode>0) return getDynamicValue(pcode,env);
	 return super.getDynamicValue(pname,env);
	}

 public int setDynamicValue(String pname,Object value,DynEnv env)
	{
	 int	 pcode=propertyIndex(pname);
	 if(pcode<0) return SETD_IGNORE;
	 if(pcode>0) return setDynamicValue(pcode,value,env);
	 return super.setDynamicValue(pname,value,env);
	}

 private Object getDynamicValue(int pcode,DynEnv env)
	{
	 switch(pcode)
		{case 1:	   return getAccessKey();
		 case 2:	  return getAlt();
		 case 3:   return getCoords();
		 case 4:  return env.wrapBoolean(getNoHref());
		 case 5: return getShape();
		 case 6: return env.wrapInt(getTabIndex());
		 case 7:   return getTarget();
		}
	 return null;
	}

 // returns SETD_OK when the property was set, SETD_IGNORE when it is unknown
 private int setDynamicValue(int pcode,Object value,DynEnv env)
	{
	 switch(pcode)
		{case 1: setAccessKey(env.toStr(value)); return SETD_OK;
		 case 2: setAlt(env.toStr(value)); return SETD_OK;
		 case 3: setCoords(env.toStr(value)); return SETD_OK;
		 case 4: setNoHref(env.toBoolean(value)); return SETD_OK;
		 case 5: setShape(env.toStr(value)); return SETD_OK;
		 case 6: setTabIndex(env.toInt(value)); return SETD_OK;
		 case 7: setTarget(env.toStr(value)); return SETD_OK;
		}
	 return SETD_IGNORE;
	}

 private static int propertyIndex(String pname)
	{
	 String  ref=null;
	 int	 pcode=0;
	 // Each length has one candidate name, except six, which is split by its first letter. For
	 // example, "alt" gives 2, while "rel" also has length 3 but fails the comparison and gets 0.
	 switch(pname.length())
		{case 3:
			{ref="alt";pcode=2;break;
			}
		 case 5:
			{ref="shape";pcode=5;
			 break;
			}
		 case 6:
			{char  c=pname.charAt(0);
			 if(c=='c'){ref="coords";pcode=3;break;}
			 if(c=='n'){ref="noHref";pcode=4;break;}
			 if(c=='t'){ref="target";pcode=7;break;}
			 break;
			}
		 case 8:
			{ref="tabIndex";pcode=6;break;
			}
		 case 9:
			{ref="accessKey";pcode=1;break;
			}
		}
	 if(ref==null || ref!=pname && !ref.equals(pname)) return 0;
	 return pcode;
	}

}

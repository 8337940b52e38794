/*
 * Holds the applet set for this element and offers it as the Java reflection target, or
 * Defs.NOT_FOUND while none is set.
 */
package ice.pilots.html4;

import ice.util.Defs;

import java.applet.Applet;

public class DAppletElement extends DElement
{

 private boolean	ready=true;
 private Applet		applet;

 protected DAppletElement(DDocument doc,int itype)
	{
	 super(doc,itype);
	}

 public void setApplet(Applet applet)
	{
	 this.applet=applet;
	}

 void setReady()
	{
	 ready=true;
	}

 boolean isReady()
	{
	 return ready;
	}

 public Object javaReflectionTarget()
	{if(applet!=null) return applet;
	 return Defs.NOT_FOUND;
	}

}

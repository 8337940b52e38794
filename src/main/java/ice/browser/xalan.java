/*
 * Sets a Xalan transformer factory on DOM when run.
 */
package ice.browser;

import ice.pilots.html4.DOM;
import ice.xslt.XalanTransformerFactory;

public class xalan implements Runnable
{
	public void run()
	{
		DOM.setTransformerFactory(new XalanTransformerFactory());
	}
}

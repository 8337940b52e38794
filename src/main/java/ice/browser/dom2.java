/*
 * Installs a DOMImplementationImpl as the DOM instance when run.
 */
package ice.browser;

import ice.dom.DOMImplementationImpl;
import ice.pilots.html4.DOM;

public class dom2 implements Runnable
{
	public void run()
	{
		DOM.setInstance(new DOMImplementationImpl());
	}
}

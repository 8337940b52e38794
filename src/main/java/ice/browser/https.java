/*
 * Runs the HTTP setup first, then enables secure random for SSL sockets, registers the https
 * handler and creates a certificate wizard.
 */
package ice.browser;

import ice.demo.CertificateWizard;
import ice.ssl.SSLSocket;
import ice.util.net.URLStreamHandlerFactory;

import java.awt.Frame;

public class https extends http implements Runnable
{
	public void run()
	{
		super.run();
		SSLSocket.setUseSecureRandom(true); 
		URLStreamHandlerFactory.addStreamHandler("https","ice.net.HttpsURLStreamHandler");
		new CertificateWizard(new Frame());
	}	
}

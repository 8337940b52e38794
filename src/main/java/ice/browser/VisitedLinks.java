/*
 * Marks anchors in HTML documents as visited. As a viewport listener, it records each requested
 * location in the request phase. When loading ends, it checks each link of the document against
 * those locations, flags the matches and refreshes the pilot once.
 */
package ice.browser;

import ice.pilots.html4.DAnchorElement;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.ThePilot;
import ice.storm.ContentLoader;
import ice.storm.Viewport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

import org.w3c.dom.html.HTMLCollection;

public class VisitedLinks implements PropertyChangeListener
{
	/**
	 * Keys are locations exactly as the loader reports them, so a href must match the string
	 * exactly. The stored value is never read.
	 */
	private Hashtable<String,String> visited=new Hashtable<String,String>();
	
	//Viewport listener
	public void propertyChange(PropertyChangeEvent evt)
	{
		Viewport vp=(Viewport)evt.getSource();
		if(evt.getPropertyName().equals("contentLoading")) 
		{
			String contentLoadingPhase=(String)evt.getNewValue();
			if(contentLoadingPhase.equals("request"))
			{
				ContentLoader loader=(ContentLoader)evt.getOldValue();
				String location=loader.getLocation();
				if(location!=null) visited.put(location,"visited");
			}
			else if(contentLoadingPhase.equals("end"))
			{
				traverseLinks(vp);
			}
		}
	}
	
	public void clearLinks()
	{
		visited.clear();
	}
	
	private void traverseLinks(Viewport vp)
	{
		if(vp.getPilot() instanceof ThePilot)
		{
			boolean changed=false;
			ThePilot thePilot=(ThePilot)vp.getPilot();
			DDocument doc=(DDocument)thePilot.getDocument();
			HTMLCollection links=doc.getLinks();
			if(links==null) return;
			for(int i=0;i<links.getLength();i++)
			{
				if(links.item(i) instanceof DAnchorElement)
				{
					DAnchorElement aref=(DAnchorElement)links.item(i);
					if(visited.containsKey(aref.getHref()))
					{
						changed=true;
						aref.setVisited(true);
					}
				}
			}
			// The refresh runs only if some anchor matched.
			if(changed) thePilot.refresh();
		}
	}
}

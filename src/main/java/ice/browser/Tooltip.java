/*
 * Shows a tooltip window, after a delay, for the DOM node under the mouse. handleEvent finds the
 * nearest ancestor with non-empty title or alt text, stores it in currentTooltipNode and schedules
 * a Shower. The Shower shows the text only if that node is still current when it runs, so moving
 * away before then cancels it.
 */
package ice.browser;

import ice.storm.StormBase;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.MouseEvent;

public class Tooltip extends Window implements EventListener
{
	private StormBase storm;
	private MultiLabel myLabel;
	
	public Tooltip(Frame parent,StormBase storm)
	{
		super(parent);
		this.storm=storm;
		setSize(200,30);
		setBackground(new Color(255,255,225));
		enableEvents(0);
		myLabel=new MultiLabel();
		myLabel.setFont(new Font("SansSerif",Font.PLAIN,12));
		add(myLabel);
	}
	
	public void dispose()
	{
		// Clearing the node means any Shower still queued finds a mismatch and does not show the
		// window after dispose.
		currentTooltipNode=null;
		super.dispose();
	}

	private Node currentTooltipNode;
	
	public void handleEvent(Event evt)
	{
		MouseEvent mevt=(MouseEvent)evt;
		String type=mevt.getType();
		Node currentNode=(Node)mevt.getTarget();
		// Walks up from the target. Example: a span inside an element with title " Home " has no
		// title of its own, so it trims to empty and the loop moves to the parent, where "Home"
		// ends the walk.
		if(type.equals("mouseover") || type.equals("mouseout")) 
		{
			String tooltip=null;
			while(currentNode!=null)
			{
				if(currentNode instanceof Element)
				{
					Element el=(Element)currentNode;
					tooltip=el.getAttribute("title");
					if(tooltip==null) tooltip=el.getAttribute("alt");
					if(tooltip!=null)
					{
						tooltip=tooltip.trim();
						if(tooltip.length()!=0) break;
					}
				}
				currentNode=currentNode.getParentNode();
			}
			// Only a change of node reschedules, so moving within one titled element leaves the
			// tooltip alone. Reaching the root without text leaves currentNode null and hides the
			// window.
			if(currentTooltipNode!=currentNode)
			{
				currentTooltipNode=currentNode;
				if(currentNode!=null) storm.runOnEventThreadLater(
					new Shower(this,currentTooltipNode,tooltip,mevt.getScreenX(),mevt.getScreenY()),
					500
				);
				else setVisible(false);
			}
		}
	}
	
	static class Shower implements Runnable
	{
		Tooltip master;
		Node tooltipNode;
		String title;
		int eventX,eventY;
		
		Shower(Tooltip master,Node tooltipNode,String title,int eventX,int eventY)
		{
			this.master=master;
			this.tooltipNode=tooltipNode;
			this.title=title;
			this.eventX=eventX;
			this.eventY=eventY;
		}
		
		public void run()
		{
			// The identity check drops a Shower made stale because the mouse reached another node
			// during the delay.
			if(master.currentTooltipNode==tooltipNode)
			{
				master.myLabel.setText(title,true);
				master.myLabel.invalidate();
				master.invalidate();
				// pack sizes the window to the label, replacing the initial 200x30, and it is then
				// placed 5 pixels right of and below the pointer.
				master.pack();
				master.setLocation(eventX+5,eventY+5);
				master.setVisible(true);
			}
		}
	}
}

/*
 * Queued task that dispatches a DOM event through its pilot, unless the pilot's page generation
 * changed since the task was made.
 */
package ice.pilots.html4;

class DomEventItem implements Runnable
{
	private ThePilot pilot;
	private int generation;
	private DOMEvent event;

	DomEventItem(ThePilot pilot, DOMEvent event)
	{
		this.pilot = pilot;
		this.generation = pilot.generation;
		this.event = event;
	}

	public void run()
	{
		if (pilot.generation == generation) pilot.processEvent(event);
	}
}

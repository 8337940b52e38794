/*
 * Queued task that loads a refresh target into the same frame unless the page changed since
 * creation; delays under 1000 ms count as redirects.
 */
package ice.pilots.html4;

import ice.storm.ContentLoader;

class RefreshItem implements Runnable
{
	private ThePilot pilot;
	private int generation;
	private ContentLoader loader;

	RefreshItem(ThePilot pilot, String location, int delay)
	{
		this.pilot = pilot;
		this.generation = pilot.generation;
		this.loader = new ContentLoader(null, location, null);
		if (delay < 1000) loader.setRedirected(true);
	}

	public void run()
	{
		if (pilot.generation == generation)
		pilot.renderContent(loader, "_self");
	}
}

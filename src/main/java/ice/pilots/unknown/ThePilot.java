package ice.pilots.unknown;

import ice.storm.ContentLoader;
import ice.storm.Hint;
import ice.storm.Pilot;

import java.awt.Component;
import java.awt.Graphics;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * The last pilot of the registry: it takes every content type no other pilot shows (and the
 * disabled ones), and tells the user the type cannot be shown: in the page, and through a "hint"
 * event that the front end displays.
 */
public class ThePilot extends Pilot
{
    private URL location;
    private String contentType;
    private Component view;

    public Component createComponent()
    {
        view = new Component() {
            public void paint(Graphics g)
            {
                String msg = getMessage();
                if (msg != null) {
                    g.drawString(msg, 10, 10 + g.getFontMetrics().getAscent());
                }
            }
        };
        return view;
    }

    public URL getBaseLocation()
    {
        return location;
    }

    public void clear(String type)
    {
        location = null;
        contentType = type;
        if (view != null) {
            view.repaint();
        }
    }

    /**
     * The content is not read; its stream is closed.
     */
    public void parse(ContentLoader cl) throws IOException
    {
        location = cl.getURL();
        contentType = cl.getContentType();
        InputStream in = cl.getInputStream();
        if (in != null) {
            in.close();
        }
        if (location != null) {
            firePropertyChange("location", null, location.toExternalForm());
        }
        firePropertyChange("hint", null,
            new Hint(location, cl.getLocation(), contentType, getMessage()));
        if (view != null) {
            view.repaint();
        }
    }

    public void dispose()
    {
        view = null;
    }

    /**
     * What the page says, e.g. "Content of type application/zip cannot be shown."; null while
     * there is no content type.
     */
    public String getMessage()
    {
        if (contentType == null) return null;
        return "Content of type " + contentType + " cannot be shown.";
    }
}

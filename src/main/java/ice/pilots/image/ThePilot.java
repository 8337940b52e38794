package ice.pilots.image;

import ice.storm.ContentLoader;
import ice.storm.Pilot;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Shows an image (GIF, JPEG or PNG) opened as a page, at the top left of the viewport.
 */
public class ThePilot extends Pilot
{
    private URL location;
    private Image image;
    private ImageView view;

    public Component createComponent()
    {
        view = new ImageView();
        return view;
    }

    public URL getBaseLocation()
    {
        return location;
    }

    public void clear(String type)
    {
        location = null;
        setImage(null);
    }

    /**
     * Reads the whole stream and waits until the image is decoded; an image that cannot be
     * decoded is an IOException, so the load ends with an error.
     */
    public void parse(ContentLoader cl) throws IOException
    {
        location = cl.getURL();
        InputStream in = cl.getInputStream();
        if (in == null) {
            throw new IOException("no data for " + cl.getLocation());
        }
        if (location != null) {
            firePropertyChange("location", null, location.toExternalForm());
        }
        byte[] data;
        try {
            data = in.readAllBytes();
        }
        finally {
            in.close();
        }
        Image img = Toolkit.getDefaultToolkit().createImage(data);
        MediaTracker tracker = new MediaTracker(view != null ? view : new ImageView());
        tracker.addImage(img, 0);
        try {
            tracker.waitForID(0);
        }
        catch (InterruptedException e) {
            throw new IOException("interrupted");
        }
        if (tracker.isErrorID(0)) {
            throw new IOException("cannot decode image " + cl.getLocation());
        }
        setImage(img);
        firePropertyChange("title", null, titleOf(location));
    }

    public void dispose()
    {
        setImage(null);
        view = null;
    }

    /**
     * The image, or null before one is loaded.
     */
    public Image getImage()
    {
        return image;
    }

    private void setImage(Image img)
    {
        if (image != null) {
            image.flush();
        }
        image = img;
        if (view != null) {
            view.repaint();
        }
    }

    /**
     * The last part of the path, e.g. "logo.png" for http://host/img/logo.png.
     */
    private static String titleOf(URL url)
    {
        if (url == null) return null;
        String path = url.getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Paints the image; also the observer that repaints while it loads or animates.
     */
    class ImageView extends Component
    {
        public Dimension getPreferredSize()
        {
            Image img = image;
            if (img == null) return new Dimension(0, 0);
            return new Dimension(img.getWidth(this), img.getHeight(this));
        }

        public void paint(Graphics g)
        {
            Image img = image;
            if (img != null) {
                g.drawImage(img, 0, 0, this);
            }
        }
    }
}

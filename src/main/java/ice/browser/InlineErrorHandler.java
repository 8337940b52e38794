/*
 * Listens on one viewport and, when its contentLoading property turns to "error", replaces the
 * page with the failure's text wrapped in an HTML element. The event's old value carries the
 * failed ContentLoader, and the new page is rendered into the same viewport id.
 */
package ice.browser;

import ice.storm.ContentLoader;
import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.util.ICEException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;

/**
* On loading error, displays error message inside the page being loaded.
*/
class InlineErrorHandler implements PropertyChangeListener {
    StormBase theBase;
    Viewport theViewport;

    public InlineErrorHandler( StormBase b, Viewport vp ) {
        theBase = b;
        theViewport = vp;
    }

    public void propertyChange( PropertyChangeEvent evt ) {
        if ( evt.getPropertyName().equals("contentLoading") && evt.getNewValue().equals("error") ) {
            ContentLoader cl = (ContentLoader) evt.getOldValue();
            Exception e = cl.getException();
            // Failures other than ICEException leave the viewport as it is.
            if ( e instanceof ICEException ) {
                String msg = ((ICEException)e).toString();
                String s = "<HTML>" + msg + "</HTML>";
                ByteArrayInputStream in = new ByteArrayInputStream(s.getBytes());
                cl = new ContentLoader(null, in, "text/html");
                theBase.renderContent(cl, theViewport.getId());
            }
        }
    }
}

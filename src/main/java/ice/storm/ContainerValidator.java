/*
 * Runnable that validates the viewport's AWT container as it is at run time, and does nothing when
 * that container is null.
 */
package ice.storm;

import java.awt.Container;

final class ContainerValidator implements Runnable {

    private final Viewport viewport;

    public void run() {
        Container container = viewport.container;
        if ( container != null ) {
            container.validate();
        }
    }

    ContainerValidator( Viewport viewport ) {
        this.viewport = viewport;
    }

}

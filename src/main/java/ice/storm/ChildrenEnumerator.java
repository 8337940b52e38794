/*
 * Enumerates a viewport and its later siblings in order, following getNextSibling links from the
 * start until a null link ends the walk.
 */
package ice.storm;

import java.util.Enumeration;

final class ChildrenEnumerator implements Enumeration {

        private Viewport next;

        ChildrenEnumerator( Viewport start ) {
            this.next = start;
        }

        public boolean hasMoreElements() {
            return next == null ? false : true;
        }

        public Object nextElement() {
            Viewport v = next;
            next = next.getNextSibling();
            return v;
        }

    }

package ice.storm;

import java.util.Enumeration;

/**
 * Knows the registered pilots and makes one for a content type.
 */
public interface PilotFactory {

    /** The PilotInfo of each registered pilot. */
    Enumeration getAllPilotInfos();

    Pilot createPilot(String contentType);

    /** A pilot for the content of the loader, or null if no pilot takes it. */
    Pilot createPilot(ContentLoader cl);

    /** True if the pilot may show the loader's content (of the given type) too. */
    boolean isContentTypeSupported(Pilot pilot, ContentLoader cl, String contentType);
}

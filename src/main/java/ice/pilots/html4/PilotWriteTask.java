/*
 * Carries text to a document's pilot as privileged code and feeds it into the pilot's content when
 * run.
 */
package ice.pilots.html4;

import ice.util.security.BoxedCode;

final class PilotWriteTask implements BoxedCode {

    private final String text;
    private final DDocument document;

    public Object run() {
        document.pilot.feedContent(text);
        return null;
    }

    PilotWriteTask(String text, DDocument document) {
        this.text = text;
        this.document = document;
    }
}

package ice.storm;

/**
 * Internal class only
 */
class FrameData
{
    /**
     * Per-thread frame state kept under Scripter's thread-local key.
     */
    Viewport viewport;
    int nestingLevel;
}

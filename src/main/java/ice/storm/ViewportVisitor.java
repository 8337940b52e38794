package ice.storm;

/**
 * Visits each viewport of a tree (Viewport.iterate).
 */
public interface ViewportVisitor {

    void visit(Viewport vp);
}

package ice.pilots.html4.swing;

/**
 * A child of the document panel that its layout box places: moved with the scroll offset and
 * shown or hidden by the box's visibility.
 */
interface Movable {
    void applyVisibility();
    void syncLocation(int scrollX, int scrollY);
}

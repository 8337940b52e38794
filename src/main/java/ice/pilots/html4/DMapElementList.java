package ice.pilots.html4;

/**
 * The areas of a MAP element: the A and AREA elements below it.
 */
class DMapElementList extends DNodeList {

    DMapElementList(DMapElement map) {
        super(map, DNodeList.LINKS);
    }
}

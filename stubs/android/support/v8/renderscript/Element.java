// Stands in for the RenderScript support library's element type (android.support.v8.renderscript.Element):
// the size in bytes of one cell of an Allocation.
package android.support.v8.renderscript;

public class Element {
    final int bytesPerCell;

    private Element(int bytesPerCell) {
        this.bytesPerCell = bytesPerCell;
    }

    /** Four unsigned bytes per cell: one ARGB_8888 pixel. */
    public static Element U8_4(RenderScript rs) {
        // The rs argument is ignored and each call makes a new element, where the library caches
        // one per context.
        return new Element(4);
    }
}

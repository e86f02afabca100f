package melvotra.geometry.objs;

import melvotra.geometry.AABox;

/**
 * A geometric primitive: a face or a line.
 */
public interface IPrimitive {
    /** Type bits: faces, and everything else (lines). */
    int FACE = 1, LINE = 2;

    /** FACE or LINE. */
    int getType();

    /** Adds the primitive's points to box. */
    void getBoundingBox(AABox box);
}

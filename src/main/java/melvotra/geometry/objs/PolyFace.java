package melvotra.geometry.objs;

import javax.vecmath.Point3d;

import melvotra.geometry.AABox;

/**
 * A planar face: an outer loop followed by the loops of its holes.
 */
public class PolyFace implements IPrimitive {
    private final Point3d[][] d_loops;

    public PolyFace(Point3d[][] loops) {
        // The array is held as given, so later changes by the caller show here.
        d_loops = loops;
    }

    @Override
    public int getType() {
        return FACE;
    }

    @Override
    public void getBoundingBox(AABox box) {
        // Hole loops are added too; an empty loop adds nothing.
        for (Point3d[] loop : d_loops) {
            for (Point3d p : loop) {
                box.add(p);
            }
        }
    }
}

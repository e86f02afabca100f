package melvotra.geometry.objs;

import javax.vecmath.Point3d;

/**
 * A planar face with four corners.
 */
public class Quad extends PolyFace {
    public Quad(Point3d p0, Point3d p1, Point3d p2, Point3d p3) {
        // One outer loop and no holes, corners in the order given.
        super(new Point3d[][] {{p0, p1, p2, p3}});
    }
}

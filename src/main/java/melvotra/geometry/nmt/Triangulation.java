package melvotra.geometry.nmt;

import javax.vecmath.Point3d;

/**
 * A triangle mesh: three indices into points per triangle, counter-clockwise about the face
 * normal.
 */
public class Triangulation {

    public final Point3d[] points;
    /**
     * Three entries per triangle, so the length is three times the triangle count; each entry
     * indexes points.
     */
    public final int[] indices;

    public Triangulation(Point3d[] points, int[] indices) {
        this.points = points;
        this.indices = indices;
    }
}

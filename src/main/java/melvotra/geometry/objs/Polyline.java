/*
 * Holds a line's points as the array passed in and reports it as a LINE primitive.
 */
package melvotra.geometry.objs;

import javax.vecmath.Point3d;

import melvotra.geometry.AABox;

/**
 * A line through a sequence of points.
 */
public class Polyline implements IPrimitive {
    private final Point3d[] d_points;

    public Polyline(Point3d[] points) {
        d_points = points;
    }

    @Override
    public int getType() {
        return LINE;
    }

    @Override
    public void getBoundingBox(AABox box) {
        // Only the vertices grow the box; an empty array leaves it unchanged.
        for (Point3d p : d_points) {
            box.add(p);
        }
    }
}

package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.geometry.AABox;

/**
 * Geometry helpers.
 */
public class GeomUtil {
    /**
     * A box that adds each point added to it, transformed by m, to target.
     */
    public static AABox getBoundsTransformer(Matrix4d m, AABox target) {
        // Only the three-coordinate add is overridden; points reach target transformed, not this
        // box.
        return new AABox() {
            @Override
            public void add(double x, double y, double z) {
                // A fresh point each call, so m transforms a copy and never the caller's
                // coordinates.
                Point3d q = new Point3d(x, y, z);
                m.transform(q);
                target.add(q);
            }
        };
    }

    /** The primitives of geom that are of class cls. */
    public static <T> List<T> explode(List<IPrimitive> geom, Class<T> cls) {
        List<T> lst = new ArrayList<>();
        for (IPrimitive p : geom) {
            // isInstance is false for null, so null entries are dropped; input order is kept.
            if (cls.isInstance(p)) {
                lst.add(cls.cast(p));
            }
        }
        return lst;
    }
}

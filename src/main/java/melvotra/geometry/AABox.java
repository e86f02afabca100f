package melvotra.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * A mutable axis-aligned box. A new box is empty (invalid) until something is added. The box grows
 * only through {@link #add(double, double, double)}, so a subclass can transform what is added.
 */
public class AABox implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;
    /** Coordinates beyond this magnitude are unsafe. */
    private static final double UNSAFE_LIMIT = 1e7;

    private double d_minX, d_minY, d_minZ, d_maxX, d_maxY, d_maxZ;

    /** An empty box. */
    public AABox() {
        reset();
    }

    /** A box of zero size at p. */
    public AABox(Point3d p) {
        this(p, p);
    }

    /**
     * Nothing orders min and max; a min above max makes an empty box.
     */
    public AABox(Point3d min, Point3d max) {
        set(min, max);
    }

    /** Makes the box empty again. */
    public void reset() {
        // The infinities make the first add() set both corners to that point, and isValid() is
        // false until then.
        d_minX = d_minY = d_minZ = Double.POSITIVE_INFINITY;
        d_maxX = d_maxY = d_maxZ = Double.NEGATIVE_INFINITY;
    }

    /** Grows the box to include the point. */
    public void add(double x, double y, double z) {
        d_minX = Math.min(d_minX, x);
        d_minY = Math.min(d_minY, y);
        d_minZ = Math.min(d_minZ, z);
        d_maxX = Math.max(d_maxX, x);
        d_maxY = Math.max(d_maxY, y);
        d_maxZ = Math.max(d_maxZ, z);
    }

    public void add(Point3d p) {
        add(p.x, p.y, p.z);
    }

    /** Grows the box to include b's eight corners; an empty b adds nothing. */
    public void add(AABox b) {
        if (!b.isValid()) {
            return;
        }
        // Bits 0, 1 and 2 of i pick max over min for x, y and z: i = 5 gives (maxX, minY, maxZ).
        // Each corner goes through add(x, y, z) so a subclass sees it.
        for (int i = 0; i < 8; i++) {
            add((i & 1) == 0 ? b.d_minX : b.d_maxX, (i & 2) == 0 ? b.d_minY : b.d_maxY, (i & 4) == 0 ? b.d_minZ : b.d_maxZ);
        }
    }

    /** Replaces the extent. */
    public void set(Point3d min, Point3d max) {
        d_minX = min.x;
        d_minY = min.y;
        d_minZ = min.z;
        d_maxX = max.x;
        d_maxY = max.y;
        d_maxZ = max.z;
    }

    /** False while the box is empty. */
    public boolean isValid() {
        // A NaN coordinate also makes this false.
        return d_minX <= d_maxX && d_minY <= d_maxY && d_minZ <= d_maxZ;
    }

    public double getMinX() {
        return d_minX;
    }

    public double getMinY() {
        return d_minY;
    }

    public double getMinZ() {
        return d_minZ;
    }

    public double getMaxX() {
        return d_maxX;
    }

    public double getMaxY() {
        return d_maxY;
    }

    public double getMaxZ() {
        return d_maxZ;
    }

    /** A new point at the low corner (infinite for an empty box). */
    public Point3d getMin() {
        return new Point3d(d_minX, d_minY, d_minZ);
    }

    /** A new point at the high corner (infinite for an empty box). */
    public Point3d getMax() {
        return new Point3d(d_maxX, d_maxY, d_maxZ);
    }

    /** The z extent. */
    public double getHeight() {
        // Negative infinity for an empty box.
        return d_maxZ - d_minZ;
    }

    /** Whether p lies in the box grown by tol on every side; false for an empty box. */
    public boolean contains(Point3d p, double tol) {
        // For an empty box the infinite bounds absorb tol, so every comparison fails.
        return p.x >= d_minX - tol && p.x <= d_maxX + tol
                && p.y >= d_minY - tol && p.y <= d_maxY + tol
                && p.z >= d_minZ - tol && p.z <= d_maxZ + tol;
    }

    /** A new box grown by the factor f about this box's centre; an empty box gives an empty box. */
    public AABox scale(double f) {
        AABox out = (AABox) clone();
        if (isValid()) {
            double cx = (d_minX + d_maxX) / 2, cy = (d_minY + d_maxY) / 2, cz = (d_minZ + d_maxZ) / 2;
            // Example: x from 0 to 2 with f = 2 gives -1 to 3.
            double hx = (d_maxX - d_minX) * f / 2, hy = (d_maxY - d_minY) * f / 2, hz = (d_maxZ - d_minZ) * f / 2;
            out.set(new Point3d(cx - hx, cy - hy, cz - hz), new Point3d(cx + hx, cy + hy, cz + hz));
        }
        return out;
    }

    /** True if a coordinate is NaN, infinite (so also for an empty box) or beyond 1e7 in magnitude. */
    public boolean hasUnsafeBounds() {
        for (double c : new double[]{d_minX, d_minY, d_minZ, d_maxX, d_maxY, d_maxZ}) {
            // Written negated so that NaN counts as unsafe.
            if (!(Math.abs(c) <= UNSAFE_LIMIT)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            // The class is Cloneable, so this cannot happen.
            throw new AssertionError(ex);
        }
    }
}

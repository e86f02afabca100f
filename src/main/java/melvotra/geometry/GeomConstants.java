package melvotra.geometry;

import javax.vecmath.Matrix4d;

/**
 * Shared geometry constants. They are mutable objects: never change them, copy them.
 */
public final class GeomConstants {

    /**
     * Arguments run row by row. Copy it before any call that writes into it.
     */
    public static final Matrix4d IDENTITY4d = new Matrix4d(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);

    private GeomConstants() {
    }
}

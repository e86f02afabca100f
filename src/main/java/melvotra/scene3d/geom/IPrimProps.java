package melvotra.scene3d.geom;

import java.awt.Color;

/**
 * Display properties of the primitives of a DisplayGeom.
 */
public interface IPrimProps {
    /**
     * Faces shown with the material, or with the colour when the material is null; transparency
     * from 0 (opaque) to 1.
     */
    public static class Face implements IPrimProps {
        public final Color color;
        /**
         * When non-null, this is used instead of color.
         */
        public final IMaterial material;
        /**
         * Stored as given; callers keep the value between 0 (opaque) and 1.
         */
        public final double transparency;

        public Face(Color color, IMaterial material, double transparency) {
            this.color = color;
            this.material = material;
            this.transparency = transparency;
        }
    }
}

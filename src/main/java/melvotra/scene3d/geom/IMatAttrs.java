package melvotra.scene3d.geom;

import java.awt.Color;
import java.io.File;

/**
 * Attributes of an imported material.
 */
public interface IMatAttrs {
    /** The surface colour, or null. */
    Color getColor();

    /** The texture image file, or null when there is none or it was not found. */
    File getTexture();
}

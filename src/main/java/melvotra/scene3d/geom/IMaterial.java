package melvotra.scene3d.geom;

/**
 * A material of the host application, made for an imported material.
 */
public interface IMaterial {
}

package melvotra.cad.in;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import melvotra.cad.bim.BIMType;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.PolyFace;
import melvotra.geometry.objs.Polyline;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.transform.MatrixXform;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.util.IPropertySet;

/**
 * The import session: builds nodes scaled from the source to the destination length unit (an
 * unknown source unit is taken as the destination unit), with materials made through the callback.
 */
public class GeomImportSession implements IGeomImportSession {
    /**
     * For nodes whose material, or its colour, is null.
     */
    private static final Color DEF_COLOR = Color.LIGHT_GRAY;

    /**
     * The host's side of an import.
     */
    public interface ICallback {
        /** The file a referenced path names, or null to skip it. */
        File resolvePath(String path);

        /** The host's material for an imported one; may be null. */
        IMaterial createMaterial(Material mat, IMatAttrs attrs);
    }

    /**
     * Looks referenced files up as given, in the base folder, then by name in the library folders.
     */
    public abstract static class ACallback implements ICallback {
        private final File d_baseDir;
        private final List<File> d_libDirs = new ArrayList<>();

        protected ACallback(File baseDir, File libDir) {
            d_baseDir = baseDir;
            d_libDirs.add(libDir);
        }

        @Override
        public File resolvePath(String path) {
            // Candidates in order: the path itself when absolute, then the path under the base
            // folder, then its file name in each library folder in the order added; the first
            // existing regular file wins.
            List<File> files = new ArrayList<>();
            if (new File(path).isAbsolute()) {
                files.add(new File(path));
            }
            files.add(new File(d_baseDir, path));
            // The part after the last '/' or '\'; with neither, lastIndexOf gives -1, so the whole
            // path.
            String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
            for (File dir : d_libDirs) {
                files.add(new File(dir, name));
            }
            return files.stream().filter(File::isFile).findFirst().orElse(null);
        }

        protected void addLibDir(File dir) {
            d_libDirs.add(dir);
        }
    }

    /**
     * An imported material: name, colour and texture path, each may be null.
     */
    public static class Material {
        public final String name;
        public final Color color;
        public final String texture;

        public Material(String name, Color color, String texture) {
            this.name = name;
            this.color = color;
            this.texture = texture;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Material)) {
                return false;
            }
            Material m = (Material) o;
            return Objects.equals(name, m.name) && Objects.equals(color, m.color) && Objects.equals(texture, m.texture);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, color, texture);
        }
    }

    /**
     * The component names make the accessors getColor() and getTexture(), the getters IMatAttrs is
     * read through.
     */
    private record Attrs(Color getColor, File getTexture) implements IMatAttrs {
    }

    private final ICallback d_cb;
    private final double d_scale;
    private final Map<Material,IMaterial> d_materials;
    private final List<Node> d_nodes = new ArrayList<>();

    public GeomImportSession(ICallback cb, IPropertySet opts) {
        d_cb = cb;
        Unit src = opts.get(SRC_LENGTH_UNIT);
        // Source to destination factor, e.g. 0.001 from millimetres to metres; 1 when the source
        // unit is unknown.
        d_scale = src == null ? 1 : src.getConverterTo(opts.get(DST_LENGTH_UNIT)).convert(1);
        // With the option, equal materials (same name, colour and texture) share one host
        // material; without it, only the same Material instance does.
        d_materials = opts.get(REPLACE_IDENTICAL_MATERIALS) ? new HashMap<>() : new IdentityHashMap<>();
    }

    /**
     * A node; the transform's translation, the faces (each an outer loop and hole loops) and the
     * lines are in the source unit.
     */
    public Node newNode(Object id, String name, Matrix4d m, BIMType type, List<Point3d[][]> faces, List<Point3d[]> lines, Material mat, List<Node> children) {
        List<IPrimitive> prims = new ArrayList<>();
        for (Point3d[][] f : faces) {
            // Scaled copies, so the caller's points are left unchanged.
            Point3d[][] loops = new Point3d[f.length][];
            for (int i = 0; i < f.length; i++) {
                loops[i] = scale(f[i]);
            }
            prims.add(new PolyFace(loops));
        }
        for (Point3d[] l : lines) {
            prims.add(new Polyline(scale(l)));
        }
        // Only the translation is scaled; rotation and any scale in m stay unitless. E.g. a 2000
        // mm offset becomes 2 m.
        Matrix4d t = new Matrix4d(m);
        t.m03 *= d_scale;
        t.m13 *= d_scale;
        t.m23 *= d_scale;
        // No faces and no lines: EMPTY, and no material is made.
        DisplayGeom dg = DisplayGeom.EMPTY;
        if (!prims.isEmpty()) {
            Color color = mat != null && mat.color != null ? mat.color : DEF_COLOR;
            dg = new DisplayGeom(GeomNodeUtil.newNode(prims.toArray(new IPrimitive[0])), new IPrimProps.Face(color, mat != null ? material(mat) : null, 0));
        }
        return new Node(id, name, new MatrixXform(t), new NodeProps(type), dg, children);
    }

    /** Adds a top-level node. */
    public void addNode(Node n) {
        d_nodes.add(n);
    }

    @Override
    public Collection<Node> finalizeGeom() {
        // The list itself, not a copy.
        return d_nodes;
    }

    private IMaterial material(Material mat) {
        // containsKey rather than a null check, so a null host material is cached too and
        // createMaterial runs once per key.
        if (!d_materials.containsKey(mat)) {
            // The texture path is resolved once per material; an unresolved path gives a null
            // file.
            File tex = mat.texture != null ? d_cb.resolvePath(mat.texture) : null;
            d_materials.put(mat, d_cb.createMaterial(mat, new Attrs(mat.color, tex)));
        }
        return d_materials.get(mat);
    }

    private Point3d[] scale(Point3d[] pts) {
        Point3d[] ret = new Point3d[pts.length];
        for (int i = 0; i < pts.length; i++) {
            ret[i] = new Point3d(pts[i]);
            ret[i].scale(d_scale);
        }
        return ret;
    }
}

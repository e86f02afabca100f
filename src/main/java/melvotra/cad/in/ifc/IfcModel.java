/*
 * Reads a STEP file into numbered entities and, in one pass, records which entities are children
 * of others (aggregation, spatial containment, voids), each object's associated material, and the
 * styles of each styled item. A second pass counts the objects, meaning the project and any entity
 * placed by a local placement, and makes roots of those that no relation names as a child.
 * getBounds and build walk the tree from the roots, deriving world matrices from placement chains
 * and turning representation items into face loops and polylines in file units. build either
 * mirrors the tree with parent-relative matrices or groups objects with shapes under one node per
 * BIM type.
 */
package melvotra.cad.in.ifc;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.Intl;
import melvotra.cad.bim.BIMType;
import melvotra.cad.in.GeomImportSession;
import melvotra.cad.in.IGeomImportSession.Node;
import melvotra.cad.in.ifc.StepFile.Entity;
import melvotra.geometry.AABox;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.objs.GeomUtil;
import melvotra.util.TaskProgress;

/**
 * An opened IFC file: its objects (entities with a placement), their spatial tree, placements,
 * faceted breps, surface models, face sets, extrusions, mapped items, boolean results' first
 * operands and polylines, materials and surface styles.
 */
public class IfcModel {
    /**
     * Entities by STEP number; an Integer inside args is a reference, resolved through ent.
     */
    private final Map<Integer,Entity> d_ents;
    /**
     * Relating entity to its related entities, in the order the relations appear.
     */
    private final Map<Entity,List<Entity>> d_children = new HashMap<>();
    /**
     * Object to the first IFCMATERIAL reachable from an association's material argument; a later
     * association overwrites an earlier one.
     */
    private final Map<Entity,Entity> d_materials = new HashMap<>();
    /**
     * Representation item to the styles argument of its IFCSTYLEDITEM, searched later by find.
     */
    private final Map<Entity,Object> d_styles = new HashMap<>();
    private final List<Entity> d_roots = new ArrayList<>();
    /**
     * Equal keys reuse one Material object, so even a session that maps materials by identity
     * makes only one host material for them.
     */
    private final Map<List<Object>,GeomImportSession.Material> d_matCache = new HashMap<>();
    /**
     * d_count is the object total used for progress; d_done counts the nodes built during one
     * build.
     */
    private int d_count, d_done;

    /** Reads the file; throws CancellationException once p is cancelled. */
    public IfcModel(TaskProgress p, String path) throws IOException {
        p.setMessage(Intl.intl("Reading file"));
        d_ents = StepFile.read(p, path);
        // Every entity that some relation names as related; used only to tell roots apart.
        Set<Entity> children = new HashSet<>();
        for (Entity e : d_ents.values()) {
            List<Object> a = e.args;
            switch (e.type) {
                // Aggregation: argument 4 is the whole, argument 5 the list of parts.
                case "IFCRELAGGREGATES":
                    addChildren(ent(a.get(4)), list(a.get(5)), children);
                    break;
                // Containment has the order reversed: argument 5 is the structure and argument 4
                // the list of elements.
                case "IFCRELCONTAINEDINSPATIALSTRUCTURE":
                    addChildren(ent(a.get(5)), list(a.get(4)), children);
                    break;
                // The opening in argument 5 becomes a single child of the element in argument 4.
                case "IFCRELVOIDSELEMENT":
                    addChildren(ent(a.get(4)), List.of(a.get(5)), children);
                    break;
                // Each related object in argument 4 gets the material; it is null when argument 5
                // reaches no IFCMATERIAL.
                case "IFCRELASSOCIATESMATERIAL":
                    for (Object o : list(a.get(4))) {
                        d_materials.put(ent(o), find(a.get(5), "IFCMATERIAL"));
                    }
                    break;
                case "IFCSTYLEDITEM":
                    d_styles.put(ent(a.get(0)), a.get(1));
                    break;
            }
        }
        for (Entity e : d_ents.values()) {
            // arg gives null past the end, so entities shorter than six arguments are simply not
            // objects.
            if (e.type.equals("IFCPROJECT") || isType(arg(e, 5), "IFCLOCALPLACEMENT")) {
                d_count++;
                // For example, a wall contained in a storey is never a root, while the project
                // usually is.
                if (!children.contains(e)) {
                    d_roots.add(e);
                }
            }
        }
    }

    /** The length unit the file declares (m, cm or mm), or null. */
    public Unit getLengthUnit() {
        for (Entity e : d_ents.values()) {
            // Only the first SI length unit in metres counts; arguments 1, 2 and 3 are the unit
            // type, prefix and name.
            if (e.type.equals("IFCSIUNIT") && ".LENGTHUNIT.".equals(e.args.get(1)) && ".METRE.".equals(e.args.get(3))) {
                Object prefix = e.args.get(2);
                // No prefix gives metres; MILLI and CENTI give mm and cm; any other prefix gives
                // null, which the session then scales as if it were the destination unit.
                return prefix == null ? SI.METER : ".MILLI.".equals(prefix) ? SI.MILLI(SI.METER) : ".CENTI.".equals(prefix) ? SI.CENTI(SI.METER) : null;
            }
        }
        return null;
    }

    /** The bounds of all geometry, in the file's unit. */
    public AABox getBounds() {
        AABox box = new AABox();
        for (Entity r : d_roots) {
            // Every object is visited, and one without a shape adds nothing.
            visit(r, identity(), (e, world) -> {
                List<Point3d[][]> faces = new ArrayList<>();
                List<Point3d[]> lines = new ArrayList<>();
                shape(e, faces, lines);
                // Face loops are added to lines, so one pass feeds every vertex to the bounds.
                faces.forEach(f -> lines.addAll(Arrays.asList(f)));
                AABox t = GeomUtil.getBoundsTransformer(world, box);
                lines.forEach(l -> Arrays.stream(l).forEach(t::add));
            });
        }
        return box;
    }

    /**
     * Imports the objects into s: the spatial tree, or the objects with geometry grouped under one
     * node per type.
     */
    public void build(TaskProgress p, GeomImportSession s, IfcPropEditor.IfcGrouping grouping) {
        p.setMessage(Intl.intl("Importing objects"));
        // Reset so that each build counts its progress from zero.
        d_done = 0;
        if (grouping == IfcPropEditor.IfcGrouping.SPATIAL) {
            for (Entity r : d_roots) {
                s.addNode(spatial(p, s, r, identity()));
            }
            return;
        }
        // Insertion order lists the groups in the order in which each type is first met.
        Map<BIMType,List<Node>> groups = new LinkedHashMap<>();
        for (Entity r : d_roots) {
            visit(r, identity(), (e, world) -> {
                // Only objects with a product shape become nodes, and they carry their world
                // matrix because the group node uses identity.
                if (shapeOf(e) != null) {
                    groups.computeIfAbsent(BIMType.forIfc(e.type), t -> new ArrayList<>()).add(node(p, s, e, world, List.of()));
                }
            });
        }
        // A group node has the type name as both id and name, and no geometry or material.
        groups.forEach((t, nodes) -> s.addNode(s.newNode(t.name(), t.name(), identity(), t, List.of(), List.of(), null, nodes)));
    }

    /**
     * Children are built first, with this entity's world matrix as their parent.
     */
    private Node spatial(TaskProgress p, GeomImportSession s, Entity e, Matrix4d parent) {
        Matrix4d world = world(e, parent);
        List<Node> children = new ArrayList<>();
        for (Entity c : d_children.getOrDefault(e, List.of())) {
            children.add(spatial(p, s, c, world));
        }
        // m = parent⁻¹ × world maps the node into its parent's coordinates; an entity without its
        // own placement has world equal to parent, so m is identity.
        Matrix4d m = new Matrix4d(parent);
        m.invert();
        m.mul(world);
        return node(p, s, e, m, children);
    }

    private Node node(TaskProgress p, GeomImportSession s, Entity e, Matrix4d m, List<Node> children) {
        // Cancellation is checked once per object, before its geometry is built.
        p.checkCancelled();
        p.setProgress(++d_done, d_count);
        List<Point3d[][]> faces = new ArrayList<>();
        List<Point3d[]> lines = new ArrayList<>();
        Object style = shape(e, faces, lines);
        BIMType type = BIMType.forIfc(e.type);
        // Argument 2 holds the name; when it is not a string, the type name is used.
        String name = arg(e, 2) instanceof String ? (String) arg(e, 2) : type.name();
        // Argument 0 becomes the node id.
        return s.newNode(arg(e, 0), name, m, type, faces, lines, material(e, style), children);
    }

    /**
     * Pre-order walk; an entity without a placement passes its parent's matrix on to its children.
     */
    private void visit(Entity e, Matrix4d parent, BiConsumer<Entity,Matrix4d> visitor) {
        Matrix4d world = world(e, parent);
        visitor.accept(e, world);
        for (Entity c : d_children.getOrDefault(e, List.of())) {
            visit(c, world, visitor);
        }
    }

    private void addChildren(Entity parent, List<Object> refs, Set<Entity> children) {
        for (Object r : refs) {
            d_children.computeIfAbsent(parent, k -> new ArrayList<>()).add(ent(r));
            children.add(ent(r));
        }
    }

    private Entity shapeOf(Entity e) {
        // Argument 6 is the representation; any other value gives null.
        return isType(arg(e, 6), "IFCPRODUCTDEFINITIONSHAPE") ? ent(arg(e, 6)) : null;
    }

    /** Adds the faces and lines of e's representation; the styles of its first styled item. */
    private Object shape(Entity e, List<Point3d[][]> faces, List<Point3d[]> lines) {
        Entity pds = shapeOf(e);
        Object style = null;
        // Argument 2 lists the representations; style is threaded through them, so the first style
        // found wins.
        for (Object r : pds == null ? List.of() : list(pds.args.get(2))) {
            style = items(ent(r), faces, lines, style);
        }
        return style;
    }

    /** Adds the faces and lines of a representation's items; returns style, or else the first style found. */
    private Object items(Entity rep, List<Point3d[][]> faces, List<Point3d[]> lines, Object style) {
        for (Object i : list(rep.args.get(3))) {
            style = item(ent(i), faces, lines, style);
        }
        return style;
    }

    /** Adds the faces and lines of one item; returns style, or else the first style of the item or its parts. */
    private Object item(Entity item, List<Point3d[][]> faces, List<Point3d[]> lines, Object style) {
        // A style found earlier is kept; only while none is set does this item's own style apply.
        style = style != null ? style : d_styles.get(item);
        List<Object> a = item.args;
        // These marks let the matrix below move only the loops this item added.
        int face0 = faces.size(), line0 = lines.size();
        Matrix4d m = null;
        switch (item.type) {
            case "IFCFACETEDBREP":
                addFaces(ent(a.get(0)), faces);
                break;
            case "IFCFACEBASEDSURFACEMODEL":
            case "IFCSHELLBASEDSURFACEMODEL":
                for (Object shell : list(a.get(0))) {
                    addFaces(ent(shell), faces);
                }
                break;
            case "IFCPOLYLINE":
                lines.add(points(a.get(0)));
                break;
            case "IFCBOOLEANRESULT":
            case "IFCBOOLEANCLIPPINGRESULT":
                // The first operand's geometry: the boolean operation itself is not computed.
                style = item(ent(a.get(1)), faces, lines, style);
                break;
            case "IFCMAPPEDITEM":
                Entity map = ent(a.get(0)), op = ent(a.get(1));
                // Operator arguments: 2 is the origin, 4 the z axis, 0 the x axis, and 3 the
                // optional scale (1 when unset); the result is then multiplied by the map's own
                // origin axes.
                m = frame(op.args.get(2), arg(op, 4), op.args.get(0), op.args.get(3) != null ? num(op.args.get(3)) : 1);
                m.mul(axes(map.args.get(0)));
                style = items(ent(map.args.get(1)), faces, lines, style);
                break;
            case "IFCEXTRUDEDAREASOLID":
                // The profile is built and extruded in the solid's position frame, which m then
                // applies.
                m = axes(a.get(1));
                // With no direction given, the sweep runs along +z.
                extrude(profile(ent(a.get(0))), vector(a.get(2), 0, 0, 1), num(a.get(3)), faces);
                break;
            case "IFCTRIANGULATEDFACESET":
                // Argument 3 lists the triangles; each becomes a face of one loop.
                for (Object t : list(a.get(3))) {
                    faces.add(indexed(ent(a.get(0)), List.of(t)));
                }
                break;
            case "IFCPOLYGONALFACESET":
                for (Object f : list(a.get(2))) {
                    Entity face = ent(f);
                    // Argument 0 of a face is its outer index loop; the optional argument 1 adds
                    // hole loops.
                    List<Object> loops = new ArrayList<>(List.of(face.args.get(0)));
                    loops.addAll(arg(face, 1) != null ? list(face.args.get(1)) : List.of());
                    faces.add(indexed(ent(a.get(0)), loops));
                }
                break;
        }
        // Nested mapped items have already moved their own points, so frames compose from the
        // inside out.
        if (m != null) {
            Consumer<Point3d[]> move = moved(m);
            faces.subList(face0, faces.size()).forEach(f -> Arrays.stream(f).forEach(move));
            lines.subList(line0, lines.size()).forEach(move);
        }
        return style;
    }

    /** Adds the faces of an IFCCLOSEDSHELL, IFCOPENSHELL or IFCCONNECTEDFACESET. */
    private void addFaces(Entity shell, List<Point3d[][]> faces) {
        // Argument 0 of the shell lists its faces.
        for (Object f : list(shell.args.get(0))) {
            faces.add(face(ent(f)));
        }
    }

    /** The loops of 1-based indices into an IFCCARTESIANPOINTLIST3D. */
    private static Point3d[][] indexed(Entity coords, List<Object> loops) {
        List<Object> c = list(coords.args.get(0));
        // Indices start at 1: index 1 reads c.get(0).
        return loops.stream().map(l -> list(l).stream().map(i -> list(c.get((int) num(i) - 1)))
                .map(p -> new Point3d(num(p.get(0)), num(p.get(1)), num(p.get(2)))).toArray(Point3d[]::new)).toArray(Point3d[][]::new);
    }

    /** The loops of a profile in its plane, the outer loop first; none for a profile not read. */
    private List<Point3d[]> profile(Entity p) {
        List<Object> a = p.args;
        List<Point3d[]> loops = new ArrayList<>();
        switch (p.type) {
            case "IFCRECTANGLEPROFILEDEF":
                // Arguments 3 and 4 are the full sizes, halved to corners; a 2 × 1 profile gives x
                // ±1 and y ±0.5.
                double x = num(a.get(3)) / 2, y = num(a.get(4)) / 2;
                loops.add(new Point3d[] {new Point3d(-x, -y, 0), new Point3d(x, -y, 0), new Point3d(x, y, 0), new Point3d(-x, y, 0)});
                break;
            case "IFCCIRCLEPROFILEDEF":
                // The circle is approximated by 24 points 15° apart, the first on +x.
                Point3d[] circle = new Point3d[24];
                double r = num(a.get(3));
                for (int i = 0; i < circle.length; i++) {
                    double t = 2 * Math.PI * i / circle.length;
                    circle[i] = new Point3d(r * Math.cos(t), r * Math.sin(t), 0);
                }
                loops.add(circle);
                break;
            case "IFCARBITRARYCLOSEDPROFILEDEF":
            case "IFCARBITRARYPROFILEDEFWITHVOIDS":
                // Polylines only: a profile whose outer curve is another curve gives no loops.
                if (!isType(a.get(2), "IFCPOLYLINE")) {
                    return loops;
                }
                // The outer curve comes first; argument 3, present only with voids, adds the inner
                // curves.
                List<Object> curves = new ArrayList<>(List.of(a.get(2)));
                curves.addAll(arg(p, 3) != null ? list(a.get(3)) : List.of());
                for (Object c : curves) {
                    if (isType(c, "IFCPOLYLINE")) {
                        // A closed polyline repeats its first point at the end.
                        Point3d[] pts = points(ent(c).args.get(0));
                        // For example, five points with the last equal to the first leave four.
                        loops.add(pts[0].equals(pts[pts.length - 1]) ? Arrays.copyOf(pts, pts.length - 1) : pts);
                    }
                }
                return loops;
            default:
                return loops;
        }
        // The rectangle and circle are centred on the profile's position.
        loops.forEach(moved(axes(a.get(2))));
        return loops;
    }

    /**
     * Adds the bottom and top faces of the loops (the outer one first) swept by dir × depth, and a
     * side face per edge; the outer loop turns counter-clockwise about the sweep, the holes clockwise.
     */
    private static void extrude(List<Point3d[]> loops, Vector3d dir, double depth, List<Point3d[][]> faces) {
        // The direction is rescaled to length depth; (0,0,2) with depth 3 becomes (0,0,3).
        dir.normalize();
        dir.scale(depth);
        Point3d[][] bottom = new Point3d[loops.size()][], top = new Point3d[loops.size()][];
        for (int i = 0; i < loops.size(); i++) {
            Point3d[] l = loops.get(i);
            double area = 0;
            for (int j = 0; j < l.length; j++) {
                // Shoelace sum: twice the signed area in the xy plane, positive for a
                // counter-clockwise loop seen from +z.
                area += l[j].x * l[(j + 1) % l.length].y - l[(j + 1) % l.length].x * l[j].y;
            }
            // Counter-clockwise is wanted for the outer loop when the sweep rises and for holes
            // when it does not; a clockwise outer loop swept up gives area < 0 and is reversed.
            boolean ccw = (i == 0) == (dir.z > 0);
            if (area > 0 != ccw) {
                // The reversal is made in the profile's own array.
                Collections.reverse(Arrays.asList(l));
            }
            bottom[i] = new Point3d[l.length];
            top[i] = new Point3d[l.length];
            for (int j = 0; j < l.length; j++) {
                Point3d b = l[(j + 1) % l.length];
                // The bottom copy is stored backwards so that it faces away from the top.
                bottom[i][l.length - 1 - j] = new Point3d(l[j]);
                top[i][j] = new Point3d(l[j]);
                top[i][j].add(dir);
                Point3d bTop = new Point3d(b);
                bTop.add(dir);
                // Side quad: bottom edge from j to j+1, then back along the top.
                faces.add(new Point3d[][] {{new Point3d(l[j]), new Point3d(b), bTop, new Point3d(top[i][j])}});
            }
        }
        // An empty profile adds no caps.
        if (!loops.isEmpty()) {
            faces.add(bottom);
            faces.add(top);
        }
    }

    /** Moves a loop's points in place by m. */
    private static Consumer<Point3d[]> moved(Matrix4d m) {
        // The points are changed in place.
        return l -> Arrays.stream(l).forEach(m::transform);
    }

    /** The loops of an IFCFACE, the outer bound first. */
    private Point3d[][] face(Entity f) {
        List<Point3d[]> loops = new ArrayList<>();
        for (Object b : list(f.args.get(0))) {
            Entity bound = ent(b);
            // Argument 0 of a bound is its loop, whose argument 0 lists the points; orientation
            // .F. in argument 1 reverses them.
            Point3d[] loop = points(ent(bound.args.get(0)).args.get(0));
            if (".F.".equals(bound.args.get(1))) {
                Collections.reverse(Arrays.asList(loop));
            }
            // The outer bound goes in front even when it is listed after holes; other bounds are
            // appended.
            loops.add(bound.type.equals("IFCFACEOUTERBOUND") ? 0 : loops.size(), loop);
        }
        return loops.toArray(new Point3d[0][]);
    }

    private GeomImportSession.Material material(Entity e, Object style) {
        Entity mat = d_materials.get(e);
        // With neither an associated material nor a style, no material is made.
        if (mat == null && style == null) {
            return null;
        }
        Entity rgb = find(style, "IFCCOLOURRGB"), tex = find(style, "IFCIMAGETEXTURE");
        // The name comes from the associated material, and otherwise from a surface style among
        // the styles.
        Entity named = mat != null ? mat : find(style, "IFCSURFACESTYLE");
        String name = named != null ? (String) named.args.get(0) : null;
        // Arguments 1 to 3 of the colour are red, green and blue as fractions.
        Color color = rgb != null ? new Color((float) num(rgb.args.get(1)), (float) num(rgb.args.get(2)), (float) num(rgb.args.get(3))) : null;
        // The last argument of the texture is used as its path.
        String texture = tex != null ? (String) tex.args.get(tex.args.size() - 1) : null;
        // The material entity is part of the key, so two entities with the same name and look
        // still stay apart.
        return d_matCache.computeIfAbsent(Arrays.asList(mat, name, color, texture), k -> new GeomImportSession.Material(name, color, texture));
    }

    /** The world matrix of e's IFCLOCALPLACEMENT, or parent when it has none. */
    private Matrix4d world(Entity e, Matrix4d parent) {
        return isType(arg(e, 5), "IFCLOCALPLACEMENT") ? placement(ent(arg(e, 5))) : parent;
    }

    private Matrix4d placement(Entity lp) {
        // Argument 0 is the placement this one is relative to; the chain is resolved recursively
        // as relTo × own axes.
        Matrix4d m = lp.args.get(0) != null ? placement(ent(lp.args.get(0))) : identity();
        m.mul(axes(lp.args.get(1)));
        return m;
    }

    /** The frame of an IFCAXIS2PLACEMENT3D or 2D; identity for none. */
    private Matrix4d axes(Object ref) {
        if (ref == null) {
            return identity();
        }
        Entity a = ent(ref);
        // 3D placement: arguments 0, 1 and 2 are origin, z axis and x axis; 2D placement:
        // arguments 0 and 1 are origin and x axis.
        boolean is3d = a.type.equals("IFCAXIS2PLACEMENT3D");
        return frame(a.args.get(0), is3d ? a.args.get(1) : null, a.args.get(is3d ? 2 : 1), 1);
    }

    /** The frame at origin with z along zDir and x along xDir (unset: the z and x axes), scaled. */
    private Matrix4d frame(Object origin, Object zDir, Object xDir, double scale) {
        // The crosses make x square to z: z = (0,0,1) and x = (1,0,1) give y = (0,1,0) and then x
        // = (1,0,0).
        Vector3d z = vector(zDir, 0, 0, 1), x = vector(xDir, 1, 0, 0);
        Vector3d y = new Vector3d();
        z.normalize();
        y.cross(z, x);
        y.normalize();
        x.cross(y, z);
        x.scale(scale);
        y.scale(scale);
        z.scale(scale);
        Point3d o = point(origin);
        // The axes fill the columns and the origin fills the last column, so points map from the
        // frame into its parent.
        return new Matrix4d(x.x, y.x, z.x, o.x, x.y, y.y, z.y, o.y, x.z, y.z, z.z, o.z, 0, 0, 0, 1);
    }

    private Vector3d vector(Object dir, double x, double y, double z) {
        if (dir == null) {
            return new Vector3d(x, y, z);
        }
        List<Object> c = list(ent(dir).args.get(0));
        // Argument 0 holds the coordinates; a 2D value gets z = 0.
        return new Vector3d(num(c.get(0)), num(c.get(1)), c.size() > 2 ? num(c.get(2)) : 0);
    }

    private Point3d[] points(Object refs) {
        return list(refs).stream().map(this::point).toArray(Point3d[]::new);
    }

    private Point3d point(Object ref) {
        // With no reference, the result is the origin.
        return new Point3d(vector(ref, 0, 0, 0));
    }

    /** The first entity of the type reachable from value. */
    private Entity find(Object value, String type) {
        // Depth-first through lists and referenced entities' arguments; the first match found is
        // returned.
        if (value instanceof List) {
            for (Object o : list(value)) {
                Entity e = find(o, type);
                if (e != null) {
                    return e;
                }
            }
        } else if (value instanceof Integer) {
            Entity e = ent(value);
            return e.type.equals(type) ? e : find(e.args, type);
        }
        return null;
    }

    private Entity ent(Object ref) {
        return d_ents.get(ref);
    }

    private boolean isType(Object ref, String type) {
        // A value that is not a reference, such as null or a string, never matches.
        return ref instanceof Integer && ent(ref).type.equals(type);
    }

    private static Object arg(Entity e, int i) {
        return i < e.args.size() ? e.args.get(i) : null;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value) {
        return (List<Object>) value;
    }

    private static double num(Object value) {
        return (Double) value;
    }

    private static Matrix4d identity() {
        return new Matrix4d(GeomConstants.IDENTITY4d);
    }
}

/*
 * Exercises the Model kernel: building faces and free edges from points, merging overlapping or
 * crossing geometry into shared vertices and split edges, point and box queries, triangulation,
 * editing, transforms, copies, group ids and loop orientation. After each step, assertCounts
 * checks both the vertex, edge and face totals and the back-links between faces, edge uses, edges
 * and vertices, so every count is also a consistency check. Most shapes lie on the z = 0 plane XY.
 * The expected counts follow from where boundaries cross and split one another.
 */
package melvotra.geometry.nmt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.stream.Stream;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.AABox;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.objs.transform.MatrixXform;
import melvotra.geometry.nmt.Model.FaceClassify;
import melvotra.util.Predicates;

public class ModelTest {

    /**
     * Plane through the origin with a +z normal; rect loops wind counter-clockwise about it.
     */
    private static final Plane3d XY = new Plane3d(new Point3d(), new Vector3d(0, 0, 1));

    private static Point3d p(double x, double y, double z) {
        return new Point3d(x, y, z);
    }

    /**
     * Corners in the order (x0,y0), (x1,y0), (x1,y1), (x0,y1), which is counter-clockwise about +z
     * when x0 < x1 and y0 < y1.
     */
    private static Point3d[] rect(double x0, double y0, double x1, double y1) {
        return new Point3d[]{p(x0, y0, 0), p(x1, y0, 0), p(x1, y1, 0), p(x0, y1, 0)};
    }

    /**
     * Fails the test at once if the model rejects the square.
     */
    private static Model square(int group, double x0, double y0, double x1, double y1) {
        Model m = new Model();
        assertTrue(m.addPolygonFace(group, XY, rect(x0, y0, x1, y1)));
        return m;
    }

    /**
     * Comparing the three totals as one list reports all of them on a mismatch. The loops then
     * check that each face is valid, that each edge used by a face lists that face and belongs to
     * the model, and that each edge is listed by both its vertices and its first vertex is in the
     * model.
     */
    private static void assertCounts(Model m, int verts, int edges, int faces) {
        assertEquals(Arrays.asList(verts, edges, faces),
                Arrays.asList(m.getVerts().size(), m.getEdges().size(), m.getFaces().size()));
        for (Face f : m.getFaces()) {
            assertTrue(f.isValid(m));
            for (EdgeUse u : f.getEdges()) {
                assertTrue(u.edge.faces.contains(f) && m.getEdges().contains(u.edge));
            }
        }
        for (Edge e : m.getEdges()) {
            assertTrue(e.v1.edges.contains(e) && e.v2.edges.contains(e) && m.getVerts().contains(e.v1));
        }
    }

    /**
     * First face in iteration order; used where the model holds one face, or where any face will
     * do.
     */
    private static Face face(Model m) {
        return m.getFaces().iterator().next();
    }

    /**
     * Java serialization there and back; the try block closes the output stream so every byte is
     * flushed before reading.
     */
    private static Model roundTrip(Model m) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(m);
        }
        return (Model) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    /**
     * Shapes on XY are checked against the +z normal.
     */
    private static double area(Triangulation t) {
        return area(t, new Vector3d(0, 0, 1));
    }

    /** Sum of the triangle areas; each must wind counter-clockwise about n. */
    private static double area(Triangulation t, Vector3d n) {
        double sum = 0;
        for (int i = 0; i < t.indices.length; i += 3) {
            Vector3d a = new Vector3d(), b = new Vector3d(), c = new Vector3d();
            // The cross product of the two sides from the first corner is twice the triangle's
            // area; its dot with n is positive only for counter-clockwise, non-degenerate
            // triangles.
            a.sub(t.points[t.indices[i + 1]], t.points[t.indices[i]]);
            b.sub(t.points[t.indices[i + 2]], t.points[t.indices[i]]);
            c.cross(a, b);
            assertTrue(c.dot(n) > 0);
            sum += c.dot(n) / 2;
        }
        return sum;
    }

    @Test
    public void building() {
        Model m = new Model();
        // A triangle gives 3 vertices, 3 edges and 1 face.
        assertTrue(m.addPolygonFace(1, XY, p(0, 0, 0), p(1, 0, 0), p(0, 1, 0)));
        assertCounts(m, 3, 3, 1);
        // The pentagon is apart from the triangle and adds 5 + 5 + 1.
        assertTrue(m.addPolygonFace(1, XY, p(5, 0, 0), p(7, 0, 0), p(7, 2, 0), p(6, 3, 0), p(5, 2, 0)));
        assertCounts(m, 8, 8, 2);

        // degenerate: collinear points (fast and general path), a repeated point leaving two, a zero-length edge
        assertFalse(m.addPolygonFace(1, XY, p(0, 5, 0), p(1, 5, 0), p(2, 5, 0)));
        assertFalse(m.addPolygonFace(1, XY, p(0, 5, 0), p(1, 5, 0), p(2, 5, 0), p(3, 5, 0)));
        assertFalse(m.addPolygonFace(1, XY, p(0, 5, 0), p(0, 5, 0), p(1, 5, 0)));
        // A zero-length edge is ignored, like the rejected faces above, so the counts stay 8, 8,
        // 2.
        m.addEdge(new LineSeg3D(p(9, 9, 0), p(9, 9, 0)), 1);
        assertCounts(m, 8, 8, 2);

        Model concave = new Model();
        // The notch at (2,1) makes (2,3) fall outside the face while (1,1) lies inside.
        assertTrue(concave.addPolygonFace(1, XY, p(0, 0, 0), p(4, 0, 0), p(4, 4, 0), p(2, 1, 0), p(0, 4, 0)));
        assertCounts(concave, 5, 5, 1);
        assertEquals(FaceClassify.OUTSIDE, concave.testPointOnFace(face(concave), p(2, 3, 0)));
        assertEquals(FaceClassify.INSIDE, concave.testPointOnFace(face(concave), p(1, 1, 0)));

        Model holed = new Model();
        // Outer 4 × 4 loop with a 2 × 2 hole; one group list for the face and eight more, matching
        // the 4 + 4 loop points.
        assertTrue(holed.addPolygonFace(XY, new Point3d[][]{rect(0, 0, 4, 4), rect(1, 1, 3, 3)}, new int[]{3},
                Collections.nCopies(8, new int[]{3})));
        assertCounts(holed, 8, 8, 1);
        assertEquals(2, face(holed).edgeLoops.size());
        // (2,2) lies in the hole, so it is outside the face.
        assertEquals(FaceClassify.OUTSIDE, holed.testPointOnFace(face(holed), p(2, 2, 0)));

        Model edges = new Model();
        edges.addEdge(new LineSeg3D(p(10, 0, 0), p(12, 2, 0)), 4);
        edges.addEdges(Arrays.asList(new LineSeg3D(p(10, 2, 0), p(12, 0, 0)), new LineSeg3D(p(13, 0, 0), p(14, 0, 0))), 4);
        // The two diagonals cross at (11,1), giving 4 ends + 1 crossing = 5 vertices and 4 halves.
        // The separate segment adds 2 vertices and 1 edge, for 7 and 5.
        assertCounts(edges, 7, 5, 0);

        Model curves = new Model();
        assertTrue(curves.addFace(2, XY, NmtUtil.toCurves(rect(20, 0, 21, 1))));
        assertCounts(curves, 4, 4, 1);

        Model copy = new Model();
        copy.add(holed.getFaces(), edges.getEdges(), Collections.emptyList());
        // The holed face (8, 8) and the free edges (7, 5) lie apart, so the totals add to 15, 13,
        // 1.
        assertCounts(copy, 15, 13, 1);
        copy.addFace(face(curves));
        // The curve square at x 20–21 adds 4 vertices, 4 edges and 1 face.
        assertCounts(copy, 19, 17, 2);
    }

    @Test
    public void merging() {
        Model m = square(1, 0, 0, 2, 2);
        m.merge(square(2, 1, 1, 3, 3));
        // The boundaries cross at (2,1) and (1,2), so 4 + 4 + 2 = 10 vertices. Each square has two
        // edges split, 8 + 4 = 12. The overlap becomes its own face beside two L-shaped
        // remainders.
        assertCounts(m, 10, 12, 3);
        // Only the overlap face belongs to both groups.
        assertEquals(1, m.getFaces(1).stream().filter(f -> f.partOfGroup(2)).count());
        // The overlap's corners (1,1), (2,1), (2,2) and (1,2) are the vertices shared by both
        // groups.
        assertEquals(4, m.getVerts(2).stream().filter(v -> v.partOfGroup(1)).count());

        // corners within DIST_TOL are one vertex, so the squares share an edge
        m = square(1, 0, 0, 2, 2);
        m.addPolygonFace(2, XY, rect(2 + 4e-7, 0, 4, 2));
        // 4 + 4 − 2 shared corners = 6 vertices, and 4 + 4 − 1 shared edge = 7 edges.
        assertCounts(m, 6, 7, 2);

        m = square(1, 0, 0, 2, 2);
        m.addEdge(new LineSeg3D(p(-1, 1, 0), p(3, 1, 0)), 2);
        // The line crosses the sides at (0,1) and (2,1): 4 + 2 ends + 2 crossings = 8 vertices.
        // Two sides split into 6, plus 3 line pieces, makes 9 edges, and the face is cut in two.
        assertCounts(m, 8, 9, 2);

        // a wall standing through the middle of a floor
        m = square(1, 0, 0, 2, 2);
        m.addPolygonFace(2, new Plane3d(p(0, 1, 0), new Vector3d(0, 1, 0)),
                p(0.5, 1, -1), p(1.5, 1, -1), p(1.5, 1, 1), p(0.5, 1, 1));
        // The wall meets the floor along (0.5,1,0)–(1.5,1,0). It splits the wall's two vertical
        // sides and the wall face itself. That gives 4 + 4 + 2 = 10 vertices, 4 + 6 + 1 = 11 edges
        // and 1 + 2 faces.
        assertCounts(m, 10, 11, 3);
        // The floor keeps the intersection segment as its single internal edge.
        assertEquals(1, m.findFace(p(0.2, 0.2, 0)).getInternalEdges().size());

        m = square(1, 0, 0, 2, 2);
        m.addEdge(new LineSeg3D(p(1, 1, -1), p(1, 1, 1)), 2);
        // The piercing edge adds its 2 ends plus the pierce point, and is split into 2 halves. The
        // floor gains the pierce point as a second loop.
        assertCounts(m, 7, 6, 1);
        assertEquals(2, face(m).edgeLoops.size());
    }

    @Test
    public void triangulation() {
        Model m = new Model();
        m.addPolygonFace(XY, new Point3d[][]{rect(0, 0, 4, 4), rect(1, 1, 3, 3)}, new int[]{1},
                Collections.nCopies(8, new int[]{1}));
        m.addPolygonFace(1, XY, rect(4, 0, 6, 4));
        Triangulation t = m.triangulate(0.01);
        // The ring has area 16 − 4 = 12 and the rectangle 2 × 4 = 8. They share the edge at x = 4,
        // so there are 8 + 2 = 10 points. The ring takes 8 + 2·1 − 2 = 8 triangles and the
        // rectangle 2, for 10 triangles.
        assertEquals(20, area(t), 1e-9);
        assertEquals(10, t.points.length);
        assertEquals(10 * 3, t.indices.length);
    }

    @Test
    public void queries() {
        Model m = square(1, 0, 0, 2, 2);
        Face f = face(m);
        assertSame(f, m.findFace(p(1, 1, 0)));
        // Off the plane or outside the square, no face is found.
        assertNull(m.findFace(p(1, 1, 1)));
        assertNull(m.findFace(p(3, 1, 0)));
        assertEquals(FaceClassify.INSIDE, m.testPointOnFace(f, p(0.5, 1.5, 0)));
        assertEquals(FaceClassify.OUTSIDE, m.testPointOnFace(f, p(2.5, 1.5, 0)));
        assertEquals(FaceClassify.ON_EDGE, m.testPointOnFace(f, p(2, 1.5, 0)));
        assertTrue(m.pointOnBoundary(p(1, 0, 0), f));
        assertFalse(m.pointOnBoundary(p(1, 0.5, 0), f));
        // Whatever point findPointInFace picks, it must classify as inside the face.
        assertEquals(FaceClassify.INSIDE, m.testPointOnFace(f, m.findPointInFace(f)));

        AABox box = m.getBoundingBox();
        assertEquals(Arrays.asList(0.0, 0.0, 2.0, 2.0), Arrays.asList(box.getMinX(), box.getMinY(), box.getMaxX(), box.getMaxY()));
        // Only the corner (0,0) lies in the box.
        assertEquals(1, m.findVerts(new AABox(p(-1, -1, 0), p(1, 1, 0))).size());
        // The two sides meeting at (0,0) reach into this box.
        assertEquals(2, m.findEdges(new AABox(p(-1, -1, 0), p(0.5, 0.5, 0))).size());
        assertEquals(0, m.findFaces(new AABox(p(3, 3, 0), p(4, 4, 0))).size());

        // A 40-sided polygon of radius 1 centred at (10,0,0); i = 0 and i = 20 give the vertices
        // (11,0) and (9,0).
        Point3d[] circle = new Point3d[40];
        for (int i = 0; i < circle.length; ++i) {
            double a = 2 * Math.PI * i / circle.length;
            circle[i] = p(10 + Math.cos(a), Math.sin(a), 0);
        }
        m.addPolygonFace(1, XY, circle);
        Face c = m.findFace(p(10, 0, 0));
        assertNotNull(c);
        assertEquals(FaceClassify.INSIDE, m.testPointOnFace(c, p(10.5, 0.2, 0)));
        // (10.99, 0.9) lies about 1.34 from the centre, beyond the radius.
        assertEquals(FaceClassify.OUTSIDE, m.testPointOnFace(c, p(10.99, 0.9, 0)));
        assertEquals(FaceClassify.ON_EDGE, m.testPointOnFace(c, p(11, 0, 0)));
        assertTrue(m.pointOnBoundary(p(9, 0, 0), c));

        Model cube = new Model();
        addCube(cube, 0);
        // Neighbouring cube faces share their edges and corners, so the cube has 8, 12, 6.
        assertCounts(cube, 8, 12, 6);
        assertTrue(cube.contains(p(0.5, 0.4, 0.3)));
        assertFalse(cube.contains(p(1.5, 0.4, 0.3)));

        // more faces than a tree node holds, added far-first: the split root's box covers both halves
        Model cubes = new Model();
        for (int x = 50; x >= 0; x -= 10) {
            addCube(cubes, x);
        }
        box = cubes.getBoundingBox();
        // Six cubes at x = 50, 40, …, 0 span x from 0 to 51.
        assertEquals(Arrays.asList(0.0, 51.0), Arrays.asList(box.getMinX(), box.getMaxX()));
        for (int x = 50; x >= 0; x -= 10) {
            assertTrue(cubes.contains(p(x + 0.5, 0.5, 0.5)));
        }
    }

    /** Adds the six faces of a unit cube whose lowest corner is (x, 0, 0). */
    private static void addCube(Model m, double x) {
        for (int axis = 0; axis < 3; ++axis) {
            for (int side = 0; side < 2; ++side) {
                Point3d[] pts = new Point3d[4];
                for (int i = 0; i < 4; ++i) {
                    double[] xyz = new double[3];
                    xyz[axis] = side;
                    // i walks (0,0), (1,0), (1,1), (0,1) over the two other axes; for axis 0 and
                    // side 0 that gives (x,0,0), (x,1,0), (x,1,1), (x,0,1).
                    xyz[(axis + 1) % 3] = i == 1 || i == 2 ? 1 : 0;
                    xyz[(axis + 2) % 3] = i >= 2 ? 1 : 0;
                    pts[i] = p(x + xyz[0], xyz[1], xyz[2]);
                }
                // Both sides of an axis get the +axis normal and the same point order.
                Vector3d n = new Vector3d();
                n.setX(axis == 0 ? 1 : 0);
                n.setY(axis == 1 ? 1 : 0);
                n.setZ(axis == 2 ? 1 : 0);
                m.addPolygonFace(1, new Plane3d(pts[0], n), pts);
            }
        }
    }

    @Test
    public void editing() {
        Model m = square(1, 0, 0, 2, 2);
        m.merge(square(1, 2, 0, 4, 2));
        // The squares share the edge at x = 2: 6 vertices, 7 edges, 2 faces.
        assertCounts(m, 6, 7, 2);
        Edge shared = m.getEdges().stream().filter(e -> e.faces.size() == 2).findFirst().get();
        // Removing the shared edge joins the two faces into one 4 × 2 face, so (2,1) becomes
        // interior.
        assertTrue(m.removeEdgeFromFaces(shared));
        assertCounts(m, 6, 6, 1);
        assertEquals(FaceClassify.INSIDE, m.testPointOnFace(face(m), p(2, 1, 0)));
        // The leftover vertices at (2,0) and (2,2) sit between collinear edges; removing them
        // joins those edges, leaving 4 and 4.
        assertTrue(m.removeVerticesFromEdges(m.findVerts(new AABox(p(2, 0, 0), p(2, 2, 0)))));
        assertCounts(m, 4, 4, 1);

        // an edge dangling into the face from its right side
        m.addEdge(new LineSeg3D(p(2, 1, 0), p(4, 1, 0)), 1);
        // (2,1) is new, and (4,1) splits the right side. That adds 2 vertices, plus 1 split piece
        // and the new edge.
        assertCounts(m, 6, 6, 1);
        Edge dangling = m.findEdges(new AABox(p(3, 1, 0))).get(0);
        assertTrue(face(m).isInternalEdge(dangling));
        assertTrue(m.removeEdgeFromFace(dangling));
        // The edge goes, and its loose end at (2,1) stays in the face as its second loop.
        assertCounts(m, 6, 5, 1);
        Vertex loose = face(m).edgeLoops.get(1).vert;
        m.removeVertexFromFace(loose);
        assertCounts(m, 5, 5, 1);
        // Removing (4,1) joins the two halves of the right side again.
        assertTrue(m.removeVertexFromEdges(m.findVerts(new AABox(p(4, 1, 0))).get(0)));
        assertCounts(m, 4, 4, 1);

        m.divideEdges(1.5);
        // The 4 × 2 outline ends up with each 4-long side in 3 pieces and each 2-long side in 2: 3
        // + 2 + 3 + 2 = 10 edges and 10 vertices.
        assertCounts(m, 10, 10, 1);
        assertEquals(8, area(m.triangulate(0.01)), 1e-9);

        m.addEdge(new LineSeg3D(p(5, 5, 5), p(6, 6, 6)), 1);
        Edge free = m.findEdges(new AABox(p(5.5, 5.5, 5.5))).get(0);
        // With true, the free edge's two ends are removed as well, so the counts return to 10, 10.
        m.deleteEdge(free, true);
        assertCounts(m, 10, 10, 1);
        // With both flags false, the face goes but its edges and vertices stay.
        m.deleteFace(face(m), false, false);
        assertCounts(m, 10, 10, 0);
        // With false, the vertices stay and only the edge count drops.
        m.deleteEdge(m.getEdges().iterator().next(), false);
        assertCounts(m, 10, 9, 0);
    }

    @Test
    public void transform() {
        Model m = square(1, 0, 0, 2, 2);
        m.merge(square(1, 1, 1, 3, 3));
        Matrix4d move = new Matrix4d();
        move.rotZ(Math.PI / 2);
        move.setTranslation(new Vector3d(10, 0, 1));
        // rotZ maps (x,y) to (−y,x) before the translation, so the 0–3 footprint moves to x 7–10,
        // y 0–3 at z = 1. (8.5,2.5,1) comes from (2.5,1.5), which lies inside the second square.
        m.transform(move);
        assertCounts(m, 10, 12, 3);
        AABox box = m.getBoundingBox();
        assertEquals(Arrays.asList(7.0, 0.0, 1.0, 10.0, 3.0, 1.0), Arrays.asList(box.getMinX(), box.getMinY(), box.getMinZ(),
                box.getMaxX(), box.getMaxY(), box.getMaxZ()), "" + box.getMin() + box.getMax());
        assertNotNull(m.findFace(p(8.5, 2.5, 1)));

        Matrix4d scale = new Matrix4d();
        scale.setIdentity();
        scale.setScale(2);
        // Scaling by 2 about the origin doubles every coordinate: x 14–20, y 0–6, z 2, and
        // (17,5,2) comes from (8.5,2.5,1).
        m.transform(new MatrixXform(scale), scale);
        assertCounts(m, 10, 12, 3);
        box = m.getBoundingBox();
        assertEquals(Arrays.asList(14.0, 0.0, 20.0, 6.0), Arrays.asList(box.getMinX(), box.getMinY(), box.getMaxX(), box.getMaxY()));
        assertEquals(FaceClassify.INSIDE, m.testPointOnFace(m.findFace(p(17, 5, 2)), p(17, 5, 2)));
    }

    @Test
    public void copies() throws Exception {
        Model m = square(1, 0, 0, 2, 2);
        m.merge(square(2, 1, 1, 3, 3));
        m.addEdge(new LineSeg3D(p(5, 5, 0), p(6, 5, 0)), 3);

        Model c = (Model) m.clone();
        // The overlapping squares (10, 12, 3) plus the free edge's 2 vertices and 1 edge.
        assertCounts(c, 12, 13, 3);
        c.deleteFace(c.findFace(p(1.5, 1.5, 0)), false, false);
        // Deleting a face from the clone leaves the source model unchanged.
        assertCounts(m, 12, 13, 3);
        assertCounts(c, 12, 13, 2);

        assertCounts(m.clone(v -> false, Predicates.alwaysTrue(), Predicates.alwaysTrue()), 12, 13, 3);
        // The free edge is dropped, but its vertices pass the vertex filter and stay.
        assertCounts(m.clone(Predicates.alwaysTrue(), e -> false, Predicates.alwaysTrue()), 12, 12, 3);
        Model groupTwo = m.clone(v -> false, e -> false, f -> f.partOfGroup(2));
        // Only the second square's faces remain. Its 4 corners, 2 crossings and (2,2) give 7
        // vertices, and the L boundary plus two overlap sides give 8 edges.
        assertCounts(groupTwo, 7, 8, 2);
        assertNotNull(groupTwo.findFace(p(2.5, 2.5, 0)));

        Model read = roundTrip(m);
        assertCounts(read, 12, 13, 3);
        assertEquals(m.getBoundingBox().getMax(), read.getBoundingBox().getMax());
        Face f = read.findFace(p(2.5, 2.5, 0));
        assertEquals(FaceClassify.ON_EDGE, read.testPointOnFace(f, p(3, 2, 0)));
        assertTrue(f.partOfGroup(2) && !f.partOfGroup(1));
        read.addEdge(new LineSeg3D(p(0, 1, 0), p(3, 1, 0)), 4);
        // (0,1) splits the left side, and the new line adds one edge up to (1,1) while reusing the
        // existing edges beyond it. That cut also divides the L face: 13, 15, 4.
        assertCounts(read, 13, 15, 4);
    }

    @Test
    public void groups() {
        Model m = square(1, 0, 0, 2, 2);
        m.merge(square(2, 1, 1, 3, 3));
        assertEquals(2, m.getFaces(1).size());
        Model.Group g = m.getGroup(2);
        // Group 2 holds the overlap and the L face, the same 2, 8, 7 that filtering by group 2
        // gives.
        assertEquals(Arrays.asList(2, 8, 7), Arrays.asList(g.faces.size(), g.edges.size(), g.verts.size()));

        m.addGroupId(7);
        // addGroupId tags every face and all 10 vertices.
        assertEquals(3, m.getFaces(7).size());
        assertEquals(10, m.getVerts(7).size());
        m.removeGroupIds(7, 2);
        // Both ids are stripped from every element.
        assertEquals(0, m.getGroup(7).edges.size());
        assertEquals(0, m.getFaces(2).size());

        m.optimize();
        Vertex v = m.getVerts(1).iterator().next();
        // After optimize, every group-1 element holds the same groups array instance.
        assertTrue(Stream.of(m.getVerts(1), m.getEdges(1), m.getFaces(1)).flatMap(Collection::stream)
                .allMatch(o -> o.groups == v.groups));
        // a merge that adds group 5 to one vertex leaves the array it shared with the others alone
        m.addEdge(new LineSeg3D(v.loc, p(v.loc.x, v.loc.y, 5)), 5);
        assertTrue(v.partOfGroup(5) && v.partOfGroup(1));
        // Group 5 holds v, the new top end and the one new edge.
        assertEquals(Arrays.asList(2, 1, 0), Arrays.asList(m.getVerts(5).size(), m.getEdges(5).size(), m.getFaces(5).size()));
    }

    @Test
    public void kernelRules() throws Exception {
        // given counter-clockwise about +z on a plane facing -z: the loop is turned to follow the plane
        Model m = new Model();
        Vector3d down = new Vector3d(0, 0, -1);
        assertTrue(m.addPolygonFace(1, new Plane3d(p(0, 0, 0), down), rect(0, 0, 4, 4)));
        // This internal edge adds 2 vertices and 1 edge. The vertical edge below adds 2 ends plus
        // the pierce point at (3,3,0) and is split in two, for 9 vertices and 7 edges.
        m.addEdge(new LineSeg3D(p(1, 1, 0), p(1, 3, 0)), 2);
        m.addEdge(new LineSeg3D(p(3, 3, -1), p(3, 3, 1)), 2);
        assertCounts(m, 9, 7, 1);
        // The triangles must wind counter-clockwise about −z and cover 4 × 4 = 16.
        assertEquals(16, area(m.triangulate(0.1), down), 1e-9);
        assertEquals(FaceClassify.INSIDE, m.testPointOnFace(face(m), p(2, 2, 0)));

        // the internal edge and the vertex loop survive copying; deleting the face removes the
        // edge used twice and its ends once
        for (Model c : Arrays.asList((Model) m.clone(), roundTrip(m))) {
            assertCounts(c, 9, 7, 1);
            assertTrue(face(c).isInternalEdge(c.findEdges(new AABox(p(1, 2, 0))).get(0)));
            // The pierce vertex records the face whose loop it forms.
            assertSame(face(c), c.findVerts(new AABox(p(3, 3, 0))).get(0).face);
            c.deleteFace(face(c), true, true);
            // Only the two halves of the vertical edge and their 3 vertices remain.
            assertCounts(c, 3, 2, 0);
            // Of those three, only (3,3,0) lies in the flat box at z = 0.
            assertTrue(c.findVerts(new AABox(p(1, 1, 0), p(4, 4, 0))).size() == 1);
        }
    }
}

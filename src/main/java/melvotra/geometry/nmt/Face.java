package melvotra.geometry.nmt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;

/**
 * A planar face bounded by loops. Loop 0 is the outer loop and runs counter-clockwise about the
 * plane normal; the others are holes (clockwise) or vertex loops. The face lies to the left of
 * every edge use. An edge used twice in the face (once each way) is an internal edge.
 */
public class Face extends AModelObj {

    private static final long serialVersionUID = 1L;

    public Plane3d plane;
    public transient List<FaceLoop> edgeLoops;
    private transient Set<Edge> d_internalEdges;
    private transient AABox d_bounds;

    /** Not connected. Loops not yet oriented are reversed as needed to follow the plane. */
    public Face(Plane3d plane, List<FaceLoop> loops, boolean isOriented) {
        this.plane = plane;
        edgeLoops = new ArrayList<>(loops);
        d_internalEdges = Collections.newSetFromMap(new IdentityHashMap<>());
        // With isOriented true the loop body never runs and the loops are taken as given.
        for (int i = 0; i < edgeLoops.size() && !isOriented; ++i) {
            List<EdgeUse> uses = edgeLoops.get(i).edges;
            // Loop 0 is flipped when it has the hole sense and the others when they have the outer
            // sense; a loop without area (sense 0) stays as is.
            if (!uses.isEmpty() && NmtUtil.getFaceOrient(uses, plane) == (i == 0 ? 2 : 1)) {
                // Reversing the order and flipping each use together keeps every use starting
                // where the previous one ends.
                Collections.reverse(uses);
                uses.replaceAll(EdgeUse::reverse);
            }
        }
        recalcInternalEdges();
    }

    void buildConnections() {
        for (FaceLoop l : edgeLoops) {
            l.addFace(this);
        }
    }

    void clearConnections() {
        for (FaceLoop l : edgeLoops) {
            l.removeFace(this);
        }
    }

    /** Whether the loops are closed and follow the plane. Only checks; changes nothing. */
    boolean isValid(Model m) {
        if (edgeLoops.isEmpty()) {
            return false;
        }
        for (int i = 0; i < edgeLoops.size(); ++i) {
            FaceLoop l = edgeLoops.get(i);
            if (l.vert != null) {
                // A vertex loop must carry no edges.
                if (!l.edges.isEmpty()) {
                    return false;
                }
                continue;
            }
            int n = l.edges.size();
            for (int j = 0; j < n; ++j) {
                // Each use must end at the vertex where the next begins, the last wrapping round
                // to the first.
                if (l.edges.get(j).v2() != l.edges.get((j + 1) % n).v1()) {
                    return false;
                }
            }
            // A loop without area (sense 0) passes this test.
            if (n == 0 || NmtUtil.getFaceOrient(l.edges, plane) == (i == 0 ? 2 : 1)) {
                return false;
            }
        }
        return true;
    }

    boolean isInternalEdge(Edge e) {
        return d_internalEdges.contains(e);
    }

    void addInternalEdge(Edge e) {
        d_internalEdges.add(e);
    }

    void removeInternalEdge(Edge e) {
        d_internalEdges.remove(e);
    }

    Collection<Edge> getInternalEdges() {
        return d_internalEdges;
    }

    /** The internal edges are those used twice in the loops. */
    void recalcInternalEdges() {
        d_internalEdges.clear();
        Set<Edge> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (EdgeUse u : getEdges()) {
            // An edge met a second time is internal; three or more uses count as well.
            if (!seen.add(u.edge)) {
                d_internalEdges.add(u.edge);
            }
        }
    }

    FaceLoop outerLoop() {
        return edgeLoops.get(0);
    }

    List<EdgeUse> getEdges() {
        return getEdges(true);
    }

    /** All uses of all loops in loop order, always in a new list. */
    List<EdgeUse> getEdges(boolean copy) {
        List<EdgeUse> out = new ArrayList<>();
        for (FaceLoop l : edgeLoops) {
            out.addAll(l.edges);
        }
        return out;
    }

    /**
     * Appends the triangles of the face to outIxs, counter-clockwise about the normal. Points
     * already in pointMap keep their index; new ones get the next index. Edges used twice and
     * vertex loops bound no area and are left out. Holes are joined to their outer boundary by
     * bridges, and the result is cut into ears.
     */
    void triangulate(double fittingTol, Map<Point3d, Integer> pointMap, List<Integer> outIxs) {
        Map<Edge, Integer> useCount = new IdentityHashMap<>();
        List<EdgeUse> uses = getEdges();
        uses.forEach(u -> useCount.merge(u.edge, 1, Integer::sum));
        // Edges used more than once are dropped with all their uses, so only uses bounding area
        // remain to be chained.
        uses.removeIf(u -> useCount.get(u.edge) > 1);

        Vector3d n = plane.getNormal();
        Vector3d[] axes = Util.inPlaneAxes(n);
        Vector3d ax = axes[0], ay = axes[1];

        List<List<Pt>> outers = new ArrayList<>();
        List<List<Pt>> holes = new ArrayList<>();
        while (!uses.isEmpty()) {
            List<Point3d> cycle = new ArrayList<>();
            EdgeUse u = uses.remove(0);
            Vertex start = u.v1();
            while (u != null) {
                cycle.addAll(NmtUtil.usePoints(u, fittingTol));
                Vertex end = u.v2();
                u = null;
                // The search stops once the chain is back at its start vertex, which closes the
                // cycle.
                for (Iterator<EdgeUse> it = uses.iterator(); it.hasNext() && end != start;) {
                    EdgeUse next = it.next();
                    if (next.v1() == end) {
                        it.remove();
                        u = next;
                        break;
                    }
                }
            }
            List<Pt> ring = new ArrayList<>(cycle.size());
            for (Point3d p : cycle) {
                // Only positions relative to one another matter in the plane tests, so the plane
                // offset is left out of x and y.
                ring.add(new Pt(new Vector3d(p).dot(ax), new Vector3d(p).dot(ay), p));
            }
            double area2 = n.dot(NmtUtil.areaVector(cycle));
            // Positive area about the normal means counter-clockwise, an outer boundary; negative
            // means a hole; cycles without area are dropped.
            if (area2 != 0) {
                (area2 > 0 ? outers : holes).add(ring);
            }
        }
        // Right-most holes are bridged first, so a later hole's bridge can reach points of holes
        // already joined to the ring.
        holes.sort(Comparator.comparingDouble(h -> -h.stream().mapToDouble(p -> p.x).max().getAsDouble()));

        for (List<Pt> outer : outers) {
            for (Iterator<List<Pt>> it = holes.iterator(); it.hasNext();) {
                List<Pt> hole = it.next();
                // With one outer ring every hole joins it untested; with several, a hole joins the
                // first outer containing its first point, and a hole inside none is not used.
                if (outers.size() == 1 || contains(outer, hole.get(0))) {
                    it.remove();
                    bridge(outer, hole, holes);
                }
            }
            // outer is consumed in place.
            clipEars(outer, pointMap, outIxs);
        }
    }

    /** A point of a face loop in the plane's own x-y frame, with its world position. */
    private static final class Pt {
        final double x, y;
        final Point3d p;

        Pt(double x, double y, Point3d p) {
            this.x = x;
            this.y = y;
            this.p = p;
        }
    }

    /** Signed distance of c from the line a-b, positive on its left. */
    private static double side(Pt a, Pt b, Pt c) {
        // Dividing by the length makes the result a distance comparable with DIST_TOL: a = (0, 0),
        // b = (2, 0), c = (1, 3) gives 6 / 2 = 3. A zero-length a-b gives 0.
        double len = Math.hypot(b.x - a.x, b.y - a.y);
        double cross = (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
        return len == 0 ? 0 : cross / len;
    }

    private static boolean samePos(Pt a, Pt b) {
        // Exact equality: a bridge repeats points, and the repeats must not block each other.
        return a.x == b.x && a.y == b.y;
    }

    private static boolean contains(List<Pt> ring, Pt p) {
        boolean in = false;
        // Even-odd count of the ring sides crossed by a ray toward +x; points on the boundary can
        // fall either way.
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            Pt a = ring.get(i), b = ring.get(j);
            // The y test ensures b.y differs from a.y before the division.
            if ((a.y > p.y) != (b.y > p.y) && p.x < (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x) {
                in = !in;
            }
        }
        return in;
    }

    /** Whether segment a-b crosses a side of the ring or passes through one of its points. */
    private static boolean blocked(Pt a, Pt b, List<Pt> ring) {
        for (int i = 0; i < ring.size(); ++i) {
            Pt c = ring.get(i), d = ring.get((i + 1) % ring.size());
            double s1 = side(a, b, c), s2 = side(a, b, d);
            // A proper crossing only; touching at an end does not count here.
            if (s1 * s2 < 0 && side(c, d, a) * side(c, d, b) < 0) {
                return true;
            }
            // Ring point c lies on the open segment a-b: within DIST_TOL of its line and
            // projecting strictly between a and b. d is checked as the next c.
            if (Math.abs(s1) <= Model.DIST_TOL && !samePos(c, a) && !samePos(c, b)
                    && (c.x - a.x) * (b.x - a.x) + (c.y - a.y) * (b.y - a.y) > 0
                    && (c.x - b.x) * (a.x - b.x) + (c.y - b.y) * (a.y - b.y) > 0) {
                return true;
            }
        }
        return false;
    }

    /** Whether t lies inside the corner of a counter-clockwise ring at v. */
    private static boolean inCorner(Pt prev, Pt v, Pt next, Pt t) {
        boolean left0 = side(prev, v, t) > 0;
        boolean left1 = side(v, next, t) > 0;
        // At a convex or straight corner t must be left of both sides, at a reflex corner left of
        // either.
        return side(prev, v, next) >= 0 ? left0 && left1 : left0 || left1;
    }

    /** Joins the hole to the ring through its right-most point and the nearest ring point it sees. */
    private static void bridge(List<Pt> ring, List<Pt> hole, List<List<Pt>> otherHoles) {
        int m = 0;
        for (int i = 1; i < hole.size(); ++i) {
            // The strict comparison keeps the first of several points sharing the greatest x.
            if (hole.get(i).x > hole.get(m).x) {
                m = i;
            }
        }
        Pt pm = hole.get(m);
        int best = -1;
        double bestDist = Double.MAX_VALUE;
        for (int i = 0; i < ring.size(); ++i) {
            Pt v = ring.get(i);
            double dist = Math.hypot(v.x - pm.x, v.y - pm.y);
            // A candidate must be nearer than the best so far and see pm from inside the ring's
            // corner at v, and the bridge must cross neither the ring, the hole nor any hole not
            // yet joined.
            if (dist >= bestDist
                    || !inCorner(ring.get((i + ring.size() - 1) % ring.size()), v, ring.get((i + 1) % ring.size()), pm)
                    || blocked(pm, v, ring) || blocked(pm, v, hole)
                    || otherHoles.stream().anyMatch(h -> blocked(pm, v, h))) {
                continue;
            }
            best = i;
            bestDist = dist;
        }
        if (best < 0) {
            // With no visible ring point the hole, already taken off the list by the caller, is
            // not triangulated.
            return;
        }
        List<Pt> joined = new ArrayList<>(hole.size() + 2);
        // i runs to hole.size() so pm is added again at the end; a 4-point hole with m = 2 gives
        // h2, h3, h0, h1, h2, then v.
        for (int i = 0; i <= hole.size(); ++i) {
            joined.add(hole.get((m + i) % hole.size()));
        }
        joined.add(ring.get(best));
        // The ring now runs v, pm, around the hole, pm, v and on, the bridge travelled once each
        // way.
        ring.addAll(best + 1, joined);
    }

    private static void clipEars(List<Pt> ring, Map<Point3d, Integer> pointMap, List<Integer> outIxs) {
        while (ring.size() >= 3) {
            int size = ring.size();
            int flat = -1;
            boolean clipped = false;
            for (int i = 0; i < size && !clipped; ++i) {
                Pt a = ring.get((i + size - 1) % size), b = ring.get(i), c = ring.get((i + 1) % size);
                // Near-flat corners are only remembered; one is removed when a full pass finds no
                // ear.
                if (Math.abs(side(a, b, c)) <= Model.DIST_TOL) {
                    flat = i;
                } else if (side(a, b, c) > 0 && ring.stream().noneMatch(p -> !samePos(p, a) && !samePos(p, b) && !samePos(p, c)
                        && side(a, b, p) >= -Model.DIST_TOL && side(b, c, p) >= -Model.DIST_TOL && side(c, a, p) >= -Model.DIST_TOL)) {
                    for (Pt p : new Pt[]{a, b, c}) {
                        // Tuple3d compares by value, so equal world points share one index; new
                        // indices follow pointMap.size(), which assumes the map holds exactly the
                        // indices 0 to size - 1.
                        Integer ix = pointMap.get(p.p);
                        if (ix == null) {
                            ix = pointMap.size();
                            pointMap.put(p.p, ix);
                        }
                        outIxs.add(ix);
                    }
                    // Clipping removes the ear's middle point b, one point per pass, so the outer
                    // loop always ends.
                    ring.remove(i);
                    clipped = true;
                }
            }
            if (!clipped) {
                if (flat < 0) {
                    // With no ear and no flat corner the rest of the ring is left out.
                    return;
                }
                ring.remove(flat);
            }
        }
    }

    /** Takes the plane from the outer loop's current geometry, keeping the loop's sense at 1. */
    void calcPlane() {
        List<Point3d> pts = NmtUtil.loopPoints(outerLoop().edges, Model.DIST_TOL);
        // The area vector points along the normal about which the loop runs counter-clockwise, so
        // the outer loop gets sense 1 by construction.
        Vector3d normal = NmtUtil.areaVector(pts);
        normal.normalize();
        plane = new Plane3d(pts.get(0), normal);
    }

    void invalidateBounds() {
        d_bounds = null;
    }

    @Override
    public AABox getBounds() {
        // The cache is cleared only by invalidateBounds; code that moves the geometry must call
        // it.
        if (d_bounds == null) {
            AABox box = new AABox();
            for (FaceLoop l : edgeLoops) {
                if (l.vert != null) {
                    box.add(l.vert.loc);
                }
                for (EdgeUse u : l.edges) {
                    box.add(u.edge.getBounds());
                }
            }
            d_bounds = box;
        }
        return d_bounds;
    }

    /** An unconnected copy with the same plane and its loops mapped onto the clones in map. */
    Face clone(CloneMap map) {
        List<FaceLoop> loops = new ArrayList<>(edgeLoops.size());
        for (FaceLoop l : edgeLoops) {
            FaceLoop copy = new FaceLoop(l.edges.size());
            copy.vert = l.vert == null ? null : map.getVertMap().get(l.vert);
            for (EdgeUse u : l.edges) {
                copy.edges.add(new EdgeUse(map.getEdgeMap().get(u.edge), u.orient));
            }
            loops.add(copy);
        }
        // isOriented true copies the loops as they stand; the plane object is shared, and the
        // constructor recomputes the internal edges.
        Face f = new Face(plane, loops, true);
        f.groups = groups;
        return f;
    }

    @Override
    void writeTopology(ObjectOutputStream out) throws IOException {
        // d_bounds is not written and is rebuilt on first use after reading.
        out.writeObject(edgeLoops);
        out.writeObject(d_internalEdges);
    }

    @Override
    @SuppressWarnings("unchecked")
    void readTopology(ObjectInputStream in) throws IOException, ClassNotFoundException {
        edgeLoops = (List<FaceLoop>) in.readObject();
        d_internalEdges = (Set<Edge>) in.readObject();
    }
}

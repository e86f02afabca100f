/*
 * Keeps a non-manifold model of vertices, edges along parametric curves, and planar faces. Each
 * kind sits in one main group and in its own bounding-box searcher, and every change to a
 * component must keep that searcher in step. A face is a list of loops, each either a cyclic list
 * of edge uses (an edge plus a direction) or a single isolated vertex. Most public adds build
 * components in a scratch model and merge it in, resolving coincident vertices, vertices on edges
 * or inside faces, crossing edges and crossing faces in a fixed order of passes that splits
 * components of both models. Loop splitting and joining, ray-crossing point classification,
 * transforms and serialization (which rebuilds the searchers) complete the model.
 */
package melvotra.geometry.nmt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.AABoxTest;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.LineSegRTreeTest;
import melvotra.geometry.Plane3d;
import melvotra.geometry.RTree;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.geometry.search.CollResult;
import melvotra.geometry.search.ITest;
import melvotra.util.Filters;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.Predicates;
import melvotra.util.TriFunction;
import melvotra.util.UnorderedPair;
import melvotra.util.theUtil;

/**
 * Non-manifold topology (NMT) model made of vertices, edges and planar faces.
 * Each component type is kept in its own spatial search structure. Models are
 * combined with {@link #merge(melvotra.geometry.nmt.Model) }, which resolves
 * intersections between the components of both models.
 */
public class Model implements Serializable, Cloneable {
    static final long serialVersionUID = 1L;
	/**
	 * Action codes for updateSearch and the update*Search methods: ADD inserts a component at its
	 * current bounds, UPDATE removes and re-inserts it after its geometry changed, and REMOVE
	 * drops it.
	 */
	public static final int SEARCHACTION_ADD = 0;
    public static final int SEARCHACTION_UPDATE = 1;
    public static final int SEARCHACTION_REMOVE = 2;
    /**
     * Distance tolerance behind compare(Point3d, Point3d), vertex matching and most geometric
     * tests; DIST_TOL_SQ is its square (1e-6 squared is 1e-12), for tests that compare squared
     * distances without taking a root.
     */
    public static final double DIST_TOL = 1e-6;
    public static final double DIST_TOL_SQ = 1e-12;
    static final boolean DEBUG = false;
    private static final Logger LOGGER = Logger.getLogger(Model.class.getName());
    /**
     * Bounding-box indexes, one per component kind. They are transient because readObject rebuilds
     * them from d_mainGroup. Every change to a component's geometry must be reported through
     * update*Search, or later searches miss the component.
     */
    private transient GeomSearcher<Face> d_faceSearch;
    private transient GeomSearcher<Edge> d_edgeSearch;
    private transient GeomSearcher<Vertex> d_vertSearch;
    /**
     * Owns every component of the model. With LinkedIdentityHashSet collections, membership is by
     * identity and iteration follows insertion order, which keeps writeObject and readObject
     * aligned and merge passes repeatable.
     */
    private Group d_mainGroup;

    public Model() {
        d_faceSearch = newSearcher();
        d_edgeSearch = newSearcher();
        d_vertSearch = newSearcher();
        d_mainGroup = new Group(-1, LinkedIdentityHashSet.class);
    }

    /**
     * Every searcher the model makes comes from here, including those rebuilt by readObject and
     * clone, so one change switches the index for all three component kinds.
     */
    private static <T extends AModelObj> GeomSearcher<T> newSearcher() {
        return new TreeSearcher<>();
    }

    private void writeObject(ObjectOutputStream out)
            throws IOException {
        // Writes d_mainGroup and the components' serializable fields first. Each component's
        // topology then follows in a fixed order, faces, then edges, then vertices, and readObject
        // must read it back in that same order.
        out.defaultWriteObject();

        for (Face f : d_mainGroup.faces) {
            f.writeTopology(out);
        }

        for (Edge e : d_mainGroup.edges) {
            e.writeTopology(out);
        }

        for (Vertex v : d_mainGroup.verts) {
            v.writeTopology(out);
        }

    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        List<Face> invalidFaces = new ArrayList<>();
        // Topology is read for every face before any face is dropped, so the stream stays aligned
        // with writeObject's order. Faces left with no loops are only collected here and removed
        // afterwards, which also avoids changing the set while iterating it.
        for (Face f : d_mainGroup.faces) {
            f.readTopology(in);
            if (f.edgeLoops.isEmpty()) {
                invalidFaces.add(f);
            }
        }

        d_mainGroup.faces.removeAll(invalidFaces);

        for (Edge e : d_mainGroup.edges) {
            e.readTopology(in);
        }

        for (Vertex v : d_mainGroup.verts) {
            v.readTopology(in);
        }

        // The searchers are not serialized, so they are rebuilt here, after all topology is back,
        // because a component's bounds come from its restored geometry.
        d_faceSearch = newSearcher();
        d_edgeSearch = newSearcher();
        d_vertSearch = newSearcher();
        for (Face f : d_mainGroup.faces) {
            updateFaceSearch(f, SEARCHACTION_ADD);
        }

        for (Edge e : d_mainGroup.edges) {
            updateEdgeSearch(e, SEARCHACTION_ADD);
        }

        for (Vertex v : d_mainGroup.verts) {
            updateVertexSearch(v, SEARCHACTION_ADD);
        }
    }
    
    /**
     * Tags every vertex, edge and face with the given group id.
     */
    public void addGroupId(int id) {
        for(Vertex v : d_mainGroup.verts) {
            v.addGroup(id);
        }
        for(Edge e : d_mainGroup.edges) {
            e.addGroup(id);
        }
        for(Face f : d_mainGroup.faces) {
            f.addGroup(id);
        }
    }
    
    /**
     * Strips each listed id from every component; components keep their other ids.
     */
    public void removeGroupIds(int... id) {
        for(Vertex v : d_mainGroup.verts) {
            v.removeGroups(id);
        }
        for(Edge e : d_mainGroup.edges) {
            e.removeGroups(id);
        }
        for(Face f : d_mainGroup.faces) {
            f.removeGroups(id);
        }
    }

    @Override
    public Object clone() {
        // Full copy: all-pass filters keep every component, so the searchers are cloned rather
        // than rebuilt.
        return clone(Predicates.alwaysTrue(), Predicates.alwaysTrue(), Predicates.alwaysTrue());
    }

    /**
     * Copies the components the filters select into a new model whose components are new objects
     * linked to each other, not to this model. The edge and vertex filters are widened so every
     * kept face still has its edges and every kept edge its vertices. An edge also survives if one
     * of its faces passes faceTest. A vertex also survives if its vertex-loop face passes or any
     * of its edges survives the widened edge test.
     */
    public Model clone(Predicate<Vertex> vertTest, Predicate<Edge> edgeTest, Predicate<Face> faceTest) {
        Model out;
        try {
            // super.clone gives a shallow copy that still shares this model's group and searchers;
            // both are replaced below. A failure returns null.
            out = (Model) super.clone();
        } catch (CloneNotSupportedException ex) {
            return null;
        }

        out.d_mainGroup = new Group(d_mainGroup.id, LinkedIdentityHashSet.class);

        CloneMap map = new CloneMap();
        Predicate<Edge> edgeTest2;
        // When Predicates.alwaysTrue reports that edgeTest accepts everything, the widening
        // wrapper is skipped; vertTest is handled the same way below.
        if (Predicates.alwaysTrue(edgeTest)) {
            edgeTest2 = edgeTest;
        } else {
            edgeTest2 = e -> {
                if (edgeTest.test(e)) {
                    return true;
                }

                for (Face f : e.faces) {
                    if (faceTest.test(f)) {
                        return true;
                    }
                }

                return false;
            };
        }

        Predicate<Vertex> vertTest2;
        if (Predicates.alwaysTrue(vertTest)) {
            vertTest2 = vertTest;
        } else {
            vertTest2 = v -> {
                if (vertTest.test(v)) {
                    return true;
                }

                if (v.face != null && faceTest.test(v.face)) {
                    return true;
                }

                for (Edge e : v.edges) {
                    if (edgeTest2.test(e)) {
                        return true;
                    }
                }

                return false;
            };
        }

        int numSkippedVerts = 0;
        int numSkippedEdges = 0;
        int numSkippedFaces = 0;

        // Order matters: vertices first, then edges, then faces, because Edge.clone and Face.clone
        // look up their already-cloned parts in map.
        for (Vertex v : d_mainGroup.verts) {
            if (!vertTest2.test(v)) {
                ++numSkippedVerts;
                continue;
            }
            Vertex clone = (Vertex) v.clone();
            map.put(v, clone);
            out.d_mainGroup.verts.add(clone);
        }

        for (Edge e : d_mainGroup.edges) {
            if (!edgeTest2.test(e)) {
                ++numSkippedEdges;
                continue;
            }
            Edge clone = e.clone(map);
            map.put(e, clone);
            // buildConnections links the cloned edge into its cloned vertices; each cloned face is
            // linked the same way below.
            clone.buildConnections();
            out.d_mainGroup.edges.add(clone);
        }

        for (Face f : d_mainGroup.faces) {
            if (!faceTest.test(f)) {
                ++numSkippedFaces;
                continue;
            }

            Face clone = f.clone(map);

            // An invalid face is only logged and is still copied.
            if (!clone.isValid(this)) {
                LOGGER.log(Level.WARNING, "0x73849e Invalid face orient");
            }
            map.put(f, clone);
            clone.buildConnections();
            out.d_mainGroup.faces.add(clone);
        }

        // With nothing skipped, a searcher is cloned with its structure and remapped to the clones
        // through map. When any component of that kind was left out, the searcher is rebuilt from
        // only the clones that exist.
        if (numSkippedVerts == 0) {
            out.d_vertSearch = this.d_vertSearch.clone(map.getVertMap());
        } else {
            out.d_vertSearch = initSearches(map.getVertMap().values());
        }

        if (numSkippedEdges == 0) {
            out.d_edgeSearch = this.d_edgeSearch.clone(map.getEdgeMap());
        } else {
            out.d_edgeSearch = initSearches(map.getEdgeMap().values());
        }

        if (numSkippedFaces == 0) {
            out.d_faceSearch = this.d_faceSearch.clone(map.getFaceMap());
        } else {
            out.d_faceSearch = initSearches(map.getFaceMap().values());
        }

        return out;
    }

    /**
     * Builds a fresh searcher holding the given components at their current bounds.
     */
    private <T extends AModelObj> GeomSearcher<T> initSearches(Collection<T> components) {
        GeomSearcher<T> searcher = newSearcher();
        components.forEach(searcher::add);
        return searcher;
    }

    /**
     * Empties all three searchers and the main group; the components are not unlinked from one
     * another.
     */
    public void clear() {
        d_faceSearch.clear();
        d_edgeSearch.clear();
        d_vertSearch.clear();
        d_mainGroup.clear();
    }

    /**
     * Returns the live collection of d_mainGroup, not a copy; changes made through it do not reach
     * the searchers.
     */
    public Collection<Face> getFaces() {
        return d_mainGroup.faces;
    }

    public Collection<Edge> getEdges() {
        return d_mainGroup.edges;
    }

    public Collection<Vertex> getVerts() {
        return d_mainGroup.verts;
    }

    /**
     *
     * <p> Retrieves the axis aligned bounding box for all model components.
     *
     */
    public AABox getBoundingBox() {
        // Union of the three searchers' bounds, so it covers every indexed vertex, edge and face.
        AABox out = new AABox();
        out.add(d_vertSearch.getBounds());
        out.add(d_edgeSearch.getBounds());
        out.add(d_faceSearch.getBounds());
        return out;
    }

    /**
     *
     * <p> Divides all edges into segments no longer than maxLength.
     *
     * @param maxLength the maximum segment length; non-positive or infinite values do nothing
     */
    public void divideEdges(double maxLength) {
        // Double.MAX_VALUE also counts as no limit. The edges are copied into an array first
        // because divideEdge adds new edges to d_mainGroup.edges. Iterating the copy avoids
        // changing the collection mid-loop and leaves the new pieces unvisited.
        if (maxLength == Double.MAX_VALUE || Double.isInfinite(maxLength) || maxLength <= 0) {
            return;
        }

        Edge[] edges = d_mainGroup.edges.toArray(new Edge[d_mainGroup.edges.size()]);
        for (Edge e : edges) {
            divideEdge(e, maxLength);
        }
    }

    private void divideEdge(Edge e, double maxLength) {
        // Splits into equal parameter steps. Example: length 10 with maxLength 3 gives 3.33
        // segments, floor 3 plus one for the 0.33 remainder, so 4 segments with cuts at s = 0.25,
        // 0.5 and 0.75. Length 9 with maxLength 3 gives exactly 3 segments and two new vertices.
        double length = e.curve.length();

        if (length > maxLength) {
            double numSegs_d = length / maxLength;
            double floor = Math.floor(numSegs_d);

            //avoid silly edge cases where a small fraction produces a segment
            //in that case don't round up (don't add extra point)
            if (theUtil.gt0(numSegs_d - floor, DIST_TOL)) {
                //ceil
                ++floor;
            }

            int numSegs = (int) floor;

            IParametric3D curve = e.curve;
            int[] groups = e.groups;

            // ss holds the split parameters on the whole original curve, in increasing order;
            // addVerticesToEdge rescales them to each remaining piece. Every new vertex takes the
            // edge's groups.
            double[] ss = new double[numSegs - 1];
            Vertex[] verts = new Vertex[ss.length];
            for (int i = 1; i < numSegs; ++i) {
                double s = (double) i / (double) numSegs;
                ss[i - 1] = s;
                verts[i - 1] = addVertexToRegion(curve.get(s), groups);
            }

            addVerticesToEdge(e, ss, verts);
        }
    }

    //todo support curvature sensitive subdivision?
    public Triangulation triangulate(double fittingTol) {
        // pointMap is shared by all faces so a point used by several faces is stored once.
        // LinkedHashMap keeps insertion order, so the array built from keySet lists points in the
        // order they were first added. Each face appends its triangle indices to outIxs.
        Map<Point3d, Integer> pointMap = new LinkedHashMap<>();
        List<Integer> outIxs = new ArrayList<>();

        for (Face f : d_mainGroup.faces) {
            f.triangulate(fittingTol, pointMap, outIxs);
        }

        return new Triangulation(pointMap.keySet().toArray(new Point3d[pointMap.size()]), theUtil.toIntArray(outIxs));

    }

    public void addEdges(int groupId, Collection<? extends IParametric3D> curves) {
        addEdges(curves, new int[]{groupId});
    }

    public void addEdges(Collection<? extends IParametric3D> curves, int... groupIds) {
        // Collections.nCopies gives every curve the same groupIds array.
        addEdges(curves, Collections.nCopies(curves.size(), groupIds));
    }

    /**
     * groupIds runs parallel to curves: the i-th array in iteration order tags the i-th curve.
     * Each curve is merged on its own through addEdge, so later curves are split against earlier
     * ones. tmp is reused, and curves no longer than DIST_TOL are skipped.
     */
    public void addEdges(Collection<? extends IParametric3D> curves, Collection<int[]> groupIds) {
        assert (curves.size() == groupIds.size());
        Model tmp = new Model();

        Iterator<int[]> groupIter = groupIds.iterator();

        assert (groupIds.size() == curves.size());

        for (IParametric3D curve : curves) {
            addEdge(curve, tmp, groupIter.next());
        }

    }

    public void addEdge(int groupId, IParametric3D curve) {
        addEdge(curve, new int[]{groupId});
    }

    public void addEdge(IParametric3D curve, int... groupIds) {
        addEdge(curve, new Model(), groupIds);
    }

    private boolean addEdge(int groupId, IParametric3D curve, Model tmp) {
        return addEdge(curve, tmp, new int[]{groupId});
    }

    /**
     * Builds the curve's two end vertices and the edge in the scratch model, then merges them, so
     * coincident vertices, vertices on edges and crossings with existing components are resolved.
     * Returns false, changing nothing, for curves no longer than DIST_TOL.
     */
    private boolean addEdge(IParametric3D curve, Model tmp, int... groupIds) {
        if (curve.length() <= DIST_TOL) {
            return false;
        }

        Point3d p1 = curve.get(0);
        Point3d p2 = curve.get(1);

        // Clearing lets one scratch model serve several curves in a row.
        tmp.clear();

        Vertex v1 = tmp.addVertexToRegion(p1, groupIds);
        Vertex v2 = tmp.addVertexToRegion(p2, groupIds);
        tmp.addEdgeToRegion(curve, v1, v2, groupIds);

        merge(tmp);

        return true;
    }

    /**
     * Copies face f, which may belong to another model, into this one. Each distinct vertex and
     * edge on f's loops is copied once, tracked by identity, so shared corners stay shared. When
     * groupIds is empty each copy keeps the groups of its source; otherwise every copy gets
     * groupIds. The copied loops keep the source orientations, and merge then fits the face into
     * this model.
     */
    public void addFace(Face f, int... groupIds) {
        Model tmp = new Model();

        Map<Vertex, Vertex> vReplacements = new IdentityHashMap<>();
        Map<Edge, Edge> eReplacements = new IdentityHashMap<>();

        for (FaceLoop fLoop : f.edgeLoops) {
            for (Vertex v : fLoop.getVerts()) {
                if (!vReplacements.containsKey(v)) {
                    int[] groups = groupIds.length == 0 ? v.groups : groupIds;
                    vReplacements.put(v, tmp.addVertexToRegion(v.loc, groups));
                }
            }
        }

        for (FaceLoop fLoop : f.edgeLoops) {
            for (EdgeUse eUse : fLoop.edges) {
                if (!eReplacements.containsKey(eUse.edge)) {
                    int[] groups = groupIds.length == 0 ? eUse.edge.groups : groupIds;
                    Edge replacement = tmp.addEdgeToRegion(
                            eUse.edge.curve,
                            vReplacements.get(eUse.edge.v1),
                            vReplacements.get(eUse.edge.v2),
                            groups);
                    eReplacements.put(eUse.edge, replacement);
                }
            }
        }

        // Loops are rebuilt in the same order, so the loop at index 0, which the splitting code
        // treats as the outer loop, stays first.
        List<FaceLoop> loops = new ArrayList<>(f.edgeLoops.size());

        for (FaceLoop fLoop : f.edgeLoops) {
            FaceLoop loop = new FaceLoop(f.edgeLoops.size());
            if (fLoop.vert != null) {
                assert(vReplacements.get(fLoop.vert) != null);
                loop.vert = vReplacements.get(fLoop.vert);
            }

            for (EdgeUse eUse : fLoop.edges) {
                Edge replacement = eReplacements.get(eUse.edge);
                assert(replacement != null);
                loop.edges.add(new EdgeUse(replacement, eUse.orient));
            }

            // A loop with neither a vertex nor edges would be empty, so it is dropped.
            if (loop.vert == null && loop.edges.isEmpty()) {
                continue;
            }

            loops.add(loop);
        }

        int[] groups = groupIds.length == 0 ? f.groups : groupIds;

        tmp.addFaceToRegion(f.plane, loops, groups);
        merge(tmp);
    }

    /**
     * Copies an arbitrary selection of components, which may come from another model, in one
     * merge. computeIfAbsent copies each source component once. Edges pull in their end vertices,
     * and face loops pull in their vertices and edges, even when those were not listed. Every copy
     * keeps its source's groups.
     */
    public void add(Collection<Face> faces, Collection<Edge> edges, Collection<Vertex> verts) {
        Model tmp = new Model();

        Map<Vertex, Vertex> vReplacements = new IdentityHashMap<>();

        Function<Vertex, Vertex> addVert = v -> tmp.addVertexToRegion(v.loc, v.groups);

        Map<Edge, Edge> eReplacements = new IdentityHashMap<>();

        Function<Edge, Edge> addEdge = e -> {
            Vertex v1 = vReplacements.computeIfAbsent(e.v1, addVert);
            Vertex v2 = vReplacements.computeIfAbsent(e.v2, addVert);
            return tmp.addEdgeToRegion(e.curve, v1, v2, e.groups);
        };

        // Listed vertices and edges are copied first, so standalone ones arrive even if no face
        // uses them.
        verts.forEach(v -> vReplacements.computeIfAbsent(v, addVert));
        edges.forEach(e -> eReplacements.computeIfAbsent(e, addEdge));

        for (Face f : faces) {
            List<FaceLoop> loops = new ArrayList<>(f.edgeLoops.size());

            for (FaceLoop fLoop : f.edgeLoops) {
                FaceLoop loop = new FaceLoop(f.edgeLoops.size());
                if (fLoop.vert != null) {
                    loop.vert = vReplacements.computeIfAbsent(fLoop.vert, addVert);
                }

                for (EdgeUse eUse : fLoop.edges) {
                    Edge replacement = eReplacements.computeIfAbsent(eUse.edge, addEdge);
                    loop.edges.add(new EdgeUse(replacement, eUse.orient));
                }

                if (loop.vert == null && loop.edges.isEmpty()) {
                    continue;
                }

                loops.add(loop);
            }

            tmp.addFaceToRegion(f.plane, loops, f.groups);
        }

        merge(tmp);
    }

    /**
     * With swap or deleteOrphans, loop edges left with no face are deleted. With deleteOrphans,
     * vertices left unconnected also go.
     */
    public void deleteFace(Face f, boolean swap, boolean deleteOrphans) {
        // f.clearConnections runs before the orphan checks below, so those checks no longer count
        // f as a user of its loop edges.
        updateFaceSearch(f, SEARCHACTION_REMOVE);
        f.clearConnections();
        d_mainGroup.faces.remove(f);
        
        if(swap || deleteOrphans) {
            // A vertex loop's vertex is deleted only with deleteOrphans; with swap alone, such a
            // loop has no edges and nothing happens. For edge loops, each edge left with no face
            // is deleted, and deleteOrphans is passed on so its freed end vertices go too.
            for(FaceLoop fLoop : f.edgeLoops) {
                if(fLoop.vert != null && deleteOrphans && !fLoop.vert.isConnected()) {
                    deleteVertex(fLoop.vert);
                } else {
                    for(EdgeUse eUse: fLoop.edges) {
                        if(!eUse.edge.isConnected()) {
                            deleteEdge(eUse.edge, deleteOrphans);
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes an edge that no face uses; callers clear e.faces first when needed. With
     * deleteOrphans, an end vertex left with no edge and no face is deleted as well.
     */
    public void deleteEdge(Edge e, boolean deleteOrphans) {
        assert (e.faces.isEmpty());
        
        updateEdgeSearch(e, SEARCHACTION_REMOVE);
        e.clearConnections();
        d_mainGroup.edges.remove(e);
        
        if(deleteOrphans) {
            if(!e.v1.isConnected()) {
                deleteVertex(e.v1);
            }
            
            if(!e.v2.isConnected()) {
                deleteVertex(e.v2);
            }
        }
    }

    /**
     * Precondition: the vertex has no edges and no vertex-loop face. Only its searcher entry and
     * its main-group membership are removed.
     */
    public void deleteVertex(Vertex v) {
        assert (v.edges.isEmpty() && v.face == null);
        updateVertexSearch(v, SEARCHACTION_REMOVE);
        d_mainGroup.verts.remove(v);

    }

    /**
     * A single loop whose face and every edge get groupId; eGroups holds one copy per point, which
     * is one per edge of the closed loop.
     */
    public boolean addPolygonFace(int groupId, Plane3d plane, Point3d... loop) {
        int[] groups = new int[]{groupId};
        return addPolygonFace(plane, new Point3d[][]{loop}, groups, Collections.nCopies(loop.length, groups));
    }

    /**
     * Adds a face from point loops. A single loop with no duplicate points that is a triangle or
     * is convex is built directly. Anything else, such as several loops, removed duplicates or a
     * concave loop, goes through addFace, which classifies regions. eGroups must supply one array
     * per edge, in loop order.
     */
    public boolean addPolygonFace(Plane3d plane, Point3d[][] fLoops, int[] faceGroups, Collection<int[]> eGroups) {
        //todo planarity test

        if (fLoops.length == 1) {
            Point3d[] loop = fLoops[0];
            // The identity test below relies on deleteDupPoints handing back the same array when
            // it removed nothing; a new array skips the direct paths.
            Point3d[] newLoop = Util3D.deleteDupPoints(DIST_TOL, true, loop);

            //edge-less vertices are not supported
            if (newLoop.length < 3) {
                return false;
            }

            if (loop == newLoop) {
                // A triangle whose third point lies within DIST_TOL of the line through the first
                // two has no area and is rejected.
                if (newLoop.length == 3) {
                    Vector3d v12 = Util3D.vector(newLoop[0], newLoop[1]);
                    if (Inter3D.distSqToNearestPtOnLine(newLoop[0], v12, newLoop[2]) <= DIST_TOL_SQ) {
                        return false;
                    }

                    Model tmp = new Model();

                    Vertex v0 = tmp.addVertexToRegion(newLoop[0], faceGroups);
                    Vertex v1 = tmp.addVertexToRegion(newLoop[1], faceGroups);
                    Vertex v2 = tmp.addVertexToRegion(newLoop[2], faceGroups);

                    Iterator<int[]> eGroupIter = eGroups.iterator();
                    // Edges follow the point order, 0 to 1, 1 to 2 and 2 back to 0, each used
                    // forward, so the loop winds as the points do.
                    Edge e0 = tmp.addEdgeToRegion(new LineSeg3D(newLoop[0], newLoop[1]), v0, v1, eGroupIter.next());
                    Edge e1 = tmp.addEdgeToRegion(new LineSeg3D(newLoop[1], newLoop[2]), v1, v2, eGroupIter.next());
                    Edge e2 = tmp.addEdgeToRegion(new LineSeg3D(newLoop[2], newLoop[0]), v2, v0, eGroupIter.next());

                    EdgeUse eUse0 = new EdgeUse(e0, true);
                    EdgeUse eUse1 = new EdgeUse(e1, true);
                    EdgeUse eUse2 = new EdgeUse(e2, true);

                    List<FaceLoop> eLoops = toLoops(eUse0, eUse1, eUse2);

                    // These faces are added with isOriented false, whereas the three-argument
                    // addFaceToRegion passes true.
                    tmp.addFaceToRegion(plane, eLoops, false, faceGroups);
                    merge(tmp);
                    return true;
                } else if (Util3D.isConvex(DIST_TOL, newLoop)) {
                    // The loop is convex as judged by Util3D.isConvex within DIST_TOL, so region
                    // classification is not needed.
                    Model tmp = new Model();
                    Vertex[] vertices = new Vertex[newLoop.length];
                    for (int i = 0; i < newLoop.length; ++i) {
                        vertices[i] = tmp.addVertexToRegion(newLoop[i], faceGroups);
                    }

                    List<EdgeUse> eUses = new ArrayList<>(newLoop.length);
                    Iterator<int[]> eGroupIter = eGroups.iterator();
                    for (int i = 0; i < newLoop.length; ++i) {
                        int ix0 = i;
                        // The modulo closes the loop: with 4 points the edges are 0-1, 1-2, 2-3
                        // and 3-0.
                        int ix1 = (i + 1) % newLoop.length;

                        Point3d p0 = newLoop[ix0];
                        Point3d p1 = newLoop[ix1];

                        Vertex v0 = vertices[ix0];
                        Vertex v1 = vertices[ix1];

                        Edge e = tmp.addEdgeToRegion(new LineSeg3D(p0, p1), v0, v1, eGroupIter.next());
                        eUses.add(new EdgeUse(e, true));
                    }

                    List<FaceLoop> eLoops = toLoops(eUses);

                    tmp.addFaceToRegion(plane, eLoops, false, faceGroups);

                    merge(tmp);                    
                    return true;
                }
            }
        }

        // General path: every loop becomes a chain of curves through NmtUtil.toCurves, and addFace
        // works out which regions lie inside.
        List<IParametric3D> rawCurves = new ArrayList<>();
        for (Point3d[] loop : fLoops) {
            rawCurves.addAll(NmtUtil.toCurves(loop));
        }

        return addFace(plane, rawCurves, faceGroups, eGroups);
    }
    
    public boolean addFace(int groupId, Plane3d plane, Collection<? extends IParametric3D> rawCurves) {
        return addFace(plane, rawCurves, groupId);
    }

    /**
     * Every curve takes the face's groups.
     */
    public boolean addFace(Plane3d plane, Collection<? extends IParametric3D> rawCurves, int... groups) {
        return addFace(plane, rawCurves, groups, Collections.nCopies(rawCurves.size(), groups));
    }

    /**
     * Adds the regions enclosed by arbitrary planar curves. The curves are merged into a scratch
     * model together with a rectangle face that surrounds them, which splits the rectangle into
     * regions. Regions reached from the rectangle's rim across an odd number of curves are inside
     * and are copied into this model with groups. Returns false for flat input, when no rim face
     * is found, or when no region is inside.
     */
    public boolean addFace(Plane3d plane, Collection<? extends IParametric3D> rawCurves, int[] groups, Collection<int[]> eGroups) {
        assert (eGroups.size() == 0 || eGroups.size() == rawCurves.size());
        Matrix4d xToLocal = Util.getWorldToLocalXform(plane);

        AABox aabox = new AABox();

        // Only the curve endpoints, moved into the plane's local frame, size the box.
        for (IParametric3D curve : rawCurves) {
            Point3d pStart = Util3D.xform(xToLocal, curve.get(0));
            aabox.add(pStart);

            Point3d pEnd = Util3D.xform(xToLocal, curve.get(1));
            aabox.add(pEnd);
        }

        //todo case where even bbox is a line segment
        if (aabox.getMinX() >= aabox.getMaxX() || aabox.getMinY() >= aabox.getMaxY()) {
            // Endpoints with no spread along local x or along local y enclose no area.
            return false;
        }

        double xVariance = aabox.getMaxX() - aabox.getMinX();
        double yVariance = aabox.getMaxY() - aabox.getMinY();

        // Each side grows by half the box's extent, but by at least 10 * DIST_TOL. A 4 by 2 box
        // becomes 8 by 4, which leaves a margin between the curve endpoints and the rim.
        double yExpansion = Math.max(yVariance * 0.5, 10 * DIST_TOL);
        double xExpansion = Math.max(xVariance * 0.5, 10 * DIST_TOL);

        aabox.set(
                new Point3d(aabox.getMinX() - xExpansion, aabox.getMinY() - yExpansion, 0),
                new Point3d(aabox.getMaxX() + xExpansion, aabox.getMaxY() + yExpansion, 0));

        Matrix4d xToWorld = Util.getLocalToWorldXform(plane);
        Point3d[] pts = new Point3d[4];
        pts[0] = Util3D.xformEq(xToWorld, new Point3d(aabox.getMinX(), aabox.getMinY(), 0));
        pts[1] = Util3D.xformEq(xToWorld, new Point3d(aabox.getMaxX(), aabox.getMinY(), 0));
        pts[2] = Util3D.xformEq(xToWorld, new Point3d(aabox.getMaxX(), aabox.getMaxY(), 0));
        pts[3] = Util3D.xformEq(xToWorld, new Point3d(aabox.getMinX(), aabox.getMaxY(), 0));

        // boundsGroup must differ from the face groups and from every edge group, so rim edges can
        // be recognised later as carrying only this id. Example: with groups {0, 1} and edge lists
        // {2} and {3}, the face groups lift it to 2, the first list to 3 and the second to 4, and
        // a second pass finds 4 free.
        int boundsGroup = 0;
        boolean moved;

        do {
            // A step past one edge list may land on an id an earlier list or the face uses: check again.
            moved = false;
            while (NmtUtil.findGroup(groups, boundsGroup)) {
                ++boundsGroup;
            }

            for (int[] eGroup : eGroups) {
                while (NmtUtil.findGroup(eGroup, boundsGroup)) {
                    ++boundsGroup;
                    moved = true;
                }
            }
        } while (moved);

        // The rim rectangle: four vertices, four straight edges and one face, all tagged only with
        // boundsGroup.
        Model tmp = new Model();
        Vertex[] vs = new Vertex[4];
        for (int i = 0; i < vs.length; ++i) {
            vs[i] = tmp.addVertexToRegion(pts[i], boundsGroup);
        }

        List<EdgeUse> eUses = new ArrayList<>(vs.length);
        for (int i = 0; i < vs.length; ++i) {
            Vertex v0 = vs[i];
            Vertex v1 = vs[(i + 1) % vs.length];
            Edge e = tmp.addEdgeToRegion(new LineSeg3D(v0.loc, v1.loc), v0, v1, boundsGroup);
            eUses.add(new EdgeUse(e, true));
        }

        tmp.addFaceToRegion(plane, toLoops(eUses), boundsGroup);

        // Merging the curves into tmp splits the rectangle face along them into regions.
        tmp.addEdges(rawCurves, eGroups);

        //todo optimization: rather than doing a flood search
        //find the "double-shared" edges like with tessellation, find the face orientations based on neighboring normals
        //then use that to derive the face color
        Face boundsFace = null;
        // A rim edge still has boundsGroup as its only id and one face. That face touches the rim
        // and seeds the classification.
        for (Edge e : tmp.getEdges()) {
            if (e.groups.length == 1 && e.groups[0] == boundsGroup) {
                if (!e.faces.isEmpty()) {
                    assert (e.faces.size() == 1);
                    boundsFace = e.faces.get(0);
                    break;
                }
            }
        }

        // Without a face on a rim edge there is no seed, so nothing is added.
        if (boundsFace == null) {
            return false;
        }

        Map<Face, Integer> faceOrients = classifyFaces(tmp, boundsFace);
        boolean success = false;
        for (Map.Entry<Face, Integer> entry : faceOrients.entrySet()) {
            // Faces at an odd distance from the rim face lie across an odd number of curves, so
            // they are inside. For example, a closed ring of curves gives the enclosed region
            // distance 1, and a hole drawn inside it gets distance 2.
            boolean insideBbox = (entry.getValue() % 2) != 0;
            if (!insideBbox) {
                continue;
            }
            Face face = entry.getKey();
            // With groups given, the copied vertices and edges also take the face groups; with
            // none given, they keep the ids merge gave them in tmp.
            this.addFace(face, groups);
            success = true;
        }

        return success;
    }

    /**
     * Breadth-first walk over faces that share an edge, starting at boundsFace with distance 0.
     * childStack holds the current level and stack the next. When the current level runs out, the
     * distance grows by one and the stacks swap. A face may be pushed more than once, but only its
     * first pop records a distance, which is therefore its fewest edge crossings from boundsFace.
     */
    private static Map<Face, Integer> classifyFaces(Model tmp, Face boundsFace) {
        Map<Face, Integer> faceOrients = new LinkedIdentityHashMap<>();
        Stack<Face> stack = new Stack<>();
        Stack<Face> childStack = new Stack<>();
        childStack.push(boundsFace);

        int distFromBounds = 0;

        do {
            Face f = childStack.pop();

            if (!faceOrients.containsKey(f)) {
                faceOrients.put(f, distFromBounds);

                //find all neighbors
                for (FaceLoop loop : f.edgeLoops) {
                    for (EdgeUse eUse : loop.edges) {
                        // f itself is among the faces of its own edges; the neighborFace != f test
                        // keeps f from queuing itself.
                        for (Face neighborFace : eUse.edge.faces) {
                            if (neighborFace != f && !faceOrients.containsKey(neighborFace)) {
                                stack.push(neighborFace);
                            }
                        }
                    }
                }
            }

            // The walk ends when the swap brings in an empty next level.
            if (childStack.isEmpty()) {
                ++distFromBounds;

                Stack<Face> tmpStack = childStack;
                childStack = stack;
                stack = tmpStack;
            }

        } while (!childStack.isEmpty());

        return faceOrients;
    }

    //todo put in util
    private static Point3d findPointInLoop(Plane3d plane, List<IParametric3D> loop) {
        for (IParametric3D c : loop) {
            Point3d p0 = c.get(0);
            for (IParametric3D c2 : loop) {
                Point3d mid = Util3D.getMidPoint(p0, c2.get(0.5));
                FaceClassify result = testPointInLoop(loop, plane, mid);
                if (result == FaceClassify.INSIDE) {
                    return mid;
                }
            }
        }

        return null;
    }

    //NOTE: testPointOnFace currently assumes planar faces!
    public Point3d findRandomPointInFace(Face face, Random rand) {
        List<EdgeUse> eUses = face.getEdges(true);
        Collections.shuffle(eUses, rand);
        return findPointInFace(face, eUses);
    }

    /**
     * Tries, for each ordered pair of different edge uses, the midpoint between the start of one
     * curve and the middle of the other. Midpoints that coincide with either source point are
     * skipped, and the point must lie on the face's plane within DIST_TOL. Only a point classified
     * INSIDE is returned; the result is null when no pair gives one.
     */
    private Point3d findPointInFace(Face face, List<EdgeUse> eUses) {
        for (int i = 0; i < eUses.size(); ++i) {
            Point3d p0 = eUses.get(i).edge.curve.get(0);
            for (int j = 0; j < eUses.size(); ++j) {
                if (i == j) {
                    continue;
                }
                Point3d p1 = eUses.get(j).edge.curve.get(.5);

                Point3d mid = Util3D.getMidPoint(p0, p1);

                if (compare(mid, p0) || compare(mid, p1)) {
                    continue;
                }

                // The projection is a check, not a correction: a midpoint off the plane by more
                // than DIST_TOL is dropped.
                Point3d onPlane = face.plane.projectOntoPlane(mid);
                if (compare(onPlane, mid)) {
                    FaceClassify result = testPointOnFace(face, onPlane);
                    if (result.inside) {
                        return onPlane;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Same search over f.getEdges() in its own order, so the result does not vary between calls.
     */
    public Point3d findPointInFace(Face f) {
        return findPointInFace(f, f.getEdges());
    }

    private static List<IParametric3D> getSegs(Map<Point3d, List<IParametric3D>> splitCurves, Point3d s) {
        List<IParametric3D> s_segs = splitCurves.get(s);
        if (s_segs == null) {
            s_segs = new ArrayList<>();
            splitCurves.put(s, s_segs);
        }
        return s_segs;
    }

    /**
     * Every new component passes through here: its groups are added and it joins d_mainGroup. The
     * caller still has to index it in a searcher.
     */
    private void addToGroups(AModelObj obj, int... groups) {
        obj.addGroups(groups);
        d_mainGroup.add(obj);
    }

    public Group getGroup(int id) {
        return getGroup(id, true, true, true);
    }

    /**
     * Builds a snapshot Group backed by new ArrayLists holding the components tagged with id. The
     * components are shared with the model, but adding to or removing from the snapshot's
     * collections does not change the model.
     */
    public Group getGroup(int id, boolean getFaces, boolean getEdges, boolean getVerts) {
        Group g = new Group(id, ArrayList.class);

        if (getFaces) {
            for (Face f : d_mainGroup.faces) {
                if (f.partOfGroup(id)) {
                    g.faces.add(f);
                }
            }
        }

        if (getEdges) {
            for (Edge e : d_mainGroup.edges) {
                if (e.partOfGroup(id)) {
                    g.edges.add(e);
                }
            }
        }

        if (getVerts) {
            for (Vertex v : d_mainGroup.verts) {
                if (v.partOfGroup(id)) {
                    g.verts.add(v);
                }
            }
        }

        return g;
    }

    public Collection<Face> getFaces(int id) {
        return getComponents(d_mainGroup.faces, id);
    }

    public Collection<Face> getFaces(Predicate<Face> filter) {
        return getComponents(d_mainGroup.faces, filter);
    }

    public Collection<Edge> getEdges(int id) {
        return getComponents(d_mainGroup.edges, id);
    }

    public Collection<Edge> getEdges(Predicate<Edge> filter) {
        return getComponents(d_mainGroup.edges, filter);
    }

    public Collection<Vertex> getVerts(int id) {
        return getComponents(d_mainGroup.verts, id);
    }

    public Collection<Vertex> getVerts(Predicate<Vertex> filter) {
        return getComponents(d_mainGroup.verts, filter);
    }

    private static <T extends AModelObj> Collection<T> getComponents(Collection<T> components, int id) {
        return getComponents(components, obj -> obj.partOfGroup(id));
    }

    private static <T> Collection<T> getComponents(Collection<T> components, Predicate<T> filter) {
        return theUtil.filter(components, filter);
    }

    /**
     * Splits e at several parameters of its original curve, which must be increasing and below 1,
     * placing verts[i] at s[i]. After each split, the far piece becomes the edge to split next, so
     * each parameter is rescaled into that piece's range. For s = 0.25, 0.5 and 0.75 the split
     * parameters are 0.25, then (0.5 - 0.25) / 0.75 = 1/3, then (0.75 - 0.5) / 0.5 = 0.5. Returns
     * the new far pieces in order.
     */
    private Edge[] addVerticesToEdge(Edge e, double[] s, Vertex[] verts) {
        assert (s.length == verts.length);
        Edge[] outEdges = new Edge[verts.length];
        Edge tmpEdge = e;
        double lastS = 0;
        for (int i = 0; i < s.length; ++i) {
            double userS = s[i];
            double splitS = (userS - lastS) / (1 - lastS);
            lastS = userS;

            tmpEdge = outEdges[i] = addVertexToEdge(tmpEdge, splitS, verts[i]);
        }

        return outEdges;
    }

    /**
     * Splits e at parameter s with vertex v. e keeps the part from its first vertex to v, and a
     * new edge with e's groups runs from v to e's old second vertex; the new edge is returned.
     */
    private Edge addVertexToEdge(Edge e, double s, Vertex v) {
        Vertex cached_v21 = e.v2;

        // Both pieces are trimmed from the original curve before e.curve is replaced.
        IParametric3D curve0 = e.curve.trim(0, s);
        IParametric3D curve1 = e.curve.trim(s, 1);

        //*this* edge now corresponds to v1 to split vertex
        e.curve = curve0;
        e.v2 = v;

        //change first vertex
        cached_v21.edges.remove(e);
        // The old second vertex no longer ends e, so it drops e. v gains e here and gains the new
        // edge below.
        v.addEdge(e);
        // e's bounds shrank with its curve, so its searcher entry is re-inserted.
        updateEdgeSearch(e, SEARCHACTION_UPDATE);

        //create new edge for v1 to specified vertex
        Edge e_split = addEdgeToRegion(curve1, v, cached_v21, e.groups);

        // The new piece borders exactly the faces e did.
        e_split.faces.addAll(e.faces);
        v.addEdge(e_split);

        // In every loop, each use of e gets a use of the new edge beside it in traversal order. A
        // forward use runs first vertex, v, old second vertex, so the new edge follows it. A
        // reversed use runs the other way, so the new edge takes e's slot and e comes after.
        // ListIterator.add inserts before the cursor, so inserted uses are not visited again.
        for (Face f : e.faces) {
            boolean isInternal = f.isInternalEdge(e);
            for (FaceLoop fLoop : f.edgeLoops) {
                ListIterator<EdgeUse> eUseIter = fLoop.edges.listIterator();
                while (eUseIter.hasNext()) {
                    EdgeUse eUse = eUseIter.next();
                    if (eUse.edge == e) {
                        EdgeUse toAdd = new EdgeUse(e_split, eUse.orient);
                        if (!eUse.orient) {
                            eUseIter.set(toAdd);
                            eUseIter.add(eUse);
                        } else {
                            eUseIter.add(toAdd);
                        }
                    }
                }
            }

            // If e is internal to f, its new piece is internal as well.
            if (isInternal) {
                f.addInternalEdge(e_split);
            }

            if (!f.isValid(this)) {
                LOGGER.log(Level.WARNING, "0a Invalid face orient");
            }
        }

        validateVertLoops();

        return e_split;
    }

    public boolean removeVertexFromEdges(Vertex vToRemove) {
        return removeVerticesFromEdges(Collections.singleton(vToRemove));
    }

    /**
     * Removes vertices that sit in the middle of a chain, where each has exactly two distinct
     * edges bordering the same set of faces. Every run of such vertices is bridged by one straight
     * LineSeg3D edge whose groups join those of the edges it replaces. Face loops are rebuilt over
     * the bridges, and old edges and vertices that no loop uses any more are deleted. Vertices
     * that do not qualify are ignored; returns false only for empty input.
     */
    public boolean removeVerticesFromEdges(Collection<Vertex> vToRemove) {
        if (vToRemove.isEmpty()) {
            return false;
        }

        //1. find faces which need to be "healed"
        Set<Face> facesToProcess = new LinkedIdentityHashSet<>();
        Set<Vertex> verticesToRemove = new IdentityHashSet<>();
        Set<Edge> edgesToRemove = new LinkedIdentityHashSet<>();
        Set<Vertex> orphanVertices = new LinkedIdentityHashSet<>();

        for (Vertex v : vToRemove) {
            // Only a vertex of degree two can sit in the middle of a chain.
            if (v.edges.size() != 2) {
                continue;
            }

            Edge e0 = v.edges.get(0);
            Edge e1 = v.edges.get(1);

            // Two entries for the same edge mean a closed edge through v, and differing face sets
            // mean v marks where faces meet differently; in either case v stays.
            if (e0 == e1 || !theUtil.setsEqual(e0.faces, e1.faces)) {
                continue;
            }

            // A vertex whose edges border no face is an orphan. Orphans are bridged separately
            // below, since no face loop covers them.
            if (e0.faces.isEmpty()) {
                orphanVertices.add(v);
            }

            verticesToRemove.add(v);

            facesToProcess.addAll(e0.faces);
            edgesToRemove.add(e0);
            edgesToRemove.add(e1);
        }

        // For a vertex with two edges, returns the edge that is not selectFrom.
        BiFunction<Edge, Vertex, Edge> selectDifferentEdge = (selectFrom, filter) -> {
            if (selectFrom == filter.edges.get(0)) {
                return filter.edges.get(1);
            } else {
                return filter.edges.get(0);
            }
        };

        // getEdge returns cEdge when it already joins oldOrigin to newDest. Otherwise one bridge
        // is made per unordered vertex pair, so faces sharing a run, and the orphan pass, reuse
        // the same edge. The bridge's groups are gathered by walking the run edge by edge from
        // cEdge until the far vertex is reached.
        Map<UnorderedPair<Vertex, Vertex>, Edge> constructedEdges = new HashMap<>();
        TriFunction<Edge, Vertex, Vertex, Edge> getEdge = (cEdge, oldOrigin, newDest) -> {
            if (cEdge.otherVert(oldOrigin) == newDest) {
                return cEdge;
            }

            return constructedEdges.computeIfAbsent(new UnorderedPair<>(oldOrigin, newDest),
                    v_pair -> {

                        Set<Integer> edgeGroups = new LinkedHashSet<>(); //todo include endpoints vertices?

                        Edge c = cEdge;
                        Vertex v = c.otherVert(v_pair.v1);
                        while (v != v_pair.v2) {
                            for (int g : c.groups) {
                                edgeGroups.add(g);
                            }
                            c = selectDifferentEdge.apply(c, v);
                            v = c.otherVert(v);
                        }

                        for (int g : c.groups) {
                            edgeGroups.add(g);
                        }

                        int[] groups = theUtil.toIntArray(edgeGroups);
                        return addEdgeToRegion(
                                new LineSeg3D(v_pair.v1.loc, v_pair.v2.loc),
                                v_pair.v1, v_pair.v2, groups);
                    });
        };

        // For each orphan not yet visited, the first loop walks back through orphans to the run's
        // start, which is the first kept vertex, or back to the starting orphan on a closed run.
        // The second loop walks forward, marking orphans visited, to the run's other end. Example:
        // A-x-y-B with orphans x and y gives one edge A-B. A closed run of orphans ends where it
        // began, so no edge is made.
        if (!orphanVertices.isEmpty()) {
            Set<Vertex> connectorVertices = new IdentityHashSet<>();
            for (Vertex iterOrigin : orphanVertices) {
                if (!connectorVertices.add(iterOrigin)) {
                    continue;
                }

                Vertex vertOrigin = iterOrigin;
                Edge connectStart = vertOrigin.edges.get(0);
                while (orphanVertices.contains(vertOrigin)) {
                    connectStart = selectDifferentEdge.apply(connectStart, vertOrigin);
                    vertOrigin = connectStart.otherVert(vertOrigin);

                    if (vertOrigin == iterOrigin) {
                        break;
                    }
                }

                Vertex vertEnd = connectStart.otherVert(vertOrigin);
                Edge connectEnd = connectStart;
                while (vertEnd != vertOrigin) {
                    if (!orphanVertices.contains(vertEnd)) {
                        break;
                    }

                    connectorVertices.add(vertEnd);
                    connectEnd = selectDifferentEdge.apply(connectEnd, vertEnd);
                    vertEnd = connectEnd.otherVert(vertEnd);
                }

                if (vertOrigin != vertEnd) {
                    getEdge.apply(connectStart, vertOrigin, vertEnd);
                }
            }
        }

        // Each edge loop that passes through a removed vertex is rebuilt; vertex loops have
        // nothing to heal.
        for (Face f : facesToProcess) {
            boolean modified = false;
            for (int loopIx = 0; loopIx < f.edgeLoops.size(); ++loopIx) {
                FaceLoop fLoop = f.edgeLoops.get(loopIx);
                if (fLoop.vert != null) {
                    continue;
                }

                boolean loopContainsRemovedVertex = false;
                int replacementIx = -1;

                // Scans only far enough to learn whether any use starts at a removed vertex and
                // where the first use starting at a kept vertex is. The rebuild starts at that
                // use, so the first run begins at a kept vertex.
                for (int global_loopIx = 0; global_loopIx < fLoop.edges.size() && (replacementIx == -1 || !loopContainsRemovedVertex); ++global_loopIx) {
                    EdgeUse eUse = fLoop.edges.get(global_loopIx);
                    Vertex v1 = eUse.v1();

                    if (verticesToRemove.contains(v1)) {
                        loopContainsRemovedVertex = true;
                    } else if (replacementIx == -1) {
                        replacementIx = global_loopIx;
                    }
                }

                if (!loopContainsRemovedVertex) {
                    continue;
                }

                assert (replacementIx != -1);

                // A loop made only of removed vertices has no kept start and is left as it is.
                if (replacementIx == -1) {
                    continue;
                }

                List<EdgeUse> newEdges = new ArrayList<>();
                // Adds the run of uses from startIx to endIx. A single use is kept as it is. A
                // longer run becomes one use of the bridge from the run's first start to its last
                // end, forward when the bridge's v1 is that start. A run that returns to its own
                // start vertex adds nothing.
                BiConsumer<Integer, Integer> addEdges = (startIx, endIx) -> {
                    EdgeUse eUseStart = fLoop.edges.get(startIx);
                    if (startIx.equals(endIx)) {
                        newEdges.add(eUseStart);
                        return;
                    }

                    EdgeUse eUseEnd = fLoop.edges.get(endIx);
                    Vertex vStart = eUseStart.v1();
                    Vertex vEnd = eUseEnd.v2();

                    if (vStart == vEnd) {
                        return;
                    }

                    Edge replacementEdge = getEdge.apply(eUseStart.edge, vStart, vEnd);
                    newEdges.add(new EdgeUse(replacementEdge, (vStart == replacementEdge.v1)));
                };

                int startIx = replacementIx;

                // Every use whose end vertex is kept closes a run. Example: the loop a-x, x-b, b-a
                // with x removed starts at the first use, closes a-x-b at the second as the bridge
                // a-b, then keeps b-a, giving a-b, b-a.
                for (int offset = 0; offset < fLoop.edges.size(); ++offset) {
                    int global_loopIx = (offset + replacementIx) % fLoop.edges.size();
                    EdgeUse eUse = fLoop.edges.get(global_loopIx);
                    Vertex v0 = eUse.v2();

                    if (verticesToRemove.contains(v0)) {
                        continue;
                    }

                    addEdges.accept(startIx, global_loopIx);
                    startIx = (global_loopIx + 1) % fLoop.edges.size();
                }

                FaceLoop newLoop = new FaceLoop(newEdges);
                f.edgeLoops.set(loopIx, newLoop);
                newLoop.addFace(f);

                modified = true;
            }

            if (!modified) {
                continue;
            }

            // Face links and internal-edge marks are rebuilt for the new loops.
            f.buildConnections();
            f.recalcInternalEdges();

            if (!f.isValid(this)) {
                LOGGER.log(Level.WARNING, "0x29384f Invalid face");
            }
        }

        // A vertex or edge still used by any face loop after the rebuild survives, even if it was
        // picked for removal.
        for (Face f : getFaces()) {
            for (FaceLoop fLoop : f.edgeLoops) {
                if (fLoop.vert != null) {
                    verticesToRemove.remove(fLoop.vert);
                } else {
                    for (EdgeUse eUse : fLoop.edges) {
                        edgesToRemove.remove(eUse.edge);
                        verticesToRemove.remove(eUse.v1());
                        verticesToRemove.remove(eUse.v2());
                    }
                }
            }
        }

        // Edges go before vertices because deleteVertex expects no edges on the vertex. Face links
        // are cleared first because deleteEdge expects an edge with no faces.
        for (Edge e : edgesToRemove) {
            e.faces.clear();
            deleteEdge(e, false);
        }

        for (Vertex v : verticesToRemove) {
            deleteVertex(v);
        }

        validateVertLoops();

        return true;
    }

    /**
     * Adds v to f as a vertex-only loop and sets v.face, the back link that removeVertexFromFace
     * and the vertex tests of the merge passes use.
     */
    private void addVertexToFace(Face f, Vertex v) {
        assert (v != null);
        FaceLoop loop = new FaceLoop();
        loop.vert = v;
        v.face = f;
        f.edgeLoops.add(loop);

        if (!f.isValid(this)) {
            LOGGER.log(Level.WARNING, "0x3ff3a invalid face");
        }

        validateVertLoops();
    }

    /**
     * Undoes addVertexToFace: removes the first loop of v.face holding v, clears the link and
     * deletes v. Precondition: v has no edges and lies in a face.
     */
    public void removeVertexFromFace(Vertex v) {
        assert (v.edges.isEmpty() && v.face != null);

        for (int i = 0; i < v.face.edgeLoops.size(); ++i) {
            if (v.face.edgeLoops.get(i).vert == v) {
                v.face.edgeLoops.remove(i);
                break;
            }
        }

        if (!v.face.isValid(this)) {
            LOGGER.log(Level.WARNING, "0x3ff3a invalid face");
        }

        v.face = null;
        deleteVertex(v);

        validateVertLoops();
    }

    /**
     * Creates a vertex at p, tags and registers it, and indexes it.
     */
    private Vertex addVertexToRegion(Point3d p, int... groups) {
        Vertex v = new Vertex(p);
        addToGroups(v, groups);
        updateVertexSearch(v, SEARCHACTION_ADD);
        return v;
    }

    private boolean validateVertLoops() {
        return true;
    }

    /**
     * Splices edge e into face f. splitBefore locates e's first vertex and splitAfter its second,
     * as findInsertPos produces them. Returns the new face when e cuts one loop of f in two;
     * otherwise returns null with f changed in place. In every case e is first added to f's faces.
     */
    private Face addEdgeToFace(Face f, Edge e, FaceEdgeInsert splitBefore, FaceEdgeInsert splitAfter) {
        e.addFace(f);

        FaceLoop loopBefore = splitBefore.loop;
        int localIxBefore = splitBefore.edgeIx;

        FaceLoop loopAfter = splitAfter.loop;
        int localIxAfter = splitAfter.edgeIx;

        Face out = null;

        // Both ends were isolated vertex loops. They become one loop that runs along e and back,
        // so e has f on both sides and is marked internal.
        if (loopBefore.vert != null && loopAfter.vert != null) {
            //invalidate
            loopBefore.removeFace(f);
            loopAfter.removeFace(f);

            f.edgeLoops.remove(loopBefore);
            f.edgeLoops.remove(loopAfter);

            FaceLoop eLoop = new FaceLoop();
            eLoop.edges.add(new EdgeUse(e, true));
            eLoop.edges.add(new EdgeUse(e, false));
            f.edgeLoops.add(eLoop);

            f.addInternalEdge(e);

            validateVertLoops();

            if (!f.isValid(this)) {
                LOGGER.log(Level.WARNING, "0 Invalid face orient");
            }
        } else if (loopBefore.vert != null) {
            // Only the first end was isolated. Its vertex loop goes, and the loop at the second
            // end gets a spur inserted where it reaches that vertex: out along e reversed, then
            // back along e forward.
            loopBefore.removeFace(f);
            f.edgeLoops.remove(loopBefore);
            ListIterator<EdgeUse> eUseIter = loopAfter.edges.listIterator(localIxAfter);

            eUseIter.add(new EdgeUse(e, false));
            eUseIter.add(new EdgeUse(e, true));

            f.addInternalEdge(e);

            validateVertLoops();

            if (!f.isValid(this)) {
                LOGGER.log(Level.WARNING, "4 Invalid face orient");
            }
        } else if (loopAfter.vert != null) {
            // Mirror case: only the second end was isolated, so the spur goes into the first end's
            // loop at e's first vertex, forward and then back.
            loopAfter.removeFace(f);
            f.edgeLoops.remove(loopAfter);
            ListIterator<EdgeUse> eUseIter = loopBefore.edges.listIterator(localIxBefore);

            eUseIter.add(new EdgeUse(e, true));
            eUseIter.add(new EdgeUse(e, false));

            f.addInternalEdge(e);

            validateVertLoops();

            if (!f.isValid(this)) {
                LOGGER.log(Level.WARNING, "5 Invalid face orient");
            }
        } else {
            //edge-loop -> edge-loop: either two different loops are joined,
            //or a single loop is split into two

            if (loopBefore != loopAfter) {
                // Joining two loops: at the first end's position the result runs along e, around
                // the whole other loop starting from e's second vertex, then back along e
                // reversed. The other loop then disappears.
                ListIterator<EdgeUse> eUseIter0 = loopBefore.edges.listIterator(localIxBefore);

                // An index equal to the size means after the last use, which in a closed loop is
                // the same place as index 0.
                ListIterator<EdgeUse> eUseIter1 = localIxAfter == loopAfter.edges.size()
                        ? loopAfter.edges.listIterator()
                        : loopAfter.edges.listIterator(localIxAfter);

                eUseIter0.add(new EdgeUse(e, true));

                // Exactly one full turn of the other loop is copied, wrapping its iterator at the
                // end.
                for (int i = 0; i < loopAfter.edges.size(); ++i) {
                    eUseIter0.add(eUseIter1.next());

                    if (!eUseIter1.hasNext()) {
                        eUseIter1 = loopAfter.edges.listIterator();
                    }
                }

                eUseIter0.add(new EdgeUse(e, false));

                //invalidate loopAfter
                if (loopAfter == f.outerLoop()) {
                    // If the absorbed loop was the outer one, the joined loop takes its place at
                    // index 0; otherwise the absorbed loop is simply removed.
                    f.edgeLoops.remove(loopBefore);
                    f.edgeLoops.set(0, loopBefore);
                } else {
                    f.edgeLoops.remove(loopAfter);
                }

                f.addInternalEdge(e);

                validateVertLoops();

                if (!f.isValid(this)) {
                    LOGGER.log(Level.WARNING, "1 Invalid face orient");
                }
            } else {
                // Splitting one loop, because both of e's ends lie on it. One new loop runs e
                // forward and then the uses from the second end round to the first; the other runs
                // e reversed and then the remaining uses. One piece stays with f and the other
                // forms a new face with f's plane and groups.
                f.clearConnections();
                FaceLoop fLoop = loopBefore;

                boolean isOuterLoop = fLoop == f.outerLoop();

                // Indices equal to the size are moved to 0, the same position in the closed loop,
                // so the nextIndex comparisons below can match.
                localIxAfter = localIxAfter == fLoop.edges.size() ? 0 : localIxAfter;
                localIxBefore = localIxBefore == fLoop.edges.size() ? 0 : localIxBefore;

                ListIterator<EdgeUse> eUseIter = fLoop.edges.listIterator(localIxAfter);

                List<EdgeUse> innerLoop = new ArrayList<>();
                innerLoop.add(new EdgeUse(e, true));
                while (eUseIter.nextIndex() != localIxBefore) {
                    innerLoop.add(eUseIter.next());

                    if (!eUseIter.hasNext()) {
                        eUseIter = fLoop.edges.listIterator();
                    }
                }

                eUseIter = fLoop.edges.listIterator(localIxBefore);

                List<EdgeUse> outerLoop = new ArrayList<>();
                outerLoop.add(new EdgeUse(e, false));
                while (eUseIter.nextIndex() != localIxAfter) {
                    outerLoop.add(eUseIter.next());

                    if (!eUseIter.hasNext()) {
                        eUseIter = fLoop.edges.listIterator();
                    }
                }

                // For a hole loop, the two pieces are swapped unless NmtUtil.getFaceOrient gives 2
                // for the piece f is about to keep. For the outer loop, f always keeps the piece
                // that starts with e forward.
                if (!isOuterLoop && NmtUtil.getFaceOrient(innerLoop, f.plane) != 2) {
                    List<EdgeUse> tmp = outerLoop;
                    outerLoop = innerLoop;
                    innerLoop = tmp;
                }

                FaceLoop outerLoop_f = new FaceLoop(innerLoop.size());
                outerLoop_f.edges.addAll(innerLoop);

                f.edgeLoops.remove(fLoop);

                // f's outer loop stays at index 0.
                if (isOuterLoop) {
                    f.edgeLoops.add(0, outerLoop_f);
                } else {
                    f.edgeLoops.add(outerLoop_f);
                }

                FaceLoop innerLoop_f = new FaceLoop(outerLoop.size());
                innerLoop_f.edges.addAll(outerLoop);

                List<FaceLoop> loopsForNewFace = new ArrayList<>(1);
                loopsForNewFace.add(innerLoop_f);

                out = addFaceToRegion(f.plane, loopsForNewFace, true, f.groups);

                // Other loops of f, such as holes and vertex loops, move to the new face when one
                // of their vertices classifies inside it.
                FaceLoop[] orgLoops = f.edgeLoops.toArray(new FaceLoop[f.edgeLoops.size()]);
                List<FaceLoop> loopsToTransfer = new ArrayList<>(orgLoops.length);
                for (FaceLoop testFLoop : orgLoops) {
                    if (testFLoop == outerLoop_f) {
                        continue;
                    }

                    Vertex v = findVertex(testFLoop);
                    if (v == null) {
                        continue;
                    }

                    FaceClassify classify = testPointOnFace(out, v.loc);
                    if (classify.inside) {
                        loopsToTransfer.add(testFLoop);
                    }
                }

                if (!loopsToTransfer.isEmpty()) {
                    for (FaceLoop loop : loopsToTransfer) {
                        f.edgeLoops.remove(loop);
                        out.edgeLoops.add(loop);
                        loop.addFace(out);
                    }
                }

                f.buildConnections();

                // Internal edges that now border only the new face move there; those bordering
                // both faces have become boundaries and lose the mark.
                List<Edge> internalEdges = new ArrayList<>(f.getInternalEdges());

                for (Edge internalEdge : internalEdges) {
                    boolean src = internalEdge.faces.contains(f);
                    boolean dst = internalEdge.faces.contains(out);

                    if (src && dst) {
                        f.removeInternalEdge(internalEdge);
                    } else if (dst) {
                        f.removeInternalEdge(internalEdge);
                        out.addInternalEdge(internalEdge);
                    }
                }

                // Only a split of the outer loop changes f's extent, so only then are its bounds
                // and searcher entry refreshed.
                if (isOuterLoop) {
                    f.invalidateBounds();
                    updateFaceSearch(f, SEARCHACTION_UPDATE);
                }

                validateVertLoops();

                if (!f.isValid(this)) {
                    LOGGER.log(Level.WARNING, "2 Invalid face orient");
                }

                if (!out.isValid(this)) {
                    LOGGER.log(Level.WARNING, "3 Invalid face orient");
                }
            }
        }

        return out;
    }

    /**
     * Returns some vertex on the loop: the vertex of a vertex loop, or the start of the first use.
     * Returns null, with a warning, for an empty loop.
     */
    private static Vertex findVertex(FaceLoop fLoop) {
        if (fLoop.vert != null) {
            return fLoop.vert;
        }

        assert (!fLoop.edges.isEmpty());

        if (fLoop.edges.isEmpty()) {
            LOGGER.log(Level.WARNING, "[Model.findVertex] Found empty loop.");
            return null;
        }

        return fLoop.edges.get(0).v1();
    }

    /**
     * Merges the two faces that share e into one and deletes e. The faces are ordered so that f1's
     * loop through e is its outer loop, which is asserted. f0's loop through e, outer or a hole,
     * is replaced by one loop that walks f1's boundary and then f0's around e. f1's holes and
     * groups move to f0, and f1 is deleted. Returns false, changing nothing, unless e borders
     * exactly two faces, is internal to neither, and is found in both.
     */
    public boolean removeEdgeFromFaces(Edge e) {
        if (e.faces.size() != 2) {
            return false;
        }

        //todo check groups?
        Face f0 = e.faces.get(0);
        Face f1 = e.faces.get(1);

        if (f0.isInternalEdge(e) || f1.isInternalEdge(e)) {
            LOGGER.log(Level.WARNING, "Found edge shared between two faces and marked as internal");
            return false;
        }

        FaceEdgeInsert res0 = findFaceEdgeDeletion(f0, e);

        if (res0 == null) {
            return false;
        }

        FaceEdgeInsert res1 = findFaceEdgeDeletion(f1, e);

        if (res1 == null) {
            return false;
        }

        assert (!f0.isInternalEdge(e) && !f1.isInternalEdge(e));

        f0.clearConnections();
        f1.clearConnections();

        if (f1.outerLoop() != res1.loop) {
            assert (f0.outerLoop() == res0.loop);
            Face tmpFace = f0;
            f0 = f1;
            f1 = tmpFace;

            FaceEdgeInsert tmpRes = res0;
            res0 = res1;
            res1 = tmpRes;
        }

        boolean f0_isOuter = f0.outerLoop() == res0.loop;
        boolean f1_isOuter = f1.outerLoop() == res1.loop;

        assert (f1_isOuter);

        // iter0 now sits just after e's use in f0's loop, wrapping to the front when e is last.
        ListIterator<EdgeUse> iter0 = res0.loop.edges.listIterator(res0.edgeIx);

        EdgeUse eUse0 = iter0.next();
        if (!iter0.hasNext()) {
            iter0 = res0.loop.edges.listIterator();
        }

        ListIterator<EdgeUse> iter1 = res1.loop.edges.listIterator(res1.edgeIx);
        EdgeUse eUse1 = iter1.next();

        List<EdgeUse> f0_edges = new ArrayList<>(res0.loop.edges.size() + res1.loop.edges.size() - 2);
        // Opposite uses of e mean the two loops wind the same way, so f1's loop is copied forward
        // from after e round to it. Same-direction uses mean they wind oppositely, so f1's loop is
        // walked backwards with each use reversed. Example: f0 loop a, e, b and f1 loop c, e
        // reversed, d give d, c, then b, a.
        if (eUse0.orient != eUse1.orient) {
            if (!iter1.hasNext()) {
                iter1 = res1.loop.edges.listIterator();
            }

            while (iter1.nextIndex() != res1.edgeIx) {
                f0_edges.add(iter1.next());
                if (!iter1.hasNext()) {
                    iter1 = res1.loop.edges.listIterator();
                }
            }
        } else {
            iter1.previous();
            if(!iter1.hasPrevious()) {
                iter1 = res1.loop.edges.listIterator(res1.loop.edges.size());
            }
            
            while (iter1.previousIndex() != res1.edgeIx) {
                f0_edges.add(iter1.previous().reverse());
                if (!iter1.hasPrevious()) {
                    iter1 = res1.loop.edges.listIterator(res1.loop.edges.size());
                }
            }
        }

        while (iter0.nextIndex() != res0.edgeIx) {
            f0_edges.add(iter0.next());
            if (!iter0.hasNext()) {
                iter0 = res0.loop.edges.listIterator();
            }
        }

        FaceLoop f0_loop = new FaceLoop();
        f0_loop.edges.addAll(f0_edges);

        // The merged loop takes the place of f0's loop: at index 0 when that loop was outer,
        // otherwise appended as a hole.
        if (f0_isOuter) {
            f0.edgeLoops.set(0, f0_loop);
        } else {
            f0.edgeLoops.remove(res0.loop);
            f0.edgeLoops.add(f0_loop);
        }

        // f1's loop at index 0 went into the merged loop; its other loops move to f0.
        for (int i = 1; i < f1.edgeLoops.size(); ++i) {
            f0.edgeLoops.add(f1.edgeLoops.get(i));
        }

        f0.addGroups(f1.groups);

        deleteFace(f1, false, false);
        
        // e.faces is cleared by hand because deleteEdge expects an edge with no faces.
        e.faces.clear();
        deleteEdge(e, false);

        // f0's internal edges, links, bounds and searcher entry are brought up to date for the
        // merged loop.
        f0.recalcInternalEdges();
        f0.buildConnections();
        f0.invalidateBounds();
        updateFaceSearch(f0, SEARCHACTION_UPDATE);

        if (!f0.isValid(this)) {
            LOGGER.log(Level.WARNING, "0x1193f invalid face");
        }

        validateVertLoops();

        return true;
    }

    /**
     * Removes an internal edge e from its only face by cutting the loop that uses e twice. Returns
     * false if e is not found twice in one loop.
     */
    public boolean removeEdgeFromFace(Edge e) {
        assert (e.faces.size() == 1);

        Face f = e.faces.get(0);

        boolean found = false;
        FaceLoop loop = null;
        int pos0 = -1;
        int pos1 = -1;
        for (FaceLoop l : f.edgeLoops) {
            for (int i = 0; i < l.edges.size(); ++i) {
                EdgeUse eUse = l.edges.get(i);
                if (eUse.edge == e) {
                    found = true;
                    loop = l;
                    if (pos0 == -1) {
                        pos0 = i;
                    } else {
                        pos1 = i;
                        break;
                    }
                }
            }

            if (found) {
                break;
            }
        }

        if (!found || pos0 == -1 || pos1 == -1) {
            return false;
        }

        assert (f.isInternalEdge(e));
        f.clearConnections();

        EdgeUse eUse = loop.edges.get(pos0);

        // pos0_fromV2: the use at pos0 directly follows the one at pos1, so the vertex where pos0
        // starts is a dangling tip. pos1_toV1: the use at pos1 directly follows pos0, so pos0's
        // end vertex is a tip. Both true means the loop is only e out and back.
        boolean pos0_fromV2 = ((pos1 + 1) % loop.edges.size()) == pos0;
        boolean pos1_toV1 = ((pos0 + 1) % loop.edges.size()) == pos1;

        FaceLoop loop0 = new FaceLoop();
        FaceLoop loop1 = new FaceLoop();

        // Both ends dangle: the loop becomes two vertex loops, one for each end.
        if (pos0_fromV2 && pos1_toV1) {
            Vertex v0 = eUse.v1();
            Vertex v1 = eUse.v2();

            loop0.vert = v0;
            loop1.vert = v1;

            assert (loop != f.outerLoop()); //todo fix for orient

            f.edgeLoops.remove(loop);
            f.edgeLoops.add(loop0);
            f.edgeLoops.add(loop1);
        } else if (!pos0_fromV2 && !pos1_toV1) {
            int it = ((pos0 + 1) % loop.edges.size());
            while (it != pos1) {
                EdgeUse eUse_it = loop.edges.get(it);
                loop0.edges.add(eUse_it);
                it = ((it + 1) % loop.edges.size());
            }

            it = (pos1 + 1) % loop.edges.size();
            while (it != pos0) {
                EdgeUse eUse_it = loop.edges.get(it);
                loop1.edges.add(eUse_it);
                it = ((it + 1) % loop.edges.size());
            }

            boolean isOuter = loop == f.outerLoop();

            // If the cut loop was outer, loop0 takes index 0 only when loop0.isOpen() holds and
            // NmtUtil.getFaceOrient gives 1 for it; otherwise loop1 takes index 0.
            if (isOuter) {
                boolean orient_cw = false;
                if (loop0.isOpen()) {
                    orient_cw = NmtUtil.getFaceOrient(loop0.edges, f.plane) == 1;
                }

                if (orient_cw) {
                    f.edgeLoops.set(0, loop0);
                    f.edgeLoops.add(loop1);
                } else {
                    f.edgeLoops.set(0, loop1);
                    f.edgeLoops.add(loop0);
                }
            } else {
                f.edgeLoops.remove(loop);
                f.edgeLoops.add(loop0);
                f.edgeLoops.add(loop1);
            }

        } else {
            //one end of the edge dangles: it becomes a vertex loop, the rest stays an edge loop
            int pos_from;
            int pos_to;

            if (pos0_fromV2) {
                loop0.vert = eUse.v1();
                pos_from = pos0;
                pos_to = pos1;
            } else {
                loop0.vert = eUse.v2();
                pos_from = pos1;
                pos_to = pos0;
            }

            // The uses after the tip's return, up to the other pass, form the loop that replaces
            // the original.
            int it = (pos_from + 1) % loop.edges.size();
            while (it != pos_to) {
                EdgeUse eUse_it = loop.edges.get(it);
                loop1.edges.add(eUse_it);
                it = ((it + 1) % loop.edges.size());
            }

            if (loop == f.outerLoop()) {
                //coerce
                f.edgeLoops.set(0, loop1);
            } else {
                f.edgeLoops.remove(loop);
                f.edgeLoops.add(loop1);
            }

            f.edgeLoops.add(loop0);
        }

        // e's face list is cleared and rebuilt from the loops. If it is still empty after
        // f.buildConnections, no loop of f uses e any more, so e is deleted and unmarked.
        e.faces.clear();
        f.buildConnections();

        if (e.faces.isEmpty()) {
            this.deleteEdge(e, false);
            f.removeInternalEdge(e);
        }

        if (!f.isValid(this)) {
            LOGGER.log(Level.WARNING, "0x923984 invalid face");
        }

        validateVertLoops();

        return true;
    }

    /**
     * Finds the first use of e in f's loops, returned as a loop and an index; null when f does not
     * use e.
     */
    private static FaceEdgeInsert findFaceEdgeDeletion(Face f, Edge e) {
        for (FaceLoop fLoop : f.edgeLoops) {
            for (int i = 0; i < fLoop.edges.size(); ++i) {
                EdgeUse eUse = fLoop.edges.get(i);
                if (eUse.edge == e) {
                    return new FaceEdgeInsert(fLoop, i);
                }
            }
        }

        return null;
    }

    /**
     * Finds where to splice an edge along en from v1 to v2 into f. The first vertex is matched
     * using en's start tangent and the second using its reversed end tangent, so both directions
     * point away from the vertex along the new edge. Returns null if either end has no place.
     */
    private static FaceEdgeInsert[] findInsertPos(Face f, Vertex v1, Vertex v2, IParametric3D en) {
        FaceEdgeInsert r0 = findInsertPos(f, v1, en, true);

        if (r0 == null) {
            return null;
        }

        FaceEdgeInsert r1 = findInsertPos(f, v2, en, false);
        if (r1 == null) {
            return null;
        }

        return new FaceEdgeInsert[]{r0, r1};
    }

    /**
     * If v is a vertex loop of f, that loop is the place. Otherwise each edge-loop use ending at v
     * is a candidate. The angle around the plane normal from the new edge's direction to the
     * reversed incoming tangent picks the smallest, and the insert index is just after that use.
     * If the next use's outgoing tangent is reached at an even smaller angle, the direction falls
     * outside the wedge between those two uses and null is returned. The result is also null when
     * no use ends at v.
     */
    private static FaceEdgeInsert findInsertPos(Face f, Vertex v, IParametric3D en, boolean allowSpecialCase) {
        FaceEdgeInsert result = new FaceEdgeInsert();

        for (FaceLoop fLoop : f.edgeLoops) {
            if (fLoop.vert == v) {
                result.loop = fLoop;
                result.edgeIx = 0;
                return result;
            }
        }

        Vector3d surfaceNormal = f.plane.getNormal();

        double minAngle = Double.MAX_VALUE;

        Vector3d toCheck = allowSpecialCase ? en.getTangent(0) : en.getTangent(1);
        if (!allowSpecialCase) {
            toCheck.negate();
        }

        for (FaceLoop fLoop : f.edgeLoops) {
            if (fLoop.vert != null) {
                continue;
            }

            ListIterator<EdgeUse> iter = fLoop.edges.listIterator();
            while (iter.hasNext()) {
                EdgeUse iter_eu = iter.next();

                if (iter_eu.v2() == v) {
                    Vector3d iter_tan = iter_eu.curve().getTangent(1);
                    iter_tan.negate();

                    double iter_angle = Util3D.angle0To2PI(toCheck, iter_tan, surfaceNormal);
                    if (iter_angle < minAngle) {
                        minAngle = iter_angle;

                        result.loop = fLoop;
                        result.edgeIx = iter.nextIndex();
                    }
                }
            }
        }

        if (result.loop == null) {
            return null;
        }

        // edgeIx equal to the size means after the last use, whose successor in the closed loop is
        // index 0.
        EdgeUse eUse = result.edgeIx == result.loop.edges.size() ? result.loop.edges.get(0) : result.loop.edges.get(result.edgeIx);
        double angle = Util3D.angle0To2PI(toCheck, eUse.getTangent(0), surfaceNormal);

        if (angle < minAngle) {
            return null;
        }

        return result;
    }

    /**
     * Creates an edge from v1 to v2 along curve, tags it, links it to its vertices through
     * buildConnections and indexes it.
     */
    private Edge addEdgeToRegion(IParametric3D curve, Vertex v1, Vertex v2, int... groups) {
        Edge e = new Edge(v1, v2, curve);
        addToGroups(e, groups);
        e.buildConnections();
        updateEdgeSearch(e, SEARCHACTION_ADD);

        return e;
    }

    private static List<FaceLoop> toLoops(EdgeUse... eUses) {
        return toLoops(Arrays.asList(eUses));
    }

    private static List<FaceLoop> toLoops(List<EdgeUse> eUses) {
        return toLoops(eUses, Collections.EMPTY_LIST);
    }

    /**
     * Splits an ordered list of uses into loops, starting a new loop whenever a use does not begin
     * where the previous one ended, then appends one vertex loop per given vertex. Example: a-b,
     * b-c, c-a, d-e, e-d give two edge loops. The list must not be empty.
     */
    private static List<FaceLoop> toLoops(List<EdgeUse> eUses, List<Vertex> vertLoops) {
        List<FaceLoop> out = new ArrayList<>();

        assert (!eUses.isEmpty());

        FaceLoop fLoop = new FaceLoop();
        EdgeUse eUse0 = eUses.get(0);
        fLoop.edges.add(eUse0);

        for (int i = 1; i < eUses.size(); ++i) {
            EdgeUse eUse1 = eUses.get(i);
            if (eUse1.v1() != eUse0.v2()) {
                out.add(fLoop);
                fLoop = new FaceLoop();
            }

            fLoop.edges.add(eUse1);
            eUse0 = eUse1;
        }

        out.add(fLoop);

        for (Vertex v : vertLoops) {
            FaceLoop loop = new FaceLoop();
            assert (v != null);
            loop.vert = v;
            out.add(loop);
        }

        return out;
    }

    private Face addFaceToRegion(Plane3d plane, List<FaceLoop> loops, int... groups) {
        return addFaceToRegion(plane, loops, true, groups);
    }

    /**
     * Creates a face from ready-made loops; isOriented goes to the Face constructor. An invalid
     * face is logged but is still added, linked and indexed.
     */
    private Face addFaceToRegion(Plane3d plane, List<FaceLoop> loops, boolean isOriented, int... groups) {
        assert (!loops.isEmpty());

        Face face = new Face(plane, loops, isOriented);

        if (!face.isValid(this)) {
            LOGGER.log(Level.WARNING, "0x234f invalid face");
        }

        addToGroups(face, groups);
        face.buildConnections();
        updateFaceSearch(face, SEARCHACTION_ADD);

        return face;
    }

    public void updateVertexSearch(Vertex v, int searchAction) {
        updateSearch(d_vertSearch, v, searchAction);
    }

    public void updateEdgeSearch(Edge e, int searchAction) {
        updateSearch(d_edgeSearch, e, searchAction);
    }

    public void updateFaceSearch(Face f, int searchAction) {
        updateSearch(d_faceSearch, f, searchAction);
    }

    /**
     * Unknown action codes match no case and do nothing.
     */
    private <T extends AModelObj> void updateSearch(GeomSearcher<T> searcher, T obj, int searchAction) {
        switch (searchAction) {
            case SEARCHACTION_ADD ->
                searcher.add(obj);
            case SEARCHACTION_UPDATE ->
                searcher.update(obj);
            case SEARCHACTION_REMOVE ->
                searcher.remove(obj);
        }
    }

    public List<Vertex> findVerts(AABox bbox) {
        return find(d_vertSearch, bbox);
    }

    public List<Vertex> findVerts(ITest<AABox> geomTest) {
        return find(d_vertSearch, geomTest);
    }

    public List<Edge> findEdges(AABox bbox) {
        return find(d_edgeSearch, bbox);
    }

    public List<Edge> findEdge(ITest<AABox> geomTest) {
        return find(d_edgeSearch, geomTest);
    }

    public List<Face> findFaces(AABox bbox) {
        return find(d_faceSearch, bbox);
    }

    public List<Face> findFaces(ITest<AABox> geomTest) {
        return find(d_faceSearch, geomTest);
    }

    /**
     * Box queries go through AABoxTest with DIST_TOL, so components whose boxes only come within
     * tolerance of bbox are found as well.
     */
    private static <T extends AModelObj> List<T> find(GeomSearcher<T> searcher, AABox bbox) {
        return searcher.find(new AABoxTest(bbox, DIST_TOL));
    }

    private static <T extends AModelObj> List<T> find(GeomSearcher<T> searcher, ITest<AABox> geomTest) {
        return searcher.find(geomTest);
    }
    
    public Face findFace(Point3d p) {
        Pair<Face, FaceClassify> result = findFace(p, NmtUtil.acceptPointsOnFace());
        return result == null ? null : result.v1;
    }

    /**
     * Finds the face nearest to p among those whose bounds contain p. Each face's plane projection
     * of p must lie within DIST_TOL of p, closer candidates are preferred, and the testPointOnFace
     * classification must pass filter. Returns the face with its classification, or null.
     */
    public Pair<Face, FaceClassify> findFace(Point3d p, Predicate<FaceClassify> filter) {
        Face f = null;
        Model.FaceClassify fc = null;

        double minDistSq = Double.MAX_VALUE;

        List<Face> faces = findFaces(new AABox(p, p));
        for (Face f_iter : faces) {
            Point3d projOnF = f_iter.plane.projectOntoPlane(p);
            if (!compare(projOnF, p)) {
                continue;
            }

            double distSq = projOnF.distanceSquared(p);
            // Farther candidates are dropped before the costlier classification.
            if (distSq >= minDistSq) {
                continue;
            }

            Model.FaceClassify fc_iter = testPointOnFace(f_iter, projOnF);
            if (!filter.test(fc_iter)) {
                continue;
            }

            minDistSq = distSq;
            f = f_iter;
            fc = fc_iter;
        }

        if (f == null) {
            return null;
        }

        return new Pair<>(f, fc);
    }

    /**
     * Merges m into this model; both models change, since forceMerge splits components of each.
     * The model with more components receives the other, and the contents are then swapped so the
     * result always ends up in this. Example: this with 3 components and m with 10 runs
     * m.forceMerge(this), then exchanges the searchers and main groups. m should not be used as
     * before afterwards.
     */
    public void merge(Model m) {
        int thisNumComponents = (this.d_mainGroup.verts.size() + this.d_mainGroup.edges.size() + this.d_mainGroup.faces.size());
        int thatNumComponents = m.d_mainGroup.verts.size() + m.d_mainGroup.edges.size() + m.d_mainGroup.faces.size();

        if (thatNumComponents > thisNumComponents) {
            m.forceMerge(this);

            GeomSearcher<Edge> edgeSearch = this.d_edgeSearch;
            this.d_edgeSearch = m.d_edgeSearch;
            m.d_edgeSearch = edgeSearch;

            GeomSearcher<Face> faceSearch = this.d_faceSearch;
            this.d_faceSearch = m.d_faceSearch;
            m.d_faceSearch = faceSearch;

            GeomSearcher<Vertex> vertSearch = this.d_vertSearch;
            this.d_vertSearch = m.d_vertSearch;
            m.d_vertSearch = vertSearch;

            Group mainGroup = this.d_mainGroup;
            this.d_mainGroup = m.d_mainGroup;
            m.d_mainGroup = mainGroup;
        } else {
            this.forceMerge(m);
        }
    }

    /**
     * Merges m's components into this model in passes: vertex against vertex, vertex against edge,
     * vertex against face, copying leftover vertices, edge against edge, edge against face,
     * copying leftover edges, face against face, and copying leftover faces. Each pass relies on
     * the mates set by earlier ones; for example, ee asserts that every vertex of m has a mate,
     * which vr ensures.
     */
    public void forceMerge(Model m) {
        //1. build mappings
        //2. go through each mapping to add verts, edges, faces for non-shared
        //3. create new geometry for intersections
        
        Map<Vertex, Vertex> vertMapping1 = new LinkedIdentityHashMap<>();
        // The Mapping1 maps link a component of this model to its mate in m, and the Mapping2 maps
        // link a component of m to its mate here; a null value means not yet matched. Linked maps
        // keep the pass order repeatable, and identity keys keep distinct components apart.
        Map<Vertex, Vertex> vertMapping2 = new LinkedIdentityHashMap<>();
        Map<Edge, Edge> edgeMapping1 = new LinkedIdentityHashMap<>();
        Map<Edge, Edge> edgeMapping2 = new LinkedIdentityHashMap<>();
        Map<Face, Face> faceMapping2 = new LinkedIdentityHashMap<>();

        // All of m's components start unmatched, so every pass sees them as keys.
        for (Vertex v : m.d_mainGroup.verts) {
            setMate(vertMapping2, v, null);
        }

        for (Edge e : m.d_mainGroup.edges) {
            setMate(edgeMapping2, e, null);
        }

        for (Face f : m.d_mainGroup.faces) {
            setMate(faceMapping2, f, null);
        }

        // Work stacks reused by ee, ef and ff; each pass fills and drains them.
        Stack<Edge> pendingEdges1 = new Stack<>();
        Stack<Face> pendingFaces = new Stack<>();

        vv(this, m, vertMapping1, vertMapping2);
        ve(this, m, vertMapping1, vertMapping2, edgeMapping1, edgeMapping2);
        vf(this, m, vertMapping1, vertMapping2, faceMapping2);
        vr(this, m, vertMapping1, vertMapping2);
        ee(this, m, pendingEdges1, vertMapping1, vertMapping2, edgeMapping1, edgeMapping2);
        ef(this, m, pendingEdges1, pendingFaces, vertMapping1, vertMapping2, edgeMapping1, edgeMapping2, faceMapping2);
        er(this, m, vertMapping2, edgeMapping2);
        ff(this, m, pendingFaces, vertMapping1, vertMapping2, edgeMapping1, edgeMapping2, faceMapping2);
        fr(this, m, vertMapping2, edgeMapping2, faceMapping2);

        validateVertLoops();
    }

    /**
     * setMate records one direction only; setMates records both, src to dst in mapping1 and dst to
     * src in mapping2.
     */
    private static <T> void setMate(Map<T, T> mapping1, T src, T dst) {
        mapping1.put(src, dst);
    }

    private static <T> void setMates(Map<T, T> mapping1, Map<T, T> mapping2, T src, T dst) {
        mapping1.put(src, dst);
        mapping2.put(dst, src);
    }

    private static <T> T getMate(Map<T, T> mapping, T key) {
        return mapping.get(key);
    }

    private void debugFindVert(Point3d pos, int groupId) {
    }
    
    //todo BVH for verts;
    //note: a single vertex could attach to multiple verts (if multiple intersection points)
    //and that would be fine
    private static void vv(Model geom1, Model m2,
            Map<Vertex, Vertex> vertMapping1,
            Map<Vertex, Vertex> vertMapping2) {

        // Each vertex of m is matched with a vertex of geom1 within DIST_TOL. The pair is mated,
        // and each side takes the other's groups.
        for (Vertex v : vertMapping2.keySet()) {
            Vertex otherV = geom1.findVertex(v.loc);
            if (otherV != null) {
                setMates(vertMapping1, vertMapping2, otherV, v);
                otherV.addGroups(v.groups);
                v.addGroups(otherV.groups);
            }
        }

    }

    /**
     * Places vertices on edges. A vertex of either model lying within DIST_TOL of an edge of the
     * other model splits that edge at the closest point, and the new vertex becomes the first
     * vertex's mate. The new far piece is recorded as unmatched so the edge passes handle it.
     * Among several edges within tolerance, the last one found at the smallest distance wins.
     */
    private static void ve(Model this_model, Model m2,
            Map<Vertex, Vertex> vertMapping1,
            Map<Vertex, Vertex> vertMapping2,
            Map<Edge, Edge> edgeMapping1,
            Map<Edge, Edge> edgeMapping2) {
        this_model.validateVertLoops();

        Set<Vertex> verts = new LinkedIdentityHashSet<>();

        // Candidates are this model's unmatched vertices inside the bounds of some edge of m; the
        // set keeps each vertex once.
        for (Edge e : edgeMapping2.keySet()) {
            for (Vertex v : this_model.findVerts(e.getBounds())) {
                if (vertMapping1.get(v) == null) {
                    verts.add(v);
                }
            }
        }

        for (Vertex v : verts) {
            Point3d bestPos = null;
            double bestParam = 0;
            Edge bestEdge = null;

            double minDist = DIST_TOL;

            for (Edge e : m2.findEdges(v.getBounds())) {
                double paramOnE = e.curve.getClosestT(v.loc);
                Point3d pointOnE = e.curve.get(paramOnE);
                double dist = pointOnE.distance(v.loc);

                if (dist <= minDist) {
                    minDist = dist;

                    bestPos = pointOnE;
                    bestParam = paramOnE;
                    bestEdge = e;
                }
            }

            if (bestEdge != null) {
                m2.debugFindVert(bestPos, 600116);
                
                // The vertex takes the edge's groups too, and the new vertex in m gets the same
                // merged ids.
                int[] groupIds = NmtUtil.mergeGroupIds(v.groups, bestEdge.groups);
                v.groups = groupIds;
                
                Vertex splitVert = m2.addVertexToRegion(bestPos, groupIds);
                Edge splitEdge = m2.addVertexToEdge(bestEdge, bestParam, splitVert);
                setMates(vertMapping1, vertMapping2, v, splitVert);
                setMate(edgeMapping2, splitEdge, null);
            }

            this_model.validateVertLoops();
        }

        //todo prevent duplicates
        for (Map.Entry<Vertex, Vertex> entry : vertMapping2.entrySet()) {
            if (entry.getValue() != null) {
                continue;
            }

            // Second half, mirrored: m's vertices still without a mate split this model's edges,
            // and the new pieces are recorded unmatched in edgeMapping1.
            Vertex v = entry.getKey();
            Point3d bestPos = null;
            double bestParam = 0;
            Edge bestEdge = null;

            double minDist = DIST_TOL;

            for (Edge e : this_model.findEdges(v.getBounds())) {
                double paramOnE = e.curve.getClosestT(v.loc);
                Point3d pointOnE = e.curve.get(paramOnE);

                double dist = pointOnE.distance(v.loc);

                if (dist <= minDist) {
                    minDist = dist;

                    bestPos = pointOnE;
                    bestParam = paramOnE;
                    bestEdge = e;
                }
            }

            if (bestEdge != null) {
                this_model.debugFindVert(bestPos, 593789949);
                
                int[] groupIds = NmtUtil.mergeGroupIds(v.groups, bestEdge.groups);
                v.groups = groupIds;
                
                Vertex splitVert = this_model.addVertexToRegion(bestPos, groupIds);
                Edge splitEdge = this_model.addVertexToEdge(bestEdge, bestParam, splitVert);
                setMates(vertMapping1, vertMapping2, splitVert, v);
                
                setMate(edgeMapping1, splitEdge, null);
            }

            this_model.validateVertLoops();
        }
    }

    /**
     * Places vertices inside faces. A vertex of either model whose projection onto a face of the
     * other lies within DIST_TOL and classifies strictly INSIDE becomes a new vertex loop in that
     * face, mated with the vertex. Among several such faces, the nearest plane wins.
     */
    private static void vf(Model m1, Model m2, Map<Vertex, Vertex> vertMapping1, Map<Vertex, Vertex> vertMapping2,
            Map<Face, Face> faceMapping2) {
        Map<Vertex, List<Face>> vFaceMap = new LinkedIdentityHashMap<>();

        // vFaceMap lists, for each unmatched vertex of m1, the faces of m2 whose bounds contain
        // it.
        for (Face f : faceMapping2.keySet()) {
            for (Vertex v : m1.findVerts(f.getBounds())) {
                if (vertMapping1.get(v) != null) {
                    continue;
                }

                List<Face> vFaces = vFaceMap.get(v);
                if (vFaces == null) {
                    vFaces = new ArrayList<>(2);
                    vFaceMap.put(v, vFaces);
                }

                vFaces.add(f);
            }
        }

        m1.validateVertLoops();

        for (Map.Entry<Vertex, List<Face>> entry : vFaceMap.entrySet()) {
            Vertex v = entry.getKey();
            List<Face> faces = entry.getValue();

            double minDistSq = Double.MAX_VALUE;
            Point3d bestPoint = null;
            Face bestFace = null;

            for (Face f : faces) {
                Point3d pProj = f.plane.projectOntoPlane(v.loc);
                if (!compare(pProj, v.loc)) {
                    continue;
                }

                double distSq = pProj.distanceSquared(v.loc);
                if (distSq >= minDistSq) {
                    continue;
                }

                FaceClassify result = m2.testPointOnFace(f, pProj);
                if (result != FaceClassify.INSIDE) {
                    continue;
                }

                minDistSq = distSq;
                bestPoint = pProj;
                bestFace = f;
            }

            if (bestFace != null) {
                m2.debugFindVert(bestPoint, 153352767);
                
                int[] groupIds = NmtUtil.mergeGroupIds(v.groups, bestFace.groups);
                v.groups = groupIds;
                
                Vertex splitVert = m2.addVertexToRegion(bestPoint, groupIds);
                m2.addVertexToFace(bestFace, splitVert);
                setMates(vertMapping1, vertMapping2, v, splitVert);
            }

            m1.validateVertLoops();
        }

        // Mirrored pass: m's vertices still without a mate are tested against m1's faces.
        for (Map.Entry<Vertex, Vertex> entry : vertMapping2.entrySet()) {
            if (entry.getValue() != null) {
                continue;
            }

            Vertex v = entry.getKey();
            double minDistSq = Double.MAX_VALUE;
            Point3d bestPoint = null;
            Face bestFace = null;

            for (Face f : m1.findFaces(v.getBounds())) {
                Point3d onPlane = f.plane.projectOntoPlane(v.loc);
                if (!compare(onPlane, v.loc)) {
                    continue;
                }

                double d_sq = onPlane.distanceSquared(v.loc);

                if (d_sq >= minDistSq) {
                    continue;
                }

                FaceClassify result = m1.testPointOnFace(f, onPlane);
                if (result == FaceClassify.INSIDE) {
                    minDistSq = d_sq;
                    bestPoint = onPlane;
                    bestFace = f;
                }
            }

            if (bestFace != null) {
                m1.debugFindVert(bestPoint, 35882234);
                
                int[] groupIds = NmtUtil.mergeGroupIds(v.groups, bestFace.groups);
                Vertex splitVert = m1.addVertexToRegion(bestPoint, groupIds);
                
                v.groups = groupIds;
                m1.addVertexToFace(bestFace, splitVert);
                setMates(vertMapping1, vertMapping2, splitVert, v);
            }

            m1.validateVertLoops();
        }
    }

    //verts must come before edges and faces
    private static void vr(Model m1, Model m2, Map<Vertex, Vertex> vertMapping1, Map<Vertex, Vertex> vertMapping2) {
        // Every vertex of m still unmatched is copied into m1 with its groups; after this pass
        // each vertex of m has a mate.
        for (Map.Entry<Vertex, Vertex> entry : vertMapping2.entrySet()) {
            if (entry.getValue() != null) {
                continue;
            }

            Vertex v = entry.getKey();
            m1.debugFindVert(v.loc, 215290);
            
            Vertex v_copy = m1.addVertexToRegion(v.loc, v.groups);
            setMates(vertMapping1, vertMapping2, v_copy, v);
        }

        m1.validateVertLoops();
    }

    //process order matters
    private static void ee(Model m1, Model m2, Stack<Edge> pendingEdges1,
            Map<Vertex, Vertex> vertMapping1,
            Map<Vertex, Vertex> vertMapping2,
            Map<Edge, Edge> edgeMapping1,
            Map<Edge, Edge> edgeMapping2) {

        // Unmatched edges of m are queued. New pieces from splits are pushed again, so the loop
        // runs until no pending edge crosses anything.
        for (Map.Entry<Edge, Edge> entry : edgeMapping2.entrySet()) {
            if (entry.getValue() != null) {
                continue;
            }
            pendingEdges1.push(entry.getKey());
        }

        while (!pendingEdges1.isEmpty()) {
            Edge e = pendingEdges1.pop();

            // An edge of m1 matches when its endpoints' mates are e's endpoints in either order;
            // the pair then share groups and are mated.
            List<Edge> selectedEdges = m1.findEdges(e.getBounds());

            boolean found_matching_edge = false;
            for (Edge e_iter : selectedEdges) {
                //todo if loop, edges with same endpoints, use param sense to find correct edge
                //how would two edges with same endpoints but different params occur?
                if (!compare(e_iter, e, vertMapping1)) {
                    continue;
                }

                e_iter.addGroups(e.groups);
                e.addGroups(e_iter.groups);

                setMates(edgeMapping1, edgeMapping2, e_iter, e);

                found_matching_edge = true;
                break;
            }

            // No match: look for a crossing with an m1 edge that shares no mated endpoint with e.
            if (!found_matching_edge) {
                for (Edge e_iter : selectedEdges) {
                    Vertex v1_mate = getMate(vertMapping2, e.v1);
                    Vertex v2_mate = getMate(vertMapping2, e.v2);

                    assert (v1_mate != null);
                    assert (v2_mate != null);

                    if (v1_mate == e_iter.v1 || v1_mate == e_iter.v2 || v2_mate == e_iter.v1 || v2_mate == e_iter.v2) {
                        continue;
                    }

                    // isect works on the straight segments between the curves' endpoints; t[0] is
                    // the parameter on e_iter and t[1] the one on e. Hits within DIST_TOL of any
                    // endpoint are left to the vertex passes.
                    double[] t = isect(e_iter.curve, e.curve);
                    if (t != null && t.length > 0) {
                        Point3d inter0 = e_iter.curve.get(t[0]);
                        Point3d inter1 = e.curve.get(t[1]);

                        boolean b1_endpoint = compare(inter0, e_iter.curve.get(0));
                        boolean b2_endpoint = compare(inter0, e_iter.curve.get(1));
                        boolean b3_endpoint = compare(inter1, e.curve.get(0));
                        boolean b4_endpoint = compare(inter1, e.curve.get(1));

                        if (b1_endpoint || b2_endpoint || b3_endpoint || b4_endpoint) {
                            continue;
                        }

                        m1.validateVertLoops();

                        int[] groups = NmtUtil.mergeGroupIds(e_iter.groups, e.groups);

                        m1.debugFindVert(inter0, 65167);
                        // Both edges are split at the crossing by new vertices that carry both
                        // edges' groups and are mated to each other; the new pieces are marked
                        // unmatched.
                        Vertex splitVert1 = m1.addVertexToRegion(inter0, groups);

                        Edge split_e_iter = m1.addVertexToEdge(e_iter, t[0], splitVert1);

                        m2.debugFindVert(inter1, 63485);
                        Vertex splitVert2 = m2.addVertexToRegion(inter1, groups);

                        Edge split_e = m2.addVertexToEdge(e, t[1], splitVert2);

                        setMates(vertMapping1, vertMapping2, splitVert1, splitVert2);
                        setMate(edgeMapping1, split_e_iter, null);
                        setMate(edgeMapping2, split_e, null);

                        m1.validateVertLoops();

                        //both halves of the split edge are processed again
                        pendingEdges1.push(e);
                        pendingEdges1.push(split_e);

                        // Only one crossing is handled per pop; any others are found when the
                        // halves are popped again.
                        break;
                    }
                }
            }
        }
    }

    /**
     * True when either mate vertex is a vertex loop of f, meaning the edge already touches f
     * through an isolated vertex.
     */
    private static boolean isConnected(Vertex v1, Vertex v2, Face f) {
        return (v1 != null && v1.face == f) || (v2 != null && v2.face == f);
    }

    /**
     * Edges against faces, in both directions. An edge not in a face's plane is split where it
     * passes strictly inside the face, and the face gets a vertex loop there, with the two
     * vertices mated. An edge lying in the plane, with both endpoints mated, is copied into the
     * other model and spliced into the face, which may split it. The first half takes m1's edges
     * against m's faces, and the second half m's edges against m1's faces.
     */
    private static void ef(Model m1, Model m2, Stack<Edge> pendingEdges1, Stack<Face> pendingFaces,
            Map<Vertex, Vertex> vertMapping1, Map<Vertex, Vertex> vertMapping2,
            Map<Edge, Edge> edgeMapping1, Map<Edge, Edge> edgeMapping2,
            Map<Face, Face> faceMapping2) {

        //edges of this model against faces of the other model
        for (Face f : faceMapping2.keySet()) {
            pendingFaces.push(f);
        }

        while (!pendingFaces.isEmpty()) {
            Face f = pendingFaces.pop();

            List<Edge> edges = m1.findEdges(f.getBounds());
            for (Edge e : edges) {
                // Edges that are already matched are skipped.
                if (edgeMapping1.get(e) != null) {
                    continue;
                }

                Vertex v1_e_up = getMate(vertMapping1, e.v1);
                Vertex v2_e_up = getMate(vertMapping1, e.v2);

                // curveOnSurface samples the curve at 0, 0.5 and 1.
                if (!curveOnSurface(e.curve, f)) {
                    if (isConnected(v1_e_up, v2_e_up, f)) {
                        continue;
                    }

                    // Only crossings classified INSIDE are taken, with tolerance 0 for the plane
                    // hit; hits at the edge's own endpoints are skipped below.
                    Pair<Double, Model.FaceClassify>[] isectPair = m2.isect(e.curve, f, Filters.accept(FaceClassify.INSIDE), 0);

                    if (isectPair.length > 0) {
                        Point3d p0 = e.curve.get(0);
                        Point3d p1 = e.curve.get(1);

                        assert(isectPair.length == 1);
                        
                        for (Pair<Double, Model.FaceClassify> pair : isectPair) {
                            Point3d v_pos = e.curve.get(pair.v1);

                            if (compare(v_pos, p0) || compare(v_pos, p1)) {
                                continue;
                            }

                            int[] groupIds = NmtUtil.mergeGroupIds(e.groups, f.groups);

                            m1.debugFindVert(v_pos, 2751);
                            Vertex vert1 = m1.addVertexToRegion(v_pos, groupIds);
                            
                            Edge edge1 = m1.addVertexToEdge(e, pair.v1, vert1);

                            m2.debugFindVert(v_pos, 403279);
                            Vertex vert2 = m2.addVertexToRegion(v_pos, groupIds);

                            m2.addVertexToFace(f, vert2);

                            setMates(vertMapping1, vertMapping2, vert1, vert2);
                            setMate(edgeMapping1, edge1, null);
                        }
                    }
                    continue;
                }

                // An in-plane edge needs mates for both endpoints in m; otherwise it is skipped
                // here.
                if (v1_e_up == null || v2_e_up == null) {
                    continue;
                }

                FaceEdgeInsert[] insertPts = findInsertPos(f, v1_e_up, v2_e_up, e.curve);
                if (insertPts == null) {
                    continue;
                }

                int[] groupIds = NmtUtil.mergeGroupIds(e.groups, f.groups);
                e.groups = groupIds;

                // The copy in m runs between the endpoints' mates, is spliced into f and is mated
                // with e; e also takes f's groups.
                Edge e_copy = m2.addEdgeToRegion(e.curve, v1_e_up, v2_e_up, groupIds);         
                Face returnFace = m2.addEdgeToFace(f, e_copy, insertPts[0], insertPts[1]);

                setMates(edgeMapping1, edgeMapping2, e, e_copy);

                // A split leaves a new face in m, which is queued as unmatched so that edges are
                // checked against it too.
                if (returnFace != null) {
                    //todo update bounds of existing face
                    setMate(faceMapping2, returnFace, null);
                    pendingFaces.push(returnFace);
                }
            }
        }

        //re-seed stack with unprocessed edges
        for (Map.Entry<Edge, Edge> entry : edgeMapping2.entrySet()) {
            if (entry.getValue() != null) {
                continue;
            }
            pendingEdges1.push(entry.getKey());
        }

        // Second half: m's unmatched edges against m1's faces. Pieces from splits are pushed
        // again, and an in-plane edge is spliced into the first suitable face only, because of the
        // break.
        while (!pendingEdges1.isEmpty()) {
            Edge e = pendingEdges1.pop();

            List<Face> faces = m1.findFaces(e.getBounds());
            for (Face f : faces) {
                Vertex v1_e_up = getMate(vertMapping2, e.v1);
                Vertex v2_e_up = getMate(vertMapping2, e.v2);

                if (!curveOnSurface(e.curve, f)) {
                    if (isConnected(v1_e_up, v2_e_up, f)) {
                        continue;
                    }

                    Pair<Double, FaceClassify>[] isectPair = m1.isect(e.curve, f, Filters.accept(FaceClassify.INSIDE), 0);

                    if (isectPair.length > 0) {
                        Point3d p0 = e.curve.get(0);
                        Point3d p1 = e.curve.get(1);

                        int[] groupIds = NmtUtil.mergeGroupIds(f.groups, e.groups);

                        assert(isectPair.length == 1);
                       
                        for (Pair<Double, Model.FaceClassify> pair : isectPair) {

                            Point3d v_pos = e.curve.get(pair.v1);

                            if (compare(v_pos, p0) || compare(v_pos, p1)) {
                                continue;
                            }

                            m2.debugFindVert(v_pos, 74655);
                            Vertex vert1 = m2.addVertexToRegion(v_pos, groupIds);
                            
                            Edge edge1 = m2.addVertexToEdge(e, pair.v1, vert1);

                            m1.debugFindVert(v_pos, 156815);
                            Vertex vert2 = m1.addVertexToRegion(v_pos, groupIds);
                            
                            m1.addVertexToFace(f, vert2);

                            setMates(vertMapping1, vertMapping2, vert2, vert1);
                            setMate(edgeMapping2, edge1, null);
                            pendingEdges1.push(edge1);
                        }
                    }
                    continue;
                }

                if (v1_e_up == null || v2_e_up == null) {
                    // Missing mates are only logged.
                    LOGGER.log(Level.WARNING, "2 Missing a vertex mate for " + e);
                    continue;
                }

                FaceEdgeInsert[] insertPts = findInsertPos(f, v1_e_up, v2_e_up, e.curve);

                if (insertPts == null) {
                    continue;
                }

                int[] groupIds = NmtUtil.mergeGroupIds(e.groups, f.groups);
                e.groups = groupIds;

                Edge e_copy = m1.addEdgeToRegion(e.curve, v1_e_up, v2_e_up, groupIds);
               
                m1.addEdgeToFace(f, e_copy, insertPts[0], insertPts[1]);
                setMates(edgeMapping1, edgeMapping2, e_copy, e);
                break;
            }
        }
    }

    /**
     * Copies every still-unmatched edge of m into m1 between its endpoints' mates, with its
     * groups, and mates it. When a mate is missing, a warning is logged and the edge is skipped.
     */
    private static void er(Model m1, Model m2, Map<Vertex, Vertex> vertMapping2, Map<Edge, Edge> edgeMapping2) {
        for (Map.Entry<Edge, Edge> entry : edgeMapping2.entrySet()) {
            if (entry.getValue() != null) {
                continue;
            }

            Edge e = entry.getKey();

            Vertex v1_up = getMate(vertMapping2, e.v1);
            Vertex v2_up = getMate(vertMapping2, e.v2);

            if (v1_up != null && v2_up != null) {
                Edge e_cpy = m1.addEdgeToRegion(e.curve, v1_up, v2_up, e.groups);             
                setMate(edgeMapping2, e, e_cpy);
            } else {
                LOGGER.log(Level.WARNING, "3 Missing a vertex mate for " + e);
            }
        }
    }

    /**
     * Faces against faces. Each unmatched face of m either matches a face of m1 with the same
     * mated loops, in which case they share groups, or is cut where it crosses m1's faces.
     * Consecutive shared vertices along the planes' intersection line become a new straight edge
     * in both models, spliced into both faces.
     */
    private static void ff(Model m1, Model m2, Stack<Face> pendingFaces,
            Map<Vertex, Vertex> vertMapping1,
            Map<Vertex, Vertex> vertMapping2,
            Map<Edge, Edge> edgeMapping1,
            Map<Edge, Edge> edgeMapping2,
            Map<Face, Face> faceMapping2) {
        for (Map.Entry<Face, Face> entry : faceMapping2.entrySet()) {
            if (entry.getValue() != null) {
                continue;
            }
            pendingFaces.push(entry.getKey());
        }

        while (!pendingFaces.isEmpty()) {
            boolean isectFound = false;
            Face f = pendingFaces.pop();

            List<Face> selectedFaces = m1.findFaces(f.getBounds());

            if (selectedFaces.isEmpty()) {
                continue;
            }

            for (Face f_iter : selectedFaces) {
                if (!compare(f_iter, f, vertMapping1, edgeMapping1)) {
                    continue;
                }

                f_iter.addGroups(f.groups);
                f.addGroups(f_iter.groups);

                setMate(faceMapping2, f, f_iter);
                isectFound = true;
                break;
            }
            if (isectFound) {
                continue;
            }

            // vertLoop holds f's corner vertices, which belong to m.
            Set<Vertex> vertLoop = new IdentityHashSet<>();
            for (FaceLoop fLoop : f.edgeLoops) {
                for (Vertex v : Vertices.get(fLoop)) {
                    vertLoop.add(v);
                }
            }

            for (Face f_iter : selectedFaces) {
                // Parallel planes give no line and are skipped.
                LineSeg3D line = isect(f_iter.plane, f.plane);
                if (line == null) {
                    continue;
                }

                // Vertices of f_iter whose mates are corners of f lie on both faces; they are
                // sorted by their parameter on the intersection line.
                NavigableMap<Double, Pair<Vertex, Vertex>> isectPoints = new TreeMap<>();
                for (int loopIx = 0; loopIx < f_iter.edgeLoops.size(); ++loopIx) {
                    FaceLoop fLoop = f_iter.edgeLoops.get(loopIx);

                    for (Vertex v : Vertices.get(fLoop)) {
                        Vertex vertUp = vertMapping1.get(v);
                        if (vertUp == null) {
                            continue;
                        }

                        if (vertLoop.contains(vertUp)) {
                            Point3d pos = v.loc;
                            double s = Util3D.tOnLineSeg(line.p1, line.p2, pos);

                            isectPoints.put(s, new Pair<>(v, vertUp));
                        }
                    }
                }

                // At least two shared vertices are needed to form a segment.
                if (isectPoints.size() <= 1) {
                    continue;
                }

                boolean isectEdgeAdded = false;

                int[] groups = NmtUtil.mergeGroupIds(f_iter.groups, f.groups);

                Iterator<Map.Entry<Double, Pair<Vertex, Vertex>>> iter = isectPoints.entrySet().iterator();
                Map.Entry<Double, Pair<Vertex, Vertex>> mapEntry0 = iter.next();
                // Each neighbouring pair along the line is a candidate edge: in m1 between the
                // pair, and in m between their mates.
                while (iter.hasNext()) {
                    Map.Entry<Double, Pair<Vertex, Vertex>> mapEntry1 = iter.next();

                    Point3d pos0 = line.get(mapEntry0.getKey());
                    Point3d pos1 = line.get(mapEntry1.getKey());
                    Pair<Vertex, Vertex> verts1 = mapEntry1.getValue();
                    Pair<Vertex, Vertex> verts0 = mapEntry0.getValue();
                    Vertex v1 = verts1.v1;
                    Vertex v1_mirror = verts0.v1;
                    Vertex v2 = verts1.v2;
                    Vertex v2_mirror = verts0.v2;

                    mapEntry0 = mapEntry1;

                    // Pairs closer than DIST_TOL, pairs already joined by an edge in either model,
                    // and pairs with no place in either face are skipped.
                    if (pos0.distance(pos1) <= DIST_TOL) {
                        continue;
                    }

                    LineSeg3D line1 = new LineSeg3D(v1.loc, v1_mirror.loc);

                    //todo check for edge on edge
                    if (m1.findEdge(line1, v1, v1_mirror) || m2.findEdge(new LineSeg3D(v2.loc, v2_mirror.loc), v2, v2_mirror)) {
                        continue;
                    }

                    FaceEdgeInsert[] insertPos1 = findInsertPos(f_iter, v1, v1_mirror, line1);
                    if (insertPos1 == null) {
                        continue;
                    }

                    FaceEdgeInsert[] insertPos2 = findInsertPos(f, v2, v2_mirror, new LineSeg3D(v2.loc, v2_mirror.loc));
                    if (insertPos2 == null) {
                        continue;
                    }

                    //todo coordinate geometry
                    Edge e1 = m1.addEdgeToRegion(line1, v1, v1_mirror, groups);
                    Edge e2 = m2.addEdgeToRegion(new LineSeg3D(v2.loc, v2_mirror.loc), v2, v2_mirror, groups);

                    setMates(edgeMapping1, edgeMapping2, e1, e2);

                    Face retFace1 = m1.addEdgeToFace(f_iter, e1, insertPos1[0], insertPos1[1]);
                    Face retFace2 = m2.addEdgeToFace(f, e2, insertPos2[0], insertPos2[1]);

                    if (retFace2 != null) {
                        //todo update bounds of existing face
                        setMate(faceMapping2, retFace2, null);
                        pendingFaces.push(retFace2);
                    }

                    // Once either face has split, the loop stops and f is pushed again, so its
                    // next pop works on the new topology.
                    if (retFace1 != null || retFace2 != null) {
                        isectEdgeAdded = true;
                        break;
                    }
                }

                if (isectEdgeAdded) {
                    pendingFaces.push(f);
                    break;
                }
            }
        }
    }

    /**
     * Copies every unmatched face of m into m1, loop by loop, through the mates. A vertex loop is
     * dropped if its vertex has no mate or the mate already is a vertex loop of some face. A use
     * is dropped if its edge or start vertex has no mate. Empty loops are dropped, and a face with
     * no loops left is not copied.
     */
    private static void fr(Model m1, Model m2,
            Map<Vertex, Vertex> vertMapping2,
            Map<Edge, Edge> edgeMapping2,
            Map<Face, Face> faceMapping2) {

        for (Map.Entry<Face, Face> entry : faceMapping2.entrySet()) {
            if (entry.getValue() != null) {
                continue;
            }

            Face f = entry.getKey();
            List<FaceLoop> fLoops = new ArrayList<>(f.edgeLoops.size());

            for (FaceLoop fLoop : f.edgeLoops) {
                FaceLoop fLoopCpy = new FaceLoop(fLoop.edges.size());

                if (fLoop.vert != null) {
                    Vertex v = getMate(vertMapping2, fLoop.vert);
                    if (v == null) {
                        LOGGER.log(Level.WARNING, "5 Missing a vertex mate for " + fLoop.vert);
                        continue;
                    } else if (v.face != null) {
                        LOGGER.log(Level.WARNING, "5a Vertex loop already assigned to another face");
                        continue;
                    }

                    fLoopCpy.vert = v;
                }

                for (EdgeUse eUse : fLoop.edges) {
                    Edge e_copy = getMate(edgeMapping2, eUse.edge);
                    Vertex v_copy = getMate(vertMapping2, eUse.v1());

                    if (e_copy == null || v_copy == null) {
                        LOGGER.log(Level.WARNING, "6 Missing a vertex or edge mate for " + eUse.edge + " " + eUse.v1());
                        continue;
                    }

                    assert (e_copy != null);
                    assert (v_copy != null);

                    // A copied edge may run the other way from its source, so the orientation is
                    // recomputed: forward when the copy starts at the mate of the use's start
                    // vertex.
                    boolean orient = e_copy.v1 == v_copy;
                    EdgeUse eUse_copy = new EdgeUse(e_copy, orient);
                    fLoopCpy.edges.add(eUse_copy);
                }

                if (fLoopCpy.vert == null && fLoopCpy.edges.isEmpty()) {
                    continue;
                }

                fLoops.add(fLoopCpy);
            }

            if (fLoops.isEmpty()) {
                LOGGER.log(Level.WARNING, "7 Face has no loops");
                continue;
            }

            Face f_copy = m1.addFaceToRegion(f.plane, fLoops, f.groups);

            setMate(faceMapping2, f, f_copy);
            m1.validateVertLoops();
        }
    }

    /**
     * Returns the vertex nearest to p within DIST_TOL, or null. The point box relies on the
     * DIST_TOL widening of the searcher query to reach nearby vertices.
     */
    private Vertex findVertex(Point3d p) {
        List<Vertex> verts = findVerts(new AABox(p));        

        double minDistSq = DIST_TOL_SQ;
        Vertex result = null;
        for (Vertex v : verts) {
            double d_sq = p.distanceSquared(v.loc);
            if (d_sq <= minDistSq) {
                minDistSq = d_sq;
                result = v;
            }
        }

        return result;
    }
    
    /**
     * True when some edge joins v1 and v2 directly; the scan starts from the vertex with fewer
     * edges.
     */
    private boolean findEdge(IParametric3D en, Vertex v1, Vertex v2) {
        //todo binary search
        if (v1.edges.size() > v2.edges.size()) {
            Vertex tmp = v1;
            v1 = v2;
            v2 = tmp;
        }

        for (int i = 0; i < v1.edges.size(); ++i) {
            Edge e = v1.edges.get(i);
            Vertex e_v2 = e.v1 == v1 ? e.v2 : e.v1;
            if (e_v2 == v2) {
                return true;
            }
        }

        return false;
    }

    /**
     * A point within DIST_TOL of a side is ON_EDGE at once. Each side is treated as the straight
     * segment between its endpoints. t[0] is the ray parameter and t[1] the segment parameter, so
     * hits at or behind the start are ignored. vertexNoiseTol scales DIST_TOL to the side's
     * parameter range; a side of length 2 gives 5e-7. An odd count of clear crossings means
     * INSIDE.
     */
    private static FaceClassify testPointInLoop(List<IParametric3D> sides, Point3d test_p, Vector3d view) {
        //counts the sides crossed by the ray; a hit near a side's endpoint
        //leaves the result undecided (null) so another ray can be tried
        boolean isectOnRay = false;
        int unambCrossings = 0;
       
        double[] t = new double[2];
        for (IParametric3D en : sides) {
            double s = en.getClosestT(test_p);
            Point3d en_p = en.get(s);
            if (compare(en_p, test_p)) {
                return FaceClassify.ON_EDGE;
            } 
            
            Point3d enSrc = en.get(0.0);
            Point3d enDst = en.get(1.0);
            double vertexNoiseTol = DIST_TOL / enSrc.distance(enDst);
            if (Inter3D.copLineLineSeg(test_p, view, enSrc, enDst, t, DIST_TOL, vertexNoiseTol)) {
                if (t[0] <= 0.0) {
                    continue;
                }
                if (theUtil.eq0(t[1], vertexNoiseTol) || theUtil.eq(t[1], 1.0, vertexNoiseTol)) {
                    isectOnRay = true;
                    continue;
                }

                ++unambCrossings;
            }
        }

        if (isectOnRay) {
            return null;
        } else {
            return (unambCrossings % 2) != 0
                    ? FaceClassify.INSIDE
                    : FaceClassify.OUTSIDE;
        }
    }

    /**
     * A component in the range [-1, 1).
     */
    private static double randomVecComp(Random random) {
        return random.nextDouble() * 2.0 - 1.0;
    }

    /**
     * A direction in the local x-y plane, before it is moved to world space.
     */
    private static Vector3d newRandomVec2D(Random random) {
        return new Vector3d(randomVecComp(random), randomVecComp(random), 0.0);
    }

    private static Vector3d newRandomVec3D(Random random) {
        return new Vector3d(randomVecComp(random), randomVecComp(random), randomVecComp(random));
    }

    /**
     * Tries three random in-plane directions from a generator seeded with 1, so results repeat
     * between runs. When all of them are ambiguous, directions toward each side's midpoint follow.
     * If every direction is ambiguous, the point counts as OUTSIDE and a warning is logged.
     */
    private static FaceClassify testPointInLoop(List<IParametric3D> sides, Plane3d plane, Point3d test_p) {
        //todo improve by randomly selecting segment to get test vector as well
        //assumes p already lies on plane
        Random r = new Random(1);

        //random test directions are made in the plane's local x-y and moved to world space
        Matrix4d localToWorld = Util.getLocalToWorldXform(plane);

        final int numAttempts = 3;
        for (int i = 0; i < numAttempts; ++i) {
            Vector3d test_v = newRandomVec2D(r);
            // Matrix4d.transform on a Vector3d ignores the translation, so the direction turns
            // with the plane without picking up its offset.
            localToWorld.transform(test_v);

            FaceClassify result = testPointInLoop(sides, test_p, test_v);
            if (result != null) {
                return result;
            }
        }

        for (IParametric3D en : sides) {
            Vector3d test_v = Util3D.vector(test_p, en.get(.5));
            if (test_v.length() <= DIST_TOL) {
                continue;
            }

            FaceClassify result = testPointInLoop(sides, test_p, test_v);
            if (result != null) {
                return result;
            }
        }

        LOGGER.log(Level.WARNING, String.format("No result found for pointInLoop %s%n", test_p.toString()));
        return FaceClassify.OUTSIDE;
    }

    //todo handle 2d?
    //aabb test first, then just treat as 2d?
    private FaceClassify testPointInEdgeLoop(Face f, Point3d test_p, Vector3d view, AABox bbox) {
        // The ray is clipped to the face's box, and only edges the edge searcher finds along that
        // segment are tested, so large faces need not test every side. Edges of other faces are
        // left out, and so are f's internal edges, since f lies on both sides of them. A ray that
        // misses the box gives OUTSIDE.
        double[] t = Inter3D.rayAABoxIsect(test_p, view, bbox.getMin(), bbox.getMax(), Model.DIST_TOL);
        if (t != null) {
            Point3d farPoint = Util3D.linePoint(test_p, view, t[1]);

            List<Edge> edges = find(d_edgeSearch, new LineSegRTreeTest(test_p, farPoint));
            List<IParametric3D> boundaryElements = new ArrayList<>(edges.size());
            for (int j = 0; j < edges.size(); ++j) {
                Edge e = edges.get(j);
                if (!e.faces.contains(f) || f.isInternalEdge(e)) {
                    continue;
                }
                boundaryElements.add(e.curve);
            }

            return testPointInLoop(boundaryElements, test_p, view);
        }
        return FaceClassify.OUTSIDE;
    }

    /**
     * Same retry scheme as testPointInLoop, with the fallback directions aimed at the middle of
     * each loop edge.
     */
    private FaceClassify testPointInEdgeLoop(Face f, Plane3d p, Point3d test_p, AABox bbox) {
        Random r = new Random(1);
        Matrix4d localToWorld = Util.getLocalToWorldXform(p);

        final int numAttempts = 3;
        for (int i = 0; i < numAttempts; ++i) {
            Vector3d test_v = newRandomVec2D(r);
            localToWorld.transform(test_v);

            FaceClassify result = testPointInEdgeLoop(f, test_p, test_v, bbox);
            if (result != null) {
                return result;
            }
        }

        for (int i = 0; i < f.edgeLoops.size(); ++i) {
            FaceLoop fLoop = f.edgeLoops.get(i);
            for (int j = 0; j < fLoop.edges.size(); ++j) {
                Edge e = fLoop.edges.get(j).edge;
                Vector3d view = Util3D.vector(test_p, e.curve.get(.5));

                if (view.length() <= DIST_TOL) {
                    continue;
                }

                FaceClassify result = testPointInEdgeLoop(f, test_p, view, bbox);
                if (result != null) {
                    return result;
                }
            }
        }

        LOGGER.log(Level.WARNING, String.format("No result found for pointInLoop %s%n", test_p.toString()));
        return FaceClassify.OUTSIDE;
    }

    /**
     * Classifies a point already on f's plane. Points outside f's bounds, widened by DIST_TOL, are
     * OUTSIDE at once. Faces with more than 30 sides use the searcher-driven test. Smaller faces
     * test every loop curve, where an internal edge appears twice and so adds two crossings, which
     * keeps the parity.
     */
    public FaceClassify testPointOnFace(Face f, Point3d pos) {
        if(!f.getBounds().contains(pos, DIST_TOL)) {
            return FaceClassify.OUTSIDE;
        }
        
        int numElements = 0;
        for (FaceLoop fLoop : f.edgeLoops) {
            numElements += fLoop.edges.size();
        }

        FaceClassify faceTestRes;

        final int NUM_CURVES_FOR_TESSELLATION = 30;
        if (numElements > NUM_CURVES_FOR_TESSELLATION) {
            faceTestRes = testPointInEdgeLoop(f, f.plane, pos, f.getBounds());
        } else {
            List<IParametric3D> edges = new ArrayList<>(numElements);
            for (int i = 0; i < f.edgeLoops.size(); ++i) {
                FaceLoop fLoop = f.edgeLoops.get(i);
                for (int j = 0; j < fLoop.edges.size(); ++j) {
                    edges.add(fLoop.edges.get(j).edge.curve);
                }
            }

            faceTestRes = testPointInLoop(edges, f.plane, pos);
        }
        
        return faceTestRes;
    }

    /**
     * Counts how often testLine meets the faces, accepting every classification, with tolerance
     * DIST_TOL. A first hit at the line's start means the point lies on a face, which counts as
     * contained; otherwise an odd count means inside.
     */
    private boolean pointInSolid(Collection<Face> selectedFaces, LineSeg3D testLine) {
        int unambCrossings = 0;

        for (Face f : selectedFaces) {
            Pair<Double, Model.FaceClassify>[] isectPairs = isect(testLine, f, Filters.acceptAll(FaceClassify.class), Model.DIST_TOL);
          
            if (isectPairs.length > 0) {
                //a hit at the start of the test line means the point lies on a face
                if (compare(testLine.get(isectPairs[0].v1), testLine.get(0))) {
                    return true;
                }

                unambCrossings += isectPairs.length;
            }
        }

        return (unambCrossings % 2) != 0;
    }

    /**
     * Casts a ray from pWorld along vWorld through the model's box. Candidate faces come from the
     * searcher along the clipped segment, or at the point itself when the exit point coincides
     * with it. The test line runs to twice the exit parameter, and at least to 1, so that it ends
     * outside the box: an exit at 0.3 gives a line to parameter 1.
     */
    private boolean contains(Point3d pWorld, Vector3d vWorld) {
        AABox bbox = getBoundingBox();
        if(!bbox.contains(pWorld, DIST_TOL)) {
            return false;
        }
        
        double[] t = Inter3D.rayAABoxIsect(pWorld, vWorld, bbox.getMin(), bbox.getMax(), Model.DIST_TOL);
        if (t != null) {
            List<Face> selectedFaces;
            Point3d farPoint = Util3D.linePoint(pWorld, vWorld, t[1]);

            if (compare(pWorld, farPoint)) {
                selectedFaces = find(d_faceSearch, new AABox(pWorld));
            } else {
                selectedFaces = find(d_faceSearch, new LineSegRTreeTest(pWorld, farPoint));
            }

            return pointInSolid(selectedFaces, new LineSeg3D(pWorld, Util3D.linePoint(pWorld, vWorld, Math.max(1, t[1] * 2))));
        }

        return false;
    }

    public boolean contains(Point3d pWorld) {
        // The direction comes from a generator seeded with 1, so the same point always gets the
        // same answer.
        return contains(pWorld, newRandomVec3D(new Random(1)));
    }
    
    private static boolean pointOnLoop(Point3d pWorld, List<IParametric3D> loop) {
        for(IParametric3D en : loop) {
            double s = en.getClosestT(pWorld);
            Point3d near_p = en.get(s);
            if(compare(near_p, pWorld)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Tests whether pWorld lies within DIST_TOL of any curve of f's loops, internal edges
     * included. Below 10 sides every curve is checked; otherwise only edges of f whose boxes the
     * edge searcher finds at the point are checked.
     */
    public boolean pointOnBoundary(Point3d pWorld, Face f) {
        int numSides = 0;
        for(FaceLoop fLoop : f.edgeLoops) {
            numSides += fLoop.edges.size();
        }
        
        if(numSides < 10) {
            for(FaceLoop fLoop : f.edgeLoops) {
                List<IParametric3D> curves = fLoop.getCurves();
                if(pointOnLoop(pWorld, curves)) {
                    return true;
                }
            }
        } else {
            for(Edge e : findEdges(new AABox(pWorld))) {
                if(!e.faces.contains(f)) {
                    continue;
                }
                
                double s = e.curve.getClosestT(pWorld);
                Point3d near_pWorld = e.curve.get(s);
                if(compare(near_pWorld, pWorld)) {
                    return true;
                }            
            }
        }
        
        return false;
    }

    /**
     * Intersects the straight segments between the curves' endpoints, with squared tolerance
     * DIST_TOL_SQ, and returns the parameter on each.
     */
    public static double[] isect(IParametric3D e1, IParametric3D e2) {
        return Inter3D.getLineSegLineSegIntersection(e1.get(0), e1.get(1), e2.get(0), e2.get(1), 0, DIST_TOL_SQ);
    }

    /**
     * True when e1's endpoints, mapped through vertMapping, are e2's endpoints in either order.
     */
    private static boolean compare(Edge e1, Edge e2, Map<Vertex, Vertex> vertMapping) {
        Vertex e1_v1 = vertMapping.get(e1.v1);
        Vertex e1_v2 = vertMapping.get(e1.v2);

        return (e1_v1 == e2.v1 && e1_v2 == e2.v2) || (e1_v1 == e2.v2 && e1_v2 == e2.v1);
    }

    //todo incorporate boundary accept test
    public Pair<Double, Model.FaceClassify>[] isect(IParametric3D curve, Face f, Predicate<Model.FaceClassify> fcAccept, double tol) {
        double[] t = curve.getIsects(f.plane, tol);
        if(t == null || t.length <= 0) {
            return new Pair[0];
        }
        
        List<Pair<Double, Model.FaceClassify>> result = new ArrayList<>(t.length);
        for(double s : t) {
            Model.FaceClassify fc = testPointOnFace(f, curve.get(s));
            if(!fc.on) {
                continue;
            }
            
            if(!fcAccept.test(fc)) {
                continue;
            }

            result.add(new Pair<>(s, fc));
        }

        return theUtil.toArray(result, Pair.class);
    }

    
    /**
     * Faces match when they have the same number of loops and every loop of f1 has a matching loop
     * in f2.
     */
    private static boolean compare(Face f1, Face f2, Map<Vertex, Vertex> vertMapping, Map<Edge, Edge> edgeMapping1) {
        if (f1.edgeLoops.size() != f2.edgeLoops.size()) {
            return false;
        }

        for (FaceLoop loop1 : f1.edgeLoops) {
            boolean loopMatch = false;
            for (FaceLoop loop2 : f2.edgeLoops) {
                if (compare(loop1, loop2, vertMapping, edgeMapping1)) {
                    loopMatch = true;
                    break;
                }
            }
            if (!loopMatch) {
                return false;
            }
        }

        return true;
    }

    /**
     * A vertex loop matches when its vertex's mate is loop2's vertex. An edge loop matches when
     * the sizes agree and every edge's mate appears in loop2; order and orientation are not
     * compared.
     */
    private static boolean compare(FaceLoop loop1, FaceLoop loop2, Map<Vertex, Vertex> vertMapping, Map<Edge, Edge> edgeMapping1) {
        if (loop1.vert != null) {
            Vertex loop1_v1 = vertMapping.get(loop1.vert);

            return loop1_v1 != null && loop1_v1 == loop2.vert;
        }

        if (loop1.edges.size() != loop2.edges.size()) {
            return false;
        }

        for (EdgeUse eUse1 : loop1.edges) {
            Edge mate = edgeMapping1.get(eUse1.edge);
            if (mate == null) {
                return false;
            }

            boolean hasHost = false;
            for (EdgeUse eUse2 : loop2.edges) {
                if (eUse2.edge == mate) {
                    hasHost = true;
                    break;
                }
            }

            if (!hasHost) {
                return false;
            }
        }

        return true;
    }

    /**
     * Euclidean distance within DIST_TOL, inclusive.
     */
    public static boolean compare(Point3d p1, Point3d p2) {
        return p1.distance(p2) <= Model.DIST_TOL;
    }

    /**
     * Samples the curve at t = 0, 0.5 and 1 and requires each sample to lie within DIST_TOL of f's
     * plane.
     */
    private static boolean curveOnSurface(IParametric3D curve, Face f) {
        for (double t = 0; t <= 1.0; t += 0.5) {
            Point3d p = curve.get(t);
            if (f.plane.distance(p) > DIST_TOL) {
                return false;
            }
        }
        return true;
    }

    /**
     * planePlaneIsect gives a point and a direction, which become a segment from the point to the
     * point plus the direction; the result is null for parallel planes.
     */
    private static LineSeg3D isect(Plane3d p1, Plane3d p2) {
        Tuple3d[] planeIX = Inter3D.planePlaneIsect(p1, p2, 0.0);
        if (planeIX == null) {
            return null;
        }

        return new LineSeg3D((Point3d) planeIX[0], Util3D.add((Point3d) planeIX[0], planeIX[1]));
    }

    /**
     * Transforms in place and keeps the topology as it is.
     */
    public void transform(Matrix4d xform) {
        transformUnsafe(xform);
    }

    public void transform(ITransform t, Matrix4d xform) {
        // findTransformLastToFirst with SCALING_FILTER returns null when t holds no scaling step;
        // only then is the in-place path taken, and otherwise the model is rebuilt from
        // transformed parts.
        if (getCanUseUnsafeXform(t)) {
            transformUnsafe(xform);
        } else {
            transformSafe(xform);
        }
    }

    private static boolean getCanUseUnsafeXform(ITransform t) {
        return TransformUtil.findTransformLastToFirst(t, TransformUtil.SCALING_FILTER) == null;
    }

    /**
     * Vertices and edge curves move first. Faces then recompute their planes and bounds, and every
     * searcher entry is refreshed.
     */
    private void transformUnsafe(Matrix4d xform) {
        //moves the existing components in place; only used when the transform has no scaling
        for (Vertex v : d_mainGroup.verts) {
            v.loc = Util3D.xform(xform, v.loc);
            updateVertexSearch(v, SEARCHACTION_UPDATE);
        }

        for (Edge e : d_mainGroup.edges) {
            e.curve = e.curve.transform(xform);
            updateEdgeSearch(e, SEARCHACTION_UPDATE);
        }

        for (Face f : d_mainGroup.faces) {
            f.calcPlane();
            f.invalidateBounds();
            updateFaceSearch(f, SEARCHACTION_UPDATE);
        }
    }

    /**
     * Builds a new model by adding the transformed vertices, edges and faces through the
     * merge-based adds, then takes over that model's state. Each face is rebuilt from its
     * transformed plane and the transformed curves of its edge loops, with each edge taken once.
     * Vertex loops are not passed to addFace, and faces go through its region classification.
     */
    private void transformSafe(Matrix4d xform) {
        //todo need to test with scaling, mirroring, re-calc normal orient, face plane

        Model tmp = new Model();

        for (Vertex v : d_mainGroup.verts) {
            tmp.addVertexToRegion(Util3D.xform(xform, v.loc), v.groups);
        }

        for (Edge e : d_mainGroup.edges) {
            tmp.addEdge(e.curve.transform(xform), e.groups);
        }

        List<IParametric3D> curves = new ArrayList<>();
        Set<Edge> visitedEdges = new IdentityHashSet<>();
        for (Face f : d_mainGroup.faces) {

            curves.clear();
            visitedEdges.clear();

            for (FaceLoop fLoop : f.edgeLoops) {
                if (fLoop.vert != null) {
                    continue;
                }

                for (EdgeUse eUse : fLoop.edges) {
                    if (visitedEdges.add(eUse.edge)) {
                        curves.add(eUse.edge.curve.transform(xform));
                    }
                }
            }

            tmp.addFace(f.plane.transformBy(xform), curves, f.groups);
        }

        steal(tmp);
    }

    /**
     * Takes m's searchers and main group as they are; m keeps references to the same objects.
     */
    private void steal(Model m) {
        d_edgeSearch = m.d_edgeSearch;
        d_faceSearch = m.d_faceSearch;
        d_mainGroup = m.d_mainGroup;
        d_vertSearch = m.d_vertSearch;
    }

    //shares identical group id arrays between components
    public void optimize() {
        //build hash map
        Map<IntArrHash, int[]> hashes = new HashMap<>();
        // One cache serves all three kinds, so a vertex and a face with equal ids also end up
        // sharing an array. Afterwards, equal arrays are one instance, so editing one component's
        // groups array in place reaches every component sharing it.
        optimize(d_mainGroup.verts, hashes);
        optimize(d_mainGroup.edges, hashes);
        optimize(d_mainGroup.faces, hashes);
    }

    /**
     * The first array seen for each set of values is cached, and later equal arrays are replaced
     * by it.
     */
    private static void optimize(Collection<? extends AModelObj> components, final Map<IntArrHash, int[]> intArrayCache) {
        for (AModelObj obj : components) {
            IntArrHash test = new IntArrHash(obj.groups);
            int[] cached = intArrayCache.get(test);
            if (cached != null) {
                obj.groups = cached;
            } else {
                intArrayCache.put(test, obj.groups);
            }
        }
    }

    /**
     * Lets a for-each loop walk a FaceLoop's vertices.
     */
    public static class Vertices {
        public static Iterable<Vertex> get(FaceLoop fLoop) {
            return new Iterable<Vertex>() {
                @Override
                public Iterator<Vertex> iterator() {
                    return new LoopVertexIterator(fLoop);
                }
            };
        }
    }

    /**
     * Walks a loop's vertices. A vertex loop yields its one vertex, and an edge loop yields the
     * start vertex of each use in order, so each corner appears once. Removal is not supported.
     */
    public static class LoopVertexIterator implements Iterator<Vertex> {

        private final FaceLoop d_fLoop;
        private int d_offset;

        public LoopVertexIterator(FaceLoop fLoop) {
            d_fLoop = fLoop;
            d_offset = 0;
        }

        @Override
        public boolean hasNext() {
            return d_fLoop.vert != null ? d_offset == 0 : (d_offset < d_fLoop.edges.size());
        }

        @Override
        public Vertex next() {
            Vertex out = d_fLoop.vert != null ? d_fLoop.vert : d_fLoop.edges.get(d_offset).v1();
            ++d_offset;
            return out;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

    /**
     * Map key that compares int arrays by content. The hash is the sum of the values, so {1, 2}
     * and {2, 1} hash alike, and equality is decided by NmtUtil.equal.
     */
    private static class IntArrHash {

        public final int[] vals;

        public IntArrHash(int[] vals) {
            this.vals = vals;
        }

        @Override
        public int hashCode() {
            int out = 0;
            for (int i : vals) {
                out += i;
            }
            return out;
        }

        @Override
        public boolean equals(Object obj) {
            return obj == this || (obj instanceof IntArrHash && NmtUtil.equal(((IntArrHash) obj).vals, vals));
        }
    }

    /**
     * Result of classifying a point against a face: inside, on a boundary curve, or outside. on is
     * true for the first two, and outside only for the last.
     */
    public enum FaceClassify {
        OUTSIDE(false, false), INSIDE(true, false), ON_EDGE(false, true);

        public final boolean on, outside, inside, onEdge;

        FaceClassify(boolean _inside, boolean _onEdge) {
            on = _inside || _onEdge;
            outside = !on;
            inside = _inside;
            onEdge = _onEdge;
        }
    }

    private static class CrossoverSearcher<T extends AModelObj> implements GeomSearcher<T> {

        private static final int CROSSOVER = 30;

        private RTree<T> d_searchTree;
        private AABox d_cachedBounds;
        private Map<T, AABox> d_boxCache;

        public CrossoverSearcher() {
            d_boxCache = new LinkedIdentityHashMap<>();
        }

        @Override
        public void add(T geom) {
            if (d_boxCache != null) {
                d_boxCache.put(geom, geom.getBounds());

                if (d_boxCache.size() == CROSSOVER) {
                    d_searchTree = new RTree<>();
                    for (Map.Entry<T, AABox> entry : d_boxCache.entrySet()) {
                        d_searchTree.insert(entry.getValue(), entry.getKey());
                    }
                    d_boxCache = null;
                }
            } else {
                d_searchTree.insert(geom.getBounds(), geom);
            }
            d_cachedBounds = null;
        }

        @Override
        public void remove(T geom) {
            if (d_searchTree != null) {
                d_searchTree.remove(geom);
                if (d_searchTree.count() == CROSSOVER - 1) {
                    //todo optimize function
                    d_boxCache = d_searchTree.getCachedBounds();
                    d_boxCache.remove(geom);
                    d_searchTree = null;
                }
            } else {
                d_boxCache.remove(geom);
            }
            d_cachedBounds = null;
        }

        @Override
        public void update(T geom) {
            if (d_searchTree != null) {
                d_searchTree.remove(geom);
                d_searchTree.insert(geom.getBounds(), geom);
            } else {
                //remove first so the entry is stored again with the new bounds
                d_boxCache.remove(geom);
                d_boxCache.put(geom, geom.getBounds());
            }

            d_cachedBounds = null;
        }

        @Override
        public void clear() {
            d_boxCache = new LinkedIdentityHashMap<>();
            d_searchTree = null;
            d_cachedBounds = null;
        }

        @Override
        public List<T> find(ITest<AABox> geomTest) {
            List<T> out = new ArrayList<>();

            if (d_searchTree != null) {
                d_searchTree.find(geomTest, new CollResult(out));
            } else {
                for (Map.Entry<T, AABox> entry : d_boxCache.entrySet()) {
                    if (geomTest.test(entry.getValue()).positive) {
                        out.add(entry.getKey());
                    }
                }
            }

            return out;
        }

        @Override
        public GeomSearcher<T> clone(Map<T, T> cloneMap) {
            CrossoverSearcher out;
            try {
                out = (CrossoverSearcher) super.clone();
            } catch (CloneNotSupportedException ex) {
                return null;
            }

            if (d_boxCache != null) {
                out.d_boxCache = new LinkedIdentityHashMap<>(d_boxCache.size());
                for (Map.Entry<T, AABox> entry : d_boxCache.entrySet()) {
                    out.d_boxCache.put(cloneMap.get(entry.getKey()), entry.getValue());
                }
            } else {
                out.d_searchTree = d_searchTree.clone(cloneMap);
            }

            if (d_cachedBounds != null) {
                out.d_cachedBounds = (AABox) d_cachedBounds.clone();
            }

            return out;
        }

        @Override
        public AABox getBounds() {
            if (d_searchTree != null) {
                return d_searchTree.getBoundingBox();
            } else {
                if (d_cachedBounds == null) {
                    d_cachedBounds = new AABox();
                    for (AABox box : d_boxCache.values()) {
                        d_cachedBounds.add(box);
                    }
                }
                return d_cachedBounds;
            }
        }
    }

    private static class ListSearcher<T extends AModelObj> implements GeomSearcher<T> {

        private AABox d_cachedBounds;
        private Map<T, AABox> d_boxCache;

        public ListSearcher() {
            d_boxCache = new LinkedIdentityHashMap<>();
        }

        @Override
        public void add(T geom) {
            d_boxCache.put(geom, geom.getBounds());
            d_cachedBounds = null;
        }

        @Override
        public void remove(T geom) {
            d_boxCache.remove(geom);
            d_cachedBounds = null;
        }

        @Override
        public void update(T geom) {
            //remove first so the entry is stored again with the new bounds
            d_boxCache.remove(geom);
            d_boxCache.put(geom, geom.getBounds());
            d_cachedBounds = null;
        }

        @Override
        public void clear() {
            d_boxCache = new LinkedIdentityHashMap<>();
            d_cachedBounds = null;
        }

        @Override
        public List<T> find(ITest<AABox> geomTest) {
            List<T> out = new ArrayList<>();

            for (Map.Entry<T, AABox> entry : d_boxCache.entrySet()) {
                if (geomTest.test(entry.getValue()).positive) {
                    out.add(entry.getKey());
                }
            }

            return out;
        }

        @Override
        public GeomSearcher<T> clone(Map<T, T> cloneMap) {
            ListSearcher out;
            try {
                out = (ListSearcher) super.clone();
            } catch (CloneNotSupportedException ex) {
                return null;
            }

            out.d_boxCache = new LinkedIdentityHashMap<>(d_boxCache.size());
            for (Map.Entry<T, AABox> entry : d_boxCache.entrySet()) {
                out.d_boxCache.put(cloneMap.get(entry.getKey()), entry.getValue());
            }

            if (d_cachedBounds != null) {
                out.d_cachedBounds = (AABox) d_cachedBounds.clone();
            }

            return out;
        }

        @Override
        public AABox getBounds() {
            if (d_cachedBounds == null) {
                d_cachedBounds = new AABox();
                for (AABox box : d_boxCache.values()) {
                    d_cachedBounds.add(box);
                }
            }
            return d_cachedBounds;
        }
    }

    /**
     * Searcher backed by an RTree keyed by each component's bounds at insertion time; update
     * removes and re-inserts a component to pick up its new bounds.
     */
    private static class TreeSearcher<T extends AModelObj> implements GeomSearcher<T> {

        private RTree<T> d_searchTree;

        public TreeSearcher() {
            d_searchTree = new RTree<>();
        }

        @Override
        public void add(T geom) {
            d_searchTree.insert(geom.getBounds(), geom);
        }

        @Override
        public void remove(T geom) {
            d_searchTree.remove(geom);
        }

        @Override
        public void update(T geom) {
            d_searchTree.remove(geom);
            d_searchTree.insert(geom.getBounds(), geom);
        }

        @Override
        public void clear() {
            d_searchTree.clear();
        }

        @Override
        public List<T> find(ITest<AABox> geomTest) {
            ArrayList<T> out = new ArrayList<>();
            d_searchTree.find(geomTest, new CollResult(out));
            return out;
        }

        /**
         * The clone gets its own tree from RTree.clone, with entries remapped through cloneMap to
         * the copied components.
         */
        @Override
        public GeomSearcher<T> clone(Map<T, T> cloneMap) {
            TreeSearcher out;
            try {
                out = (TreeSearcher) super.clone();
            } catch (CloneNotSupportedException ex) {
                return null;
            }

            out.d_searchTree = d_searchTree.clone(cloneMap);
            return out;
        }

        @Override
        public AABox getBounds() {
            return d_searchTree.getBoundingBox();
        }

    }

    /**
     * Bounding-box index over one component kind; the model keeps it in step with its components
     * through add, update and remove.
     */
    private interface GeomSearcher<T extends AModelObj> extends Cloneable {

        void add(T geom);

        void remove(T geom);

        void update(T geom);

        void clear();

        List<T> find(ITest<AABox> geomTest);

        GeomSearcher<T> clone(Map<T, T> cloneMap);

        AABox getBounds();
    }

    /**
     * A position in a face loop. For inserts, edgeIx is the index in loop.edges before which new
     * uses go, and it may equal the size; for deletions, it is the index of the use found.
     */
    private static class FaceEdgeInsert {

        public FaceLoop loop;
        public int edgeIx;

        public FaceEdgeInsert() {
        }

        public FaceEdgeInsert(FaceLoop loop, int edgeIx) {
            this.loop = loop;

            this.edgeIx = edgeIx;
        }
    }

    /**
     * A set of faces, edges and vertices under an id. The collection class is created through its
     * no-argument constructor: the model's main group uses LinkedIdentityHashSet, and getGroup's
     * snapshots use ArrayList.
     */
    public static class Group implements Serializable, Cloneable {

        static final long serialVersionUID = 1L;

        public final int id;
        public final Collection<Face> faces;
        public final Collection<Edge> edges;
        public final Collection<Vertex> verts;

        public Group(int id, Class<? extends Collection> collectionType) {
            this.id = id;
            this.faces = newCollection(collectionType);
            this.edges = newCollection(collectionType);
            this.verts = newCollection(collectionType);
        }

        /**
         * If the class cannot be created reflectively, an ArrayList is used instead.
         */
        private static <T> Collection<T> newCollection(Class<? extends Collection> collectionType) {
            try {
                return (Collection<T>) collectionType.getDeclaredConstructor().newInstance();
            } catch (Exception ex) {
                return new ArrayList<>();
            }
        }

        /**
         * Files obj by its runtime type; objects of any other type are ignored.
         */
        public void add(AModelObj obj) {
            if (obj instanceof Vertex) {
                verts.add((Vertex) obj);
            } else if (obj instanceof Edge) {
                edges.add((Edge) obj);
            } else if (obj instanceof Face) {
                faces.add((Face) obj);
            }
        }

        public void clear() {
            faces.clear();
            edges.clear();
            verts.clear();
        }

    }
}

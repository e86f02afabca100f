/*
 * Records, for each kind of component, the clone made for each original. Edge.clone reads the
 * vertex map and Face.clone reads the vertex and edge maps, so vertices must be put before edges,
 * and edges before faces.
 */
package melvotra.geometry.nmt;

import java.util.Map;

import melvotra.util.LinkedIdentityHashMap;

/**
 * The clones of the components of a model, by original.
 */
public class CloneMap {

    /**
     * Keys are the originals. AModelObj keeps identity equality, so two alike-looking vertices
     * still get separate entries.
     */
    private final Map<Vertex, Vertex> d_verts = new LinkedIdentityHashMap<>();
    private final Map<Edge, Edge> d_edges = new LinkedIdentityHashMap<>();
    private final Map<Face, Face> d_faces = new LinkedIdentityHashMap<>();

    void put(Vertex orig, Vertex clone) {
        d_verts.put(orig, clone);
    }

    void put(Edge orig, Edge clone) {
        d_edges.put(orig, clone);
    }

    void put(Face orig, Face clone) {
        d_faces.put(orig, clone);
    }

    Map<Vertex, Vertex> getVertMap() {
        return d_verts;
    }

    Map<Edge, Edge> getEdgeMap() {
        return d_edges;
    }

    Map<Face, Face> getFaceMap() {
        return d_faces;
    }
}

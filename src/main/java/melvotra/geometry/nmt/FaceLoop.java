package melvotra.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import melvotra.geometry.IParametric3D;

/**
 * One boundary loop of a face: edge uses in order, each starting where the previous one ends.
 * With vert set, the loop is an isolated vertex in the face and has no edges.
 */
public class FaceLoop implements Serializable {

    private static final long serialVersionUID = 1L;

    public Vertex vert;
    public final List<EdgeUse> edges;

    public FaceLoop() {
        this(4);
    }

    public FaceLoop(int capacity) {
        edges = new ArrayList<>(capacity);
    }

    public FaceLoop(List<EdgeUse> edges) {
        // The list is kept, not copied, and the Face constructor may reverse it in place, so the
        // caller's list changes too.
        this.edges = edges;
    }

    Iterable<Vertex> getVerts() {
        return Model.Vertices.get(this);
    }

    List<IParametric3D> getCurves() {
        List<IParametric3D> out = new ArrayList<>(edges.size());
        for (EdgeUse u : edges) {
            out.add(u.edge.curve);
        }
        return out;
    }

    void addFace(Face f) {
        if (vert != null) {
            // The vertex points back at the face holding it.
            vert.face = f;
        }
        for (EdgeUse u : edges) {
            u.edge.addFace(f);
        }
    }

    void removeFace(Face f) {
        if (vert != null) {
            vert.face = null;
        }
        for (EdgeUse u : edges) {
            u.edge.faces.remove(f);
        }
    }

    /** Whether the loop encloses area: some edge in it is not travelled both ways. */
    boolean isOpen() {
        for (EdgeUse u : edges) {
            // Quadratic in the loop length; an empty loop or a vertex loop is never open.
            if (edges.stream().filter(o -> o.edge == u.edge).count() == 1) {
                return true;
            }
        }
        return false;
    }
}

package melvotra.geometry.nmt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import melvotra.geometry.AABox;

/**
 * A point of the model. It knows its edges, and the face in which it is a vertex loop.
 */
public class Vertex extends AModelObj {

    private static final long serialVersionUID = 1L;

    public Point3d loc;
    /**
     * Edges and face are transient; writeTopology and readTopology carry them instead of default
     * serialization.
     */
    public transient List<Edge> edges = new ArrayList<>(2);
    public transient Face face;

    public Vertex(Point3d loc) {
        // Copied, so later changes to the caller's point do not move the vertex.
        this.loc = new Point3d(loc);
    }

    public void addEdge(Edge e) {
        // Adding an edge twice keeps one entry.
        if (!edges.contains(e)) {
            edges.add(e);
        }
    }

    public boolean isConnected() {
        // Connected when it has an edge or belongs to a face's vertex loop.
        return !edges.isEmpty() || face != null;
    }

    /** A copy of the position and groups, with no links. */
    @Override
    public Object clone() {
        Vertex v = new Vertex(loc);
        // The clone gets this vertex's groups value by assignment; edges and face stay empty.
        v.groups = groups;
        return v;
    }

    @Override
    public AABox getBounds() {
        return new AABox(loc);
    }

    @Override
    void writeTopology(ObjectOutputStream out) throws IOException {
        // readTopology reads in this same order: edges, then face.
        out.writeObject(edges);
        out.writeObject(face);
    }

    @Override
    @SuppressWarnings("unchecked")
    void readTopology(ObjectInputStream in) throws IOException, ClassNotFoundException {
        edges = (List<Edge>) in.readObject();
        face = (Face) in.readObject();
    }

    @Override
    public String toString() {
        return "Vertex" + loc;
    }
}

/*
 * Joins two vertices by a curve and tracks the faces that use it. The vertex and face links are
 * transient and are carried by writeTopology and readTopology, so default serialization carries
 * only the curve and the groups. buildConnections and clearConnections add and drop the edge at
 * both vertices, while faces are added through FaceLoop.addFace.
 */
package melvotra.geometry.nmt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.geometry.IParametric3D;

/**
 * A curve between two vertices: curve.get(0) lies at v1 and curve.get(1) at v2. It knows the
 * faces whose loops use it.
 */
public class Edge extends AModelObj {

    private static final long serialVersionUID = 1L;

    public transient Vertex v1;
    public transient Vertex v2;
    public IParametric3D curve;
    public transient List<Face> faces = new ArrayList<>(2);

    /** Not connected: buildConnections links it to its vertices. */
    public Edge(Vertex v1, Vertex v2, IParametric3D curve) {
        this.v1 = v1;
        this.v2 = v2;
        this.curve = curve;
    }

    void buildConnections() {
        v1.addEdge(this);
        v2.addEdge(this);
    }

    void clearConnections() {
        v1.edges.remove(this);
        v2.edges.remove(this);
    }

    boolean isConnected() {
        return !faces.isEmpty();
    }

    void addFace(Face f) {
        // A face whose loops use the edge twice, as with an internal edge, is still listed once.
        if (!faces.contains(f)) {
            faces.add(f);
        }
    }

    Vertex otherVert(Vertex v) {
        // Any vertex other than v1, including one not on this edge, gives v2.
        return v == v1 ? v2 : v1;
    }

    /** An unconnected copy between the clones of v1 and v2, sharing the curve. */
    Edge clone(CloneMap map) {
        // The vertex clones must already be in map, or the copy gets a null end.
        Edge e = new Edge(map.getVertMap().get(v1), map.getVertMap().get(v2), curve);
        e.groups = groups;
        return e;
    }

    @Override
    public AABox getBounds() {
        // The box is seeded with the end point, which chordPoints leaves out, so for a line
        // segment it spans just the two ends.
        AABox box = new AABox(curve.get(1));
        for (Point3d p : NmtUtil.chordPoints(curve, Model.DIST_TOL)) {
            box.add(p);
        }
        return box;
    }

    @Override
    void writeTopology(ObjectOutputStream out) throws IOException {
        out.writeObject(v1);
        out.writeObject(v2);
        out.writeObject(faces);
    }

    @Override
    @SuppressWarnings("unchecked")
    void readTopology(ObjectInputStream in) throws IOException, ClassNotFoundException {
        v1 = (Vertex) in.readObject();
        v2 = (Vertex) in.readObject();
        faces = (List<Face>) in.readObject();
    }

    @Override
    public String toString() {
        return "Edge[" + curve.get(0) + " - " + curve.get(1) + "]";
    }
}

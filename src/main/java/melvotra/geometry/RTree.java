package melvotra.geometry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import melvotra.geometry.search.CollResult;
import melvotra.geometry.search.ITest;
import melvotra.util.LinkedIdentityHashMap;

/**
 * An R-tree of objects by their bounding boxes. Objects are held by identity, each once, with a copy
 * of the box given at insertion, so an object can be removed after it has moved. Nodes split in
 * half along the axis where their children's centres spread most.
 */
public class RTree<T> {

    /**
     * Nodes are split only after passing this, so a list briefly holds MAX_CHILDREN + 1 children.
     */
    private static final int MAX_CHILDREN = 8;

    /** A node: internal (kids are nodes), leaf (kids are entries) or entry (no kids, holds obj). */
    private static final class Node {
        final AABox box = new AABox();
        final List<Node> kids;
        final Object obj;
        Node parent;

        Node(List<Node> kids, Object obj) {
            this.kids = kids;
            this.obj = obj;
        }

        boolean isLeaf() {
            // An empty node counts as a leaf, so a fresh root takes entries directly.
            return kids.isEmpty() || kids.get(0).kids == null;
        }

        void recalc() {
            box.reset();
            for (Node k : kids) {
                box.add(k.box);
            }
        }

        void adopt(Node k) {
            kids.add(k);
            k.parent = this;
        }
    }

    private Node d_root = newInner();
    /**
     * Identity keys: equal but distinct objects are separate entries.
     */
    private Map<T, Node> d_entries = new IdentityHashMap<>();

    private static Node newInner() {
        return new Node(new ArrayList<>(MAX_CHILDREN + 1), null);
    }

    /** Stores obj with a copy of box, replacing an earlier entry of obj. */
    public void insert(AABox box, T obj) {
        // Removing first keeps each object once and shrinks the old path's boxes.
        remove(obj);
        Node entry = new Node(null, obj);
        // An empty box stays empty, and no AABoxTest ever passes it.
        entry.box.add(box);
        d_entries.put(obj, entry);

        Node n = d_root;
        while (!n.isLeaf()) {
            n = chooseChild(n, box);
        }
        n.adopt(entry);
        // Walks to the root growing boxes and splitting overfull nodes; a split root gets a new
        // parent, so the walk continues into it.
        for (; n != null; n = n.parent) {
            n.box.add(box);
            if (n.kids.size() > MAX_CHILDREN) {
                split(n);
            }
        }
    }

    /** The child whose box grows least (by its summed extents) to take the box. */
    private static Node chooseChild(Node n, AABox box) {
        Node best = n.kids.get(0);
        // Strict < with an infinite start: ties keep the first child.
        double bestGrowth = Double.POSITIVE_INFINITY;
        for (Node k : n.kids) {
            AABox grown = (AABox) k.box.clone();
            grown.add(box);
            double growth = margin(grown) - margin(k.box);
            if (growth < bestGrowth) {
                bestGrowth = growth;
                best = k;
            }
        }
        return best;
    }

    private static double margin(AABox b) {
        // Summed extents, not volume, so flat boxes of zero thickness still compare.
        return (b.getMaxX() - b.getMinX()) + (b.getMaxY() - b.getMinY()) + (b.getMaxZ() - b.getMinZ());
    }

    private void split(Node n) {
        int axis = 0;
        double bestSpread = -1;
        for (int a = 0; a < 3; a++) {
            double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
            for (Node k : n.kids) {
                lo = Math.min(lo, centre(k.box, a));
                hi = Math.max(hi, centre(k.box, a));
            }
            if (hi - lo > bestSpread) {
                bestSpread = hi - lo;
                axis = a;
            }
        }
        int ax = axis;
        n.kids.sort(Comparator.comparingDouble(k -> centre(k.box, ax)));

        Node sibling = newInner();
        // The upper half moves: of 9 children, 4 stay and 5 move.
        List<Node> moved = n.kids.subList(n.kids.size() / 2, n.kids.size());
        for (Node k : moved) {
            sibling.adopt(k);
        }
        // Clearing the sublist view removes the moved nodes from n.kids; adopt() has already
        // reparented them.
        moved.clear();
        n.recalc();
        sibling.recalc();

        // Splitting the root adds a level above n.
        if (n.parent == null) {
            Node root = newInner();
            root.adopt(n);
            d_root = root;
        }
        n.parent.adopt(sibling);
        n.parent.recalc();
    }

    /**
     * min + max is twice the centre, which sorts the same.
     */
    private static double centre(AABox b, int axis) {
        return axis == 0 ? b.getMinX() + b.getMaxX() : axis == 1 ? b.getMinY() + b.getMaxY() : b.getMinZ() + b.getMaxZ();
    }

    /** Removes obj by identity, wherever it is now; false if it was not stored. */
    public boolean remove(T obj) {
        Node entry = d_entries.remove(obj);
        if (entry == null) {
            return false;
        }
        Node n = entry.parent;
        n.kids.remove(entry);
        // Emptied nodes are unlinked upwards, but the root stays even when empty.
        while (n.parent != null && n.kids.isEmpty()) {
            n.parent.kids.remove(n);
            n = n.parent;
        }
        // add() cannot shrink a box, so every remaining ancestor is rebuilt from its children.
        for (; n != null; n = n.parent) {
            n.recalc();
        }
        return true;
    }

    /** The number of objects stored. */
    public int count() {
        return d_entries.size();
    }

    /** A new identity map from each object to its stored box, in tree order. */
    public Map<T, AABox> getCachedBounds() {
        Map<T, AABox> out = new LinkedIdentityHashMap<>(d_entries.size());
        collect(d_root, out);
        return out;
    }

    @SuppressWarnings("unchecked")
    private static <T> void collect(Node n, Map<T, AABox> out) {
        for (Node k : n.kids) {
            if (k.kids == null) {
                // Clones, so callers cannot change the stored boxes.
                out.put((T) k.obj, (AABox) k.box.clone());
            } else {
                collect(k, out);
            }
        }
    }

    /** Adds to result every object whose stored box, and the boxes of the nodes above it, pass the test. */
    public void find(ITest<AABox> test, CollResult<? super T> result) {
        find(d_root, test, result);
    }

    @SuppressWarnings("unchecked")
    private static <T> void find(Node n, ITest<AABox> test, CollResult<? super T> result) {
        for (Node k : n.kids) {
            // A failing node hides its whole subtree, so the test must pass for any box that
            // encloses a passing box.
            if (test.test(k.box).positive) {
                if (k.kids == null) {
                    result.add((T) k.obj);
                } else {
                    find(k, test, result);
                }
            }
        }
    }

    /** A copy of the tree with each object replaced by cloneMap.get(object) and the boxes copied. */
    public RTree<T> clone(Map<T, T> cloneMap) {
        RTree<T> out = new RTree<>();
        // copy() runs on out and so fills out's entry map, not this one.
        out.d_root = out.copy(d_root, cloneMap);
        return out;
    }

    @SuppressWarnings("unchecked")
    private Node copy(Node n, Map<T, T> cloneMap) {
        Node c;
        if (n.kids == null) {
            T obj = cloneMap.get((T) n.obj);
            c = new Node(null, obj);
            d_entries.put(obj, c);
        } else {
            c = newInner();
            for (Node k : n.kids) {
                c.adopt(copy(k, cloneMap));
            }
        }
        // Inner boxes are copied rather than rebuilt, giving the same extents.
        c.box.add(n.box);
        return c;
    }

    /** A new box around all objects; empty for an empty tree. */
    public AABox getBoundingBox() {
        return (AABox) d_root.box.clone();
    }

    /** Removes everything. */
    public void clear() {
        d_root = newInner();
        d_entries = new IdentityHashMap<>();
    }
}

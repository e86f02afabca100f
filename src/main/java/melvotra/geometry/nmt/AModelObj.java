package melvotra.geometry.nmt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

import melvotra.geometry.AABox;

/**
 * Base of the model components. Equality is identity. The group id array is shared between
 * components, so it is never written into: every change assigns a new array.
 */
public abstract class AModelObj implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * Clones take this array by reference, hence the rule that it is only ever replaced.
     */
    public int[] groups = new int[0];

    public void addGroup(int id) {
        addGroups(id);
    }

    public void addGroups(int... ids) {
        // mergeGroupIds returns the same array when nothing is new and a copy otherwise, so the
        // shared array is left untouched.
        groups = NmtUtil.mergeGroupIds(groups, ids);
    }

    public void removeGroups(int... ids) {
        // The stream always builds a new array, even when nothing is removed.
        groups = Arrays.stream(groups).filter(g -> !NmtUtil.findGroup(ids, g)).toArray();
    }

    public boolean partOfGroup(int id) {
        return NmtUtil.findGroup(groups, id);
    }

    public abstract AABox getBounds();

    /** Writes the links to other components; they were all written before. */
    abstract void writeTopology(ObjectOutputStream out) throws IOException;

    /** Reads back what writeTopology wrote. */
    abstract void readTopology(ObjectInputStream in) throws IOException, ClassNotFoundException;
}

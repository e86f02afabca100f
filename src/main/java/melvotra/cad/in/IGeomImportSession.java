package melvotra.cad.in;

import java.util.Collection;
import java.util.List;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.cad.bim.BIMType;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.util.IPropertySet;

/**
 * A session that receives the imported geometry and hands out the resulting node tree.
 */
public interface IGeomImportSession {
    /** The length unit of the resulting geometry. */
    IPropertySet.Prop<Unit> DST_LENGTH_UNIT = new IPropertySet.Prop<>("IGeomImportSession.DST_LENGTH_UNIT", SI.METER);
    /** The length unit of the file; null while unknown. */
    IPropertySet.Prop<Unit> SRC_LENGTH_UNIT = new IPropertySet.Prop<>("IGeomImportSession.SRC_LENGTH_UNIT", null);
    /** Materials with the same name and attributes are made once and shared. */
    IPropertySet.Prop<Boolean> REPLACE_IDENTICAL_MATERIALS = new IPropertySet.Prop<>("IGeomImportSession.REPLACE_IDENTICAL_MATERIALS", false);

    /** The options the session reads. */
    List<IPropertySet.Prop<?>> PROPS = List.of(DST_LENGTH_UNIT, SRC_LENGTH_UNIT, REPLACE_IDENTICAL_MATERIALS);

    /** Ends the session; the top-level nodes. */
    Collection<Node> finalizeGeom();

    /**
     * Properties of an imported object.
     */
    public static class NodeProps {
        private final BIMType d_type;

        public NodeProps(BIMType type) {
            // Root for entities with no type of their own.
            d_type = type;
        }

        public BIMType getBIMType() {
            return d_type;
        }
    }

    /**
     * An imported object; transform maps its coordinates to its parent's.
     */
    public static class Node {
        /**
         * Any object; IfcModel gives the entity's first argument, or the type name for a group
         * node.
         */
        public final Object id;
        public final String name;
        /**
         * Applied down the tree as parent world × transform; a top-level node's transform is its
         * world matrix.
         */
        public final ITransform transform;
        public final NodeProps props;
        /**
         * GeomImportSession gives DisplayGeom.EMPTY, not null, for a node with no faces or lines.
         */
        public final DisplayGeom dg;
        public final List<Node> children;

        public Node(Object id, String name, ITransform transform, NodeProps props, DisplayGeom dg, List<Node> children) {
            this.id = id;
            this.name = name;
            this.transform = transform;
            this.props = props;
            this.dg = dg;
            // Held as given, not copied.
            this.children = children;
        }
    }
}

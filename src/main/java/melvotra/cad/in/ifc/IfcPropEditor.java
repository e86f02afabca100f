/*
 * Edits IFC import settings held in an IPropertySet using one panel built from three sub-panels:
 * general options, material options and an object-grouping choice. PROPS lists every property the
 * editor covers, assembled in a static block from OptionsPnl's properties, the material property
 * and IFC_GROUPING. init and commit pass the same property set to each sub-panel in turn. commit
 * writes into the given set and returns that same object.
 */
package melvotra.cad.in.ifc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import melvotra.Intl;
import melvotra.cad.in.IGeomImportSession;
import melvotra.cad.in.MaterialPnl;
import melvotra.cad.in.OptionsPnl;
import melvotra.gui.GridBagHelper;
import melvotra.gui.IEditor;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUtil;
import melvotra.util.IPropertySet;

/**
 * GUI for setting IFC import options.
 */
public class IfcPropEditor extends guiPanel implements IEditor<IPropertySet>
{
    /**
     * The material panel is given only this list, so it edits just the identical-material
     * replacement option.
     */
    private static final List<IPropertySet.Prop<?>> MAT_PROPS = Arrays.asList(
            IGeomImportSession.REPLACE_IDENTICAL_MATERIALS
    );
    
    /**
     * IFC grouping scheme: spatial or by type.
     */
    public static final IPropertySet.Prop<IfcGrouping> IFC_GROUPING = 
            new IPropertySet.Prop<>("GeomImportSession.IFC_GROUPING",
                        IfcGrouping.SPATIAL);
    
    /**
     * All the IfcPropEditor properties
     */
    public static final List<IPropertySet.Prop<?>> PROPS = new ArrayList<>();
    static {
        // The list is assembled here, in the order general options, material option, grouping,
        // because it combines another class's list with this class's own properties.
        PROPS.addAll(OptionsPnl.PROPS);
        PROPS.addAll(MAT_PROPS);
        PROPS.add(IFC_GROUPING);
    }
    
    /**
     * IFC object grouping schemes.
     */
    public enum IfcGrouping
    {
        /** Grouping by the spatial structure */
        SPATIAL,
        
        /** Grouping by type (e.g. Slab, Door, Wall) */
        TYPE
    }
    
    private final OptionsPnl d_options;
    private final MaterialPnl d_materials;
    private final ObjectsPnl d_objects;
    
    /**
     * Constructs an {@code IfcPropEditor}.
     */
    public IfcPropEditor()
    {
        d_options = new OptionsPnl();
        d_materials = new MaterialPnl(MAT_PROPS);
        d_objects = new ObjectsPnl();
        
        final GridBagHelper h = new GridBagHelper(this);
        // The general options span the full row. The material and object panels each sit indented
        // under their own title.
        h.addRow(d_options, 0, 1.0);
        {
            h.addTitle(Intl.intl("Materials"));
            h.addIdentRow(d_materials, 0, 1.0);
        }
        {
            h.addTitle(Intl.intl("Objects"));
            h.addIdentRow(d_objects, 0, 1.0);
        }
        h.finalizeRows();
    }
    
    @Override
    public void init(IPropertySet props)
    {
        // Each sub-panel reads only its own properties from the shared set.
        d_options.init(props);
        d_materials.init(props);
        d_objects.init(props);
    }
    
    @Override
    public IPropertySet commit(IPropertySet props)
    {
        // The set is modified in place, and the same instance is returned to the caller.
        d_options.commit(props);
        d_materials.commit(props);
        d_objects.commit(props);
        return props;
    }
    
    @Override
    public guiPanel getEditorPanel()
    {
        return this;
    }
    
    // IFC object grouping scheme option
    private static class ObjectsPnl extends guiPanel implements IEditor<IPropertySet>
    {
        /**
         * Each grouping value is paired with a display label and a tooltip example describing how
         * objects are arranged.
         */
        private final guiComboBox<IfcGrouping> d_grouping = 
                guiUtil.newCombo(IfcGrouping.SPATIAL, Intl.intl("Spatial"),
                                 Intl.intl("Groups objects by their spatial structure. For "
                                         + "example, Building->Floor 1->Slab 1"),
                                 IfcGrouping.TYPE, Intl.intl("By Type"),
                                 Intl.intl("Groups objects by their type. For example, "
                                         + "Wall -> {Wall 1, Wall 2}"));
        
        /**
         * Constructs an {@code ObjectsPnl}.
         */
        public ObjectsPnl()
        {
            final GridBagHelper h = new GridBagHelper(this);
            h.addRow(Intl.intl("Object Grouping:"), d_grouping, 0);
            h.finalizeRows();
        }
        
        @Override
        public void init(IPropertySet props)
        {
            // Selects the stored grouping; the property's declared default is SPATIAL.
            d_grouping.setSelectedItem(props.get(IFC_GROUPING));
        }
        
        @Override
        public IPropertySet commit(IPropertySet props)
        {
            // Writes the chosen grouping back under the same IFC_GROUPING key that init reads.
            props.set(IFC_GROUPING, d_grouping.getSelectedItem());
            return props;
        }
        
        @Override
        public guiPanel getEditorPanel()
        {
            return this;
        }
    }
}

package melvotra.cad.in;

import java.io.IOException;
import java.util.List;

import melvotra.Intl;
import melvotra.cad.in.ifc.IfcModel;
import melvotra.cad.in.ifc.IfcPropEditor;
import melvotra.gui.IEditor;
import melvotra.units.IUnitSrc;
import melvotra.util.IPropertySet;
import melvotra.util.TaskProgress;

/**
 * Imports an IFC file: opens it, gives its option editors and default options, and imports its
 * objects into a session.
 */
public class CadImporter {
    /**
     * An option editor, with its card title and every property it reads or writes.
     */
    public static class Editor {
        public final String desc;
        public final IEditor<IPropertySet> editor;
        public final List<? extends IPropertySet.Prop<?>> props;

        public Editor(String desc, IEditor<IPropertySet> editor, List<? extends IPropertySet.Prop<?>> props) {
            this.desc = desc;
            this.editor = editor;
            this.props = props;
        }
    }

    /**
     * Set by openCad and cleared by freeData; the other methods need a file open.
     */
    private IfcModel d_model;
    private IfcPropEditor.IfcGrouping d_grouping;

    /** The file extensions read. */
    public static String[] getSupportedFileFormats() {
        return new String[] {"ifc"};
    }

    /**
     * Replaces any model opened before.
     */
    public void openCad(TaskProgress p, String absolutePath) throws IOException {
        d_model = new IfcModel(p, absolutePath);
    }

    /** Writes the options the file gives: its length unit and a supplier of its bounds. */
    public void initProperties(IPropertySet props, boolean fromFile) {
        // The method reference binds the current model at once: it throws when no file is open,
        // and keeps that model reachable after freeData.
        props.set(IGeomImportSession.SRC_LENGTH_UNIT, d_model.getLengthUnit());
        props.set(OptionsPnl.FILE_BOUNDS, d_model::getBounds);
    }

    /** The IFC options editor. */
    public List<Editor> createPropertyEditors(boolean fileImport, boolean wizard, IPropertySet opts, IUnitSrc lengthUnitSrc) {
        // The same single editor whatever the arguments.
        return List.of(new Editor(Intl.intl("IFC Import Options"), new IfcPropEditor(), IfcPropEditor.PROPS));
    }

    public IGeomImportSession createCompatibleGeomTarget(GeomImportSession.ICallback cb, IPropertySet opts) {
        return new GeomImportSession(cb, opts);
    }

    public void setProperties(IPropertySet opts) {
        // Read here and used by importCad, so this call must come first.
        d_grouping = opts.get(IfcPropEditor.IFC_GROUPING);
    }

    public void importCad(TaskProgress p, IGeomImportSession s) {
        // s must be a GeomImportSession, such as createCompatibleGeomTarget gives; any other
        // session throws ClassCastException.
        d_model.build(p, (GeomImportSession) s, d_grouping);
    }

    public void freeData() {
        d_model = null;
    }
}

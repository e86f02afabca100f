/*
 * Shows one check box per given option, labelled "Replace identical materials" for that option and
 * with the property name for any other. init copies the property values into the boxes and commit
 * writes the boxes back.
 */
package melvotra.cad.in;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import melvotra.Intl;
import melvotra.gui.GridBagHelper;
import melvotra.gui.IEditor;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiPanel;
import melvotra.util.IPropertySet;

/**
 * The material import options: a check box for each option given.
 */
public class MaterialPnl extends guiPanel implements IEditor<IPropertySet> {
    /**
     * Insertion order keeps the boxes in the same order as the rows and the given list.
     */
    private final Map<IPropertySet.Prop<Boolean>, guiCheckBox> d_boxes = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public MaterialPnl(List<IPropertySet.Prop<?>> props) {
        GridBagHelper h = new GridBagHelper(this);
        for (IPropertySet.Prop<?> p : props) {
            guiCheckBox cb = new guiCheckBox(p == IGeomImportSession.REPLACE_IDENTICAL_MATERIALS
                    ? Intl.intl("Replace identical materials") : p.getName());
            // Every property given here is taken to hold a Boolean.
            d_boxes.put((IPropertySet.Prop<Boolean>) p, cb);
            h.addRow(cb, 0);
        }
        h.finalizeRows();
    }

    @Override
    public void init(IPropertySet props) {
        // An unset or null value leaves the box unchecked.
        d_boxes.forEach((p, cb) -> cb.setSelected(Boolean.TRUE.equals(props.get(p))));
    }

    @Override
    public IPropertySet commit(IPropertySet props) {
        d_boxes.forEach((p, cb) -> props.set(p, cb.isSelected()));
        return props;
    }

    @Override
    public guiPanel getEditorPanel() {
        return this;
    }
}

/*
 * Runs an IFC import through the import wizard on the Swing event thread and prints what it
 * produced. Options go into one property set: the absolute file from the first argument, metres as
 * both the model and destination length unit, a material factory that prints each material and
 * returns null, a zero default z location, and a warning report. Once the wizard finishes, each
 * imported node tree is printed with face and line counts and world bounds. The bounds are summed
 * into one box that sizes the background quad, then the warnings are printed, and cleanup always
 * runs last.
 */
import java.io.File;

import javax.swing.SwingUtilities;
import javax.vecmath.Matrix4d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.cad.in.CadImportUI;
import melvotra.cad.in.IGeomImportSession;
import melvotra.geometry.AABox;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IPrimitive;
import melvotra.gui.wizard.WizardDlg;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.units.ConstantUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.IPropertySet;
import melvotra.util.PropertySet;
import melvotra.util.Warning;
import melvotra.util.WarningReport;

/**
 * The host's part of a CAD import: shows the import wizard on an IFC file and prints the imported
 * node tree and the warnings.
 */
public class ImportIfc {
    /**
     * Printed bounds are in this unit, because the wizard's unit source and the destination length
     * unit are both set from it.
     */
    private static final Unit MODEL_UNIT = SI.METER;

    public static void main(String[] args) throws Exception {
        IPropertySet opts = new PropertySet();
        // A relative path is resolved against the working directory; running with no argument
        // fails here on args[0].
        opts.set(CadImportUI.FILE, new File(args[0]).getAbsoluteFile());
        opts.set(CadImportUI.LENGTH_UNIT_SRC, new ConstantUnitSrc(MODEL_UNIT));
        // The factory builds no host material: it only prints the material's name, colour and
        // texture and returns null.
        opts.set(CadImportUI.MAT_FACTORY, (name, attrs) -> {
            System.out.println("Material " + name + ": colour " + attrs.getColor() + ", texture " + attrs.getTexture());
            return null;
        });
        opts.set(CadImportUI.DEF_Z_LOC, new UnitDouble(0, MODEL_UNIT));
        opts.set(IGeomImportSession.DST_LENGTH_UNIT, MODEL_UNIT);
        WarningReport<Warning> warnings = new WarningReport<>();
        opts.set(CadImportUI.WARNINGS, warnings);

        // invokeAndWait keeps main blocked until the dialog has closed and the whole result has
        // been printed.
        SwingUtilities.invokeAndWait(() -> {
            WizardDlg<IPropertySet> dlg = CadImportUI.createWizard(null, opts);
            try {
                dlg.setVisible(true);
                // A cancelled wizard prints nothing more, but the finally block still calls
                // cleanup.
                if (!dlg.isFinished()) {
                    System.out.println("Cancelled.");
                    return;
                }
                // all grows with every printed node, so the supplier handed to
                // createBackgroundQuad sees the bounds of the whole import.
                AABox all = new AABox();
                for (IGeomImportSession.Node n : CadImportUI.finalizeResult(opts)) {
                    print(n, new Matrix4d(n.transform.getInfo()), "", all);
                }
                DisplayGeom bg = CadImportUI.createBackgroundQuad(opts, () -> all);
                if (bg != null) {
                    // The background gets a throwaway box, so its own extent is never added to
                    // all.
                    print("Background rectangle", bg, new Matrix4d(GeomConstants.IDENTITY4d), "", new AABox());
                }
                for (Warning w : warnings.getWarnings()) {
                    System.out.println("Warning: " + w.message + " " + w.details);
                }
            } finally {
                CadImportUI.cleanup(opts);
            }
        });
    }

    /**
     * Walks one node tree: world maps the node to model coordinates, each child gets world times
     * its own transform, and each level is indented two more spaces.
     */
    private static void print(IGeomImportSession.Node n, Matrix4d world, String indent, AABox all) {
        print(n.name + " [" + n.props.getBIMType() + "]", n.dg, world, indent, all);
        for (IGeomImportSession.Node c : n.children) {
            // Copying keeps the parent's world matrix unchanged for the next sibling.
            Matrix4d m = new Matrix4d(world);
            m.mul(c.transform.getInfo());
            print(c, m, indent + "  ", all);
        }
    }

    /**
     * The local geometry's bounds are mapped through world into box; with no geometry the box
     * stays invalid and the range is left off the printed line.
     */
    private static void print(String name, DisplayGeom dg, Matrix4d world, String indent, AABox all) {
        AABox box = new AABox();
        dg.node.getBoundingBox(GeomUtil.getBoundsTransformer(world, box));
        all.add(box);
        System.out.println(indent + name + ": " + dg.node.getNumPrims(IPrimitive.FACE) + " faces, " + dg.node.getNumPrims(-2) + " lines"
                + (box.isValid() ? ", " + box.getMin() + " - " + box.getMax() + " " + MODEL_UNIT : ""));
    }
}

/*
 * Runs a Swing wizard that opens a CAD file, lets the user edit importer properties, analyses the
 * geometry in the background and then turns the analysed node tree into the final imported nodes.
 * A CADImportMgr stored in the property set under MGR is shared by all cards, so each card can
 * reuse or restart the open and analyze Tasks, each of which runs on its own worker thread. A 16
 * ms Swing timer polls task progress and calls the card's initFrom again once the task stops.
 * OpenCard leads to one ImporterPropCard per importer editor and then to AnalyzeCard, whose
 * options panel writes the conversion options back into the property set. finalizeResult must run
 * after analysis has produced data; it filters, splits, optionally shifts and flattens along Z,
 * and drops geometry with unsafe bounds, while cleanup cancels both tasks and frees the importer.
 */
package melvotra.cad.in;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import melvotra.Intl;
import melvotra.cad.bim.BIMType;
import melvotra.geometry.AABox;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Util;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.Quad;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.MatrixXform;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.gui.ComponentGroup;
import melvotra.gui.GridBagHelper;
import melvotra.gui.LinkStatus;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiFileChooser;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUtil;
import melvotra.gui.wizard.AWizardCard;
import melvotra.gui.wizard.WizardDlg;
import melvotra.io.FilenameManager;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.units.ConstantUnitSrc;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.IPropertySet;
import melvotra.util.Pair;
import melvotra.util.Predicates;
import melvotra.util.PropertySet;
import melvotra.util.TaskProgress;
import melvotra.util.Warning;
import melvotra.util.WarningReport;
import melvotra.util.theUtil;

/**
 * GUI for CAD import.
 */
public class CadImportUI {
    /**
     * Input file
     */
    public static final IPropertySet.Prop<File> FILE = new IPropertySet.Prop<>("SepImportCAD.FILE", null);
    /**
     * Unit source for the Z field in the options panel and for the importer property editors; when
     * null, the Z field falls back to millimetres.
     */
    public static final IPropertySet.Prop<IUnitSrc> LENGTH_UNIT_SRC = new IPropertySet.Prop<>("SepImportCAD.LENGTH_UNIT_SRC", null);
    /**
     * Called by Callback.createMaterial with the material's name and attributes; the default
     * lambda returns null for every material.
     */
    public static final IPropertySet.Prop<BiFunction<String,IMatAttrs,IMaterial>> MAT_FACTORY = new IPropertySet.Prop<>("SepImportCAD.MAT_FACTORY", (name,attrs) -> null);
    /**
     * Default Z location of imported geometry
     */
    public static final IPropertySet.Prop<UnitDouble> DEF_Z_LOC = new IPropertySet.Prop<>("SepImportCAD.DEF_Z_LOC", new UnitDouble(0, SI.METER));
    /**
     * When false (the default), finalizeResult drops every node whose BIM type descends from
     * FeatureElementSubtraction, together with its whole subtree.
     */
    public static final IPropertySet.Prop<Boolean> INCLUDE_ELEMENT_SUBTRACTIONS = new IPropertySet.Prop<>("SepImportCAD.INCLUDE_ELEMENT_SUBTRACTIONS", false);

    // Out: WarningReport
    public static final IPropertySet.Prop<WarningReport<Warning>> WARNINGS = new IPropertySet.Prop<>("CadImportUI.WARNINGS", null);

    // Info passed between cards
    private static final IPropertySet.Prop<CADImportMgr> MGR = new IPropertySet.Prop<>("SepImportCAD.MGR", null);

    // Conversion options
    private static final IPropertySet.Prop<Boolean> IMPORT_LINES = new IPropertySet.Prop<>("IMPORT_LINES", false);
    /**
     * Set from the detected geometry type by Analysis.getConvertOptions, and then from the options
     * panel by OptionsPnl.saveTo.
     */
    private static final IPropertySet.Prop<Boolean> IMPORT_FACES = new IPropertySet.Prop<>("IMPORT_FACES", false);
    /**
     * A null value means no Z shift. It also gates FLATTEN in finalizeResult and the background
     * quad in createBackgroundQuad.
     */
    private static final IPropertySet.Prop<UnitDouble> Z_OFFSET = new IPropertySet.Prop<>("Z_OFFSET", null);
    /**
     * Only read by finalizeResult when Z_OFFSET is non-null.
     */
    private static final IPropertySet.Prop<Boolean> FLATTEN = new IPropertySet.Prop<>("FLATTEN", false);
    /**
     * A null value means no background quad is created.
     */
    private static final IPropertySet.Prop<Color> BG_QUADS_COLOR = new IPropertySet.Prop<>("BG_QUADS_COLOR", null);

    /**
     * Held as a supplier so the same property list can be streamed any number of times. The
     * default yields an empty stream, so until OpenCard.saveTo sets it, AnalyzeTask's input props
     * are only the session props.
     */
    private static final IPropertySet.Prop<Supplier<Stream<? extends IPropertySet.Prop<?>>>> IMPORTER_PROPS = new IPropertySet.Prop<>("IMPORTER_PROPS", Collections.EMPTY_LIST::stream);

    public static String[] getFileFilters() {
        return CadImporter.getSupportedFileFormats();
    }
    /**
     * Puts a new CADImportMgr into opts before building the OpenCard, because the card's
     * constructor reads the importer from MGR.
     */
    public static AWizardCard<IPropertySet> getFirstWizardCard(IPropertySet opts) {
        opts.set(MGR, new CADImportMgr());
        return new OpenCard(opts);
    }
    /**
     * FILE must be set in args: its name is put into the dialog's title before any card runs.
     */
    public static WizardDlg<IPropertySet> createWizard(Window w, IPropertySet args) {
        WizardDlg<IPropertySet> dlg = new WizardDlg<IPropertySet>(w, Intl.intl("Import"), String.format(Intl.intl("Import %s"), args.get(FILE).getName()), getFirstWizardCard(args));
        dlg.init(args);
        return dlg;
    }
    /**
     * Each task cancel blocks until its worker thread has exited, so the importer's data is freed
     * only after no task can still be using it.
     */
    public static void cleanup(IPropertySet opts) {
        CADImportMgr mgr = opts.get(MGR);
        if (mgr != null) {
            mgr.cleanup();
            opts.setIfNotDefault(MGR, null);
        }
    }

    /**
     * Adds the bounds of a node subtree to box. Children are added to n_b, the box built from this
     * node's transform info, rather than to box, so each level's transform is applied on top of
     * its parent's.
     */
    private static void getBounds(IGeomImportSession.Node n, AABox box) {
        AABox n_b = GeomUtil.getBoundsTransformer(n.transform.getInfo(), box);
        n.dg.node.getBoundingBox(n_b);
        for (IGeomImportSession.Node c : n.children) {
            getBounds(c, n_b);
        }
    }

    /**
     * The steps run in a fixed order. BIM filtering is followed by face/line splitting. Z shifting
     * and flattening come next and use the bounds of the split result. The unsafe-bounds check
     * runs last, so it sees the shifted transforms.
     */
    public static Collection<IGeomImportSession.Node> finalizeResult(IPropertySet args) {

        // get() returns null until the analysis has produced data, so this needs a finished
        // AnalyzeTask and an MGR that has not yet been cleared by cleanup.
        Collection<IGeomImportSession.Node> ret = args.get(MGR).analyze.get().importedNodes;

        // Filter BIMType
        Predicate<IGeomImportSession.Node> filter = Predicates.alwaysTrue();
        // The predicate is applied to every level of the tree, so a rejected node removes its
        // whole subtree.
        if (!args.get(INCLUDE_ELEMENT_SUBTRACTIONS)) {
            filter = Predicates.and(filter, n->!n.props.getBIMType().isDescendentOf(BIMType.FeatureElementSubtraction));
        }
        // With subtractions included, the filter stays alwaysTrue, and filter returns the same
        // collection without copying.
        ret = filter(ret, filter);

        // Split
        List<IGeomImportSession.Node> lst = new ArrayList<>();
        // One splitter is shared by every root and, through recursion, by every node below them.
        CadSplitter cs = new CadSplitter();
        for (IGeomImportSession.Node n_ : ret) {
            lst.add(split(args, cs, n_));
        }
        ret = lst;

        // Shift to Z offset
        if (args.get(Z_OFFSET) != null) {
            // The bounds cover all roots after splitting, each taken through its own transform
            // chain.
            AABox bounds = new AABox();
            for (IGeomImportSession.Node n : ret) {
                getBounds(n, bounds);
            }

            // Converted into the destination length unit so it can be compared with the geometry's
            // coordinates; for example, 3000 mm with a metre destination gives 3.0.
            double zLevel = args.get(Z_OFFSET).getValue(args.get(IGeomImportSession.DST_LENGTH_UNIT));

            Matrix4d m = new Matrix4d(GeomConstants.IDENTITY4d);

            // Example: the lowest point is at 1.2 and the level is 0, so the shift is −1.2. A
            // shift within 1e-6 of zero is skipped, which leaves m as the identity.
            double zShift = zLevel - bounds.getMinZ();
            if (!theUtil.eq0(zShift, 1e-6))
                m.mul(Util.translateMat(0,0,zShift));
            System.out.println(bounds.getMinZ());
            // Flattening is skipped when the geometry already has near-zero height.
            if (args.get(FLATTEN) && !theUtil.eq0(bounds.getHeight(), 1e-6)) {
                // This only flattens to a degree that gives the desired Z level
                Matrix4d fm = new Matrix4d(1, 0, 0, 0,
                                           0, 1, 0, 0,
                                           0, 0, 1e-9, bounds.getMinZ(),
                                           0, 0, 0, 1);
                // m.mul multiplies on the right, so fm acts first: z becomes 1e-9·z + minZ, and
                // the shift then adds zLevel − minZ, which gives zLevel + 1e-9·z. For example,
                // with minZ 1.2, a top of 4.2 and zLevel 0, z = 4.2 ends at 4.2e-9. The small
                // scale keeps the determinant nonzero.
                m.mul(fm);
            }
            // When neither a shift nor a flatten was applied, the nodes are left as they are.
            // Otherwise only the roots are rebuilt, each with the shared transform concatenated
            // onto its own.
            if (!m.equals(GeomConstants.IDENTITY4d)) {
                ITransform t = new MatrixXform(m);
                lst = new ArrayList<>(ret.size());
                for (IGeomImportSession.Node n : ret) {
                    lst.add(new IGeomImportSession.Node(n.id, n.name, t.concatenate(n.transform), n.props, n.dg, n.children));
                }
                ret = lst;
            }
        }

        // Done after the Z shift, so the bounds that are tested include that shift.
        ret = removeUnsafeGeometry(ret, args);

        return ret;

    }

    /**
     * Returns n's transform composed with those of all its ancestors; the ancestors list runs from
     * the root down to n's parent. For the path [A, B] and node C, the result is A's transform,
     * concatenated with B's, concatenated with C's. Each ancestor's combined transform is cached
     * in ctrans, so siblings reuse their parent's entry.
     */
    private static ITransform computeTransform(List<IGeomImportSession.Node> ancestors, IGeomImportSession.Node n, Map<IGeomImportSession.Node,ITransform> ctrans) {
        if (ancestors.isEmpty())
            return n.transform;
        // computeIfAbsent OK since functional
        return ctrans.computeIfAbsent(ancestors.get(ancestors.size()-1), n_ -> computeTransform(ancestors.subList(0, ancestors.size()-1), n_, ctrans))
                     .concatenate(n.transform);
    }

    /**
     * Remove geometry with unsafe bounds
     */
    private static Collection<IGeomImportSession.Node> removeUnsafeGeometry(Collection<IGeomImportSession.Node> nodes, IPropertySet args) {
        // May be null, in which case unsafe nodes are still dropped but no warning is recorded.
        WarningReport<Warning> warnings = args.get(WARNINGS);
        // Keyed by object identity, so a cached ancestor is found only as the same Node instance,
        // whatever Node's equals does.
        Map<IGeomImportSession.Node,ITransform> ctrans = new IdentityHashMap<>();

        // The ancestor list that filter passes holds the original nodes, not the filtered copies,
        // so the cache keys match the nodes seen by computeTransform.
        return filter(nodes, (ancestors,n) -> {
            ITransform t;
            // Only leaves are checked. Group nodes are kept even if all their children are later
            // dropped.
            if (!n.children.isEmpty())
                return true;

            t = computeTransform(ancestors, n, ctrans);
            AABox box = new AABox();
            AABox t_c = GeomUtil.getBoundsTransformer(t.getInfo(), box);
            n.dg.node.getBoundingBox(t_c);
            // An invalid box means no bounds were added, i.e. nothing to measure, and the node is
            // kept.
            if (!box.isValid())
                return true;

            // Drop geometry whose bounds are unsafe
            boolean bad = box.hasUnsafeBounds();
            if (bad && warnings != null) {
                warnings.addWarning(new Warning(String.format(Intl.intl("Geometry \"%s\" is unsafe - excessively large bounds."), n.name)
                        , Intl.intl("Geometry was ignored during import.")));
            }
            // Returning false drops the leaf from its parent's rebuilt child list.
            return !bad;
        });
    }

    /**
     * Returns null unless both a Z offset and a colour are set. The bounds supplier is only called
     * in that case, so callers can put off computing the bounds.
     */
    public static DisplayGeom createBackgroundQuad(IPropertySet args, Supplier<AABox> bounds) {
        if (args.get(Z_OFFSET) != null && args.get(BG_QUADS_COLOR) != null) {
            return createBackgroundQuad(bounds.get(), args.get(Z_OFFSET).getValue(args.get(IGeomImportSession.DST_LENGTH_UNIT)), args.get(BG_QUADS_COLOR));
        } else
            return null;
    }

    /**
     * The quad uses only the x/y extent of the box after scale(1.05) and is placed at zLevel; the
     * box's own Z range is ignored.
     */
    public static DisplayGeom createBackgroundQuad(AABox box, double zLevel, Color color) {
        box = box.scale(1.05);
        Quad q = new Quad(new Point3d(box.getMinX(), box.getMinY(), zLevel)
                , new Point3d(box.getMaxX(), box.getMinY(), zLevel)
                , new Point3d(box.getMaxX(), box.getMaxY(), zLevel)
                , new Point3d(box.getMinX(), box.getMaxY(), zLevel));
        IPrimProps.Face props = new IPrimProps.Face(color, null, 0);
        return new DisplayGeom(GeomNodeUtil.newNode(q), props);
    }

    /**
     * Wraps the single-node predicate into the ancestor-aware form and ignores the ancestor list.
     */
    public static Collection<IGeomImportSession.Node> filter(Collection<IGeomImportSession.Node> nodes, Predicate<IGeomImportSession.Node> filter) {
        if (Predicates.alwaysTrue(filter))
            return nodes;

        return filter(nodes, (unused,n) -> filter.test(n));
    }

    /**
     * Rebuilds the forest, keeping only roots that pass. The tmp stack is shared across the whole
     * walk, and the push/pop in the private overload leaves it empty again before each root.
     */
    public static Collection<IGeomImportSession.Node> filter(Collection<IGeomImportSession.Node> nodes, BiPredicate<List<IGeomImportSession.Node>,IGeomImportSession.Node> filter) {
        List<IGeomImportSession.Node> lst = new ArrayList<>();
        List<IGeomImportSession.Node> tmp = new ArrayList<>();
        for (IGeomImportSession.Node n : nodes) {
            n = filter(tmp, n, filter);
            if (n != null) {
                lst.add(n);
            }
        }
        return lst;
    }
    /**
     * The predicate is tested before n is pushed, so the stack it sees holds only n's strict
     * ancestors. A rejected node returns null and its children are never visited. A kept node is
     * returned as a new Node carrying only the children that survived; the input nodes are not
     * modified.
     */
    private static IGeomImportSession.Node filter(List<IGeomImportSession.Node> tmpStack, IGeomImportSession.Node n, BiPredicate<List<IGeomImportSession.Node>,IGeomImportSession.Node> filter) {
        if (!filter.test(tmpStack,n))
            return null;

        tmpStack.add(n);

        List<IGeomImportSession.Node> children = new ArrayList<>();
        for (IGeomImportSession.Node c : n.children) {
            c = filter(tmpStack, c, filter);
            if (c != null)
                children.add(c);
        }
        // Popping here keeps the stack balanced for the next sibling.
        tmpStack.remove(tmpStack.size()-1);

        return new IGeomImportSession.Node(n.id, n.name, n.transform, n.props, n.dg, children);
    }
    /**
     * Returns a copy of n with EMPTY geometry. Its geometry parts become child nodes, and its own
     * children are split recursively after those parts. Example: a leaf named Wall with both parts
     * kept becomes a group holding "Wall [Faces]" and "Wall [Lines]". If only one part is kept,
     * the result is a single node still named Wall.
     */
    private static IGeomImportSession.Node split(IPropertySet args, CadSplitter cs, IGeomImportSession.Node n) {
        List<IGeomImportSession.Node> children = new ArrayList<>();

        if (n.dg != DisplayGeom.EMPTY) {

            // Split into 2 display geoms (lines and faces)
            Pair<DisplayGeom,DisplayGeom> p = cs.splitDisplay(n.dg);
            // A part is used only when that geometry type was requested and the split actually
            // produced it.
            boolean faces = args.get(IMPORT_FACES) && p.v1 != null;
            boolean lines = args.get(IMPORT_LINES) && p.v2 != null;

            if (faces) {
                // The suffix is added only when the other part exists, to tell the two children
                // apart.
                String name = p.v2 != null ? String.format(Intl.intl("%s [Faces]"), n.name) : n.name;
                // The child gets the identity transform because it sits under n, whose transform
                // it inherits.
                children.add(new IGeomImportSession.Node(n.id, name, TransformUtil.IDENTITY, n.props, p.v1, Collections.emptyList()));
            }
            if (lines) {
                String name = p.v1 != null ? String.format(Intl.intl("%s [Lines]"), n.name) : n.name;
                children.add(new IGeomImportSession.Node(n.id, name, TransformUtil.IDENTITY, n.props, p.v2, Collections.emptyList()));
            }

            // Collapse into a single node when only one type of geom was kept
            if (n.children.isEmpty() && children.size() == 1) {
                IGeomImportSession.Node n_ = children.get(0);
                return new IGeomImportSession.Node(n_.id, n_.name, n.transform.concatenate(n_.transform), n_.props, n_.dg, n_.children);
            }
        }
        // Children are split whether or not n itself had geometry.
        for (IGeomImportSession.Node n_ : n.children)
            children.add(split(args, cs, n_));

        return new IGeomImportSession.Node(n.id, n.name, n.transform, n.props, DisplayGeom.EMPTY, children);
    }
    /**
     * Polls tp every 16 ms on the Swing event thread. Once tp stops running, the timer stops
     * itself and runs onFinish, which callers use to call their initFrom again. A null progress
     * array switches the bar to indeterminate; otherwise index 0 is the current value and index 1
     * the maximum.
     */
    private static Timer startProgressTimer(TaskProgress tp, ProgressPnl p, Runnable onFinish) {
        Timer timer = new Timer(16, e -> {
            if (!tp.isRunning()) {
                ((Timer)e.getSource()).stop();
                onFinish.run();
            } else {
                int[] progress = tp.getProgress();
                boolean indeterminate = progress == null;
                // The indeterminate state is only changed when it differs, so the bar's animation
                // is not restarted on every tick.
                if (indeterminate != p.d_progBar.isIndeterminate())
                    p.d_progBar.setIndeterminate(indeterminate);
                if (!indeterminate) {
                    p.d_progBar.setMaximum(progress[1]);
                    p.d_progBar.setValue(progress[0]);
                }
                p.d_msg.setText(tp.getMessage());
            }
        });
        timer.start();
        return timer;
    }
    /**
     * Shows the task message above a horizontally filled progress bar.
     */
    private static class ProgressPnl extends guiPanel {
        private final JProgressBar d_progBar = new JProgressBar(0, 100);
        private final guiLabel d_msg = new guiLabel("");

        public ProgressPnl() {
            GridBagHelper h = new GridBagHelper(this, true);
            h.addRow(d_msg, 0);
            h.addFilledRow(d_progBar);
        }
    }
    /**
     * Looks up files that the CAD file refers to. Search goes through the superclass's
     * directories, and the user is asked what to do when a file is not found there. Skipped paths
     * and the skip-all choice are kept for the life of this callback, so the user is asked at most
     * once per path.
     */
    private static class Callback<T> extends GeomImportSession.ACallback {
        private final WizardDlg<T> d_parent;
        private final IPropertySet d_options;
        private boolean d_cancelled = false, d_skipAllMissing = false;
        private File d_lastAddedDir = null;
        private Set<String> d_skippedPaths = new HashSet<>();
        public Callback(WizardDlg<T> parent, IPropertySet options) {
            // The two directories handed to the superclass are the folder holding FILE and a
            // folder inside it named by the first element of FilenameManager.splitFilename for
            // FILE's name.
            super(options.get(FILE).getParentFile(), new File(options.get(FILE).getParentFile(), FilenameManager.splitFilename(options.get(FILE).getName())[0]));
            d_parent = parent;
            d_options = options;
            d_lastAddedDir = options.get(FILE).getParentFile();
        }
        @Override
        public File resolvePath(String path) {
            // The option strings are compared by reference below; showInputDialog returns the
            // chosen element of the options array, so == matches the chosen option.
            String SKIP = Intl.intl("Skip this file.");
            String SKIP_ALL = Intl.intl("Skip all missing files.");
            String FIND = Intl.intl("Choose another search location.");
            // Each pass retries resolution. A directory picked by the user is added to the search
            // path before the next attempt.
            while (!d_cancelled) {
                File f = super.resolvePath(path);
                if (f != null)
                    return f;
                else if (d_skipAllMissing || d_skippedPaths.contains(path))
                    return null;


                // FIND is preselected. Closing the dialog returns null, which falls through to the
                // cancel branch.
                Object ans = JOptionPane.showInputDialog(d_parent, "<html>" + String.format(Intl.intl("The following file was referenced in the import but could not be found:<br>%s<br>What would you like to do?"), path), Intl.intl("Missing File"), JOptionPane.WARNING_MESSAGE,null, new Object[]{FIND, SKIP, SKIP_ALL}, FIND);
                // If the directory chooser is dismissed, nothing is added and the loop asks the
                // same question again.
                if (ans == FIND) {
                    guiFileChooser fc = new guiFileChooser();
                    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    fc.setAcceptAllFileFilterUsed(false);
                    fc.setCurrentDirectory(d_lastAddedDir);
                    if (fc.showOpenDialog(d_parent) == JFileChooser.APPROVE_OPTION) {
                        f = fc.getSelectedFile();
                        addLibDir(f);
                        // The next chooser opens at the parent of the directory just added.
                        d_lastAddedDir = f.getParentFile();
                    }
                } else if (ans == SKIP) {
                    // Remembered so that later references to the same path return null without
                    // prompting.
                    d_skippedPaths.add(path);
                    return null;
                } else if (ans == SKIP_ALL) {
                    d_skipAllMissing = true;
                    return null;
                } else {
                    // Asks the wizard to cancel. If it refuses, the loop prompts again; if it
                    // agrees, every later call also returns null at once.
                    if (d_parent.cancel()) {
                        d_cancelled = true;
                        return null;
                    }
                }
            }
            // Reached only once the import has been cancelled.
            return null;
        }
        @Override
        public IMaterial createMaterial(GeomImportSession.Material mat, IMatAttrs attrs) {
            // The material's name and attributes go to the MAT_FACTORY function stored in the
            // options, whose default returns null.
            return d_options.get(MAT_FACTORY).apply(mat.name, attrs);
        }
    }

    /**
     * Switches between a progress pane, shown while the analysis runs, and an options pane, shown
     * once the analysis result has been checked.
     */
    private static class AnalyzeCard extends AWizardCard<IPropertySet> {
        private static final String PROGRESS_CARD = "Progress";
        private static final String OPTIONS_CARD = "Options";

        private final CardLayout d_layout;

        private final ProgressPnl d_progPnl = new ProgressPnl();
        private final OptionsPnl d_optsPnl;

        private Timer d_progTimer;

        /**
         * The options panel is built here, in the constructor, so a card built just to be
         * measured, as OpenCard and ImporterPropCard do, has its full preferred size.
         */
        public AnalyzeCard(IPropertySet opts) {
            super("");

            d_optsPnl = new OptionsPnl(opts);

            d_layout = new CardLayout();
            setLayout(d_layout);
            add(d_progPnl, PROGRESS_CARD);
            add(d_optsPnl, OPTIONS_CARD);
        }
        @Override
        public boolean isActionEnabled(IPropertySet args, int actn) {
            CADImportMgr mgr = args.get(MGR);
            switch (actn) {
                case WizardDlg.BACK: return true;
                case WizardDlg.NEXT: return false;
                // Finish is enabled only after the analysis task has stopped and produced non-null
                // data.
                case WizardDlg.FINISH: return mgr.analyze != null && mgr.analyze.isFinished();
                default: return false;
            }
        }
        @Override
        public void initFrom(IPropertySet args) {
            final CADImportMgr mgr = args.get(MGR);

            // Read CAD
            mgr.analyze(args, opts -> new Callback<>(getWizard(), opts));

            // While the task runs, this shows progress and returns; the timer calls initFrom again
            // when the task stops.
            if (mgr.analyze.isRunning()) {
                setSubTitle(Intl.intl("Analyzing File"));
                d_layout.show(AnalyzeCard.this, PROGRESS_CARD);
                d_progTimer = startProgressTimer(mgr.analyze.progress, d_progPnl, () -> initFrom(args));
                return;
            }

            // A cancelled analysis returns quietly and leaves the progress pane on show. Any other
            // error is reported, and Finish stays disabled.
            d_progTimer = null;
            try {
                mgr.analyze.validate();
            } catch (CancellationException ex) {
                return;
            } catch (Throwable ex) {
                String msg = String.format(Intl.intl("Error reading %s."), args.get(FILE).getAbsolutePath());
                guiUtil.showError(AnalyzeCard.this, Intl.intl("Import Error"), msg, ex);
                return;
            }

            // Get data returned from analysis
            setSubTitle(Intl.intl("Import Options"));

            // getConvertOptions then overwrites the conversion props every time this point is
            // reached, so the panel starts from the detected type's defaults. For floor plans,
            // BG_QUADS_COLOR is only set when it was null.
            Analysis analysis = mgr.analyze.get();
            Collection<IGeomImportSession.Node> importedNodes = analysis.importedNodes;
            assert(importedNodes != null);

            // Set default options
            analysis.getConvertOptions(args);

            // Edit options
            d_optsPnl.initFrom(analysis, args);

            d_layout.show(AnalyzeCard.this, OPTIONS_CARD);
            // Marks the card as changed so that saveTo is expected to write the panel back into
            // the options.
            setModified(true);
        }

        @Override
        public void saveTo(IPropertySet opts) {
            d_optsPnl.saveTo(opts);
        }
        @Override
        public AWizardCard getNext() {
            // Last card; there is nothing after the analysis.
            return null;
        }
        @Override
        public void cancel() {
            // Only the polling timer is stopped here. The analysis task itself is cancelled by
            // CADImportMgr.cleanup or when analyze restarts it.
            if (d_progTimer != null) {
                d_progTimer.stop();
                d_progTimer = null;
            }
        }

        /**
         * Shows and edits the conversion options. saveTo writes them back to the same props that
         * Analysis.getConvertOptions fills.
         */
        private static class OptionsPnl extends guiPanel {
            private final guiLabel d_typeLbl;
            private final guiCheckBox d_linesCB, d_facesCB;
            private final ComponentGroup d_geomTypeGroup;
            private final guiCheckBox d_offsetToZCB;
            private final ValueField<UnitDouble> d_offsetZ;
            private final guiCheckBox d_flattenCB, d_makeBoxesCB;
            private final ColorButton d_makeBoxesColor;
            public OptionsPnl(final IPropertySet opts) {
                // Placeholder text; initFrom replaces it with the detected type's name.
                d_typeLbl = new guiLabel(Analysis.Type.FLOORPLAN.name);
                d_typeLbl.setFont(d_typeLbl.getFont().deriveFont(Font.BOLD));

                guiLabel geomTypesLbl = new guiLabel(Intl.intl("Geometry types to import:"));
                d_linesCB = new guiCheckBox(Intl.intl("Lines"));
                d_facesCB = new guiCheckBox(Intl.intl("Faces"));
                d_geomTypeGroup = new ComponentGroup(geomTypesLbl, d_linesCB, d_facesCB);

                d_offsetToZCB = new guiCheckBox(Intl.intl("Move geometry to Z = "));
                d_offsetZ = ValueFields.udFld((opts.get(LENGTH_UNIT_SRC) != null ? opts.get(LENGTH_UNIT_SRC) : new ConstantUnitSrc(SI.MILLI(SI.METER))));
                d_flattenCB = new guiCheckBox(Intl.intl("Flatten so geometry lies in one plane"));
                d_makeBoxesCB = new guiCheckBox(Intl.intl("Add a blank rectangle to obscure lower floors"));
                d_makeBoxesColor = new ColorButton();
                guiLabel backColorLbl = new guiLabel(Intl.intl("Color:"));

                // The Z field, flatten, background-box and colour controls are tied to
                // d_offsetToZCB. The colour controls are also tied to d_makeBoxesCB.
                LinkStatus.link2(d_offsetToZCB, new Component[]{d_offsetZ, d_flattenCB, d_makeBoxesCB, d_makeBoxesColor, backColorLbl});
                LinkStatus.link2(d_makeBoxesCB, new Component[]{d_makeBoxesColor, backColorLbl});

                GridBagHelper h = new GridBagHelper(this, true);

                h.addRow(Intl.intl("Detected Geometry Type:"), d_typeLbl);
                h.addRow(geomTypesLbl, 0);
                h.addIdentRow(d_linesCB, 0);
                h.addIdentRow(d_facesCB, 0);
                h.addRow(d_offsetToZCB, d_offsetZ, 0);
                h.indent();
                h.addRow(d_flattenCB, 0);
                h.addRow(d_makeBoxesCB, 0);
                h.indent();
                {
                    guiPanel backColorPnl = new guiPanel(new FlowLayout(FlowLayout.LEFT, h.d_colSpace, 0));
                    backColorPnl.add(backColorLbl);
                    backColorPnl.add(d_makeBoxesColor);
                    h.addRow(backColorPnl, 0);
                }
                h.unindent();
                h.unindent();

                h.finalizeRows();

            }
            /**
             * DEF_Z_LOC is set first, so the Z field has a value even when Z_OFFSET is null. A
             * non-null Z_OFFSET then replaces it.
             */
            public void initFrom(Analysis analysis, IPropertySet opts ) {
                d_offsetZ.setValue(opts.get(DEF_Z_LOC));

                d_linesCB.setSelected(opts.get(IMPORT_LINES));
                d_facesCB.setSelected(opts.get(IMPORT_FACES));

                boolean backQuads = opts.get(Z_OFFSET) != null;
                d_offsetToZCB.setSelected(backQuads);
                if (opts.get(Z_OFFSET) != null)
                    d_offsetZ.setValue(opts.get(Z_OFFSET));
                // Flatten and background boxes are only shown as selected when the Z offset is on,
                // matching how finalizeResult reads them.
                d_flattenCB.setSelected(backQuads && opts.get(FLATTEN));
                d_makeBoxesCB.setSelected(backQuads && opts.get(BG_QUADS_COLOR) != null);

                // Black is the colour shown when no background colour is set.
                Color color = opts.get(BG_QUADS_COLOR) != null ? opts.get(BG_QUADS_COLOR) : Color.BLACK;
                d_makeBoxesColor.setColor(color);

                // Count face and line primitives
                int counts[] = {0,0};
                for (IGeomImportSession.Node n : analysis.importedNodes) {
                    countPrims(n, counts);
                }
                int f = counts[0], l = counts[1];

                // The geometry-type checkboxes are shown only when some geometry was found that
                // the defaults do not import. Example: a floor plan defaults to lines only, so 12
                // detected faces show the group, while 0 faces leave it hidden.
                boolean hidden = false;
                hidden |= !opts.get(IMPORT_LINES) && l != 0;
                hidden |= !opts.get(IMPORT_FACES) && f != 0;

                d_geomTypeGroup.setVisible(hidden);
                d_linesCB.setText(String.format(Intl.intl("Lines (%d detected)"), l));
                d_facesCB.setText(String.format(Intl.intl("Faces (%d detected)"), f));

                d_typeLbl.setText(analysis.detectedType.name);
            }
            /**
             * counts[0] accumulates face primitives; counts[1] accumulates the count that
             * getNumPrims returns for -2. The walk recurses through the import node tree.
             */
            private void countPrims(IGeomImportSession.Node n, int []counts) {
                // faces
                counts[0] += n.dg.node.getNumPrims(IPrimitive.FACE);
                // lines
                counts[1] += n.dg.node.getNumPrims(-2);
                for (IGeomImportSession.Node c : n.children)
                    countPrims(c, counts);
            }
            /**
             * With the Z offset off, FLATTEN and BG_QUADS_COLOR keep their earlier values.
             * finalizeResult and createBackgroundQuad ignore them while Z_OFFSET is null.
             */
            public void saveTo(IPropertySet opts) {
                boolean enable = d_offsetToZCB.isSelected();
                opts.set(Z_OFFSET, enable ? d_offsetZ.getValue() : null);
                if (enable) {
                    opts.set(FLATTEN, d_flattenCB.isSelected());
                    opts.set(BG_QUADS_COLOR, d_makeBoxesCB.isSelected() ? d_makeBoxesColor.getColor() : null);
                }

                opts.set(IMPORT_FACES, d_facesCB.isSelected());
                opts.set(IMPORT_LINES, d_linesCB.isSelected());
            }
            @Override
            public boolean validateData(boolean show, boolean internal) {
                if (!super.validateData(show, internal))
                    return false;
                if (!d_linesCB.isSelected() && !d_facesCB.isSelected()) {
                    if (show)
                        guiDialog.showInvalidEntryMessage(this, Intl.intl("At least lines or faces must be imported."));
                    return false;
                }
                return true;
            }
        }
    }
    /**
     * First card: it starts the open task, shows its progress, and moves forward by itself once
     * the file has been opened.
     */
    private static class OpenCard extends AWizardCard<IPropertySet> {
        private final CadImporter d_importer;
        private final ProgressPnl d_progPnl;
        private final IPropertySet d_options;
        private Timer d_progTimer;
        public OpenCard(IPropertySet options) {
            super(Intl.intl("Import Settings"));
            setSubTitle(Intl.intl("Opening File"));

            d_options = options;
            // The importer is taken from MGR when the card is built, so getFirstWizardCard must
            // have stored the manager before this.
            d_importer = options.get(MGR).importer;


            d_progPnl = new ProgressPnl();
            add(d_progPnl);
        }
        @Override
        public boolean isActionEnabled(IPropertySet opts, int actn) {
            CADImportMgr mgr = opts.get(MGR);
            switch (actn) {
                case WizardDlg.BACK: return true;
                // Next is enabled whenever the open task has stopped, whatever its outcome.
                case WizardDlg.NEXT: return mgr.open != null && !mgr.open.progress.isRunning();
                case WizardDlg.FINISH: return false;
                default: return false;
            }
        }
        @Override
        public void initFrom(IPropertySet args) {
            CADImportMgr mgr = args.get(MGR);
            // When the same file path, compared ignoring case, is already open, the existing task
            // is reused.
            mgr.open(args);

            if (mgr.open.progress.isRunning()) {
                d_progTimer = startProgressTimer(mgr.open.progress, d_progPnl, () -> initFrom(args));
                return;
            }

            d_progTimer = null;
            try {
                mgr.open.validate();
            } catch (CancellationException ex) {
                return;
            } catch (Throwable ex) {
                String prompt = String.format(Intl.intl("Error opening file: %s"), args.get(CadImportUI.FILE).getAbsolutePath());
                guiUtil.showError(SwingUtilities.getWindowAncestor(OpenCard.this), Intl.intl("File Error"), prompt, ex);
                return;
            }

            // After a successful open, the wizard is asked to skip past this card, if the card is
            // attached to one.
            setModified(true);
            WizardDlg<?> wizard = getWizard();
            if (wizard != null)
                wizard.skip();
        }

        @Override
        public Dimension getPreferredSize() {
            // Builds a throwaway AnalyzeCard so this card asks for at least the analysis card's
            // size.
            return getMaxDimension(super.getPreferredSize(), new AnalyzeCard(d_options).getPreferredSize());
        }

        @Override
        public void cancel() {
            if (d_progTimer != null) {
                d_progTimer.stop();
                d_progTimer = null;
            }
        }

        /**
         * Returns a new list on each call. getNext and saveTo both ask the importer for its
         * editors.
         */
        private List<CadImporter.Editor> createEditors(IPropertySet opts) {
            return d_importer.createPropertyEditors(true, true, opts, opts.get(LENGTH_UNIT_SRC));
        }
        @Override
        public void saveTo(IPropertySet opts) {
            // The editors' props are collected into a list, and the supplier streams that list, so
            // the same props can be streamed many times; a single Stream could be read only once.
            Supplier<Stream<? extends IPropertySet.Prop<?>>> editorProps = createEditors(opts).stream().flatMap(e -> e.props.stream()).collect(Collectors.toList())::stream;

            opts.set(IMPORTER_PROPS, editorProps);
            // Copies the properties read by the open task into opts, only for the props that the
            // importer's editors expose.
            opts.merge(opts.get(MGR).open.get(), editorProps.get());
        }
        @Override
        public AWizardCard getNext() {
            // With no editors, the wizard goes straight to analysis; otherwise each editor gets
            // its own card in turn.
            List<CadImporter.Editor> editors = createEditors(d_options);
            return editors.isEmpty()
                    ? new AnalyzeCard(d_options)
                    : new ImporterPropCard(d_options, editors, 0);
        }

    }
    /**
     * Shows one importer editor, chosen by d_ix. The cards form a chain over the editor list that
     * ends at AnalyzeCard.
     */
    private static class ImporterPropCard extends AWizardCard<IPropertySet> {
        private final List<CadImporter.Editor> d_editors;
        private final int d_ix;
        private final IPropertySet d_options;
        public ImporterPropCard(IPropertySet options, List<CadImporter.Editor> editors, int ix) {
            super(editors.get(ix).desc);

            d_options = options;
            d_editors = editors;
            d_ix = ix;

            GridBagHelper h = new GridBagHelper(this, true);
            h.addFilledRow(editors.get(ix).editor.getEditorPanel());
            h.finalizeRows();
        }
        @Override
        public boolean isActionEnabled(IPropertySet opts, int actn) {
            switch (actn) {
                case WizardDlg.FINISH: return false;
                // Every action except Finish is enabled; finishing is only possible from
                // AnalyzeCard.
                default: return true;
            }
        }

        @Override
        public void initFrom(IPropertySet opts) {
            // The editor loads its values from the shared options each time the card is entered.
            d_editors.get(d_ix).editor.init(opts);
        }

        @Override
        public void saveTo(IPropertySet opts) {
            // Writes the edited values back into the options. Those values are part of
            // AnalyzeTask's input props, so any change makes the next analyze run again.
            d_editors.get(d_ix).editor.commit(opts);
        }

        @Override
        public Dimension getPreferredSize() {
            return getMaxDimension(super.getPreferredSize(), new AnalyzeCard(d_options).getPreferredSize());
        }

        @Override
        public AWizardCard getNext() {
            // Example with 3 editors: index 0 leads to 1, then 2, then AnalyzeCard.
            return d_ix < d_editors.size()-1 ? new ImporterPropCard(d_options, d_editors, d_ix+1) : new AnalyzeCard(d_options);
        }

        @Override
        public void cancel() {

        }
    }
    /**
     * Owns one importer and at most one open task and one analyze task. It lives in the property
     * set under MGR for the whole wizard.
     */
    public static class CADImportMgr {
        public static final List<? extends IPropertySet.Prop<?>> ANALYZE_PROPS = Arrays.asList(IMPORT_LINES, IMPORT_FACES, FLATTEN, Z_OFFSET, BG_QUADS_COLOR);
        public CadImporter importer;
        public OpenTask open = null;
        public AnalyzeTask analyze = null;
        public CADImportMgr() {
            importer = new CadImporter();
        }
        /**
         * The tasks are cancelled before freeData, and each cancel waits for its worker thread to
         * end, so no task is still inside the importer when its data is freed.
         */
        public void cleanup() {
            if (open != null) {
                open.cancel();
                open = null;
            }
            if (analyze != null) {
                analyze.cancel();
                analyze = null;
            }
            if (importer != null) {
                importer.freeData();
                importer = null;
            }
        }
        /**
         * Reuses the current task for the same file, whether it is running or done. For a
         * different file, it waits for the old task to stop and then starts a new one.
         */
        public void open(IPropertySet args) {
            if (open != null) {
                File f = args.get(FILE);
                assert(f != null);
                if (open.filename.equalsIgnoreCase(f.getAbsolutePath())) {
                    return;
                }
                open.cancel(); open = null;
            }

            assert(importer != null);
            open = new OpenTask(args);
        }
        /**
         * Keeps the current analysis while its recorded input props match args. Example: going
         * back to change an importer property and coming forward again gives a mismatch, so the
         * old task is cancelled, waited for, and replaced.
         */
        public void analyze(IPropertySet args, Function<IPropertySet, GeomImportSession.ICallback> cbFactory) {
            if (analyze != null) {
                if (analyze.props.compare(args, AnalyzeTask.getInputProps(args))) {
                    return;
                }
                analyze.cancel(); analyze = null;
            }
            assert(importer != null);
            analyze = new AnalyzeTask(args, cbFactory);
        }
    }
    private static class ConvertOptions implements Cloneable {
        public boolean importLines, importFaces;
        public UnitDouble zOffset;
        public boolean flatten;
        public Color backgroundQuadsColor;

        /**
         * A shallow copy: the UnitDouble and Color fields are shared with the original. Because
         * the class implements Cloneable, super.clone does not throw, and the null branch is not
         * reached.
         */
        @Override
        public ConvertOptions clone() {
            try {
                return (ConvertOptions) super.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }
    }
    /**
     * Runs the geometry import on a worker thread and produces an Analysis. It also records its
     * input props so CADImportMgr.analyze can tell whether a rerun is needed.
     */
    private static class AnalyzeTask extends Task<Analysis> {
        private static final List<? extends IPropertySet.Prop<?>> INPUT_PROPS = IGeomImportSession.PROPS;

        public final PropertySet props = new PropertySet();
        public AnalyzeTask(IPropertySet opts, Function<IPropertySet, GeomImportSession.ICallback> cbFactory) {
            // Runs on the worker thread. Every throwable is wrapped in a RuntimeException, so Task
            // stores the original as the caught error.
            super(progress -> {
                try {
                    CADImportMgr mgr = opts.get(MGR);

                    IGeomImportSession igs = mgr.importer.createCompatibleGeomTarget(cbFactory.apply(opts), opts);
                    // No compatible target is reported as an IOException, which validate later
                    // rethrows inside an ExecutionException.
                    if (igs == null)
                        throw new IOException(String.format(Intl.intl("Could not create importer for %s"), opts.get(CadImportUI.FILE).getName()));
                    // The importer's properties are applied before importCad so the import uses
                    // the wizard's current settings.
                    mgr.importer.setProperties(opts);

                    mgr.importer.importCad(progress, igs);

                    return new Analysis(igs.finalizeGeom());
                } catch (Throwable t) {
                    throw new RuntimeException(t);
                }
            });
            // The input values are copied from opts on the calling thread, when the task is
            // created.
            props.merge(opts, getInputProps(opts));
        }
        /**
         * Builds a new stream on each call: the importer editor props first, then the session
         * props.
         */
        public static Stream<? extends IPropertySet.Prop<?>> getInputProps(IPropertySet opts) {
            return Stream.concat(opts.get(IMPORTER_PROPS).get(), INPUT_PROPS.stream());
        }
    }
    /**
     * Holds the analysed nodes and the geometry type detected from them.
     */
    private static class Analysis {
        public enum Type {
            FLOORPLAN(Intl.intl("2D Floorplan")),
            MODEL(Intl.intl("3D Model"));

            public final String name;
            Type(String name) {
                this.name = name;
            }
        }

        public final Collection<IGeomImportSession.Node> importedNodes;
        public final Type detectedType;
        public Analysis(Collection<IGeomImportSession.Node> importedNodes) {
            this.importedNodes = importedNodes;
            this.detectedType = detectType(this.importedNodes);
        }

        /**
         * Returns MODEL at the first node subtree holding a primitive with height; otherwise
         * FLOORPLAN.
         */
        private static Type detectType(Collection<IGeomImportSession.Node> importedNodes) {
            // The import counts as 3D if ANY primitive has height.
            for (IGeomImportSession.Node n : importedNodes) {
                if (isModel(n))
                    return Type.MODEL;
            }
            return Type.FLOORPLAN;
        }
        private static boolean isModel(IGeomImportSession.Node n) {
            if (isModel(n.dg.node))
                return true;
            for (IGeomImportSession.Node c : n.children) {
                if (isModel(c))
                    return true;
            }
            return false;
        }
        /**
         * The box is reset for each primitive, so height is measured per primitive and not across
         * the node. Two flat lines at z 0 and z 3 therefore still count as flat. Local geometry is
         * measured without transforms, and a height is counted only when it passes theUtil.gt0
         * with 0.01.
         */
        private static boolean isModel(IGeomNode n) {
            AABox b = new AABox();
            for (IPrimitive p : GeomUtil.explode(n.getLocalGeom(), IPrimitive.class)) {
                b.reset();
                p.getBoundingBox(b);
                if (theUtil.gt0(b.getHeight(), 0.01)) {
                    return true;
                }
            }
            for (IGeomNode c : n.getChildren()) {
                if (isModel(c))
                    return true;
            }
            return false;
        }
        /**
         * Writes the default conversion options for the detected type into args, overwriting
         * earlier values.
         */
        public void getConvertOptions(IPropertySet args) {
            switch (detectedType) {
                case FLOORPLAN:
                    args.set(IMPORT_FACES, false);
                    args.set(IMPORT_LINES, true);
                    args.set(Z_OFFSET, args.get(DEF_Z_LOC));
                    args.set(FLATTEN, true);
                    // A colour already set by the caller is kept; black is used otherwise.
                    if (args.get(BG_QUADS_COLOR) == null)
                        args.set(BG_QUADS_COLOR, Color.BLACK);
                    break;
                case MODEL:
                    args.set(IMPORT_LINES, false);
                    args.set(IMPORT_FACES, true);
                    args.set(Z_OFFSET, null);
                    args.set(FLATTEN, false);
                    args.set(BG_QUADS_COLOR, null);
                    break;
            }
        }
    }
    /**
     * Opens the file on a worker thread and returns the importer's initial properties. The
     * absolute path is kept so CADImportMgr.open can detect a change of file.
     */
    private static class OpenTask extends Task<PropertySet> {
        public final String filename;
        public OpenTask(IPropertySet opts) {
            super(progress -> {
                CADImportMgr mgr = opts.get(MGR);
                try {
                    // Errors are wrapped so Task records the original throwable as the caught
                    // error.
                    mgr.importer.openCad(progress, opts.get(FILE).getAbsolutePath());
                } catch (Throwable th) {
                    throw new RuntimeException(th);
                }

                PropertySet props = new PropertySet();
                // The importer fills a new property set, which the task returns as its result.
                mgr.importer.initProperties(props, true);
                return props;
            });
            this.filename = opts.get(FILE).getAbsolutePath();
        }
    }
    /**
     * Starts its function on a new thread as soon as it is constructed. The result, the caught
     * error and the running flag are guarded by this Task's monitor.
     */
    private static class Task<T> {
        private T d_data;
        private Throwable d_caughtError;
        private boolean d_running = true;

        final public TaskProgress progress;

        public Task(Function<TaskProgress,T> task) {
            progress = new TaskProgress();
            // Inside this lambda, this refers to the Task, so these blocks share the monitor used
            // by get, cancel and validate.
            Runnable r = () -> {
                try {
                    T d;
                    try {
                        d = task.apply(progress);
                        synchronized (this) {
                            d_data = d;
                        }
                    } catch (RuntimeException ex) {
                        synchronized (this) {
                            // Only the cause is kept, so an IOException thrown inside a task body
                            // is what validate later rethrows in an ExecutionException.
                            d_caughtError = ex.getCause();
                        }
                    }
                } finally {
                    synchronized (this) {
                        // Runs on success, failure and cancellation alike, clearing d_running and
                        // waking any thread blocked in cancel.
                        progress.cancel();
                        d_running = false;
                        notifyAll();
                    }
                }
            };
            new Thread(r).start();
        }
        synchronized public T get() { return d_data; }
        /**
         * Blocks until the worker has finished. The loop guards against spurious wakeups, and a
         * task that has already finished returns at once. When called on the event thread, the UI
         * waits until the task body reacts to the cancelled progress.
         */
        synchronized public void cancel() {
            while (d_running) {
                progress.cancel();
                try {
                    wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
        /**
         * Finished requires both a stopped progress and non-null data, so a failed or cancelled
         * task never counts as finished.
         */
        public boolean isFinished() { return !progress.isRunning() && get() != null; }
        public boolean isRunning() { return progress.isRunning(); }
        /**
         * While the task is still running, no error has been recorded, so nothing is thrown. A
         * cancellation is rethrown as a new CancellationException, and any other recorded error is
         * wrapped in an ExecutionException.
         */
        synchronized public void validate() throws ExecutionException, CancellationException {
            if (d_caughtError instanceof CancellationException)
                throw new CancellationException();
            if (d_caughtError != null)
                throw new ExecutionException(d_caughtError);
        }
    }
}

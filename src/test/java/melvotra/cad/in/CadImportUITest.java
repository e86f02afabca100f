/*
 * Drives the CAD import wizard through its real Swing dialogs and checks the nodes that
 * CadImportUI.finalizeResult builds. Each scenario fills a PropertySet with opts, opens the wizard
 * with show or start, reaches the options card with toOptions, and finish presses Finish and
 * collects the result; cleanup ends every scenario. The helpers search all showing windows, answer
 * modal option panes from the test thread after a pause, and poll with waitFor because analysis
 * and prompts happen while the test thread waits. The inline IFC texts PLAN and BODIES are written
 * to a temporary folder to exercise floor plans and body geometry.
 */
package melvotra.cad.in;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import melvotra.cad.in.IGeomImportSession.Node;
import melvotra.cad.in.ifc.IfcPropEditor;
import melvotra.geometry.AABox;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IPrimitive;
import melvotra.gui.HTMLLabel;
import melvotra.gui.wizard.WizardDlg;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.units.UnitDouble;
import melvotra.util.IPropertySet;
import melvotra.util.PropertySet;
import melvotra.util.Warning;
import melvotra.util.WarningReport;

/**
 * Each test runs on its own thread, so a test held up by a stuck modal dialog fails after 120
 * seconds instead of hanging the run.
 */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class CadImportUITest {
    /**
     * The test expects this model to hold a project, site, building and one storey with Wall 1,
     * Wall 2 and Floor Slab.
     */
    private static final File HOUSE = new File("examples/house.ifc").getAbsoluteFile();
    /**
     * Indexes into the "Missing File" prompt's selection values, passed to answer; -1 closes the
     * prompt with no selection.
     */
    private static final int FIND = 0, SKIP_ALL = 2;
    /**
     * A millimetre file: "Plan" holds a 4000 line at height 0 and a 3000 line at height 1000, and
     * "Far" reaches 1e14, which the test expects to be reported rather than imported.
     */
    private static final String PLAN = "ISO-10303-21;HEADER;FILE_SCHEMA(('IFC4'));ENDSEC;DATA;\n"
            + "#1=IFCSIUNIT(*,.LENGTHUNIT.,.MILLI.,.METRE.);#2=IFCLOCALPLACEMENT($,#3);\n"
            + "#3=IFCAXIS2PLACEMENT3D(#4,$,$);#4=IFCCARTESIANPOINT((0.,0.,500.));#5=IFCCARTESIANPOINT((0.,0.));\n"
            + "#10=IFCANNOTATION('a',$,'Plan',$,$,#2,#11);#11=IFCPRODUCTDEFINITIONSHAPE($,$,(#12));\n"
            + "#12=IFCSHAPEREPRESENTATION($,$,$,(#13,#14));#13=IFCPOLYLINE((#5,#15));#14=IFCPOLYLINE((#16,#17));\n"
            + "#15=IFCCARTESIANPOINT((4000.,0.));#16=IFCCARTESIANPOINT((0.,0.,1000.));#17=IFCCARTESIANPOINT((0.,3000.,1000.));\n"
            + "#20=IFCANNOTATION('b',$,'Far',$,$,#2,#21);#21=IFCPRODUCTDEFINITIONSHAPE($,$,(#22));\n"
            + "#22=IFCSHAPEREPRESENTATION($,$,$,(#23));#23=IFCPOLYLINE((#5,#24));#24=IFCCARTESIANPOINT((1.E14,0.));\n"
            + "ENDSEC;END-ISO-10303-21;\n";
    /**
     * Lengths are in metres and each product sits at its own x offset, so assertBody can tell
     * their bounds apart.
     */
    private static final String BODIES = "ISO-10303-21;HEADER;FILE_SCHEMA(('IFC4'));ENDSEC;DATA;\n"
            + "#1=IFCSIUNIT(*,.LENGTHUNIT.,$,.METRE.);#2=IFCLOCALPLACEMENT($,#3);#3=IFCAXIS2PLACEMENT3D(#4,$,$);\n"
            + "#4=IFCCARTESIANPOINT((0.,0.,0.));#5=IFCCARTESIANPOINT((0.,0.));#6=IFCDIRECTION((1.,0.,0.));\n"
            + "#7=IFCDIRECTION((0.,1.,0.));#8=IFCDIRECTION((0.,0.,1.));#9=IFCAXIS2PLACEMENT2D(#5,$);\n"
            // a 4 x 2 rectangle centred at (1, 0), extruded by 3 along a frame whose z is x, moved to x = 10
            + "#10=IFCWALL('a',$,'Rect',$,$,#2,#11,$);#11=IFCPRODUCTDEFINITIONSHAPE($,$,(#12));\n"
            + "#12=IFCSHAPEREPRESENTATION($,$,$,(#13));#13=IFCEXTRUDEDAREASOLID(#14,#16,#8,3.);\n"
            + "#14=IFCRECTANGLEPROFILEDEF(.AREA.,$,#15,4.,2.);#15=IFCAXIS2PLACEMENT2D(#17,$);#17=IFCCARTESIANPOINT((1.,0.));\n"
            + "#16=IFCAXIS2PLACEMENT3D(#18,#6,#7);#18=IFCCARTESIANPOINT((10.,0.,0.));\n"
            // a closed 4 x 4 square with a 2 x 2 hole, both polylines turning the same way
            + "#20=IFCSLAB('b',$,'Void',$,$,#2,#21,$,$);#21=IFCPRODUCTDEFINITIONSHAPE($,$,(#22));\n"
            + "#22=IFCSHAPEREPRESENTATION($,$,$,(#23));#23=IFCEXTRUDEDAREASOLID(#24,#25,#8,1.);\n"
            + "#24=IFCARBITRARYPROFILEDEFWITHVOIDS(.AREA.,$,#26,(#27));#25=IFCAXIS2PLACEMENT3D(#28,$,$);\n"
            + "#26=IFCPOLYLINE((#5,#29,#30,#31,#5));#27=IFCPOLYLINE((#32,#33,#34,#35,#32));#28=IFCCARTESIANPOINT((20.,0.,0.));\n"
            + "#29=IFCCARTESIANPOINT((4.,0.));#30=IFCCARTESIANPOINT((4.,4.));#31=IFCCARTESIANPOINT((0.,4.));\n"
            + "#32=IFCCARTESIANPOINT((1.,1.));#33=IFCCARTESIANPOINT((3.,1.));#34=IFCCARTESIANPOINT((3.,3.));#35=IFCCARTESIANPOINT((1.,3.));\n"
            + "#40=IFCCOLUMN('c',$,'Circle',$,$,#2,#41,$);#41=IFCPRODUCTDEFINITIONSHAPE($,$,(#42));\n"
            + "#42=IFCSHAPEREPRESENTATION($,$,$,(#43));#43=IFCEXTRUDEDAREASOLID(#44,#45,#8,2.);\n"
            + "#44=IFCCIRCLEPROFILEDEF(.AREA.,$,#9,1.);#45=IFCAXIS2PLACEMENT3D(#46,$,$);#46=IFCCARTESIANPOINT((30.,0.,0.));\n"
            // a red unit cube lifted by the map's origin, placed at x = 40 and, scaled by 2 and turned, at x = 45
            + "#50=IFCFURNISHINGELEMENT('d',$,'Mapped',$,$,#2,#51,$);#51=IFCPRODUCTDEFINITIONSHAPE($,$,(#52));\n"
            + "#52=IFCSHAPEREPRESENTATION($,$,$,(#53,#54));#53=IFCMAPPEDITEM(#55,#56);#54=IFCMAPPEDITEM(#55,#57);\n"
            + "#55=IFCREPRESENTATIONMAP(#58,#59);#58=IFCAXIS2PLACEMENT3D(#60,$,$);#60=IFCCARTESIANPOINT((0.,0.,1.));\n"
            + "#59=IFCSHAPEREPRESENTATION($,$,$,(#61));#61=IFCEXTRUDEDAREASOLID(#62,$,#8,1.);\n"
            + "#62=IFCRECTANGLEPROFILEDEF(.AREA.,$,$,1.,1.);#63=IFCCARTESIANPOINT((40.,0.,0.));#64=IFCCARTESIANPOINT((45.,0.,0.));\n"
            + "#56=IFCCARTESIANTRANSFORMATIONOPERATOR3D($,$,#63,$,$);#57=IFCCARTESIANTRANSFORMATIONOPERATOR3D(#7,$,#64,2.,$);\n"
            + "#65=IFCSTYLEDITEM(#61,(#66),$);#66=IFCSURFACESTYLE('Red',.BOTH.,(#67));#67=IFCSURFACESTYLESHADING(#68);\n"
            + "#68=IFCCOLOURRGB($,1.,0.,0.);\n"
            + "#70=IFCWALL('e',$,'Clipped',$,$,#2,#71,$);#71=IFCPRODUCTDEFINITIONSHAPE($,$,(#72));\n"
            + "#72=IFCSHAPEREPRESENTATION($,$,$,(#73));#73=IFCBOOLEANCLIPPINGRESULT(.DIFFERENCE.,#74,#75);\n"
            + "#74=IFCEXTRUDEDAREASOLID(#76,#77,#8,3.);#76=IFCRECTANGLEPROFILEDEF(.AREA.,$,#9,2.,2.);\n"
            + "#77=IFCAXIS2PLACEMENT3D(#78,$,$);#78=IFCCARTESIANPOINT((50.,0.,0.));#75=IFCHALFSPACESOLID(#79,.F.);\n"
            + "#79=IFCPLANE(#80);#80=IFCAXIS2PLACEMENT3D(#81,$,$);#81=IFCCARTESIANPOINT((0.,0.,2.));\n"
            + "#90=IFCBUILDINGELEMENTPROXY('f',$,'Mesh',$,$,#2,#91,$,$);#91=IFCPRODUCTDEFINITIONSHAPE($,$,(#92));\n"
            + "#92=IFCSHAPEREPRESENTATION($,$,$,(#93));#93=IFCTRIANGULATEDFACESET(#94,$,.T.,((1,3,2),(1,4,3),(1,2,4),(2,3,4)),$);\n"
            + "#94=IFCCARTESIANPOINTLIST3D(((60.,0.,0.),(61.,0.,0.),(60.,1.,0.),(60.,0.,1.)));\n"
            + "ENDSEC;END-ISO-10303-21;\n";

    /**
     * A fresh folder per test for the written IFC files and textures.
     */
    @TempDir
    Path d_tmp;

    @AfterEach
    void closeWindows() throws Exception {
        // Disposes every window, including prompts a failed assertion left open, so the next
        // test's find and pane do not pick them up.
        run(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    @Test
    void importsSpatialTreeOrByType() throws Exception {
        IPropertySet opts = opts(HOUSE);
        WizardDlg<IPropertySet> dlg = toOptions(opts, null, SKIP_ALL);
        Collection<Node> nodes = finish(dlg, opts);
        // With the default grouping the nodes follow the spatial tree; tree writes each as
        // name[BIM type](children).
        assertEquals("House[Project](Site[Site](Building[Building](Ground Floor[BuildingStorey]("
                + "Wall 1[Wall],Wall 2[Wall],Floor Slab [Faces][Slab]))))", tree(nodes));
        Node wall2 = node(nodes, "Wall 2");
        // The file's millimetres are converted, so Wall 2's m13 entry comes out as 4.0.
        assertEquals(4.0, wall2.transform.getInfo().m13, 1e-9);
        // Expected bounds in assertBox order: Wall 2 spans x 0 to 5, y 4 to 4.2 and z 0 to 3.
        assertBox(bounds(List.of(wall2), new AABox()), 0, 4, 0, 5, 4.2, 3);
        // finalizeResult is called again after the wizard with subtractions switched on; Wall 1
        // then lists itself and its door opening as children.
        opts.set(CadImportUI.INCLUDE_ELEMENT_SUBTRACTIONS, true);
        assertEquals("Wall 1[Wall],Door Opening[OpeningElement]", tree(node(CadImportUI.finalizeResult(opts), "Wall 1").children));
        CadImportUI.cleanup(opts);

        opts = opts(HOUSE);
        dlg = toOptions(opts, () -> {
            // The grouping combo is the one whose first item is SPATIAL.
            find(null, JComboBox.class, c -> c.getItemAt(0) == IfcPropEditor.IfcGrouping.SPATIAL).setSelectedItem(IfcPropEditor.IfcGrouping.TYPE);
            // The file's unit is preselected; the unit chosen instead scales the import.
            JComboBox<?> units = find(null, JComboBox.class, c -> SI.METER.equals(c.getItemAt(0)));
            assertEquals(SI.MILLI(SI.METER), units.getSelectedItem());
            units.setSelectedItem(SI.METER);
        }, SKIP_ALL);
        nodes = finish(dlg, opts);
        // Grouping by type puts one node per BIM type above the elements.
        assertEquals("Wall[Wall](Wall 1[Wall],Wall 2[Wall]),Slab[Slab](Floor Slab [Faces][Slab])", tree(nodes));
        // With metre chosen in place of the file's millimetre, the offset that was 4.0 stays 4000.
        assertEquals(4000.0, node(nodes, "Wall 2").transform.getInfo().m13, 1e-9);
        CadImportUI.cleanup(opts);
    }

    @Test
    void detectsModelOrFloorplanAndConverts() throws Exception {
        IPropertySet opts = opts(HOUSE);
        WizardDlg<IPropertySet> dlg = toOptions(opts, null, SKIP_ALL);
        // The wizard classifies the house as a 3D model.
        assertNotNull(edt(() -> find(dlg, JLabel.class, l -> "3D Model".equals(l.getText()))));
        // Ticking the lines option adds a lines node beside the faces node of Floor Slab.
        run(() -> find(dlg, AbstractButton.class, b -> b.getText().startsWith("Lines (1 ")).doClick());
        Collection<Node> nodes = finish(dlg, opts);
        Node slab = node(nodes, "Floor Slab");
        assertEquals("Floor Slab [Faces][Slab],Floor Slab [Lines][Slab]", tree(slab.children));
        assertEquals(6, slab.children.get(0).dg.node.getNumPrims(IPrimitive.FACE));
        assertEquals(1, slab.children.get(1).dg.node.getNumPrims(-2));
        assertEquals(4.0, node(nodes, "Wall 2").transform.getInfo().m13, 1e-9);
        // The test expects no background quad for a 3D model.
        assertNull(CadImportUI.createBackgroundQuad(opts, () -> null));
        CadImportUI.cleanup(opts);

        File plan = d_tmp.resolve("plan.ifc").toFile();
        Files.writeString(plan.toPath(), PLAN);
        opts = opts(plan);
        // The plan has no texture, so no "Missing File" prompt is awaited.
        WizardDlg<IPropertySet> dlg2 = toOptions(opts, null, -1);
        assertNotNull(edt(() -> find(dlg2, JLabel.class, l -> "2D Floorplan".equals(l.getText()))));
        Collection<Node> plans = finish(dlg2, opts);
        // "Far" is left out of the tree and appears only as a warning.
        assertEquals("Plan[Annotation]", tree(plans));
        AABox box = bounds(plans, new AABox());
        // Millimetres become metres, so the 4000 and 3000 lines give x 0 to 4 and y 0 to 3, both
        // flattened to the 2 m set as DEF_Z_LOC by opts instead of the file's heights.
        assertBox(box, 0, 0, 2, 4, 3, 2);
        List<Warning> warnings = opts.get(CadImportUI.WARNINGS).getWarnings();
        assertEquals(1, warnings.size());
        assertTrue(warnings.get(0).message.contains("\"Far\""));
        DisplayGeom bg = CadImportUI.createBackgroundQuad(opts, () -> box);
        // The black quad extends the plan box by 2.5% of each length on each side: 0.1 of 4 in x
        // and 0.075 of 3 in y, at the same height 2.
        assertBox(bounds(bg), -0.1, -0.075, 2, 4.1, 3.075, 2);
        assertEquals(Color.BLACK, ((IPrimProps.Face) bg.props).color);
        CadImportUI.cleanup(opts);
    }

    @Test
    void importsExtrusionsMappedItemsClippingsAndFaceSets() throws Exception {
        File file = d_tmp.resolve("bodies.ifc").toFile();
        Files.writeString(file.toPath(), BODIES);
        IPropertySet opts = opts(file);
        Collection<Node> nodes = finish(toOptions(opts, () -> {
            // The options card offers a "Calculate" link; activating it fills the width label with
            // 51 m, from Rect's minimum x of 10 to Mesh's maximum of 61.
            HTMLLabel calc = find(null, HTMLLabel.class, l -> l.getText().contains("Calculate"));
            calc.fireHyperlinkUpdate(new HyperlinkEvent(calc, HyperlinkEvent.EventType.ACTIVATED, null, "calc"));
            assertNotNull(find(null, JLabel.class, l -> "Model Width:  51 m".equals(l.getText())));
        }, -1), opts);
        // assertBody takes the face count, then min x, y, z and max x, y, z; the frame's x turns
        // to world y, so the 4 wide profile centred at 1 spans y -1 to 3 and its height of 2 spans
        // z -1 to 1, while the depth of 3 runs x 10 to 13.
        assertBody(nodes, "Rect", 6, 10, -1, -1, 13, 3, 1);
        // Ten faces: four outer sides, four around the hole, top and bottom.
        assertBody(nodes, "Void", 10, 20, 0, 0, 24, 4, 1);
        assertBody(nodes, "Circle", 26, 29, -1, 0, 31, 1, 2);
        // Two copies of the six-faced cube give 12 faces; scaling by 2 moves the map's lift of 1
        // to 2 and the height to 2, so the top reaches z 4.
        assertBody(nodes, "Mapped", 12, 39.5, -1, 1, 46, 1, 4);
        // The red shading of the styled item becomes the mapped node's face colour.
        assertEquals(Color.RED, ((IPrimProps.Face) node(nodes, "Mapped").dg.props).color);
        assertBody(nodes, "Clipped", 6, 49, -1, 0, 51, 1, 3);
        // The four triangles of the closed face set become four faces.
        assertBody(nodes, "Mesh", 4, 60, 0, 0, 61, 1, 1);
        CadImportUI.cleanup(opts);
    }

    private static void assertBody(Collection<Node> nodes, String name, int faces, double... minMax) {
        Node n = node(nodes, name);
        assertEquals(faces, n.dg.node.getNumPrims(IPrimitive.FACE), name);
        assertBox(bounds(List.of(n), new AABox()), minMax);
    }

    @Test
    void createsMaterialsOncePerIdenticalMaterial() throws Exception {
        File texDir = d_tmp.resolve("tex").toFile();
        texDir.mkdir();
        // Only the file's name and folder matter; the house refers to this texture.
        Files.writeString(new File(texDir, "concrete.jpg").toPath(), "x");
        List<Object[]> calls = new ArrayList<>();
        IPropertySet opts = opts(HOUSE);
        // With identical materials merged, the factory records each call and returns a new
        // material.
        opts.set(IGeomImportSession.REPLACE_IDENTICAL_MATERIALS, true);
        opts.set(CadImportUI.MAT_FACTORY, (name, attrs) -> {
            IMaterial m = new IMaterial() {
            };
            calls.add(new Object[] {name, attrs.getColor(), attrs.getTexture(), m});
            return m;
        });
        WizardDlg<IPropertySet> dlg = show(opts);
        waitFor(() -> find(dlg, IfcPropEditor.class, e -> true));
        click(dlg, "Next");
        // The texture is not found beside the house, so the prompt names its relative path.
        JOptionPane prompt = waitFor(() -> pane("Missing File"));
        assertTrue(prompt.getMessage().toString().contains("textures/concrete.jpg"));
        // FIND opens a file chooser to locate the texture's folder.
        answer(prompt, FIND);
        JFileChooser fc = waitFor(() -> find(null, JFileChooser.class, c -> true));
        // Pauses before approving, as answer does, so the chooser's modal loop has started.
        Thread.sleep(300);
        run(() -> {
            // Choosing the folder holding concrete.jpg lets the import find the texture, which the
            // factory then receives as texDir/concrete.jpg.
            fc.setSelectedFile(texDir);
            fc.approveSelection();
        });
        waitFor(() -> button(dlg, "Finish").isEnabled() && find(dlg, JLabel.class, l -> "3D Model".equals(l.getText())) != null);
        Collection<Node> nodes = finish(dlg, opts);
        // One call although Concrete is used more than once, and its material is the one shared by
        // the slab's faces.
        assertEquals(1, calls.size());
        assertEquals("Concrete", calls.get(0)[0]);
        assertEquals(new Color(0.75f, 0.72f, 0.68f), calls.get(0)[1]);
        assertEquals(new File(texDir, "concrete.jpg"), calls.get(0)[2]);
        assertSame(calls.get(0)[3], ((IPrimProps.Face) node(nodes, "Floor Slab [Faces]").dg.props).material);
        CadImportUI.cleanup(opts);

        calls.clear();
        opts = opts(HOUSE);
        opts.set(CadImportUI.MAT_FACTORY, (name, attrs) -> {
            calls.add(new Object[] {name, attrs.getColor(), attrs.getTexture()});
            return null;
        });
        nodes = finish(toOptions(opts, null, SKIP_ALL), opts);
        // Without merging the factory is called twice for Concrete; SKIP_ALL leaves the texture
        // null.
        assertEquals("Concrete,Concrete", calls.stream().map(c -> (String) c[0]).collect(Collectors.joining(",")));
        assertNull(calls.get(1)[2]);
        IPrimProps.Face face = (IPrimProps.Face) node(nodes, "Wall 1").dg.props;
        // A null material from the factory leaves the faces with the material's colour.
        assertNull(face.material);
        assertEquals(calls.get(0)[1], face.color);
        CadImportUI.cleanup(opts);
    }

    @Test
    void reportsErrorsAndCancels() throws Exception {
        File step = d_tmp.resolve("part.ifc").toFile();
        // An ISO 10303-21 file whose schema is not IFC4, expected to be reported like the absent
        // file.
        Files.writeString(step.toPath(), PLAN.replace("IFC4", "AUTOMOTIVE_DESIGN"));
        for (File f : new File[] {step, d_tmp.resolve("missing.ifc").toFile()}) {
            IPropertySet opts = opts(f);
            // start rather than show, since createWizard shows the "File Error" pane before the
            // reference is set.
            AtomicReference<WizardDlg<IPropertySet>> ref = start(opts);
            JOptionPane err = waitFor(() -> pane("File Error"));
            assertTrue(err.getMessage().toString().contains(f.getPath()));
            answer(err, -1);
            WizardDlg<IPropertySet> dlg = waitFor(ref::get);
            // After the error the wizard still opens but Finish stays disabled, and Cancel closes
            // it unfinished.
            assertTrue(edt(() -> dlg.isDisplayable() && !button(dlg, "Finish").isEnabled()));
            click(dlg, "Cancel");
            waitFor(() -> !dlg.isDisplayable());
            assertFalse(dlg.isFinished());
            CadImportUI.cleanup(opts);
        }
        // Both error panes were closed, none remains showing.
        assertTrue(pane("File Error") == null);

        IPropertySet opts = opts(HOUSE);
        WizardDlg<IPropertySet> dlg = toOptions(opts, null, SKIP_ALL);
        // Unticking faces with lines still off leaves nothing to import.
        run(() -> find(dlg, AbstractButton.class, b -> b.getText().startsWith("Faces (")).doClick());
        click(dlg, "Finish");
        JOptionPane invalid = waitFor(() -> pane("Invalid Entry"));
        assertEquals("At least lines or faces must be imported.", invalid.getMessage());
        answer(invalid, -1);
        // The invalid entry keeps the wizard open.
        assertTrue(edt(() -> dlg.isDisplayable()));
        click(dlg, "Cancel");
        CadImportUI.cleanup(opts);

        // Cancel while the analysis is inside the first of its two material calls.
        CountDownLatch inFactory = new CountDownLatch(1), release = new CountDownLatch(1);
        List<String> calls = new ArrayList<>();
        IPropertySet opts2 = opts(HOUSE);
        // The factory blocks until release, holding the analysis inside its first call.
        opts2.set(CadImportUI.MAT_FACTORY, (name, attrs) -> {
            calls.add(name);
            inFactory.countDown();
            try {
                release.await();
            } catch (InterruptedException ex) {
                throw new IllegalStateException(ex);
            }
            return null;
        });
        WizardDlg<IPropertySet> dlg2 = show(opts2);
        waitFor(() -> find(dlg2, IfcPropEditor.class, e -> true));
        click(dlg2, "Next");
        answer(waitFor(() -> pane("Missing File")), SKIP_ALL);
        assertTrue(inFactory.await(20, TimeUnit.SECONDS));
        // Cancel is pressed while the factory is blocked and the dialog closes at once.
        click(dlg2, "Cancel");
        waitFor(() -> !dlg2.isDisplayable());
        // The factory is released 300 ms after cleanup is reached; the test then expects the
        // analysis to have made no second call.
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ex) {
            }
            release.countDown();
        }).start();
        CadImportUI.cleanup(opts2);
        assertFalse(dlg2.isFinished());
        assertEquals(List.of("Concrete"), calls);
    }

    /**
     * The base options of every test: the file, a default height of 2 m and a fresh warning
     * report.
     */
    private static IPropertySet opts(File file) {
        IPropertySet opts = new PropertySet();
        opts.set(CadImportUI.FILE, file);
        opts.set(CadImportUI.DEF_Z_LOC, new UnitDouble(2, SI.METER));
        opts.set(CadImportUI.WARNINGS, new WarningReport<>());
        return opts;
    }

    private static WizardDlg<IPropertySet> show(IPropertySet opts) throws Exception {
        // waitFor polls the reference until the event thread has created the wizard.
        return waitFor(start(opts)::get);
    }

    /** Creates and shows the wizard later on the event thread; createWizard may show an error first. */
    private static AtomicReference<WizardDlg<IPropertySet>> start(IPropertySet opts) {
        AtomicReference<WizardDlg<IPropertySet>> dlg = new AtomicReference<>();
        SwingUtilities.invokeLater(() -> {
            dlg.set(CadImportUI.createWizard(null, opts));
            // setVisible blocks this event until the modal dialog closes, but Swing keeps
            // dispatching events meanwhile, so the test's later invokeLater calls still run.
            dlg.get().setVisible(true);
        });
        return dlg;
    }

    /** Runs the wizard to its last card: the IFC options (changed by onIfcCard), Next, the "Missing File" answer. */
    private static WizardDlg<IPropertySet> toOptions(IPropertySet opts, Runnable onIfcCard, int missing) throws Exception {
        WizardDlg<IPropertySet> dlg = show(opts);
        waitFor(() -> find(dlg, IfcPropEditor.class, e -> true));
        if (onIfcCard != null) {
            run(onIfcCard);
        }
        click(dlg, "Next");
        // A negative value skips the prompt for files needing no texture.
        if (missing >= 0) {
            answer(waitFor(() -> pane("Missing File")), missing);
        }
        // The options card counts as reached when Finish is enabled and the model or floorplan
        // label shows.
        waitFor(() -> button(dlg, "Finish").isEnabled() && find(dlg, JLabel.class, l -> l.getText().endsWith(" Model")
                || l.getText().endsWith(" Floorplan")) != null);
        return dlg;
    }

    private static Collection<Node> finish(WizardDlg<IPropertySet> dlg, IPropertySet opts) throws Exception {
        click(dlg, "Finish");
        // Finish disposes the dialog, so it no longer being displayable marks the end.
        waitFor(() -> !dlg.isDisplayable());
        assertTrue(dlg.isFinished());
        return CadImportUI.finalizeResult(opts);
    }

    private static void click(WizardDlg<?> dlg, String text) {
        // invokeLater rather than run, since a click that opens a modal prompt blocks its event
        // and run would time out waiting.
        SwingUtilities.invokeLater(() -> button(dlg, text).doClick());
    }

    private static AbstractButton button(WizardDlg<?> dlg, String text) {
        return find(dlg, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /**
     * Closes the prompt with the selection value of index choice, or with no input when choice < 0.
     * The "Missing File" prompt is shown off the event thread: hiding it before its modal loop has
     * started would leave that thread waiting, so the answer comes after a human-like pause.
     */
    private static void answer(JOptionPane pane, int choice) throws Exception {
        Thread.sleep(300);
        run(() -> {
            // The chosen selection value is set before setValue, which closes the pane's dialog
            // with OK.
            if (choice >= 0) {
                pane.setInputValue(pane.getSelectionValues()[choice]);
            }
            pane.setValue(JOptionPane.OK_OPTION);
        });
    }

    private static JOptionPane pane(String title) {
        for (Window w : Window.getWindows()) {
            // Only showing dialogs count, so a prompt already closed is not returned.
            if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                return find(w, JOptionPane.class, p -> true);
            }
        }
        return null;
    }

    /** The first showing component of the class that passes test, under root or, for null, any window. */
    @SuppressWarnings("unchecked")
    private static <C extends Component> C find(Container root, Class<C> cls, Predicate<C> test) {
        // Depth first; a null root searches every window, including prompts owned by no frame, and
        // containers are descended even when they are not showing themselves.
        for (Component c : root != null ? root.getComponents() : Window.getWindows()) {
            if (cls.isInstance(c) && c.isShowing() && test.test((C) c)) {
                return (C) c;
            }
            C f = c instanceof Container ? find((Container) c, cls, test) : null;
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    private static <T> T edt(Callable<T> c) throws Exception {
        FutureTask<T> f = new FutureTask<>(c);
        SwingUtilities.invokeLater(f);
        // A limit of 20 s, so a blocked event thread fails the test instead of hanging it.
        return f.get(20, TimeUnit.SECONDS);
    }

    private static void run(Runnable r) throws Exception {
        edt(Executors.callable(r));
    }

    /** Polls c on the event thread until it gives a value other than null or false. */
    private static <T> T waitFor(Callable<T> c) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // Polls every 20 ms for up to 30 s; c is called once more for the result, so it must keep
        // giving its value once it has.
        for (T v = edt(c); v == null || Boolean.FALSE.equals(v); v = edt(c)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
        return edt(c);
    }

    private static String tree(Collection<Node> nodes) {
        // For example "Wall[Wall](Wall 1[Wall],Wall 2[Wall])".
        return nodes.stream().map(n -> n.name + "[" + n.props.getBIMType() + "]"
                + (n.children.isEmpty() ? "" : "(" + tree(n.children) + ")")).collect(Collectors.joining(","));
    }

    private static Node node(Collection<Node> nodes, String name) {
        for (Node n : nodes) {
            // Depth first, the first match in order wins.
            Node f = n.name.equals(name) ? n : node(n.children, name);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** World bounds of the trees. */
    private static AABox bounds(Collection<Node> nodes, AABox box) {
        for (Node n : nodes) {
            AABox t = GeomUtil.getBoundsTransformer(n.transform.getInfo(), box);
            n.dg.node.getBoundingBox(t);
            // Passing t, not box, to the children makes each ancestor's transform apply in turn.
            bounds(n.children, t);
        }
        return box;
    }

    private static AABox bounds(DisplayGeom dg) {
        // The quad's own bounds, with no node transform.
        AABox box = new AABox();
        dg.node.getBoundingBox(box);
        return box;
    }

    private static void assertBox(AABox b, double... minMax) {
        // The order matches the minMax arguments: min x, y, z, then max x, y, z.
        double[] v = {b.getMinX(), b.getMinY(), b.getMinZ(), b.getMaxX(), b.getMaxY(), b.getMaxZ()};
        for (int i = 0; i < 6; i++) {
            assertEquals(minMax[i], v[i], 1e-6, "coordinate " + i);
        }
    }
}

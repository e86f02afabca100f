package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JSeparator;

import melvotra.util.Pair;

/**
 * Simple helper class for adding rows to a grid bag layout container.
 */
public class GridBagHelper
{
	/**
	 * Value passed as a grid width to mean "span the rest of the row". Not final, so any caller can
	 * change it for every helper.
	 */
	public static int REMAINING = GridBagConstraints.REMAINDER;
	
	/** Default horizontal spacing between cells. */
	public static final int DEF_COL_SPACE = 6;
	
	/** Default vertical spacing between cells. */
	public static final int DEF_ROW_SPACE = 6;
	
	/** Default indent. */
	public static final int DEF_INDENT = 18;
	
	/** Default anchor. */
	public static final GridBagHelper.Anchor DEF_ANCHOR = GridBagHelper.Anchor.LEFT;
	
	/** Default horizontal fill. */
	public static final double DEF_FILL = 0;
	
	/** Container to add rows to. */
	private final Container d_panel;
	
	/**
	 * Public defaults read by addCol for each new cell; per-cell arguments override them without
	 * changing these fields.
	 */
	public int d_colSpace;
	public int d_rowSpace;
	public int d_indent;
	public Anchor d_anchor;
	public double d_hfill;
	public double d_vfill;
	/**
	 * Null means derive the fill from d_hfill/d_vfill: a nonzero weight turns on fill in that
	 * direction.
	 */
	public Fill d_fill;
	
	/** Still on the first row. */
	private boolean d_onFirstRow = true;
	
	/** Current row. */
	private int d_currRow;
	
	/** Current column. */
	private int d_currCol;
	
	/** Current indent level. */
	private int d_indentLevel;
	
	/**
	 * Each entry holds the previous {colSpace, rowSpace} saved by pushSpacing, for popSpacing to
	 * restore.
	 */
	private final Deque<int[]> d_spacingStack;
	
	/**
	 * Open groups, innermost first; each added component goes only into the innermost group.
	 */
	private final Deque<Pair<Object,List<Component>>> d_groupStack = new ArrayDeque<Pair<Object,List<Component>>>();
	/**
	 * Grid bag fill types.
	 */
	public enum Fill
	{
		NONE, HORIZONTAL, VERTICAL, BOTH
	}
	
	
	/**
	 * Cell anchor types.
	 */
	public enum Anchor
	{
		TOP_LEFT, TOP, TOP_RIGHT,
		LEFT, CENTER, RIGHT,
		BOTTOM_LEFT, BOTTOM, BOTTOM_RIGHT
	}
	
	
	/**
	 * Create a <code>GridBagHelper</code> for use on a <code>GridBagLayout</code>.
	 * @param panel The panel to add rows to.
	 * @param setPadding Set padding around edges of panel.
	 * @param colSpacing Horizontal spacing between cells.
	 * @param rowSpacing Vertical spacing between cells.
	 */
	public GridBagHelper(Container panel, boolean setPadding, int colSpacing, int rowSpacing)
	{
		d_panel = panel;
		// An existing GridBagLayout is kept, so its constraints are reused rather than replaced.
		if(!(panel.getLayout() instanceof GridBagLayout))
			panel.setLayout(new GridBagLayout());
		
		d_colSpace = colSpacing;
		d_rowSpace = rowSpacing;
		d_indent   = DEF_INDENT;
		d_anchor   = DEF_ANCHOR;
		d_vfill    = DEF_FILL;
		d_hfill    = DEF_FILL;
		d_fill     = null;
		d_currCol  = 0;
		d_currRow  = 0;
		d_indentLevel  = 0;
		d_spacingStack = new ArrayDeque<int[]>();
		
		if(setPadding)
			addBorder();
	}
	
	
	/**
	 * Create a <code>GridBagHelper</code> for use on a <code>GridBagLayout</code>.
	 */
	public GridBagHelper(Container panel)
	{
		this(panel, false, GridBagHelper.DEF_COL_SPACE, GridBagHelper.DEF_ROW_SPACE);
	}
	
	
	/**
	 * Create a <code>GridBagHelper</code> for use on a <code>GridBagLayout</code>.
	 * @param panel The panel to add rows to.
	 */
	public GridBagHelper(Container panel, boolean setPadding)
	{
		this(panel, setPadding, GridBagHelper.DEF_COL_SPACE, GridBagHelper.DEF_ROW_SPACE);
	}
	
	/**
	 * Must be matched by endGroup; groups nest, and a null name gives an unnamed group.
	 */
	public void beginGroup(Object name) {
		d_groupStack.addFirst(new Pair<Object,List<Component>>(name, new ArrayList<Component>()));
	}
	
	public ComponentGroup2<Component> endGroup() {
		// Throws NoSuchElementException if no group is open.
		Pair<Object,List<Component>> pair = d_groupStack.removeFirst();
		// Named groups on a guiPanel are registered with the panel; otherwise an unregistered
		// group is returned.
		if(d_panel instanceof guiPanel && pair.v1 != null)
			return ((guiPanel)d_panel).group(pair.v1, pair.v2);
		
		return guiUtil.group(pair.v2);
	}
	
	
	/**
	 * Set current row.
	 * @param row Row.
	 */
	public void setCurrentRow(int row) {
		d_currRow = row;
	}
	
	
	/**
	 * Get current row.
	 */
	public int getCurrentRow() {
		return d_currRow;
	}
	
	
	/**
	 * Get current col.
	 */
	public int getCurrentCol() {
		return d_currCol;
	}
	
	/**
	 * Get panel we are currently adding items to.
	 */
	public Container getPanel() {
		return d_panel;
	}
	
	/**
	 * A negative argument keeps the current value for that direction, yet the old pair is still
	 * pushed, so each push needs one popSpacing.
	 */
	public void pushSpacing(int colSpacing, int rowSpacing) {
		d_spacingStack.push(new int[] { d_colSpace, d_rowSpace });
		if(colSpacing >= 0) d_colSpace = colSpacing;
		if(rowSpacing >= 0) d_rowSpace = rowSpacing;
	}
	
	public void popSpacing() {
		// Throws NoSuchElementException when popped more often than pushed.
		int[] p = d_spacingStack.pop();
		d_colSpace = p[0];
		d_rowSpace = p[1];
	}
	
	
	/**
	 * (Un)indent by what amount is specified by d_indent.
	 * @param indent Whether to call indent() or unindent().
	 */
	public void indent(boolean indent) {
		if(indent)
			indent();
		else
			unindent();
	}
	
	
	/**
	 * Indent by amount specified by d_indent.
	 */
	public void indent() {
		++d_indentLevel;
	}
	
	
	/**
	 * Unindent by amount specified by d_indent.
	 */
	public void unindent() {
		// Not clamped; an unindent with no indent makes the level negative and gives a negative
		// left inset.
		--d_indentLevel;
	}
	
	public TitleSeparator addTitle(String title) {
		TitleSeparator sep = new TitleSeparator(title);
		addFilledRow(sep);
		return sep;
	}
	
	/**
	 * Add a horizontal separator to the panel.
	 */
	public void addSeparator() {
		addFilledRow(new JSeparator());
	}
	
	
	/**
	 * Add a component that fills the whole row horizontally.
	 */
	public void addFilledRow(Object component) {
		// Weight 1.0 stretches it horizontally, and REMAINING spans it across the rest of the row.
		addRow(component, 1.0, REMAINING);
	}
	
	
	/**
	 * Add a row with a set indentant.
	 * @param items The items to add to the row.
	 */
	public void addIdentRow(Object... items) {
		indent(true);
		addRow(items);
		indent(false);
	}
	
	
	/**
	 * Add a row of vertical space.
	 * @param n The number of pixels of space to add.
	 */
	public void addRowSpace(int n) {
		addRow(Box.createVerticalStrut(n));
	}
	
	
	/**
	 * Add a row.
	 * @param items The items to add to the row.
	 */
	public void addRow(Object... items) {
		add(items);
		nextRow();
	}
	
	
	/**
	 * Add column entries.
	 * @param items The items to add to the row.
	 */
	public void add(Object... items) {
		// Strings become labels in place, so the caller's array is changed.
		for(int i = 0; i < items.length; ++i)
		{
			if(items[i] instanceof String)
				items[i] = new guiLabel((String)items[i]);
		}
		
		int i = 0;
		// Items that are neither components nor null are options for the component before them;
		// addCol consumes them and returns the next index. Options before the first component are
		// skipped. A null item reserves empty columns.
		while(i < items.length)
		{
			if(items[i] != null && !(items[i] instanceof Component))
				++i;
			else
				i = addCol((Component)items[i], items, i+1);
		}
	}
	
	
	/**
	 * Move to the next row.
	 */
	public void nextRow() {
		++d_currRow;
		// From now on every row gets d_rowSpace above it; the first row gets no top gap.
		d_onFirstRow = false;
		d_currCol = 0;
	}
	
	
	/**
	 * Add a component to the current row.
	 * @param component Component to add or null.
	 * @param args Optional arguments (int/int[]/double/double[]/Anchor/Fill).
	 */
	public void addCol(Component component, Object... args)
	{
		addCol(component, args, 0);
	}
	
	
	/**
	 * Add a label to the current row.
	 * @param msg The label text.
	 * @param args Optional arguments (int/int[]/double/double[]/Anchor/Fill).
	 */
	public void addCol(String msg, Object... args) {
		addCol(new guiLabel(msg), args);
	}
	
	
	/**
	 * Add a component to the current row.
	 * @param component Component to add or null.
	 * @param args Optional arguments (int/int[]/double/double[]/Anchor/Fill).
	 */
	public int addCol(Component component, Object[] args, int start)
	{
		// The indent applies only to the first column; later columns use the column spacing
		// instead (see below). E.g. level 2 with indent 18 gives a 36 px left inset.
		int x = d_indentLevel * d_indent;
		int y = d_onFirstRow ? 0 : d_rowSpace;
		
		Fill fillType   = this.d_fill;
		double hfill = this.d_hfill;
		double vfill = this.d_vfill;
		int width = 1;
		int height = 1;
		Anchor anchor = d_anchor;
		
		int i;
		// Option parsing stops at the next component or null, which begins the next cell. When an
		// option type repeats, the last one wins. A bare Double sets only the horizontal weight.
		for(i = start; i < args.length; i++)
		{
			Object arg = args[i];
			if(arg instanceof Component || arg == null)
				break;
			else if(arg instanceof Anchor)
				anchor = (Anchor)arg;
			else if(arg instanceof Double)
				hfill = (Double)arg;
			else if(arg instanceof double[])
			{
				hfill = ((double[])arg)[0];
				vfill = ((double[])arg)[1];
			}
			else if(arg instanceof Integer)
				width = (Integer)arg;
			else if(arg instanceof int[])
			{
				width  = ((int[])arg)[0];
				height = ((int[])arg)[1];
			}
			else if(arg instanceof Fill)
				fillType = (Fill)arg;
		}
		
		if(d_currCol != 0)
			x = d_colSpace;
		
		// Null still advances the column by the parsed width, which leaves an empty cell.
		if (component == null) {
			d_currCol += width;
			return i;
		}
		
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		
		// E.g. hfill 1.0 with vfill 0 gives HORIZONTAL; an explicit Fill argument skips this step.
		if(fillType == null) {
			if(hfill == 0 && vfill == 0)
				fillType = Fill.NONE;
			else if(hfill == 0)
				fillType = Fill.VERTICAL;
			else if(vfill == 0)
				fillType = Fill.HORIZONTAL;
			else
				fillType = Fill.BOTH;
		}
		
		switch(fillType)
		{
		case NONE:
			gridBagConstraints.fill = GridBagConstraints.NONE;
			break;
		case BOTH:
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			break;
		case VERTICAL:
			gridBagConstraints.fill = GridBagConstraints.VERTICAL;
			break;
		default:
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			break;
		}
		
		gridBagConstraints.weightx = hfill;
		gridBagConstraints.weighty = vfill;
		
		switch(anchor)
		{
		case TOP_LEFT:
			gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
			break;
		case TOP:
			gridBagConstraints.anchor = GridBagConstraints.NORTH;
			break;
		case TOP_RIGHT:
			gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
			break;
		case LEFT:
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			break;
		case CENTER:
			gridBagConstraints.anchor = GridBagConstraints.CENTER;
			break;
		case RIGHT:
			gridBagConstraints.anchor = GridBagConstraints.EAST;
			break;
		case BOTTOM_LEFT:
			gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
			break;
		case BOTTOM:
			gridBagConstraints.anchor = GridBagConstraints.SOUTH;
			break;
		case BOTTOM_RIGHT:
			gridBagConstraints.anchor = GridBagConstraints.SOUTHEAST;
			break;
		}
		
		gridBagConstraints.gridx      = d_currCol;
		gridBagConstraints.gridy      = d_currRow;
		gridBagConstraints.gridwidth  = width;
    gridBagConstraints.gridheight = height;
		// Spacing goes only on the top and left, so the first cell and row sit flush with the
		// panel border.
		gridBagConstraints.insets     = new Insets(y, x, 0, 0);
		
		d_panel.add(component, gridBagConstraints);
		
		if(!d_groupStack.isEmpty())
			d_groupStack.peekFirst().v2.add(component);
		
		d_currCol += width;
		
		return i;
	}
	
	
	public void finalizeRows()
  {
		GridBagUtil.addGlue(d_panel);
	}
	
	
	/**
	 * Add standard padding around the grid bag panel.
	 */
	public void addBorder()
	{
		addBorder(12, 12, 12, 12);
	}
	
	
	/**
	 * Add specified padding around the grid bag panel.
	 * @param top    Top padding in pixels.
	 * @param left   Left padding in pixels.
	 * @param bottom Bottom padding in pixels.
	 * @param right  Right padding in pixels.
	 */
	public void addBorder(int top, int left, int bottom, int right)
	{
		// Only Swing components have borders; for a plain AWT Container this does nothing.
		if(d_panel instanceof JComponent)
			((JComponent)d_panel).setBorder(BorderFactory.createEmptyBorder(top, left, bottom, right));
	}
}

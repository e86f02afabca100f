package melvotra.gui.wizard;

import java.awt.Dimension;

import melvotra.gui.guiPanel;

/**
 * A page of a WizardDlg. It adds no children or layout of its own.
 */
public abstract class AWizardCard<T> extends guiPanel
{
	private final String d_title;
	private String d_subTitle;
	/**
	 * Read from any thread; volatile makes the latest setWizard visible. It is null while the card
	 * is not current.
	 */
	private volatile WizardDlg<T> d_wizard;

	protected AWizardCard(String title)
	{
		d_title = title;
	}

	String getTitle()
	{
		return d_title;
	}

	String getSubTitle()
	{
		return d_subTitle;
	}

	void setWizard(WizardDlg<T> wizard)
	{
		d_wizard = wizard;
	}

	/** The wizard showing this card, or null while it is not shown. */
	public WizardDlg<T> getWizard()
	{
		return d_wizard;
	}

	/** A second header line, shown while this card is current. */
	public void setSubTitle(String subTitle)
	{
		d_subTitle = subTitle;
		// Read once into a local so that a setWizard(null) on another thread cannot clear it
		// between the check and the call.
		WizardDlg<T> w = d_wizard;
		if (w != null)
			w.updateHeader();
	}

	/** Also makes the wizard ask the card again which buttons are enabled. */
	@Override
	public void setModified(boolean flag)
	{
		super.setModified(flag);
		// Same single read as in setSubTitle.
		WizardDlg<T> w = d_wizard;
		if (w != null)
			w.updateButtons();
	}

	/**
	 * Component-wise maximum: for example, (400, 300) and (350, 320) give (400, 320). The wizard
	 * uses it so that the dialog never shrinks.
	 */
	protected static Dimension getMaxDimension(Dimension a, Dimension b)
	{
		return new Dimension(Math.max(a.width, b.width), Math.max(a.height, b.height));
	}

	/** Whether the wizard action (WizardDlg.BACK, NEXT or FINISH) is available. */
	public abstract boolean isActionEnabled(T data, int action);

	/** Called each time the card becomes current. */
	public abstract void initFrom(T data);

	/** Called when the card is left forwards (Next, skip, Finish). */
	public abstract void saveTo(T data);

	/** The card after this one, newly made, or null on the last card. */
	public abstract AWizardCard<T> getNext();

	/** Called when the wizard is cancelled or the card is left backwards. */
	public abstract void cancel();
}

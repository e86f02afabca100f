/*
 * Runs a modal wizard whose cards share one data object: the constructor lays out a fixed header,
 * a card panel and four buttons, and init must be called before the dialog is shown, since it
 * installs the first card and packs the dialog. Moving forwards calls saveTo on the current card,
 * pushes it on d_history and shows the card from getNext; moving back cancels the current card and
 * pops the previous one, which initFrom then reloads from the data. The buttons are refreshed
 * through updateButtons each time a card is shown or a card calls setModified.
 */
package melvotra.gui.wizard;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import melvotra.Intl;

/**
 * A modal dialog that leads the user through a chain of cards sharing one data object. Its
 * buttons are Back, Next, Finish and Cancel; isFinished tells whether it ended with Finish.
 */
public class WizardDlg<T> extends JDialog
{
	public static final int BACK = 0, NEXT = 1, FINISH = 4;

	private final JLabel d_titleLbl = new JLabel(), d_subTitleLbl = new JLabel();
	private final JPanel d_cardPnl = new JPanel(new BorderLayout());
	private final JButton d_backBtn = new JButton(Intl.intl("Back")), d_nextBtn = new JButton(Intl.intl("Next")),
			d_finishBtn = new JButton(Intl.intl("Finish")), d_cancelBtn = new JButton(Intl.intl("Cancel"));
	/**
	 * Cards left forwards, the most recent on top; whether it is empty decides if Back is possible
	 * at all.
	 */
	private final Deque<AWizardCard<T>> d_history = new ArrayDeque<>();
	private AWizardCard<T> d_card;
	private T d_data;
	/**
	 * d_backwards is the direction of the last move and steers skip; d_closed is set by Cancel and
	 * Finish so that a skip still queued does nothing.
	 */
	private boolean d_backwards, d_finished, d_closed;

	public WizardDlg(Window owner, String title, String header, AWizardCard<T> firstCard)
	{
		super(owner, title, ModalityType.APPLICATION_MODAL);
		d_card = firstCard;
		// Closing the window runs through cancel, so the current card's cancel is called instead
		// of the window simply disappearing.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				cancel();
			}
		});

		JLabel headerLbl = new JLabel(header);
		headerLbl.setFont(headerLbl.getFont().deriveFont(Font.BOLD));
		JPanel headerPnl = new JPanel(new GridLayout(0, 1));
		headerPnl.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		headerPnl.add(headerLbl);
		headerPnl.add(d_titleLbl);
		headerPnl.add(d_subTitleLbl);
		d_cardPnl.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

		JPanel buttonPnl = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPnl.add(d_backBtn);
		buttonPnl.add(d_nextBtn);
		buttonPnl.add(d_finishBtn);
		buttonPnl.add(d_cancelBtn);
		d_backBtn.addActionListener(e -> back());
		d_nextBtn.addActionListener(e -> next());
		d_finishBtn.addActionListener(e -> finish());
		d_cancelBtn.addActionListener(e -> cancel());

		getContentPane().add(headerPnl, BorderLayout.NORTH);
		getContentPane().add(d_cardPnl, BorderLayout.CENTER);
		getContentPane().add(buttonPnl, BorderLayout.SOUTH);
	}

	/** Binds the data object and starts the first card. */
	public void init(T data)
	{
		d_data = data;
		// d_card already holds the first card from the constructor, so show detaches it and then
		// attaches the same card again.
		show(d_card);
		// Packing comes after the first card is in place so the dialog fits it; show itself only
		// resizes once the dialog is displayable.
		pack();
		setLocationRelativeTo(getOwner());
	}

	/** Whether the wizard ended with Finish. */
	public boolean isFinished()
	{
		return d_finished;
	}

	/**
	 * Leaves the current card without the user, later on the event thread, in the direction the
	 * user last went: forwards (saving the card) or back.
	 */
	public void skip()
	{
		// The card is captured now, so the queued step is dropped if the user has moved to another
		// card or the wizard has closed before it runs.
		AWizardCard<T> card = d_card;
		SwingUtilities.invokeLater(() ->
		{
			if (card != d_card || d_closed)
				return;
			if (d_backwards)
				back();
			else
				forward();
		});
	}

	/** Cancels the wizard and closes it; may be called from any thread. Returns true. */
	public boolean cancel()
	{
		// Off the event thread the call waits for this same method to run there; an interruption
		// or an exception inside it becomes IllegalStateException.
		if (!SwingUtilities.isEventDispatchThread())
		{
			try
			{
				SwingUtilities.invokeAndWait(this::cancel);
			}
			catch (InterruptedException | InvocationTargetException ex)
			{
				throw new IllegalStateException(ex);
			}
			return true;
		}
		d_card.cancel();
		d_closed = true;
		dispose();
		return true;
	}

	private void back()
	{
		// Back needs a previous card and the current card's consent; the card's cancel runs before
		// it is left so it can undo its own changes.
		if (d_history.isEmpty() || !d_card.isActionEnabled(d_data, BACK))
			return;
		d_backwards = true;
		d_card.cancel();
		show(d_history.pop());
	}

	private void next()
	{
		// Next asks the card to validate its entries before moving; skip calls forward directly
		// and bypasses both checks.
		if (d_card.isActionEnabled(d_data, NEXT) && d_card.validateData(true, true))
			forward();
	}

	private void forward()
	{
		d_card.saveTo(d_data);
		// getNext is called after saveTo, so the next card can depend on what was just saved; a
		// null keeps the current card shown with its data already saved.
		AWizardCard<T> next = d_card.getNext();
		if (next == null)
			return;
		d_backwards = false;
		d_history.push(d_card);
		show(next);
	}

	private void finish()
	{
		// Finish saves only the current card and closes with d_finished set; cards that would have
		// followed are never shown.
		if (!d_card.isActionEnabled(d_data, FINISH) || !d_card.validateData(true, true))
			return;
		d_card.saveTo(d_data);
		d_finished = true;
		d_closed = true;
		dispose();
	}

	private void show(AWizardCard<T> card)
	{
		// Detaching the old card first stops its setSubTitle and setModified from reaching this
		// dialog.
		d_card.setWizard(null);
		d_cardPnl.removeAll();
		d_card = card;
		card.setWizard(this);
		d_cardPnl.add(card, BorderLayout.CENTER);
		updateHeader();
		// initFrom runs after the header is set and before updateButtons, so the enabled buttons
		// reflect the state the card has just loaded.
		card.initFrom(d_data);
		updateButtons();
		// Once displayed the dialog only grows: each dimension is the larger of the preferred and
		// current size, so a smaller card does not shrink it.
		if (isDisplayable())
			setSize(AWizardCard.getMaxDimension(getPreferredSize(), getSize()));
		d_cardPnl.revalidate();
		d_cardPnl.repaint();
	}

	void updateHeader()
	{
		d_titleLbl.setText(d_card.getTitle());
		d_subTitleLbl.setText(d_card.getSubTitle());
	}

	void updateButtons()
	{
		// Back stays disabled on the first card whatever the card answers.
		d_backBtn.setEnabled(!d_history.isEmpty() && d_card.isActionEnabled(d_data, BACK));
		d_nextBtn.setEnabled(d_card.isActionEnabled(d_data, NEXT));
		d_finishBtn.setEnabled(d_card.isActionEnabled(d_data, FINISH));
	}
}

package com.nortetix.swing;

import com.nortetix.exception.UserCanceledException;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.ExecutionException;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import org.jdesktop.swingworker.SwingWorker;

/**
 * The constructors take the data about the task. Execute causes the task to be run, showing a
 * modal dialog if the task takes longer than a given time. Closing the dialog cancels the task.
 */
public class SwingWaiter<E> {
	private JDialog dialog;
	private final SwingWorker<E, ?> worker;
	private long millisBeforeDialog;
	private JProgressBar progressBar;
	private JLabel jlabel;
	private boolean determinate;

	/**
	 * Uses an indeterminate progress bar.
	 */
	public SwingWaiter(SwingWorker<E, ?> worker,
					   Component parentComponent,
					   String dialogMessage,
					   String dialogTitle) {
		this(worker, parentComponent, dialogMessage, dialogTitle, false);
	}

	public SwingWaiter(SwingWorker<E, ?> worker,
					   Component parentComponent,
					   String dialogMessage,
					   String dialogTitle,
					   boolean determinate) {
		this.worker = worker;
		// A half-second grace period, so short tasks finish without a dialog ever appearing.
		millisBeforeDialog = 500;
		createDialog(parentComponent, dialogMessage, dialogTitle, determinate);
		installPropertyChangeListenerOnWorker(worker, dialog);
	}

	private void createDialog(Component parentComponent,
							  String dialogMessage,
							  String dialogTitle,
							  boolean determinate) {
		progressBar = new JProgressBar();
		this.determinate = determinate;
		// Progress events hold values from 0 to 100, so the maximum is set to match.
		if (determinate)
			progressBar.setMaximum(100);

		JComponent[] message = new JComponent[]{jlabel = new JLabel(dialogMessage), progressBar};
		Object[] options = new Object[]{"Cancel"};
		dialog =
				new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE, JOptionPane.YES_NO_OPTION, null, options)
						.createDialog(parentComponent, dialogTitle);
	}

	public SwingWaiter(SwingWorker<E, ?> worker, JDialog dialog, long millisBeforeDialog) {
		// execute depends on setVisible blocking until the worker's DONE event hides the dialog,
		// which only a modal dialog does.
		if (!dialog.isModal())
			throw new IllegalArgumentException("dialog must be modal");
		this.worker = worker;
		this.dialog = dialog;
		this.jlabel = null;
		this.millisBeforeDialog = millisBeforeDialog;
		installPropertyChangeListenerOnWorker(worker, dialog);
	}

	private void installPropertyChangeListenerOnWorker(SwingWorker<E, ?> worker, final JDialog dialog) {

		worker.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				if ("state".equals(event.getPropertyName()) &&
						SwingWorker.StateValue.DONE == event.getNewValue()) {
					// Hiding the modal dialog lets the setVisible(true) call in executeNoResult
					// return.
					dialog.setVisible(false);
					dialog.dispose();
				} else if ("progress".equals(event.getPropertyName())) {
					if (progressBar != null)
						progressBar.setValue((Integer) event.getNewValue());
				} else if ("message".equals(event.getPropertyName())) {
					if (jlabel != null)
						jlabel.setText((String) event.getNewValue());
				} else if ("title".equals(event.getPropertyName())) {
					dialog.setTitle((String) event.getNewValue());
				}
			}
		});
	}

	/**
	 * Runs the worker, showing the dialog if it is not done after millisBeforeDialog, and returns
	 * the worker's result.
	 *
	 * @throws com.nortetix.exception.UserCanceledException
	 *                               if the user closes the dialog before the worker is done.
	 * @throws ExecutionException    if the worker threw an exception.
	 * @throws InterruptedException
	 */
	public E execute() throws ExecutionException, UserCanceledException, InterruptedException {

		executeNoResult();
		return worker.get();
	}

	public void executeNoResult() throws UserCanceledException, InterruptedException {
		worker.execute();
		long sleepUntil = System.currentTimeMillis() + millisBeforeDialog;
		// The wait is polled every 30 ms, so a fast task returns without the dialog ever being
		// shown.
		while (System.currentTimeMillis() < sleepUntil && !worker.isDone() && !worker.isCancelled()) {
			Thread.sleep(30);
		}
		if (!worker.isDone() && !worker.isCancelled()) {
			if (!determinate)
				if (progressBar != null) {
					progressBar.setIndeterminate(true);
				}
			// This blocks until either the worker finishes or the user closes the dialog.
			dialog.setVisible(true);
		}
		// If the dialog closes while the worker is still running, the worker is cancelled and
		// interrupted, and the caller sees UserCanceledException. A worker that has already
		// finished is never reported as canceled.
		if (!worker.isDone() && worker.cancel(true)) {
			throw new UserCanceledException();
		}
	}

}

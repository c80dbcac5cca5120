/*
 * A modal, cancellable progress dialog. The constructor builds a JOptionPane holding a label, a
 * progress bar and one cancel button. showDialog positions and shows it on the EDT, setMessage and
 * setValue queue label and bar updates onto the EDT, and close disposes it. Pressing cancel calls
 * the subclass's onCancel. The progress bar is a static field, so every instance shares and
 * reconfigures the same bar.
 */
package com.nortetix.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Toolkit;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

public abstract class FMProgressDialog {
    /**
     * Shared by all instances; each constructor resets its model and sets its value to 0.
     */
    private static JProgressBar progressBar = new JProgressBar();
    private JLabel label;
    private JDialog dialog;

    private static final Logger log = Logger.getLogger(FMProgressDialog.class.getName());


    public FMProgressDialog(Component parentComponent, String title) {
        log.fine("Created FMProgressDialog " + System.identityHashCode(this));
    	log.fine("FMProgressDialog constructor...");
        showSwingTimerQueue();
        progressBar.setIndeterminate(false);
        progressBar.setModel(new DefaultBoundedRangeModel());
        progressBar.setValue(0);
        label = new JLabel("");
        String cancelMessage = UIManager.getString("OptionPane.cancelButtonText");
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(label);
        Object[] components = {panel, progressBar};
        Object[] options = {cancelMessage};
        JOptionPane jOptionPane = new JOptionPane(components,
                JOptionPane.PLAIN_MESSAGE,
                JOptionPane.DEFAULT_OPTION,
                null, // icon
                options,
                null) {
            @Override
            public void setValue(Object newValue) {
                if (cancelMessage.equals(newValue)) {
                    log.log(Level.INFO, "User cancelled progress dialog");
                    onCancel();
                }
            }
        };

        dialog = jOptionPane.createDialog(parentComponent, title);
        // The single space gives the label a one-line preferred height for the minimum size below,
        // which is 100 pixels wide.
        label.setText(" ");
        label.setMinimumSize(new Dimension(100, label.getPreferredSize().height));
    }

    /**
     * Must run on the EDT. Because the dialog is modal, setVisible returns only once the dialog is
     * hidden, so updates must come from other threads through setMessage, setValue and close.
     */
    public void showDialog(Component centeredOn) {
        if (!SwingUtilities.isEventDispatchThread())
            throw new IllegalStateException("FMProgressDialog#showDialog must be called from the EDT");
        dialog.pack();
        // A component of zero size is ignored and the dialog is centred on screen. For example, a
        // 1920x1080 screen and a 400x150 dialog give x = 760 and y = 465. A null component centres
        // the dialog on the root frame.
        if (centeredOn != null && centeredOn.getSize().equals(new Dimension(0, 0))) {
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            int x = screenSize.width / 2 - dialog.getWidth() / 2;
            int y = screenSize.height / 2 - dialog.getHeight() / 2;
            dialog.setLocation(x, y);
        } else {
            dialog.setLocationRelativeTo(centeredOn != null ? centeredOn : JOptionPane.getRootFrame());
        }
        dialog.setModal(true);
        dialog.setResizable(true);
        dialog.setVisible(true);
    }

    public void showDialog(Point location) {
        if (location == null)
            throw new NullPointerException("location must not be null.");

        if (!SwingUtilities.isEventDispatchThread())
            throw new IllegalStateException("FMProgressDialog#showDialog must be called from the EDT");
        dialog.pack();
        dialog.setLocation(location);
        dialog.setModal(true);
        dialog.setVisible(true);
    }

    public void showDialog() {
        showDialog((Component) null);
    }

    public void setIndeterminate(boolean yn) {
        progressBar.setIndeterminate(yn);
    }

    public void setMessage(final String message) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                label.setText(message);
            }
        });
    }

    /**
     * Queued with invokeLater, so it may be called from any thread; updates apply on the EDT in
     * call order.
     */
    public void setValue(final int i) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                progressBar.setValue(i);
            }
        });
    }

    /**
     * Runs at once on the EDT; from any other thread it queues the task and returns before the
     * dialog is gone. The model is detached and the content pane emptied before dispose. Any
     * exception during these steps is logged at SEVERE rather than propagated.
     */
    public void close() {
        Runnable closeTask = new Runnable() {
            public void run() {
                if (dialog == null)
                    throw new NullPointerException("You must call showDialog before calling close().");

                try {
                    progressBar.setModel(null);
                    dialog.getContentPane().removeAll();
                    dialog.dispose();
                    log.fine("After dispose...");
                    showSwingTimerQueue();
                    log.fine("Disposed FMPRogressDialog " + System.identityHashCode(FMProgressDialog.this));
                } catch (Exception e) {
                    log.log(Level.SEVERE, "Could not dispose dialog ", e);
                }
            }
        };
        if (EventQueue.isDispatchThread()) {
            closeTask.run();
        } else {
            log.fine("We are on worker thread, calling invokeAndWait to close...");
            //noinspection SSBasedInspection
            EventQueue.invokeLater(closeTask);
        }
    }

    /**
     * Counts Swing timers by reflection. It gets the non-public TimerQueue singleton, walks its
     * linked list from firstTimer through each Timer's nextTimer field, and logs the total at
     * FINE. Any reflective failure is logged as a warning and ignored.
     */
    public static void showSwingTimerQueue() {
        log.fine("*** Examining Swing TimerQueue...(5)");
        try {
            Class<?> timerQueueClass = Class.forName("javax.swing.TimerQueue");

            Method sharedInstanceMethod = timerQueueClass.getDeclaredMethod("sharedInstance");
            sharedInstanceMethod.setAccessible(true);
            Object shared = sharedInstanceMethod.invoke(null);
            log.fine("TimerQueue: " + shared + " / " + System.identityHashCode(shared));
            Field firstTimerField = timerQueueClass.getDeclaredField("firstTimer");
            firstTimerField.setAccessible(true);

            Field nextTimerField = Timer.class.getDeclaredField("nextTimer");
            nextTimerField.setAccessible(true);

            Object nextTimer = firstTimerField.get(shared);
            int extantTimers = 0;
            while (nextTimer != null) {
                extantTimers++;
                nextTimer = nextTimerField.get(nextTimer);
            }
            log.fine("Problem (extant) timers: " + extantTimers);
        } catch (Exception ex) {
            log.log(Level.WARNING, "Couldn't get timer count", ex);
        }
    }

    public void setMin(int i) {
        progressBar.setMinimum(i);
    }

    public void setMax(int i) {
        progressBar.setMaximum(i);
    }

    public void setRangeModel(BoundedRangeModel model) {
        progressBar.setModel(model);
    }

    public abstract void onCancel();


    public JDialog getDialog() {
        return dialog;
    }

    public void setProgressStringPainted(boolean b) {
        progressBar.setStringPainted(b);
    }

    public void setProgressString(String progressString) {
        progressBar.setString(progressString);
    }
}

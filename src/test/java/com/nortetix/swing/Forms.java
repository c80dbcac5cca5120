package com.nortetix.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Finds and works the parts of forms and dialogs in tests.
 */
public class Forms {

    /**
     * The component after the label with this text, among the container's children.
     */
    public static Component fieldAfter(Container form, String label) {
        // Only the container's direct children are searched, and the match is the first label with
        // exactly this text.
        Component[] components = form.getComponents();
        // The loop stops one short of the end, so a label that is the last child has no field and
        // ends in the AssertionError.
        for (int n = 0; n < components.length - 1; n++) {
            if (components[n] instanceof JLabel && label.equals(((JLabel) components[n]).getText()))
                return components[n + 1];
        }
        throw new AssertionError("No field " + label);
    }

    /**
     * Tells the field it lost the focus, as when the user leaves it.
     */
    public static void leave(Component field) {
        // Listeners are called directly on the caller's thread, not through the event queue.
        for (FocusListener listener : field.getFocusListeners())
            listener.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
    }

    /**
     * Waits for a dialog to show, closes it and returns the message it showed.
     */
    public static String closeDialog() throws InterruptedException {
        // 200 tries 50 ms apart give a dialog about ten seconds to show.
        for (int tries = 0; tries < 200; tries++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    // This expects the dialog's first content child to be a JOptionPane, as in
                    // dialogs that JOptionPane builds. Other dialogs fail with a
                    // ClassCastException.
                    JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
                    window.dispose();
                    Object message = pane.getMessage();
                    return message instanceof JLabel ? ((JLabel) message).getText() : String.valueOf(message);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No dialog showed");
    }
}

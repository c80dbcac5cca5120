/*
 * Lets an action listener throw any exception. actionPerformed calls the subclass's
 * actionPerformedThrowable and reports any failure in a dialog through ExceptionUtils, first
 * unwrapping one layer of ExecutionException or InvocationTargetException. Errors are reported and
 * then rethrown; everything else ends at the report.
 */
package com.nortetix.swing;

import com.nortetix.shared.ExceptionUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.JOptionPane;

public abstract class ActionListenerThrowable implements ActionListener {
    public void actionPerformed(ActionEvent e) {
        try {
            actionPerformedThrowable(e);
        } catch (Throwable t) {
            Throwable cause = t;
            if ((t instanceof ExecutionException || t instanceof InvocationTargetException) && t.getCause() != null) {
                cause = t.getCause();
            }
            Component c;
            if (e.getSource() instanceof Component) {
                c = (Component) e.getSource();
            } else {
                c = JOptionPane.getRootFrame();
            }
            String msg;
            // Runtime exceptions and errors show toString, which includes the class name, while
            // checked exceptions show only their message.
            if (cause instanceof RuntimeException || cause instanceof Error)
                msg = cause.toString();
            else
                msg = cause.getMessage();
            ExceptionUtils.reportAndLogException(Level.WARNING, c, msg, null, cause);
            if (t instanceof Error)
                throw (Error) t;
        }
    }

    public abstract void actionPerformedThrowable(ActionEvent e) throws Exception;
}

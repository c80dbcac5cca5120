package com.nortetix.shared;

import java.awt.Component;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class ExceptionUtils {
    private static final Logger log = Logger.getLogger(ExceptionUtils.class.getName());

    /**
     * Logs the exception, then shows the message to the user in an error dialog over parent.
     */
    public static void reportAndLogException(Level level, Component parent, String message, String title, Throwable t) {
        log.log(level, message, t);
        JOptionPane.showMessageDialog(parent, createFixedWidthHtmlMessage(String.valueOf(message), 500),
                title == null ? "Error" : title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * A label that shows the html message wrapped at the given width in pixels.
     */
    public static JComponent createFixedWidthHtmlMessage(String html, int width) {
        return new JLabel("<html><div style=\"width: " + width + "px\">" + html + "</div></html>");
    }
}

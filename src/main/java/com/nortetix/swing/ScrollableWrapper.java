package com.nortetix.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * A scroll pane view around another component, whose flags say whether it is stretched or shrunk
 * to the viewport's width and height instead of scrolling in that direction.
 */
public class ScrollableWrapper extends JPanel implements Scrollable {
    private final boolean tracksViewportWidth;
    private final boolean tracksViewportHeight;

    public ScrollableWrapper(Component view, boolean tracksViewportWidth, boolean tracksViewportHeight) {
        super(new BorderLayout());
        this.tracksViewportWidth = tracksViewportWidth;
        this.tracksViewportHeight = tracksViewportHeight;
        add(view, BorderLayout.CENTER);
    }

    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 16;
    }

    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
    }

    public boolean getScrollableTracksViewportWidth() {
        return tracksViewportWidth;
    }

    public boolean getScrollableTracksViewportHeight() {
        return tracksViewportHeight;
    }
}

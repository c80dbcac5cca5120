package com.nortetix.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out components added in pairs (label, editor) as rows of a two column table: labels in the
 * left column at the widest label's width, editors in the right column taking the remaining
 * width. The insets are put around each cell.
 */
public class TwoColumnTableLayout implements LayoutManager {
    private final Insets cellInsets;

    public TwoColumnTableLayout(Insets cellInsets) {
        this.cellInsets = cellInsets;
    }

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public Dimension preferredLayoutSize(Container parent) {
        return layoutSize(parent, true);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return layoutSize(parent, false);
    }

    private Dimension layoutSize(Container parent, boolean preferred) {
        int leftWidth = 0;
        int rightWidth = 0;
        int height = 0;
        for (int n = 0; n < parent.getComponentCount(); n += 2) {
            Dimension label = size(parent.getComponent(n), preferred);
            Dimension editor = n + 1 < parent.getComponentCount() ? size(parent.getComponent(n + 1), preferred) : new Dimension();
            leftWidth = Math.max(leftWidth, label.width);
            rightWidth = Math.max(rightWidth, editor.width);
            height += Math.max(label.height, editor.height) + cellInsets.top + cellInsets.bottom;
        }
        Insets insets = parent.getInsets();
        int cellWidths = 2 * (cellInsets.left + cellInsets.right);
        return new Dimension(leftWidth + rightWidth + cellWidths + insets.left + insets.right,
                height + insets.top + insets.bottom);
    }

    private static Dimension size(Component c, boolean preferred) {
        return preferred ? c.getPreferredSize() : c.getMinimumSize();
    }

    public void layoutContainer(Container parent) {
        Insets insets = parent.getInsets();
        int leftWidth = 0;
        for (int n = 0; n < parent.getComponentCount(); n += 2) {
            leftWidth = Math.max(leftWidth, parent.getComponent(n).getPreferredSize().width);
        }
        int editorX = insets.left + cellInsets.left + leftWidth + cellInsets.right + cellInsets.left;
        int editorWidth = Math.max(0, parent.getWidth() - insets.right - cellInsets.right - editorX);
        int y = insets.top;
        for (int n = 0; n < parent.getComponentCount(); n += 2) {
            Component label = parent.getComponent(n);
            Component editor = n + 1 < parent.getComponentCount() ? parent.getComponent(n + 1) : null;
            int rowHeight = label.getPreferredSize().height;
            if (editor != null)
                rowHeight = Math.max(rowHeight, editor.getPreferredSize().height);
            label.setBounds(insets.left + cellInsets.left, y + cellInsets.top, leftWidth, rowHeight);
            if (editor != null)
                editor.setBounds(editorX, y + cellInsets.top, editorWidth, rowHeight);
            y += rowHeight + cellInsets.top + cellInsets.bottom;
        }
    }
}

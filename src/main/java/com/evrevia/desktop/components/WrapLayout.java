/*
 * Sizes a FlowLayout so its components wrap onto several rows. It finds a width to wrap at, walks
 * the visible components and fills each row until the next one would pass that width, then adds up
 * the row heights with vertical gaps between them. Preferred and minimum sizes share one pass and
 * differ only in which component size they read. FlowLayout itself still places the components.
 */
package com.evrevia.desktop.components;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/** A FlowLayout that wraps its components into as many rows as its container's width needs, and asks for that height. */
public class WrapLayout extends FlowLayout {

    public WrapLayout(int align, int hgap, int vgap) {
        super(align, hgap, vgap);
    }

    @Override
    public Dimension preferredLayoutSize(Container target) {
        return layoutSize(target, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container target) {
        Dimension minimum = layoutSize(target, false);
        // The minimum width is one gap plus one pixel narrower than the widest row, which lets the
        // container be given less width than that row.
        minimum.width -= (getHgap() + 1);
        return minimum;
    }

    private Dimension layoutSize(Container target, boolean preferred) {
        synchronized (target.getTreeLock()) {
            // the width to wrap at: the container's, or its parent's until it has one
            Container container = target;
            while (container.getSize().width == 0 && container.getParent() != null) {
                container = container.getParent();
            }
            int targetWidth = container.getSize().width;
            // When no ancestor has a width yet, MAX_VALUE makes every visible component fit on a
            // single row.
            if (targetWidth == 0) {
                targetWidth = Integer.MAX_VALUE;
            }

            Insets insets = target.getInsets();
            int maxWidth = targetWidth - (insets.left + insets.right + getHgap() * 2);
            Dimension size = new Dimension(0, 0);
            int rowWidth = 0;
            int rowHeight = 0;

            for (Component component : target.getComponents()) {
                if (!component.isVisible()) {
                    continue;
                }
                Dimension d = preferred ? component.getPreferredSize() : component.getMinimumSize();
                // The row breaks before the component is added. For example, with maxWidth 300 and
                // a row already 250 wide, an 80-wide component gives 330, which is over 300, so
                // the row closes and the component starts a new one.
                if (rowWidth + d.width > maxWidth) {
                    addRow(size, rowWidth, rowHeight);
                    rowWidth = 0;
                    rowHeight = 0;
                }
                // The horizontal gap goes only between components in a row, never before the first
                // one.
                if (rowWidth != 0) {
                    rowWidth += getHgap();
                }
                rowWidth += d.width;
                rowHeight = Math.max(rowHeight, d.height);
            }
            // This closes the last row. With no visible components it adds a zero row, so the size
            // is only the insets plus two gaps each way.
            addRow(size, rowWidth, rowHeight);

            size.width += insets.left + insets.right + getHgap() * 2;
            size.height += insets.top + insets.bottom + getVgap() * 2;

            // inside a scroll pane the rows must not widen the view
            Container scrollPane = SwingUtilities.getAncestorOfClass(JScrollPane.class, target);
            if (scrollPane != null && target.isValid()) {
                size.width -= (getHgap() + 1);
            }
            return size;
        }
    }

    private void addRow(Dimension size, int rowWidth, int rowHeight) {
        size.width = Math.max(size.width, rowWidth);
        // The vertical gap goes only between rows, never above the first row.
        if (size.height > 0) {
            size.height += getVgap();
        }
        size.height += rowHeight;
    }
}

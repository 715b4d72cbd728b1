package com.ixnovia.util.ui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon of a fixed size that paints nothing; it only takes up space.
 */
public class EmptyIcon implements Icon {

    private int width;
    private int height;

    /**
     * Sizes are kept as given, without checks. For example, EmptyIcon(16, 16) reserves a 16x16
     * pixel slot.
     */
    public EmptyIcon(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
    }

    public int getIconWidth() {
        return width;
    }

    public int getIconHeight() {
        return height;
    }
}

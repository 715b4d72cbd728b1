package com.ixnovia.util.ui;

import java.awt.Component;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * A dialog showing one image, read with ImageIO, in a scroll pane.
 */
public class ImageViewer extends JDialog {

    private ImageViewer(Window owner, BufferedImage image) {
        // No modality type is given, so the viewer is modeless and the caller is not blocked.
        super(owner, "Image");
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Shown at the image's own size. The scroll pane scrolls when the image is larger than the
        // window.
        getContentPane().add(new JScrollPane(new JLabel(new ImageIcon(image))));
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Reads the whole image from the stream (the stream is not closed) and builds a viewer
     * placed over the owner's window; the caller shows it.
     */
    public static ImageViewer createViewer(Component owner, InputStream in) throws IOException {
        BufferedImage image = ImageIO.read(in);
        // ImageIO returns null when no reader understands the data.
        if (image == null) {
            throw new IOException("Unsupported image format.");
        }
        // A component that is not in any window gives a null ancestor, and the viewer then has no
        // owner.
        Window window = owner instanceof Window ? (Window)owner : SwingUtilities.getWindowAncestor(owner);
        return new ImageViewer(window, image);
    }
}

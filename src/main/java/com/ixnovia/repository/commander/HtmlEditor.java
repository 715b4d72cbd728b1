/*
 * Shows a repository document as HTML in a frame, either read-only or editable. The whole input
 * stream is read into the editor pane during construction. On Escape or window closing, an
 * editable editor asks whether to save and, on yes, writes the pane's text to the document's
 * output stream.
 */
package com.ixnovia.repository.commander;

import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.util.Log;

import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.text.BadLocationException;

public class HtmlEditor extends JFrame {
    private JEditorPane editorPane;
    private RepositoryDocument doc;


    public HtmlEditor(RepositoryDocument doc, boolean readOnly) throws IOException {
        super("The Simplest Html Editor All Around The World");
        this.doc = doc;
        // readContent runs before the pane exists, so an IOException from the document stops
        // construction.
        editorPane = new JEditorPane("text/html", readContent());
        editorPane.setEditable(!readOnly);
        JScrollPane areaScrollPane = new JScrollPane(editorPane);
        areaScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        areaScrollPane.setPreferredSize(new Dimension(640, 400));

        editorPane.addKeyListener(new KeyAdapter(){
            public void keyPressed(KeyEvent e) {
                // Escape both prompts and disposes the frame. The window-closing path prompts but
                // leaves hiding or disposal to the frame's close operation.
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    onClose();
                    dispose();
                }
            }
        });
        
        addWindowListener(new WindowAdapter(){
            public void windowClosing(WindowEvent e) {
                super.windowClosing(e);
                onClose();
            }
        });
        
        getContentPane().add(areaScrollPane);

        pack();
    }

    private void onClose() {
        Log.deb("Text editor is closing...");
        // Read-only editors close without a prompt; the pane's editable flag is the only record of
        // the mode.
        if (!editorPane.isEditable()) {
            return;
        }
        if (JOptionPane.showConfirmDialog(this, "Save changes?", "Save", JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION) {
            writeContent();
        }
    }

    /**
     * Each byte read becomes one char of the same value (0 to 255), with no character decoding.
     * The stream is closed even when a read fails.
     */
    private String readContent() throws IOException {
        int c = -1;
        StringBuffer builder = new StringBuffer();
        InputStream in = doc.getInputStream();
        try {
            while ((c=in.read())>=0) {
                builder.append((char)c);
            }
            return builder.toString();
        } finally {
            in.close();
        }
    }
    
    private void writeContent() {
        OutputStream out = null;
        try {
            // Takes the document text from offset 0 to its length; getBytes encodes it with the
            // platform default charset.
            String content = editorPane.getDocument().getText(0, editorPane.getDocument().getLength());
            out = doc.getOutputStream();
            out.write(content.getBytes());
        } catch (BadLocationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

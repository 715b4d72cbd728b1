package com.ixnovia.util.ui;

import java.awt.Component;
import java.io.PrintWriter;
import java.io.Writer;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The shared output console: a window with a text area that scripts write to through
 * getWriter(). The window is created on the first getConsole() call, placed over the component
 * last given to setParentComponent; it is shown and hidden by the caller.
 */
public class Console extends JFrame {

    /**
     * One console per JVM. Creation is guarded by the class lock through the synchronized static
     * methods.
     */
    private static Console console = null;
    private static Component parentComponent = null;

    private JTextArea textArea;
    private PrintWriter writer;

    private Console() {
        super("Console");
        textArea = new JTextArea(25, 80);
        textArea.setEditable(false);
        getContentPane().add(new JScrollPane(textArea));
        pack();
        // parentComponent is read only here, so a later setParentComponent call does not move an
        // existing console.
        setLocationRelativeTo(parentComponent);
        writer = new PrintWriter(new TextAreaWriter(), true);
    }

    /**
     * Returns the one console, creating it on first use.
     */
    public static synchronized Console getConsole() {
        if (console == null) {
            console = new Console();
        }
        return console;
    }

    /**
     * Sets the component the console window is placed over when it is created.
     */
    public static synchronized void setParentComponent(Component comp) {
        parentComponent = comp;
    }

    /**
     * A writer appending to the console's text area; usable from any thread.
     */
    public Writer getWriter() {
        return writer;
    }

    /**
     * Appends written text to the text area on the event thread. Closing does nothing, so the
     * shared writer stays usable.
     */
    private class TextAreaWriter extends Writer {

        public void write(char[] cbuf, int off, int len) {
            // Copied now, because the caller may reuse cbuf before the queued append runs.
            final String text = new String(cbuf, off, len);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    textArea.append(text);
                    // Moving the caret to the end makes the scroll pane follow the newest text.
                    textArea.setCaretPosition(textArea.getDocument().getLength());
                }
            });
        }

        public void flush() {
        }

        public void close() {
        }
    }
}

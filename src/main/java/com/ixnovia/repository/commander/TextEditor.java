/*
 * Opens a frame that shows a repository document's text and, when editable, offers to save it on
 * close. The whole content is read at construction. Pressing Escape or closing the window runs
 * onClose. For an editable editor, onClose shows a CommanderInputBox, and if confirmed it writes
 * the text back through RepositoryUtils.setContent. When the document's handler is a
 * MonitorService and the box is checked, the write is wrapped in startMonitor and stopMonitor
 * calls.
 */
package com.ixnovia.repository.commander;

import com.ixnovia.repository.MonitorService;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.util.RepositoryUtils;
import com.ixnovia.util.Log;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

public class TextEditor extends JFrame
{

    private JTextArea textArea;
    private RepositoryDocument doc;

    public TextEditor(final RepositoryDocument doc, boolean readOnly) throws IOException
    {
        super("The Simplest Text Editor All Around The World");


        this.doc = doc;
        // The content is read before the window is built; an IOException escapes the constructor,
        // so no editor is created.
        textArea = new JTextArea(readContent());
        textArea.setEditable(!readOnly);
        textArea.setFont(new Font("Courier", Font.PLAIN, 12));
        textArea.setWrapStyleWord(true);
        JScrollPane areaScrollPane = new JScrollPane(textArea);
        areaScrollPane.setVerticalScrollBarPolicy(
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        areaScrollPane.setPreferredSize(new Dimension(640, 400));

        textArea.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e)
            {
                // Escape runs the save prompt and then disposes the frame; closing from the title
                // bar runs onClose and then the frame's default close operation.
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
                {
                    onClose();
                    TextEditor.this.dispose();
                }
            }
        });
        this.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                super.windowClosing(e);
                onClose();
            }
        });

        getContentPane().add(areaScrollPane);
        pack();
    }

    private void onClose()
    {
        Log.deb("Text editor is closing...");
        // Read-only editors close without a prompt.
        if (!textArea.isEditable())
        {
            return;
        }
        CommanderInputBox ib = null;
        try
        {
            ib = new CommanderInputBox(this, "Save", "Document", true, doc.getName(), doc.getRepositoryHandler() instanceof MonitorService, "Notify");

            ib.show();
            // ok and isChecked are read after show returns; if ok is false, nothing is written.
            if(!ib.ok)
            {
                return ;
            }
            // The monitor is started before the write and stopped in the finally block, so it is
            // stopped even if the write throws.
            if(doc.getRepositoryHandler() instanceof MonitorService&&ib.isChecked())
            {
                ((MonitorService)doc.getRepositoryHandler()).startMonitor();
            }
            writeContent();
        } finally
        {

            if(doc.getRepositoryHandler() instanceof MonitorService&&ib.isChecked())
            {
                ((MonitorService)doc.getRepositoryHandler()).stopMonitor();
            }
        }

    }

    /**
     * Decodes with the platform charset, the one RepositoryUtils.setContent encodes with.
     */
    private String readContent() throws IOException
    {
        int ch = -1;
        // Reads one character at a time until the reader returns -1, then closes the stream in
        // finally.
        StringBuffer buffer = new StringBuffer();
        Reader input = new InputStreamReader(doc.getInputStream());
        try
        {
            while ((ch = input.read()) >= 0)
            {
                buffer.append((char) ch);
            }
            return buffer.toString();
        } finally
        {
            input.close();
        }
    }

    /**
     * Saves the entire text of the area. Location and I/O errors are printed, and security
     * exceptions go to Commander.handleSecurityException with this frame as the parent.
     */
    private void writeContent()
    {
        OutputStream out = null;
        try
        {
            String content = textArea.getDocument().getText(0, textArea.getDocument().getLength());
            RepositoryUtils.setContent(doc, content);
        } catch (BadLocationException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        } catch (com.ixnovia.security.SecurityException e)
        {
            Commander.handleSecurityException(this, e);
        } finally
        {
            try
            {
                if (out != null)
                {
                    out.close();
                }
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}

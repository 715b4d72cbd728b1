/*
 * Provides a non-modal Swing editor in which a user prepares input for an executable activity,
 * runs it, and steps through earlier inputs and outputs. Construction loads either the activity's
 * input template or, for activities that take no input, the result of running it at once, and
 * stores those bytes as the first history entry. The menu and toolbar actions share a newest-first
 * list of byte arrays with an index into it; updateTextArea decodes the selected entry with the
 * chosen input encoding. Executing encodes the text with the chosen output encoding, records input
 * and output in history, and then runs registered post actions.
 */
package com.ixnovia.repository.commander;

import com.ixnovia.active.Active;
import com.ixnovia.active.ActivityEditor;
import com.ixnovia.active.ActivityTool;
import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.MonitorService;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.impl.swing.ContextGroupAction;
import com.ixnovia.repository.util.RepositoryUtils;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;
import com.ixnovia.util.Log;
import com.ixnovia.util.Native2Ascii;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import org.syntax.jedit.tokenmarker.HTMLTokenMarker;
import org.syntax.jedit.tokenmarker.JavaTokenMarker;
import org.syntax.jedit.tokenmarker.PHPTokenMarker;
import org.syntax.jedit.tokenmarker.PropsTokenMarker;
import org.syntax.jedit.tokenmarker.TSQLTokenMarker;
import org.syntax.jedit.tokenmarker.TokenMarker;
import org.syntax.jedit.tokenmarker.XMLTokenMarker;
import org.ujac.ui.editor.TextArea;
import org.ujac.ui.editor.XmlTextDocument;

public class ActivityInputTemplateEditor extends JDialog implements ActivityEditor
{
  /**
   * Pseudo-charset names offered in both encoding combos next to real charsets; they select an
   * escape conversion through Native2Ascii instead of a byte encoding.
   */
  private static final String NATIVE2ASCII = "native2ascii";
  private static final String ASCII2NATIVE = "ascii2native";

  static ImageIcon EXECUTE_ICON = null;
  static ImageIcon PREVIOUS_HISTORY_ICON = null;
  static ImageIcon NEXT_HISTORY_ICON = null;
  static ImageIcon CLOSE_ICON = null;
  static ImageIcon RESET_ICON = null;
  static ImageIcon TOOL_ICON = null;

  /**
   * Loads toolbar icons from the classpath once, when the class is initialised.
   */
  static
  {
    EXECUTE_ICON = new ImageIcon(ActivityInputTemplateEditor.class.getClassLoader().getResource("com/ixnovia/repository/commander/picts/execute.jpg"));
    PREVIOUS_HISTORY_ICON = new ImageIcon(ActivityInputTemplateEditor.class.getClassLoader().getResource("com/ixnovia/repository/commander/picts/previous_history.jpg"));
    NEXT_HISTORY_ICON = new ImageIcon(ActivityInputTemplateEditor.class.getClassLoader().getResource("com/ixnovia/repository/commander/picts/next_history.jpg"));
    RESET_ICON = new ImageIcon(ActivityInputTemplateEditor.class.getClassLoader().getResource("com/ixnovia/repository/commander/picts/reset.jpg"));
    TOOL_ICON = new ImageIcon(ActivityInputTemplateEditor.class.getClassLoader().getResource("com/ixnovia/repository/commander/picts/activity_tool.jpg"));
  }

  /**
   * Activity being edited; its requiresInput answer decides whether the text is editable and
   * whether closing asks for confirmation.
   */
  private ExecutableActivity activity;
  private TextArea textArea;
  private JCheckBox monitorCheckBox;
  private JComboBox inputCharsetsCombo;
  private JComboBox outputCharsetsCombo;
  private StatusBar statusBar;
  private JMenuBar menuBar;
  private JToolBar toolBar;

  /**
   * Object the activity runs against; when it is a RepositoryDocument its name and handler drive
   * highlighting choice, the monitor checkbox and the status bar path.
   */
  private Active active;
  /**
   * Set only by the DocumentLink constructors, and only after init has run; a non-null value makes
   * a confirmed close also close the document's repository handler.
   */
  private DocumentLink link;

  /**
   * Byte arrays, newest at index 0; new entries go in with addFirst and reset currentHistoryIndex
   * to 0, so a higher index means an older entry.
   */
  private LinkedList history = new LinkedList();
  private int currentHistoryIndex = 0;
  /**
   * Null means platform default; otherwise a charset name or one of the two pseudo-charset names
   * above.
   */
  private String currentInputCharset;
  private String currentOutputCharset;
  /**
   * Runnables run in insertion order after each Execute; the set ignores a second add of the same
   * object.
   */
  private Set postActions = new LinkedHashSet();

  /**
   * Opens a session on the link with null arguments and edits its current document; the link is
   * stored after delegation, so init itself always sees a null link.
   */
  public ActivityInputTemplateEditor(Frame owner, ExecutableActivity activity, DocumentLink link)
      throws ExecutableActivityException, MarshallingException, NoSuchUserException, NoSuchRoleException
  {
    this(owner, activity, link.createSession(null, null).getCurrentDocument());
    this.link = link;
  }

  public ActivityInputTemplateEditor(Dialog owner, ExecutableActivity activity, DocumentLink link)
      throws ExecutableActivityException, MarshallingException, NoSuchUserException, NoSuchRoleException
  {
    this(owner, activity, link.createSession(null, null).getCurrentDocument());
    this.link = link;
  }

  /**
   * Creates a non-modal dialog titled from the activity name, then builds all content in init.
   */
  public ActivityInputTemplateEditor(Frame owner, ExecutableActivity activity, Active active)
      throws ExecutableActivityException, MarshallingException
  {
    super(owner, "Editor for '" + activity.getName() + "' activity", false);
    init(active, activity);
  }

  public ActivityInputTemplateEditor(Dialog owner, ExecutableActivity activity, Active active)
      throws ExecutableActivityException, MarshallingException
  {
    super(owner, "Editor for '" + activity.getName() + "' activity", false);
    init(active, activity);
  }

  /**
   * Loads the initial content, then builds the UI; throws ExecutableActivityException wrapping any
   * IOException from reading the template or the immediate run's output.
   */
  private void init(Active active, ExecutableActivity activity)
      throws ExecutableActivityException, MarshallingException
  {
    this.active = active;
    this.activity = activity;
    currentInputCharset = null;
    currentOutputCharset = null;
    byte[] content;

    try
    {
      // An activity that needs input shows its template for editing; one that needs none is run at
      // once with null input and its output is shown read-only.
      if (this.activity.requiresInput(active))
      {
        content = RepositoryUtils.readBytes(this.activity.getInputTemplate(active));
      }
      else
      {
        content = RepositoryUtils.readBytes(this.activity.execute(active, null));
      }
    }
    catch (IOException e)
    {
      throw new ExecutableActivityException(e);
    }

    // Makes the window's close button go through onClose so the confirmation prompt is shown
    // instead of an immediate hide.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        onClose();
      }
    });

    // History must hold the content before prepareMenuAndToolBar, because selecting the
    // .properties encodings there fires the input combo listener, which calls updateTextArea and
    // reads history entry 0.
    history.addFirst(content);
    currentHistoryIndex = 0;

    menuBar = new JMenuBar();
    toolBar = new JToolBar();
    textArea = new TextArea();

    textArea.getActionMap();
    textArea.setPreferredSize(new Dimension(640, 400));

    prepareMenuAndToolBar();
    textArea.setDocument(new XmlTextDocument());
    setJMenuBar(menuBar);
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(toolBar, BorderLayout.NORTH);
    // Status text such as "INPUT:YES  OUTPUT: NO" for an activity that takes input but produces
    // none.
    String pad = "INPUT:" + (this.activity.requiresInput(active) ? "YES" : "NO") + "  OUTPUT: " + (this.activity.producesOutput(active) ? "YES" : "NO");
    if (active instanceof RepositoryDocument)
    {
      statusBar = new StatusBar("Activity:" + this.activity.getName(), " Document: " + ((RepositoryDocument) active).getPath(), pad);
    }
    else
    {
      statusBar = new StatusBar("Activity:" + this.activity.getName(), "", pad);
    }
    getContentPane().add(statusBar, BorderLayout.SOUTH);

    JScrollPane areaScrollPane = new JScrollPane(textArea);
    areaScrollPane.setPreferredSize(new Dimension(800, 600));
    getContentPane().add(areaScrollPane, BorderLayout.CENTER);

    // Shows history entry 0 decoded with the current input encoding and sets editability.
    updateTextArea();
    pack();
  }

  /**
   * Registered actions run after every Execute, including one whose execution failed, since
   * execute reports errors itself.
   */
  public void addPostAction(Runnable action)
  {
    postActions.add(action);
  }

  public void removePostAction(Runnable action)
  {
    postActions.remove(action);
  }

  /**
   * Chooses a syntax highlighter from the repository document's file extension, the text from the
   * last dot inclusive; returns null for non-repository objects, names without a dot, unknown
   * extensions, or when reading the name throws a security exception. Matching is case-sensitive,
   * so "Query.sql" gets TSQL but "QUERY.SQL" gets none.
   */
  private TokenMarker guessTokenMarker(Active active)
  {
    if (!(active instanceof RepositoryDocument))
    {
      return null;
    }

    RepositoryDocument doc = (RepositoryDocument) active;
    String name;
    try
    {
      name = doc.getName();
    }
    catch (com.ixnovia.security.SecurityException e)
    {
      Log.err(e);
      return null;
    }
    int pos = name.lastIndexOf('.');
    String ext = pos < 0 ? "" : name.substring(pos);
    if (ext.equals(".rs") || ext.equals(".java"))
    {
      return new JavaTokenMarker();
    }
    if (ext.equals(".xml") || ext.equals(".xrt") || ext.equals(".xsl") || ext.equals(".xslt") || ext.equals(".fo") || ext.equals(".def"))
    {
      return new XMLTokenMarker();
    }
    if (ext.equals(".htm") || ext.equals(".shtml") || ext.equals(".shtml") || ext.equals(".xhtml") || ext.equals(".html"))
    {
      return new HTMLTokenMarker();
    }
    if (ext.equals(".properties") || ext.equals(".ini"))
    {
      return new PropsTokenMarker();
    }
    if (ext.equals(".sql"))
    {
      return new TSQLTokenMarker();
    }
    if (ext.equals(".php") || ext.equals(".phtml") || ext.equals(".php4") || ext.equals(".php3"))
    {
      return new PHPTokenMarker();
    }

    return null;
  }

  /**
   * True only for a repository document whose name ends exactly in ".properties"; for
   * "messages.properties" lastIndexOf finds the final dot and the extension matches, while
   * "README" gives pos -1 and an empty extension.
   */
  private boolean isUnicodeFile(Active active)
  {
    if (!(active instanceof RepositoryDocument))
    {
      return false;
    }

    RepositoryDocument doc = (RepositoryDocument) active;
    String name;
    try
    {
      name = doc.getName();
    }
    catch (com.ixnovia.security.SecurityException e)
    {
      Log.err(e);
      return false;
    }
    int pos = name.lastIndexOf('.');
    String ext = pos < 0 ? "" : name.substring(pos);
    if (ext.equals(".properties"))
    {
      return true;
    }
    return false;
  }

  /**
   * Parents the editor to the Dialog or Frame containing the given component; a null component
   * gives an editor with no owner.
   */
  public static ActivityInputTemplateEditor createDialog(Component c, ExecutableActivity activity, Active active)
      throws ExecutableActivityException, MarshallingException
  {
    if (c == null)
    {
      return new ActivityInputTemplateEditor((Frame) null, activity, active);
    }

    Window w = SwingUtilities.windowForComponent(c);
    if (w instanceof Dialog)
    {
      return new ActivityInputTemplateEditor((Dialog) w, activity, active);
    }
    return new ActivityInputTemplateEditor((Frame) w, activity, active);
  }

  /**
   * Same owner selection as above, but edits the link's current document; user and role lookup
   * failures from session creation are rethrown unchecked.
   */
  public static ActivityInputTemplateEditor createDialog(Component c, ExecutableActivity activity, DocumentLink link)
      throws ExecutableActivityException, MarshallingException
  {
    try
    {
      if (c == null)
      {
        return new ActivityInputTemplateEditor((Frame) null, activity, link);
      }

      Window w = SwingUtilities.windowForComponent(c);
      if (w instanceof Dialog)
      {
        return new ActivityInputTemplateEditor((Dialog) w, activity, link);
      }
      return new ActivityInputTemplateEditor((Frame) w, activity, link);
    }
    catch (NoSuchUserException e)
    {
      throw new RuntimeException(e);
    }
    catch (NoSuchRoleException e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Encodes the editor text for execution: null uses the platform default encoding, the two
   * pseudo-charsets first convert the text with Native2Ascii and then use the default encoding,
   * and any other name is passed to getBytes. On a text or encoding error the exception is
   * reported and an empty array is returned.
   */
  private byte[] getEditedBytes()
  {
    try
    {
      if (currentOutputCharset == null)
      {
        String input = textArea.getDocument().getText(0, textArea.getDocument().getLength());
        return input.getBytes();
      }
      else if (NATIVE2ASCII.equals(currentOutputCharset))
      {
        String input = textArea.getDocument().getText(0, textArea.getDocument().getLength());
        input = Native2Ascii.native2ascii(input);
        return input.getBytes();
      }
      else if (ASCII2NATIVE.equals(currentOutputCharset))
      {
        String input = textArea.getDocument().getText(0, textArea.getDocument().getLength());
        input = Native2Ascii.ascii2native(input);
        return input.getBytes();
      }
      else
      {
        String input = textArea.getDocument().getText(0, textArea.getDocument().getLength());
        return input.getBytes(currentOutputCharset);
      }
    }
    catch (BadLocationException e)
    {
      Commander.handleException(this, e);
    }
    catch (UnsupportedEncodingException e)
    {
      Commander.handleException(this, e);
    }
    return new byte[0];
  }

  /**
   * Displays history entry currentHistoryIndex; the caret reset and focus request are queued with
   * invokeLater so they run after the text below is replaced.
   */
  private void updateTextArea()
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        textArea.setCaretPosition(0);
        textArea.requestFocus();
      }
    });

    try
    {
      byte[] content = (byte[]) history.get(currentHistoryIndex);
      String contentString = null;
      // The pseudo-charsets decode the bytes with the platform default and then convert escapes;
      // any other choice, including null, goes through RepositoryUtils.convertBytesToString.
      if (ASCII2NATIVE.equals(currentInputCharset))
      {
        contentString = Native2Ascii.ascii2native(new String(content));
      }
      else if (NATIVE2ASCII.equals(currentInputCharset))
      {
        contentString = Native2Ascii.native2ascii(new String(content));
      }
      else
      {
        contentString = RepositoryUtils.convertBytesToString(content, currentInputCharset);
      }
      textArea.setText(contentString);
      // Only activities that take input are editable, so output-only activities stay read-only
      // even when browsing history.
      textArea.setEditable(activity.requiresInput(active));
    }
    catch (IOException e)
    {
      Commander.handleException(this, e);
    }
  }

  /**
   * Every File action except Close is also placed on the toolbar; the edit actions appear only in
   * the Edit menu, and the monitor and encoding controls are appended last.
   */
  private void prepareMenuAndToolBar()
  {
    JMenu fileMenu = new JMenu("File");
    menuBar.add(fileMenu);

    Action act = new ExecuteAction();
    fileMenu.add(act);
    toolBar.add(act);
    act = new PreviousHistoryAction();
    fileMenu.add(act);
    toolBar.add(act);
    act = new NextHistoryAction();
    fileMenu.add(act);
    toolBar.add(act);
    act = new ResetAction();
    fileMenu.add(act);
    toolBar.add(act);
    act = new ToolAction();
    fileMenu.add(act);
    toolBar.add(act);
    act = new CloseAction();
    fileMenu.add(act);

    JMenu editMenu = new JMenu("Edit");
    menuBar.add(editMenu);

    act = new CopyAction();
    editMenu.add(act);
    act = new CutAction();
    editMenu.add(act);
    act = new PasteAction();
    editMenu.add(act);

    prepareToolbar();
  }

  private void prepareToolbar()
  {
    toolBar.addSeparator(new Dimension(10, 10));
    monitorCheckBox = new JCheckBox();
    toolBar.add(new JLabel("Monitor:"));
    toolBar.add(monitorCheckBox);

    // Monitoring can be switched on only when the repository document's handler implements
    // MonitorService.
    if (active instanceof RepositoryDocument)
    {
      if (((RepositoryDocument) active).getRepositoryHandler() instanceof MonitorService)
      {
        monitorCheckBox.setEnabled(true);
      }
      else
      {
        monitorCheckBox.setEnabled(false);
      }
    }
    else
    {
      monitorCheckBox.setEnabled(false);
    }

    // Combo entries: index 0 is the default-encoding label, 1 and 2 are the pseudo-charsets, and
    // real charsets follow from index 3, hence the size plus three.
    Map charsets = Charset.availableCharsets();
    String[] charsetNames = new String[charsets.size() + 3];
    Iterator iter = charsets.keySet().iterator();
    charsetNames[0] = "Default (" + ((String) System.getProperty("file.encoding")) + ")";
    charsetNames[1] = ASCII2NATIVE;
    charsetNames[2] = NATIVE2ASCII;

    int i = 3;
    while (iter.hasNext())
    {
      String chsname = (String) iter.next();
      charsetNames[i] = chsname;
      i++;
    }

    inputCharsetsCombo = new JComboBox(charsetNames);
    outputCharsetsCombo = new JComboBox(charsetNames);

    // Choosing an input encoding re-decodes and redisplays the current history entry at once;
    // index 0 maps to null so the label text is never used as a charset name.
    inputCharsetsCombo.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        if (((JComboBox) e.getSource()).getSelectedIndex() == 0)
        {
          currentInputCharset = null;
        }
        else
        {
          currentInputCharset = (String) ((JComboBox) e.getSource()).getSelectedItem();
        }
        updateTextArea();
      }
    });

    // The output encoding is only remembered here; it takes effect the next time the text is
    // encoded for execution or getInputData.
    outputCharsetsCombo.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        if (((JComboBox) e.getSource()).getSelectedIndex() == 0)
        {
          currentOutputCharset = null;
        }
        else
        {
          currentOutputCharset = (String) ((JComboBox) e.getSource()).getSelectedItem();
        }
      }
    });

    // For .properties files the defaults decode escapes for display and re-escape on output; the
    // first call triggers the input listener and redraws the text.
    if (isUnicodeFile(active))
    {
      inputCharsetsCombo.setSelectedItem(ASCII2NATIVE);
      outputCharsetsCombo.setSelectedItem(NATIVE2ASCII);
    }

    toolBar.add(new JLabel("Input encoding:"));
    toolBar.add(inputCharsetsCombo);
    toolBar.add(new JLabel("Output encoding:"));
    toolBar.add(outputCharsetsCombo);
  }

  /**
   * Output-only activities hide without asking; otherwise a confirmation is shown and only Yes
   * hides the dialog. The dialog is hidden, not disposed, so its history remains.
   */
  private void onClose()
  {
    Log.deb("Activity editor is about to close...");
    if (!activity.requiresInput(active))
    {
      setVisible(false);
      return;
    }

    int res = JOptionPane.showConfirmDialog(this,
        "Really close?",
        "It is the last chance to remain editing.",
        JOptionPane.YES_NO_OPTION);

    switch (res)
    {
    case JOptionPane.YES_OPTION:
      setVisible(false);
      // A non-null link means the editor opened its own session, so the document's repository
      // handler is closed along with the window.
      if (link != null)
      {
        ((RepositoryDocument)active).getRepositoryHandler().close();
      }
      break;
    case JOptionPane.NO_OPTION:
      break;
    }
  }

  /**
   * Pushes bytes from the stream as the newest history entry and shows them; on read failure the
   * error is reported and the history is left unchanged.
   */
  public void setInputData(InputStream is)
  {
    try
    {
      history.addFirst(RepositoryUtils.readBytes(is));
      currentHistoryIndex = 0;
      updateTextArea();
    }
    catch (IOException e)
    {
      Commander.handleException(this, e);
    }
  }

  /**
   * Returns the current text encoded with the output encoding, the same bytes execute would send.
   */
  public InputStream getInputData()
  {
    return new ByteArrayInputStream(getEditedBytes());
  }

  /**
   * True only when the document's handler is a MonitorService and the user has ticked the
   * checkbox.
   */
  private boolean isMonitored()
  {
    if ( (active instanceof RepositoryDocument) && (((RepositoryDocument) active).getRepositoryHandler()
        instanceof MonitorService) && monitorCheckBox.isSelected())
    {
      return true;
    }
    return false;
  }

  /**
   * Pushes the encoded input and then the output, so one run adds two entries: after a first run
   * history is [output, input, template] and index 0 shows the output, while Previous history then
   * shows the input. If execution throws, the input entry is already recorded but the index and
   * display are not changed.
   */
  private void execute()
  {
    try
    {
      byte[] inputBytes = getEditedBytes();
      ByteArrayInputStream is = new ByteArrayInputStream(inputBytes);
      history.addFirst(inputBytes);
      byte[] output = RepositoryUtils.readBytes(activity.execute(active, is));
      history.addFirst(output);
      currentHistoryIndex = 0;
      updateTextArea();
    }
    catch (com.ixnovia.security.SecurityException e)
    {
      Log.err(e);
      Commander.handleSecurityException(this, e);
    }
    catch (Exception e)
    {
      Log.err(e);
      Commander.handleException(this, e);
    }
  }

  /// ---- Inner class(es)   ------------------------------------------------------------------------------------------------------------------------------- ///

  private class ToolAction extends AbstractAction
  {
    public ToolAction()
    {
      putValue(AbstractAction.SMALL_ICON, TOOL_ICON);
      putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0, false));
      putValue(AbstractAction.SHORT_DESCRIPTION, "Runs the activity tool (F10)");
      putValue(AbstractAction.NAME, "Run activity tool");
    }

    /**
     * Asks the activity for a tool, passing this editor for both arguments; without one the user
     * is told no tool exists.
     */
    public void actionPerformed(ActionEvent e)
    {
      Log.prn("Run the activity tool");
      ActivityTool tool = activity.getActivityTool(ActivityInputTemplateEditor.this, ActivityInputTemplateEditor.this);
      if (tool == null)
      {
        JOptionPane.showMessageDialog(ActivityInputTemplateEditor.this,
            "Sorry, there is no tool for this activity.");
      }
      else
      {
        tool.run(ActivityInputTemplateEditor.this);
      }
    }
  }

  private class ExecuteAction extends ContextGroupAction
  {
    public ExecuteAction()
    {
      putValue(AbstractAction.SMALL_ICON, EXECUTE_ICON);
      putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK, false));
      putValue(AbstractAction.SHORT_DESCRIPTION, "Executes the activity (Ctrl-S)");
      putValue(AbstractAction.NAME, "Execute");
    }

    /**
     * Post actions run in registration order after every execution attempt.
     */
    public void actionPerformedInternal(ActionEvent e)
    {
      execute();
      Iterator iterator = postActions.iterator();
      while (iterator.hasNext())
      {
        Runnable action = (Runnable) iterator.next();
        action.run();
      }
      Log.deb("ExecuteAction performed");
    }
  }

  private class CloseAction extends AbstractAction
  {
    public CloseAction()
    {
      putValue(AbstractAction.SMALL_ICON, CLOSE_ICON);
      putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false));
      putValue(AbstractAction.SHORT_DESCRIPTION, "Closes activity window (Escape)");
      putValue(AbstractAction.NAME, "Close");
    }

    public void actionPerformed(ActionEvent e)
    {
      Log.deb("CloseAction performed");
      onClose();
    }
  }

  private class PreviousHistoryAction extends AbstractAction
  {
    public PreviousHistoryAction()
    {
      putValue(AbstractAction.SMALL_ICON, PREVIOUS_HISTORY_ICON);
      putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.CTRL_DOWN_MASK, false));
      putValue(AbstractAction.SHORT_DESCRIPTION, "Shows previous window content from history (Ctrl-Up)");
      putValue(AbstractAction.NAME, "Previous history");
    }

    /**
     * Moves to an older entry; the bound keeps the index at most history.size() - 1, so at the
     * oldest entry nothing changes.
     */
    public void actionPerformed(ActionEvent e)
    {
      Log.prn("PreviousHistoryAction performed");
      if (currentHistoryIndex < history.size() - 1)
      {
        currentHistoryIndex++;
        updateTextArea();
      }
      Log.deb("Current history index=" + currentHistoryIndex);
    }
  }

  private class NextHistoryAction extends AbstractAction
  {
    public NextHistoryAction()
    {
      putValue(AbstractAction.SMALL_ICON, NEXT_HISTORY_ICON);
      putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.CTRL_DOWN_MASK, false));
      putValue(AbstractAction.SHORT_DESCRIPTION, "Shows next window content from history (Ctrl-Down)");
      putValue(AbstractAction.NAME, "Next history");
    }

    /**
     * Moves toward the newest entry at index 0 and stops there.
     */
    public void actionPerformed(ActionEvent e)
    {
      Log.prn("NextHistoryAction performed");
      if (currentHistoryIndex > 0)
      {
        currentHistoryIndex--;
        updateTextArea();
      }
      Log.deb("Current history index=" + currentHistoryIndex);
    }
  }

  private class ResetAction extends AbstractAction
  {
    public ResetAction()
    {
      putValue(AbstractAction.SMALL_ICON, RESET_ICON);
      putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK, false));
      putValue(AbstractAction.SHORT_DESCRIPTION, "Resets the window content to the initial state (Ctrl-R)");
      putValue(AbstractAction.NAME, "Reset");
    }

    /**
     * Reloads the activity's input template as a new newest entry instead of discarding history,
     * so earlier entries remain reachable; if loading fails the error is reported and history is
     * not touched.
     */
    public void actionPerformed(ActionEvent e)
    {
      Log.prn("Reset performed");
      byte[] output = new byte[0];
      try
      {
        output = RepositoryUtils.readBytes(activity.getInputTemplate(active));
      }
      catch (Exception e1)
      {
        Commander.handleException(ActivityInputTemplateEditor.this, e1);
        return;
      }
      history.addFirst(output);
      currentHistoryIndex = 0;
      updateTextArea();
    }
  }

  private class CopyAction extends AbstractAction
  {
    public CopyAction()
    {
      putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK, false));
      putValue(AbstractAction.SHORT_DESCRIPTION, "Copies content of selected area to clipboard (Ctrl-C)");
      putValue(AbstractAction.NAME, "Copy");
    }

    /**
     * Delegates to the text area's clipboard copy of the current selection.
     */
    public void actionPerformed(ActionEvent e)
    {
      textArea.copy();
    }
  }

  private class CutAction extends AbstractAction
  {
    public CutAction()
    {
      putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK, false));
      putValue(AbstractAction.SHORT_DESCRIPTION, "Exchange selected area with clipboard content (Ctrl-X)");
      putValue(AbstractAction.NAME, "Cut");
    }

    public void actionPerformed(ActionEvent e)
    {
      textArea.cut();
    }
  }

  private class PasteAction extends AbstractAction
  {
    public PasteAction()
    {
      putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK, false));
      putValue(AbstractAction.SHORT_DESCRIPTION, "Paste content of clipboard at caret position (Ctrl-V)");
      putValue(AbstractAction.NAME, "Paste");
    }

    public void actionPerformed(ActionEvent e)
    {
      textArea.paste();
    }
  }
}

/*
 * Builds a two-pane or one-pane Swing browser over repository session groups, shown as a frame, a
 * dialog or a bare panel. The static factories pick a private constructor. The window constructors
 * set windowHost before calling init, which builds the toolbar, the lists and the bottom panel
 * through initMainPanel and then adds the menu and a close listener. Panel mode calls
 * initMainPanel directly, leaving windowHost null. Closing restores the controller's context group
 * saved at construction, records isOk and, after OK, a link to the focused document, and ends the
 * JVM when the host is a CommanderFrame.
 */
package com.ixnovia.repository.commander;

import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.RepositorySessionGroup;
import com.ixnovia.repository.RepositorySessionGroupListener;
import com.ixnovia.repository.Selection;
import com.ixnovia.repository.commander.picts.Icons;
import com.ixnovia.repository.impl.DocumentMonitor;
import com.ixnovia.repository.impl.DocumentRequestMonitor;
import com.ixnovia.repository.impl.PropertiesLinkHandler;
import com.ixnovia.repository.impl.StreamMonitor;
import com.ixnovia.repository.proxy.DefaultRepositoryProxy;
import com.ixnovia.repository.util.RepositoryUtils;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;
import com.ixnovia.util.Log;
import com.ixnovia.util.ui.Console;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Rectangle2D;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Graphical user interface to repository. This implementation is a dual pane
 * view of repository File/Document handler.
 * Left panel is always the primary one.
 */
public class Commander implements CommanderContext
{
    private static Logger logger = Logger.getLogger(Commander.class.getName());
    private CommanderPanel leftPanel;
    private CommanderPanel rightPanel;
    private RepositorySessionGroup leftGroup;
    private RepositorySessionGroup rightGroup;
    private TimeMeter readTimeMeter;
    private TimeMeter writeTimeMeter;
    private DocumentLink linkToSelectedDocument = null;
    /**
     * Context group of the RepositoryController as it was when this Commander was built; both
     * closeCommander and exitCommander put it back in their finally blocks, so it is restored even
     * if closing the lists throws.
     */
    private final RepositorySessionGroup savedDefaultGroup;
    /**
     * Set to true by OK in a dialog or by a confirmed exit, and to false by Cancel, the Exit menu
     * item or closing a dialog window; callers read it after a modal dialog returns.
     */
    public boolean isOk;
    private DefaultRepositoryProxy proxy;
    /**
     * Frame or dialog hosting this Commander; stays null in panel mode, where getDialog and
     * getFrame both return null and no menu bar is built.
     */
    WindowHost windowHost;
    //The panel on which the Commander will be initialized.
    private JPanel commanderPanel;
    private Map quickLinks = new LinkedHashMap();
    private DocumentLink rootLink;
    public final String QLINK_NS = "com.ixnovia.repository.commander.qlink.name";
    private static final RepositoryHandler builtInCommandsSession;


    /**
     * Runs once, when the class loads: it opens the bundled builtInCommands.jar resource as a jar
     * session and switches on the stream, document and document-request monitors for every
     * Commander in the process.
     */
    static
    {
        // open the built in commands jar as a session
        InputStream builtInCmdsJar = Commander.class.getResourceAsStream("builtInCommands.jar");

        builtInCommandsSession = RepositoryUtils.openJarSession(builtInCmdsJar);

        StreamMonitor.getInstance().setOn();
        DocumentMonitor.getInstance().setOn();
        DocumentRequestMonitor.getInstance().setOn();
    }

    private Commander(Component c, DocumentLink link, boolean single, boolean asDialog, boolean modal)
    throws NoSuchUserException, NoSuchRoleException
    {
        this(c, null, null, link, single, asDialog, modal);
    }

    /**
     * Top-level window used by createCommanderFrame and main; closing it or leaving through Exit
     * ends the JVM with System.exit.
     */
    private class CommanderFrame extends JFrame implements WindowHost
    {
        public CommanderFrame(DocumentLink link, boolean single)
        {
            super("Repository Commander 1.5");
            // windowHost must be assigned before init, because init and prepareMenu add the content,
            // menu and listener through it.
            windowHost = this;
            init(single);
            // Closing does nothing by itself; the window listener added in init asks for
            // confirmation and then exits.
            setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            // Makes the left panel's list the first component to take focus when the window opens.
            setFocusTraversalPolicy(new LayoutFocusTraversalPolicy()
            {
                public Component getFirstComponent(Container focusCycleRoot)
                {
                    return leftPanel.getList();
                }
            }
            );
            pack();
            // A null argument centres the window on the screen.
            setLocationRelativeTo(null);
        }

    }

    /**
     * Dialog host; the parent type chosen by the Commander constructor decides which constructor
     * runs, and the modal flag goes straight to JDialog.
     */
    private class CommanderDialog extends JDialog implements WindowHost
    {
        public CommanderDialog(Frame parent, boolean single, boolean modal)
        {
            super(parent, "Repository Commander 1.5", modal);
            windowHost = this;
            init(single);
            setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            setFocusTraversalPolicy(new LayoutFocusTraversalPolicy()
            {
                public Component getFirstComponent(Container focusCycleRoot)
                {
                    return leftPanel.getList();
                }
            }
            );
            pack();
            setLocationRelativeTo(parent);
        }

        public CommanderDialog(Dialog parent, boolean single, boolean modal)
        {
            super(parent, "Repository Commander 1.5", modal);
            windowHost = this;
            init(single);
            pack();
            setLocationRelativeTo(parent);
        }
    }

    private Commander(Component c, RepositorySessionGroup leftGroup, RepositorySessionGroup rightGroup,
                      DocumentLink link, boolean single, boolean asDialog, boolean modal)
    throws NoSuchUserException, NoSuchRoleException
    {
        this.leftGroup = leftGroup;
        this.rightGroup = rightGroup;
        this.savedDefaultGroup = RepositoryController.getInstance().getContextGroup();
        this.rootLink = link;

        // For dialogs the owner is the window that holds c; with no component the dialog gets no
        // owner and is centred on the screen. Nothing here makes the window visible: the caller
        // shows it through getDialog or getFrame, and a modal dialog's setVisible(true) blocks
        // until it closes.
        if (asDialog)
        {
            if (c == null)
                new CommanderDialog((Frame)null, single, modal);
            else {
                Window w = SwingUtilities.windowForComponent(c);
                // SwingUtilities.windowForComponent returns the enclosing Window, and the matching
                // JDialog constructor is chosen by its runtime type; anything that is not a
                // Dialog, null included, is cast to Frame.
                if (w instanceof Dialog)
                    new CommanderDialog((Dialog)w, single, modal);
                else
                    new CommanderDialog((Frame)w, single, modal);
            }
        } else {
            new CommanderFrame(link, single);
        }

    }

    //Create a panel instead of frame/Dialog.
    private Commander(DocumentLink link, boolean single, boolean createToolbar, boolean createBottom)
    throws NoSuchUserException, NoSuchRoleException
    {
        this(null, null, link, single, createToolbar, createBottom);
    }

    /**
     * Null groups are replaced by new groups in createLists or createSingleList during
     * initMainPanel, so getLeftGroup and getRightGroup return real groups once this constructor
     * finishes (getRightGroup only if the view has two panes).
     */
    private Commander(RepositorySessionGroup leftGroup, RepositorySessionGroup rightGroup,
                      DocumentLink link, boolean single, boolean createToolbar, boolean createBottom)
    throws NoSuchUserException, NoSuchRoleException
    {
        this.leftGroup = leftGroup;
        this.rightGroup = rightGroup;
        this.savedDefaultGroup = RepositoryController.getInstance().getContextGroup();
        this.rootLink = link;

        commanderPanel = initMainPanel(single, new JPanel(new BorderLayout()), createToolbar, createBottom);
    }

    public Dialog getDialog()
    {
        // Returns the host only when it is a dialog, so in frame or panel mode the result is null.
        return windowHost instanceof Dialog ? (Dialog) windowHost : null;
    }

    public Frame getFrame()
    {
        return windowHost instanceof Frame ? (Frame) windowHost : null;
    }

    /**
     * Returns the panel built in panel mode; in frame or dialog mode the field is never set and
     * this returns null.
     */
    public JPanel getPanel()
    {
        return commanderPanel;
    }

    /**
     * Shortcut for a modal dialog with new session groups on both sides.
     */
    public static Commander createCommanderDialog(Component c, DocumentLink link, boolean single)
    {
        return createCommanderDialog(c, link, single, true);
    }

    public static Commander createCommanderDialog(Component c, RepositorySessionGroup leftGroup,
            RepositorySessionGroup rightGroup, DocumentLink link, boolean single)
    {
        return createCommanderDialog(c, leftGroup, rightGroup, link, single, true);
    }

    public static Commander createCommanderDialog(Component c, DocumentLink link, boolean single, boolean modal)
    {
        return createCommanderDialog(c, null, null, link, single, modal);
    }

    /**
     * The security exceptions declared by the constructor are rethrown unchecked, so callers need
     * no try block.
     */
    public static Commander createCommanderDialog(Component c, RepositorySessionGroup leftGroup,
            RepositorySessionGroup rightGroup, DocumentLink link, boolean single,
            boolean modal)
    {
        try
        {
            return new Commander(c, leftGroup, rightGroup, link, single, true, modal);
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

    public static Commander createCommanderPanel(RepositorySessionGroup leftGroup,
            RepositorySessionGroup rightGroup, DocumentLink link, boolean single,
            boolean createToolbar, boolean createBottom)
    {
        try
        {
            return new Commander(leftGroup, rightGroup, link, single, createToolbar, createBottom);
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

    public static Commander createCommanderPanel(DocumentLink link, boolean single, boolean createToolbar, 
            boolean createBottom)
    {
        try
        {
            return new Commander(link, single, createToolbar, createBottom);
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
     * Builds a frame and not a dialog, so the modal flag passed on is ignored.
     */
    public static Commander createCommanderFrame(DocumentLink link, boolean single)
    {
        try
        {
            return new Commander(null, link, single, false, false);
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
     * Shared layout step for every mode: optional toolbar on top, one list or a split pair in the
     * centre, and an optional bottom strip with the time meters and the function buttons. The
     * lists must be created before the bottom panel, because its buttons call actions that reach
     * the lists through getFocusedList.
     */
    private JPanel initMainPanel(boolean single, JPanel main, boolean createToolbar, boolean createBottom)
    {
        if (createToolbar)
            main.add(prepareToolBar(), BorderLayout.NORTH);

        if (single)
            main.add(BorderLayout.CENTER, createSingleList());
        else
            main.add(BorderLayout.CENTER, createLists());

        if (createBottom)
            main.add(BorderLayout.SOUTH, createBottomPanel());
        return main;
    }

    private void init(boolean single)
    {
        // Window mode always gets both the toolbar and the bottom panel; only panel mode can leave
        // them out.
        windowHost.getContentPane().add(initMainPanel(single, new JPanel(new BorderLayout()), true, true));

        prepareMenu();

        windowHost.addWindowListener(new WindowAdapter()
        {
            // Frames confirm and may end the JVM; dialogs close as if Cancel were pressed.
            public void windowClosing(WindowEvent e)
            {
                if (windowHost instanceof JFrame)
                    exitCommander();
                else
                    closeCommander(false);
            }

            public void windowActivated(WindowEvent e)
            {
            }
        });
    }

    /**
     * Ends a window session: hides the host, and when isOk is true it builds a link to the current
     * document of the focused list's current session, which getLink then returns; it then closes
     * each list. The parameter shadows the field, which is written only after the lists have
     * closed.
     */
    private void closeCommander(boolean isOk)
    {
        try
        {
            windowHost.setVisible(false);
            if (isOk)
            {
                // Taken while the lists are still open, because the link comes from their session
                // group.
                linkToSelectedDocument = getFocusedList().
                getSessionGroup().getCurrentSession().getCurrentDocument().createDocumentLink();
            }
            leftPanel.getList().close();
            if (rightPanel != null)
                rightPanel.getList().close();
            this.isOk = isOk;
        }
        finally
        {
            RepositoryController.getInstance().setContextGroup(savedDefaultGroup);
            // Only a frame ends the JVM; a dialog's caller keeps running and can read isOk and
            // getLink.
            if (windowHost instanceof CommanderFrame)
                System.exit(0);
        }
    }

    private void exitCommander()
    {
        // No aborts the exit. Closing the confirm box returns -1, which falls through and exits.
        if (JOptionPane.showConfirmDialog(windowHost != null ? windowHost.getContentPane() : commanderPanel,
                "Are you sure to close Commander?", "Close Commander", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
        {
            return;
        }

        try
        {
            // The isExiting flag is raised before each list closes, so the panel can tell a full
            // exit apart from other closes.
            leftPanel.isExiting = true;
            // In panel mode there is no window to hide, and the confirmation dialog above is
            // parented to the panel instead.
            if (windowHost != null)
                windowHost.setVisible(false);
            leftPanel.getList().close();

            if (rightPanel != null)
            {
                rightPanel.isExiting = true;
                rightPanel.getList().close();
            }

            this.isOk = true;
        }
        finally
        {
            RepositoryController.getInstance().setContextGroup(savedDefaultGroup);
            if (windowHost instanceof CommanderFrame)
                System.exit(0);
        }
    }

    /**
     * Command line area (the time meters) on top, function buttons below.
     */
    private JPanel createBottomPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(BorderLayout.NORTH, createCommandLine());
        panel.add(BorderLayout.SOUTH, createButtons());
        return panel;
    }

    private JToolBar prepareToolBar()
    {
        JToolBar tb = new JToolBar("Commander toolbar");

        JButton btn = new JButton();
        // setAction sets the button's text and icon from the action; the tooltip set afterwards
        // replaces any description the action gave.
        btn.setAction(new CommanderActions0.RefreshAction(this));
        btn.setToolTipText("Refreshes documents list");
        tb.add(btn);

        JSeparator sep = new JToolBar.Separator();
        tb.add(sep);

        // Every toolbar button gets its own new action object; none is shared with the matching
        // menu items built in prepareMenu.
        CommanderActions0.CloseSessionAction closeAct = new CommanderActions0.CloseSessionAction(this);
        btn = new JButton(closeAct);
        btn.setToolTipText("Closes current session");
        tb.add(btn);

        btn = new JButton(new CommanderActions.CloneSessionInOppositePanelAction(this));
        btn.setToolTipText("Clones current session in opposite panel");
        tb.add(btn);

        btn = new JButton(new CommanderActions0.RenameSessionAction(this));
        btn.setToolTipText("Renames current session");
        tb.add(btn);

        btn = new JButton(new CommanderActions.LoginAction(this));
        btn.setToolTipText("Log in to current session");
        tb.add(btn);

        btn = new JButton(new CommanderActions.LogoutAction(this));
        btn.setToolTipText("Log out of current session");
        tb.add(btn);

        sep = new JToolBar.Separator();
        tb.add(sep);

        btn = new JButton(new CommanderActions.ShowSecurityDialogAction(this));
        btn.setToolTipText("Opens security editor");
        tb.add(btn);


        btn = new JButton(new CommanderActions.ShowAnnotationsDialogAction(this));
        btn.setToolTipText("Opens annotations editor");
        tb.add(btn);

        btn = new JButton(new CommanderActions.MultiAnnot(this));
        btn.setToolTipText("MultiAnnotator");
        tb.add(btn);

        sep = new JToolBar.Separator();
        tb.add(sep);

        btn = new JButton(new CommanderActions.SearchAction(this));
        btn.setToolTipText("Search");
        tb.add(btn);

        sep = new JToolBar.Separator();
        tb.add(sep);


        btn = new JButton(new CommanderActions.CreateJarAction(this));
        btn.setToolTipText("Create JAR");
        tb.add(btn);

        return tb;
    }

    /**
     * Called only from init, so only frames and dialogs get a menu bar.
     */
    private void prepareMenu()
    {
        JMenuBar menuBar = new JMenuBar();
        windowHost.setJMenuBar(menuBar);

        // File menu.
        JMenu menu = new JMenu("File");

        menuBar.add(menu);

        CommanderMenuItem item = new CommanderMenuItem("Create jar",
                new CommanderActions.CreateJarAction(this));
        menu.add(item);

        // Unlike the Exit button, this item closes with no confirmation and counts as a cancel
        // (isOk false); for a frame it still ends the JVM through closeCommander.
        item = new CommanderMenuItem("Exit", new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                closeCommander(false);
            }
        });

        menu.add(item);
        item.getAccessibleContext().setAccessibleDescription("Exits Commander.");

        menu = new JMenu("Session");

        menuBar.add(menu);

        item = new CommanderMenuItem("Close", new CommanderActions0.CloseSessionAction(this));
        // Accelerators set here: Ctrl+Q closes the session, Ctrl+L clones it into the other panel,
        // Alt+F7 searches, Alt+C toggles the console and Ctrl+R refreshes.
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_MASK));
        menu.add(item);

        item = new CommanderMenuItem("Clone", new CommanderActions.CloneSessionAction(this));
        menu.add(item);

        item = new CommanderMenuItem("Clone in opposite panel",
                new CommanderActions.CloneSessionInOppositePanelAction(this));
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_MASK));
        menu.add(item);

        menu = new JMenu("Search");

        menuBar.add(menu);

        item = new CommanderMenuItem("Search ...", new CommanderActions.SearchAction("Search ...", this));
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F7, InputEvent.ALT_MASK));
        menu.add(item);

        JCheckBoxMenuItem chit = new JCheckBoxMenuItem("Save jar/zip when closed");
        // The check box state comes from a model backed by this Commander rather than from the
        // menu item itself.
        chit.setModel(new CommanderActions.SaveJarsWhenClosedButtonModel(this));
        menu.add(chit);


        // View menu.
        menu = new JMenu("View");

        menuBar.add(menu);

        // Console

        item = new CommanderMenuItem("Show/Hide Console", new AbstractAction()
        {

            public void actionPerformed(ActionEvent e)
            {
                // The component that has focus now becomes the console's parent and gets focus
                // back afterwards.
                final Component comp = windowHost.getFocusOwner();
                Console.setParentComponent(comp);

                Console con = Console.getConsole();
                if (con.isVisible())
                {
                    con.setVisible(false);
                }
                else
                {
                    con.setVisible(true);
                }
                // Deferred until the console has shown or hidden, so the host window is brought
                // back and focus returns to the component that had it before.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        windowHost.setVisible(true);
                        comp.requestFocusInWindow();
                    }
                });
            }

        });
        menu.add(item);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.ALT_DOWN_MASK));
        item.getAccessibleContext().setAccessibleDescription("Shows or hides console.");

        item = new CommanderMenuItem("Refresh", new CommanderActions0.RefreshAction(this));
        menu.add(item);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK));
        item.getAccessibleContext().setAccessibleDescription("Refreshes focused panel.");
    }

    /**
     * Builds the two-pane view. The left group and panel are created before the right ones, and
     * the two lists are then linked to each other in both directions so each can reach the other
     * one.
     */
    private JComponent createLists()
    {
        JSplitPane split = new JSplitPane();

        // disable the split pane's own key bindings
        split.setInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, null);

        if (leftGroup == null)
        {
            // Groups passed in by the caller are kept; only missing ones are created by the
            // controller.
            leftGroup = RepositoryController.getInstance().createGroup(false);
        }
        leftPanel = createPanel(true);
        if (rightGroup == null)
        {
            rightGroup = RepositoryController.getInstance().createGroup(false);
        }
        rightPanel = createPanel(false);
        split.setRightComponent(rightPanel);
        split.setLeftComponent(leftPanel);

        leftPanel.getList().setOpposite(rightPanel.getList());
        rightPanel.getList().setOpposite(leftPanel.getList());
        return split;
    }

    /**
     * One-pane view: only the left panel exists, rightPanel stays null and the close methods check
     * for that.
     */
    private JComponent createSingleList()
    {
        if (leftGroup == null)
            leftGroup = RepositoryController.getInstance().createGroup(true);
        leftPanel = createPanel(true);
        return leftPanel;
    }

    public RepositorySessionGroup getLeftGroup()
    {
        return leftGroup;
    }

    public RepositorySessionGroup getRightGroup()
    {
        return rightGroup;
    }

    /**
     * With a root link, a new session is opened from that link and added to the group, after its
     * current session, through addSession with a true flag; without one, the group's current
     * session is used. Any failure, checked or not, comes back as a RuntimeException. The primary
     * flag chooses between the left and right groups, so the matching group field must be set
     * before this is called.
     */
    private CommanderPanel createPanel(boolean primary)
    {
        try
        {
            RepositorySessionGroup group = primary ? leftGroup : rightGroup;
            RepositoryHandler session;

            if (rootLink != null)
            {
                session = rootLink.createSession(null, null);
                group.addSession(session, group.getCurrentSession(), true);
            }
            else
            {
                session = group.getCurrentSession();
            }

            // Sets the session's current document to the document it already reports as current,
            // before the panel is built on the group.
            session.setCurrentDocument(session.getCurrentDocument());

            CommanderPanel panel = new CommanderPanel(group,
                    primary);
            // Lines up the panel's session combo with the session chosen above.
            panel.adjustSessionsCombo(session);

            if (primary)
                leftGroup = group;
            else
                rightGroup = group;

            return panel;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the two time meters, read on top and write below, and passes them to the
     * MonitorController singleton inside a TimeMeterController, which refers to the read meter as
     * number 0 and the write meter as number 1.
     */
    private JPanel createCommandLine()
    {
        JPanel panel = new JPanel(new BorderLayout());
        readTimeMeter = new TimeMeter();
        writeTimeMeter = new TimeMeter();

        MonitorController.getInstance().setTimeMeter(
            new TimeMeterController(readTimeMeter, writeTimeMeter));

        JPanel tmeters = new JPanel(new BorderLayout());
        tmeters.add(readTimeMeter, BorderLayout.NORTH);
        tmeters.add(writeTimeMeter, BorderLayout.SOUTH);

        panel.add(tmeters, BorderLayout.CENTER);

        return panel;
    }

    /**
     * Function buttons for view, edit, copy, copy annotations, rename, move, make folder and
     * delete. Their labels name keys, but the buttons bind none; they are not focusable, so
     * clicking one leaves focus on the list the action works on.
     */
    private JPanel createButtons()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new FlowLayout());

        CommanderButton button = new CommanderButton("F3 View", new CommanderActions0.ViewAction(this));
        button.setFocusable(false);
        panel.add(button);

        button = new CommanderButton("F4 Edit", new CommanderActions0.EditAction(this));
        button.setFocusable(false);
        panel.add(button);

        button = new CommanderButton("F5 Copy", new CommanderActions0.CopyAction(this));
        button.setFocusable(false);
        panel.add(button);

        button = new CommanderButton("Ctrl-F5 Copy annot.", new CommanderActions0.CopyAnnotationsAction(this));
        button.setFocusable(false);
        panel.add(button);

        button = new CommanderButton("F6 Rename", new CommanderActions0.RenameAction(this));
        button.setFocusable(false);
        panel.add(button);

        button = new CommanderButton("F11 Move", new CommanderActions0.MoveAction(this));
        button.setFocusable(false);
        panel.add(button);

        button = new CommanderButton("F7 MkDir", new CommanderActions0.CreateFolderAction(this));
        button.setFocusable(false);
        panel.add(button);

        button = new CommanderButton("F8 Delete", new CommanderActions0.DeleteAction(this));
        button.setFocusable(false);
        panel.add(button);

        // windowHost is already set by the window constructor before init runs, so dialogs get OK
        // and Cancel while frames get Exit. In panel mode windowHost is null, and the Exit branch is
        // taken.
        if (windowHost instanceof JDialog)
        {
            JButton btn;
            btn = new JButton("OK");
            btn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    closeCommander(true);
                }
            }
            );
            btn.setFocusable(false);

            panel.add(btn);

            btn = new JButton("Cancel");
            btn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    closeCommander(false);
                }
            }
            );
            btn.setFocusable(false);
            panel.add(btn);
        }
        else
        {
            JButton btn = new JButton("Exit");
            btn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    exitCommander();
                }
            });
            btn.setFocusable(false);
            panel.add(btn);
        }

        return panel;
    }

    /**
     * Prints the stack trace and shows the message in an error box centred over comp.
     */
    static void handleException(Component comp, Throwable t)
    {
        t.printStackTrace();
        JOptionPane.showMessageDialog(comp,
            "The exception occurs: " + t.getMessage(), "Exception",
            JOptionPane.ERROR_MESSAGE);
    }

    static void handleSecurityException(Component comp, Throwable t)
    {
        t.printStackTrace();
        // Concatenating with an empty string turns a null message into the text "null" instead of
        // leaving it null.
        JOptionPane.showMessageDialog(comp,
            "" + t.getMessage(), "Security subsystem exception",
            JOptionPane.ERROR_MESSAGE);
    }

    public DocumentLink getLink()
    {
        return linkToSelectedDocument;
    }

    /**
     * Reads commander.properties from the working directory and builds the root link from it. If
     * that link cannot be built, the error is logged; if the file cannot be read, nothing is
     * logged. Both cases fall back to a link to the controller's current document. The frame is
     * built hidden and shown only at the end.
     */
    public static void main(String[] args)
    {
        Commander cmd;
        try
        {
            Properties props = new Properties();
            props.load(new FileInputStream("commander.properties"));
            try
            {
                PropertiesLinkHandler link = new PropertiesLinkHandler(props);
                // The properties link is registered with the controller under the name "commander
                // root" before the frame uses it.
                RepositoryController.getInstance().registerPrototype("commander root", link, false);
                cmd = Commander.createCommanderFrame(link, false);
            }
            catch (Exception e)
            {
                Log.err(e);
                cmd = Commander.createCommanderFrame(
                    RepositoryController.getCurrentDocument().createDocumentLink(), false);
            }
        }
        catch (IOException e)
        {
            cmd = Commander.createCommanderFrame(RepositoryController.getCurrentDocument().createDocumentLink(), false);
        }

        cmd.windowHost.setVisible(true);
    }

    /**
     * Methods that JFrame and JDialog both have already, so init, prepareMenu and the close
     * methods can use either host the same way, with no bodies in the implementing classes.
     */
    private interface WindowHost
    {
        public void setDefaultCloseOperation(int operation);

        public Container getContentPane();

        public void addWindowListener(WindowListener listener);

        public void setVisible(boolean visible);

        public void setJMenuBar(JMenuBar menubar);

        public Component getFocusOwner();
    }

    /**
     * Passes each click to the wrapped action. The item's text comes from the constructor, not
     * from the action, and the action gets a null event, so actions used here must not read their
     * event.
     */
    class CommanderMenuItem extends JMenuItem implements ActionListener
    {
        private Action action;

        public CommanderMenuItem(String text, Action action)
        {
            super(text);
            this.action = action;
            addActionListener(this);
        }

        public CommanderMenuItem(String text, int mnemonic, Action action)
        {
            super(text, mnemonic);
            this.action = action;
            addActionListener(this);
        }

        public void actionPerformed(ActionEvent e)
        {
            action.actionPerformed(null);
        }
    }

    /**
     * Same forwarding as CommanderMenuItem, for the bottom function buttons; the action again
     * receives a null event.
     */
    class CommanderButton extends JButton implements ActionListener
    {
        private Action action;

        public CommanderButton(String text, Action action)
        {
            super(text);
            this.action = action;
            addActionListener(this);
        }

        public void actionPerformed(ActionEvent e)
        {
            action.actionPerformed(null);
        }
    }

    /**
     * Both lookups go through the left panel's list, which exists in every layout; calling them
     * before initMainPanel has run fails because leftPanel is still null.
     */
    public CommanderList getFocusedList()
    {
        return leftPanel.getList().getFocusedList();
    }

    public CommanderList getPrimaryList()
    {
        return leftPanel.getList().getPrimaryList();
    }

    /**
     * Label that subscribes to the left group and, when there is one, the right group; session,
     * document and folder changes and document additions or removals go to update. It reads
     * leftGroup in its constructor, so the groups must exist before it is built.
     */
    private class CurrentDocFullPath extends JLabel implements RepositorySessionGroupListener
    {
        public CurrentDocFullPath()
        {
            super("/", Icons.folderIcon, LEFT);
            leftGroup.addListener(this);
            if (rightGroup != null)
                rightGroup.addListener(this);
        }

        /* implements */
        public void groupIsClosing(RepositorySessionGroup group)
        {
        }

        /* implements */
        public void selectionAddition(RepositorySessionGroup group, Selection selection)
        {
        }

        /* implements */
        public void selectionRemoval(RepositorySessionGroup group, Selection selection)
        {
        }

        /* implements */
        public void sessionAddition(RepositorySessionGroup group, RepositoryHandler session)
        {
        }

        /* implements */
        public void sessionRenamed(RepositorySessionGroup group, RepositoryHandler session, String oldAlias)
        {
        }

        /* implements */
        public void sessionRemoval(RepositorySessionGroup group, RepositoryHandler session)
        {
        }

        /* implements */
        public void currentSessionChange(RepositorySessionGroup group)
        {
            update(group);
        }

        /* implements */
        public void currentDocumentChange(RepositorySessionGroup group)
        {
            update(group);
        }

        /* implements */
        public void currentFolderChange(RepositorySessionGroup group)
        {
            update(group);
        }

        /* implements */
        public void documentAdded(RepositorySessionGroup group, RepositoryDocument doc)
        {
            update(group);
        }

        /* implements */
        public void documentRemoved(RepositorySessionGroup group, RepositoryDocument doc)
        {
            update(group);
        }

        /* implements */
        public boolean isSuspended()
        {
            // Returning false means the groups always deliver events to this listener.
            return false;
        }

        private void update(RepositorySessionGroup group)
        {
        }
    }

    /**
     * Connects the monitor's progress reports to the two meters: meterNumber 0 is the read meter
     * (green strip) and 1 is the write meter (blue strip), both with black text. Any other index
     * throws ArrayIndexOutOfBoundsException from the array access.
     */
    private static class TimeMeterController implements MonitorController.TimeMeter
    {
        private final TimeMeter tms[] = new TimeMeter[2];

        public TimeMeterController(TimeMeter readTM, TimeMeter writeTM)
        {
            tms[0] = readTM;
            tms[1] = writeTM;
            tms[0].stripColor = Color.GREEN;
            tms[0].textColor = Color.BLACK;
            tms[1].stripColor = Color.BLUE;
            tms[1].textColor = Color.BLACK;
        }

        /**
         * Stores the message and fraction and then repaints the meter at once, which works off the
         * event queue's normal timing. getBounds gives the position within the parent, so x and y
         * are set to zero to cover the whole meter in its own coordinates; this matters because
         * paintComponent sizes the strip from the clip width. The timer then clears the meter.
         */
        public void updateMeter(String message, float percentage, int meterNumber)
        {
            tms[meterNumber].message = message;
            tms[meterNumber].percentage = percentage;
            Rectangle bnds = tms[meterNumber].getBounds();
            bnds.x = 0;
            bnds.y = 0;
            tms[meterNumber].paintImmediately(bnds);
            tms[meterNumber].timer.start();
        }
    }

    /**
     * Progress strip with centred text. A fraction between 0 and 1 sets how much of the width is
     * filled, and a timer clears both the fraction and the message 3000 ms after it starts.
     */
    private static class TimeMeter extends JLabel
    {
        private final Timer timer = new Timer(3000, new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Resets to an empty bar with no text, stops the timer so it fires once per start,
                // and repaints.
                TimeMeter.this.percentage = 0;
                TimeMeter.this.message = null;
                timer.stop();
                repaint();
            }
        });
        private float percentage;
        private String message;
        private Color stripColor;
        private Color textColor;

        public TimeMeter()
        {
        }

        public Dimension getPreferredSize()
        {
            // Fixed size of 640 by 15 pixels, whatever the text or layout.
            return new Dimension(640, 15);
        }

        protected void paintComponent(Graphics g)
        {
            super.paintComponent(g);

            Graphics2D g2d = (Graphics2D) g;
            Rectangle2D.Float clip = new Rectangle2D.Float();
            clip.setRect(g2d.getClipBounds());
            g2d.setColor(stripColor);
            // The strip width is the clip width times the fraction; for example 0.25 over a
            // 640-pixel clip fills 160 pixels from the left edge.
            clip.width = (clip.width * percentage);
            g2d.fill(clip);

            Rectangle2D msgBounds;
            if (message != null)
            {
                msgBounds = g2d.getFontMetrics().getStringBounds(message, g2d);
                // Centres the text vertically by adding half of ascent minus descent to half the
                // clip height; with height 15, ascent 12 and descent 3 the baseline is 7.5 + 4.5 =
                // 12.
                double y = (g2d.getClipBounds().getHeight() / 2) + (
                    (g2d.getFontMetrics().getAscent() -
                    g2d.getFontMetrics().getDescent()) / 2);
                g2d.setColor(textColor);
                // Centres the text horizontally: with a clip 640 pixels wide and text 100 pixels
                // wide it starts at x = 270.
                g2d.drawString(message,
                    (float) (g2d.getClipBounds().getWidth() - msgBounds.getWidth()) / 2,

                    (float) y);
            }

        }
    }
}

/*
 * Shows one panel of a two-panel repository browser as a table: row 0 is the listed folder and the
 * other rows are its direct children, taken from a session group that holds the open sessions and
 * a shared marked selection. Navigation starts in browseSelected or initialBrowse and goes through
 * browseFolder and browse, which list the folder with a Visitor, rebuild the model on the event
 * thread and then install per-column renderers; link documents open a new session through
 * browseLink instead. Key bindings and the mouse and key listeners turn input into action objects
 * and keep each handler's current document in step with the selected row, raising blockBrowse
 * while browsing, arrow keys and mouse releases push it. Two panels are paired through
 * setOpposite, and their focus times decide which one counts as focused for rendering and actions.
 * The right-click popup is rebuilt on each trigger from the selected document's services,
 * listeners, filters, activities and transitions.
 */
package com.ixnovia.repository.commander;

import com.ixnovia.active.ActiveSessionListener;
import com.ixnovia.active.Activity;
import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.active.Registry;
import com.ixnovia.active.Service;
import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.marshalling.ObjectFactory;
import com.ixnovia.marshalling.objects.editors.ObjectEditorDialog;
import com.ixnovia.metadata.AnnotationsDialog;
import com.ixnovia.metadata.PersistentlyAnnotated;
import com.ixnovia.metadata.objecteditor.SimpleModifier;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.FilterFactory;
import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.RepositorySessionGroup;
import com.ixnovia.repository.RepositorySessionListener;
import com.ixnovia.repository.RepositoryVisitor;
import com.ixnovia.repository.commander.picts.Icons;
import com.ixnovia.repository.impl.bridge.BridgedDocument;
import com.ixnovia.repository.impl.bridge.BridgedRepositoryHandler;
import com.ixnovia.repository.impl.list.ListBridgeFactory;
import com.ixnovia.repository.impl.memory.jar.JarIOFactory;
import com.ixnovia.repository.util.RepositoryUtils;
import com.ixnovia.security.SecuritySubject;
import com.ixnovia.security.SecuritySubjectAdministratorException;
import com.ixnovia.security.UserCredentials;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;
import com.ixnovia.security.ui.RegistriesDialog;
import com.ixnovia.security.ui.SecuritySubjectDialog;
import com.ixnovia.statemachine.TransitionActivity;
import com.ixnovia.util.Log;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Each action object built in initActions and getPopupMenu is given this instance as its context.
 */
class CommanderList extends JTable implements CommanderContext {
    /**
     * The paired panel. It stays null until setOpposite is called, and while it is null
     * getOpposite, getFocusedList and getPrimaryList all return this panel.
     */
    private CommanderList opposite;
    /**
     * Fixed at construction. getPrimaryList returns this panel when the flag is true or when no
     * opposite is set.
     */
    private boolean primary;
    /**
     * Updated on every focus gain. When neither panel holds focus, getFocusedList compares this
     * value with the opposite's, so the panel focused most recently wins. It starts at
     * construction time, so before any focus event the panel constructed later counts as more
     * recent.
     */
    private long lastFocusedTime = System.currentTimeMillis();
    /**
     * Set to true while this class pushes a current folder or document into a repository handler.
     * Each time it is reset in a finally block, so an exception cannot leave it set.
     */
    boolean blockBrowse = false;
    /**
     * True only while browseLink runs, which covers the session creation and the initialBrowse
     * that call triggers.
     */
    boolean isBrowseLinkInitiator = false;
    /**
     * Created lazily and then reused. The key and mouse listeners point both dialogs at the newly
     * selected document. subjectDlg is cleared by the close callback passed when it is created;
     * annotDlg is never cleared.
     */
    SecuritySubjectDialog subjectDlg;
    AnnotationsDialog annotDlg;
    /**
     * In LOCAL_SELECTIONS mode, browseFolder and browseSelectedLinkInOppositePanel clear the
     * session group's marked selection on every navigation. In GLOBAL_SELECTIONS mode the marked
     * documents are kept across folders.
     */
    public static final short GLOBAL_SELECTIONS = 0;
    public static final short LOCAL_SELECTIONS = 1;
    short selectionMode = LOCAL_SELECTIONS;
    private RepositorySessionGroup sessionGroup;
    /**
     * Created on the first rebuild together with the header mouse listener. Later rebuilds only
     * point it at the new model, so that listener is added just once.
     */
    public SortedColumnHeaderRenderer colRenderer;

    public CommanderList(RepositorySessionGroup sessionGroup, boolean primary)  {
        this.primary = primary;
        this.sessionGroup = sessionGroup;
        // Emptying both traversal key sets stops Tab and Shift+Tab from moving focus out of the
        // table, so the Tab binding in initActions and the key listener receive those keys.
        setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
        setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
        addMouseListener(new CommanderListMouseListener());
        this.addKeyListener(new CommanderListKeyListener());
        // Listeners are attached before this call. initialBrowse reports its own failures through
        // Commander.handleException, so a broken session does not throw from the constructor.
        initialBrowse();
        // The int argument resolves to JTable.setSelectionMode(int), not the short overload below,
        // so the group's shared selection is not cleared here.
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Selects row 0, replacing the row chosen by selectDocument inside initialBrowse.
        getSelectionModel().setSelectionInterval(0, 0);
        this.addFocusListener(new CommanderFocusListener());
        initActions();
    }

    /**
     * JTable calls this when the column selection moves, including after a header click in
     * rebuildInternal. The selected document is made its handler's current document before the
     * default handling runs. getDocumentInfo reads the selected column, so this also changes which
     * info it reports.
     */
    public void columnSelectionChanged(ListSelectionEvent e) {
        RepositoryDocument doc = getSelectedDocument();
        if(doc != null) {
            doc.getRepositoryHandler().setCurrentDocument(doc);
        }
        super.columnSelectionChanged(e);
    }

    /**
     * Discards every session in this panel's group. The table is not rebuilt afterwards.
     */
    void close() {
        sessionGroup.discardAllSessions();
    }
    
    /**
     * This short overload is separate from JTable.setSelectionMode(int). It switches between
     * GLOBAL_SELECTIONS and LOCAL_SELECTIONS and clears the group's current selection whichever
     * mode is chosen.
     */
    public void setSelectionMode(short mode) {
        selectionMode = mode;
        sessionGroup.getCurrentSelection().clear();
    }

    public short getSelectionMode() {
        return selectionMode;
    }

    /**
     * getInputMap() returns the WHEN_FOCUSED map, so these bindings fire only while this table has
     * focus. The default-action removal and the window-wide arrow keys are installed first. Each
     * key string names both the input-map entry and the action-map entry, so the two must match
     * exactly.
     */
    private void initActions() {
        removeDefaultActions();
        addGlobalActions();
        InputMap im = getInputMap();
        ActionMap am = getActionMap();

        // Tab is bound again here in the focused map after removeDefaultActions took it out of the
        // ancestor map. Enter and Ctrl+Enter are handled in CommanderListKeyListener instead.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "Focus opposite");
            Action action = new CommanderActions0.FocusOppositeAction(this);
            am.put("Focus opposite", action);

        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "Copy");
            action = new CommanderActions0.CopyAction(this);
            am.put("Copy", action);

        // KeyStroke equality includes modifiers, so Ctrl+F5 and Shift+F4 sit beside the plain F5
        // and F4 bindings without replacing them.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, InputEvent.CTRL_DOWN_MASK), "Copy annotations");
            action = new CommanderActions0.CopyAnnotationsAction(this);
            am.put("Copy annotations", action);

        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0), "Rename");
            action = new CommanderActions0.RenameAction(this);
            am.put("Rename", action);

        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0), "Move");
            action = new CommanderActions0.MoveAction(this);
            am.put("Move", action);

        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), "View");
            action = new CommanderActions0.ViewAction(this);
            am.put("View", action);

        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0), "Edit");
            action = new CommanderActions0.EditAction(this);
            am.put("Edit", action);

        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0), "MkDir");
            action = new CommanderActions0.CreateFolderAction(this);
            am.put("MkDir", action);

        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0), "Delete");
            action = new CommanderActions0.DeleteAction(this);
            am.put("Delete", action);

        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F4, InputEvent.SHIFT_DOWN_MASK), "Create document");
            action = new CommanderActions0.CreateDocumentAction(this);
            am.put("Create document", action);

        // Insert and Space both select. Ctrl+Space selects all and Ctrl+Alt+Space unselects all;
        // each is a distinct stroke because of its modifiers. VK_SUBTRACT and VK_MULTIPLY are the
        // numeric keypad minus and asterisk keys.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0), "Select");
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "Select");
            action = new CommanderActions0.SelectAction(this);
            am.put("Select", action);

        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0), "Unselect all");
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK), "Unselect all");
            action = new CommanderActions0.UnselectAllAction(this);
            am.put("Unselect all", action);

        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_MULTIPLY, 0), "Select all");
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK), "Select all");
            action = new CommanderActions0.SelectAllAction(this);
            am.put("Select all", action);

}

    public RepositorySessionGroup getSessionGroup() {
        return sessionGroup;
    }

    /**
     * Up and Down go into the WHEN_IN_FOCUSED_WINDOW map. Swing checks the focused map first, so
     * when a table has focus its own row-moving bindings still win. When focus is elsewhere in the
     * window, these entries only send focus back to getFocusedList and do not move the row.
     */
    private void addGlobalActions() {
        Action grabFocusAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // invokeLater defers the focus request until the current key event has finished
                // dispatching.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        getFocusedList().requestFocusInWindow();
                    }
                });
            }
        };
        ActionMap am = getActionMap();
        InputMap imGlob = getInputMap(WHEN_IN_FOCUSED_WINDOW);
        KeyStroke kstrUp = KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0, false);
        KeyStroke kstrDown = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0, false);
        imGlob.put(kstrUp, "moveUp");
        imGlob.put(kstrDown, "moveDown");
        am.put("moveUp", grabFocusAction);
        am.put("moveDown", grabFocusAction);
    }

    /**
     * Enter keeps its entry in the ancestor map, but the action it names is replaced with one that
     * only logs. This stops JTable's default Enter row move and leaves Enter to the key listener.
     * Tab is removed so JTable's cell-to-cell Tab navigation does not consume it.
     */
    private void removeDefaultActions() {
        ActionMap am = getActionMap();
        InputMap im = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        KeyStroke kstrTab = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0, false);
        KeyStroke kstrEnter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false);
        
        Object actionEnter = im.get(kstrEnter);
        am.put(actionEnter, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                Log.deb("Enter pressed");
            }
        });
        im.remove(kstrTab);
    }

    /**
     * Without a selection, or for a document that is not a SecuritySubject, an information message
     * is shown and the method returns. Only one subject dialog is used: while it exists it is made
     * visible and focused again rather than rebuilt. Its close callback refreshes the list and
     * clears subjectDlg, so the next call creates a new dialog for whatever is selected then.
     */
    public void showSecurityDialog() throws SecuritySubjectAdministratorException {
        RepositoryDocument doc = getSelectedDocument();

        if (doc == null) {
            JOptionPane.showMessageDialog(this, "Select the document first.", "No document selected.", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        if (!(doc instanceof SecuritySubject)) {
            JOptionPane.showMessageDialog(this, "The document does not support the security feature.", "No security feature.", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        SecuritySubject subject = (SecuritySubject)doc;
        if(subjectDlg == null) {
            subjectDlg = SecuritySubjectDialog.createDialog(this, subject, new Runnable() {
                    public void run() {
                        refresh();
                        subjectDlg = null;
                    }
                });
            subjectDlg.show();
        } else {
            if(!subjectDlg.isVisible()) {
                subjectDlg.setVisible(true);
            }
            subjectDlg.requestFocus();
        }
    }

    /**
     * Applies the model on the event dispatch thread. On that thread it runs at once; elsewhere
     * invokeAndWait blocks the caller until the rebuild finishes. An interruption or an exception
     * inside the runnable is rethrown as a RuntimeException.
     */
    public void rebuild(final CommanderTableModel dataModel) {
        if (SwingUtilities.isEventDispatchThread()) {
            rebuildInternal(dataModel);
        } else {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        rebuildInternal(dataModel);
                    }
                });
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The model supplies its own column model, which replaces the table's and drops any renderers
     * on the old columns. The loop at the end therefore installs the header renderer on every new
     * column, and browse installs the cell renderers after this returns.
     */
    private void rebuildInternal(final CommanderTableModel dataModel) {
        setModel(dataModel);
        setColumnModel(dataModel.getColumnModel());
        if(colRenderer == null) {
            colRenderer = new SortedColumnHeaderRenderer(dataModel);
            JTableHeader tableHeader = getTableHeader();
            // A header click selects that column both in colRenderer and in the table's column
            // selection; the latter triggers columnSelectionChanged.
            tableHeader.addMouseListener(new MouseAdapter() {
                    public void mousePressed(MouseEvent e) {
                        JTableHeader header = (JTableHeader)e.getSource();
                        int col = isInsideColumnHeader(e.getPoint(), header);
                        if(col < 0) {
                            return;
                        }
                        colRenderer.selectColumn(col);
                        setColumnSelectionInterval(col, col);
                    }
                });
        } else {
            colRenderer.setModel(dataModel);
        }
        int colCount = getColumnModel().getColumnCount();
        for(int i = 0; i < colCount; i++) {
            getColumnModel().getColumn(i).setHeaderRenderer(colRenderer);
        }
    }

    /**
     * Returns the column only when points 3 pixels to the left and right of the click fall in the
     * same column, otherwise -1, so clicks right beside a column border are ignored. Example: with
     * a border at x=100, a click at x=98 probes x=95 and x=101, hits two columns and returns -1; a
     * click at x=50 returns its column. A click past the last column gets -1 from both probes and
     * returns -1.
     */
    private static int isInsideColumnHeader(Point pt, JTableHeader hdr) {
        int col1 = hdr.columnAtPoint(new Point(pt.x - 3, pt.y));
        int col2 = hdr.columnAtPoint(new Point(pt.x + 3, pt.y));
        return col1 == col2? col1: -1;
    }

    /**
     * The selected document must implement PersistentlyAnnotated, because it is cast to that type.
     * It is refreshed before it is shown. Unlike the subject dialog, annotDlg is kept and pointed
     * at the new document when it is opened again.
     */
    public void showAnnotationsDialog() throws SecuritySubjectAdministratorException, IOException {
        RepositoryDocument doc = getSelectedDocument();

        PersistentlyAnnotated pa = (PersistentlyAnnotated) doc;

        if (doc == null) {
            JOptionPane.showMessageDialog(this, "Select the document first.", "No document selected.", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        pa.refresh();

        if(annotDlg == null) {
            annotDlg = AnnotationsDialog.createDialog(this, pa);
            annotDlg.setVisible(true);
        } else {
            annotDlg.setAnnotated(pa);
            if(!annotDlg.isVisible()) {
                annotDlg.setVisible(true);
            }
            annotDlg.requestFocus();
        }
    }

    /**
     * Pairing is one-way, so each panel needs its own call to point at the other.
     */
    public void setOpposite(CommanderList opposite) {
        this.opposite = opposite;
    }

    /**
     * Falls back to this panel when unpaired, so a call such as browseSelectedLinkInOppositePanel
     * then opens the link in the same panel.
     */
    public CommanderList getOpposite() {
        if(opposite == null) {
            return this;
        }
        return opposite;
    }

    /**
     * Returns true without a prompt for objects that are not a SecuritySubject and for sessions
     * that already have an identity. Otherwise a login dialog is shown: a null or empty role uses
     * the two-argument login, and any other role is passed on. The result is true only if an
     * identity exists afterwards. Cancelling, an unknown user or an unknown role all give false.
     */
    private boolean checkSecurity(Object obj) {
        if(!(obj instanceof SecuritySubject)) {
            return true;
        }

        SecuritySubject securitySubject = (SecuritySubject) obj;
        if(securitySubject.getSecuritySession().getIdentity() != null) {
            return true;
        }
        LoginDialog loginDlg = LoginDialog.createDialog(this);
        loginDlg.show();
        if(loginDlg.ok) {
            String role = loginDlg.getRole();
            try {
                if(role == null || "".equals(role)) {
                    securitySubject.getSecuritySession().login(loginDlg.getUser(), loginDlg.getPassword());
                } else {
                    securitySubject.getSecuritySession().login(loginDlg.getUser(), loginDlg.getPassword(), role);
                }
                return securitySubject.getSecuritySession().getIdentity() != null;
            } catch(NoSuchUserException e) {
                Commander.handleException(this, e);
                return false;
            } catch(NoSuchRoleException e) {
                Commander.handleException(this, e);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * The info depends on the selected column. With no column selected, getSelectedColumn returns
     * -1, and that value is passed to the model unchanged.
     */
    public String getDocumentInfo(RepositoryDocument doc) {
        return ((CommanderTableModel)getModel()).getDocumentInfo(doc, getSelectedColumn());
    }

    public void browse(RepositoryFolder folder) {
        // The wait cursor covers the whole call, including the early return for a null folder, and
        // the finally block restores it.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            if(folder == null) {
                return;
            }
            RepositoryHandler session = folder.getRepositoryHandler();
            String[] annotHeaders;
            // Only a bridged folder whose bridge factory is a ListBridgeFactory gets the extra
            // originalPath annotation column. The cast is reached only after the BridgedDocument
            // check passes, and it expects that folder's handler to be a BridgedRepositoryHandler.
            if(folder instanceof BridgedDocument &&
               ((BridgedRepositoryHandler)session).getBridgeFactory() instanceof ListBridgeFactory) {
                annotHeaders = new String[] { "originalPath" };
            } else {
                annotHeaders = null;
            }
            // When login is refused, the model gets a null child list, so only row 0 appears and
            // the folder's contents stay hidden.
            if(!checkSecurity(folder)) {
                rebuild(new CommanderTableModel(folder, null, annotHeaders));
            } else {
                Visitor vis = new Visitor(folder);
                folder.accept(vis, null);
                rebuild(new CommanderTableModel(folder, vis.getFolderList(), annotHeaders));
            }
            try {
                // The handler's current folder is set only after the table has been rebuilt, and
                // blockBrowse is raised while it is set.
                blockBrowse = true;
                folder.getRepositoryHandler().setCurrentFolder(folder);
            } finally {
                blockBrowse = false;
            }
            // Renderers are chosen by column class: name columns get icons and an in-place editor,
            // annotation columns dark gray text, and the rest black text. This has to follow
            // rebuild, which installs fresh columns.
            Enumeration cols = getColumnModel().getColumns();
            while(cols.hasMoreElements()) {
                TableColumn col = (TableColumn) cols.nextElement();
                if(col instanceof CommanderTableModel.NameColumnDataProvider) {
                    col.setCellRenderer(new NameColumnRenderer());
                    col.setCellEditor(new NameColumnEditor());
                } else if(col instanceof CommanderTableModel.AnnotationColumnDataProvider) {
                    col.setCellRenderer(new DefaultRenderer(Color.DARK_GRAY));
                } else {
                    col.setCellRenderer(new DefaultRenderer(Color.BLACK));
                }
            }
        } finally {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * Called for row 0. When there is a parent folder, the handler moves to it and the folder just
     * left becomes its current document; that folder is then selected, so the cursor lands on the
     * folder the user came from. At a session root with a parent repository, the user is asked to
     * leave. On yes the session is removed from the group and closed, and initialBrowse shows
     * whichever session the group then makes current. At a root with no parent repository nothing
     * happens.
     */
    private void browseParentFolder(RepositoryDocument doc) throws Exception {
        RepositoryDocument parent = doc.getParentDocument();
        if(parent != null) {
            try {
                blockBrowse = true;
                doc.getRepositoryHandler().setCurrentFolder(parent);
                doc.getRepositoryHandler().setCurrentDocument(doc);
            } finally {
                blockBrowse = false;
            }
            browseFolder(parent);
            selectDocument(doc);
        } else {
            RepositoryHandler parentSession = doc.getRepositoryHandler().getParentRepository();
            if(parentSession == null) {
                return;
            }
            if(!askClose()) {
                return;
            }
            RepositoryHandler session = doc.getRepositoryHandler();
            sessionGroup.removeSession(session);
            session.close();
            initialBrowse();
        }
    }

    /**
     * Returns false only when the user answers No; closing the dialog counts as going ahead. If
     * the current session is backed by a jar and was modified, a second question sets whether it
     * is saved on close, and closing that dialog means no save. An unmodified session keeps its
     * existing save flag.
     */
    boolean askClose() {
        if(JOptionPane.showConfirmDialog(this, "Do you want to leave the session?", "Leave session?", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
            return false;
        }

        JarIOFactory jf = JarIOFactory.get(getSessionGroup().getCurrentSession());
        if(jf != null) {
            if(jf.wasModified()) {
                if(JOptionPane.showConfirmDialog(this, "Do you want to save the session?", "Save session?", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    jf.setSaveWhenClosed(true);
                } else {
                    jf.setSaveWhenClosed(false);
                }
            }
        }
        return true;
    }

    /**
     * Returns true when a folder was listed or a link was opened, and false when the document is
     * neither. In LOCAL_SELECTIONS mode the shared selection is cleared first, even when false is
     * returned. After a folder is listed, row 0 is selected.
     */
    private boolean browseFolder(RepositoryDocument doc) throws Exception{
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        if(selectionMode == LOCAL_SELECTIONS) {
            sessionGroup.getCurrentSelection().clear();
        }
        try {
            if(doc instanceof RepositoryFolder) {
                browse((RepositoryFolder)doc);
                getSelectionModel().setSelectionInterval(0, 0);
                return true;
            } else {
                DocumentLink link = null;
                // A null result means the document is not a link.
                link = (DocumentLink)doc.resolveAsLink();
                if(link == null) {
                    return false;
                }
                browseLink(link, null, null);
                return true;
            }
        } catch(Exception e) {
            throw e;
        } finally {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

  /**
   * Opens the link as a new session in this panel's group and shows it. Without a memento,
   * credentials are requested first only when the link requires authentication, and a cancelled
   * login returns without opening anything. A memento restores saved session state and skips that
   * first login.
   */
  void browseLink(DocumentLink link, String sessionAlias, Object memento) {
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        isBrowseLinkInitiator = true;
        try {
            UserCredentials creds = null;
            if(memento == null) {
                if(link.requiresAuthentication()) {
                    creds = getCredentials();
          if(creds == null) return;
                }
            }
            // An unknown user or role is logged and the login is asked for again until it succeeds
            // or is cancelled. A cancel returns and skips initialBrowse; the finally block still
            // clears isBrowseLinkInitiator and the cursor.
            while(true) {
                try {
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    RepositoryHandler session = link.createSession(sessionAlias, creds);
                    if(memento != null) {
                        session.setMemento(memento);
                    }
                    // a link to a folder opens inside that folder, as a clone shows the same folder
                    session.setCurrentFolder(session.getCurrentDocument());
                    // makeCurrent is true, so the new session becomes the group's current one,
                    // which initialBrowse reads next.
                    addSession(session, true);
                    break;
                } catch(NoSuchRoleException e) {
                    Log.err(e);
                    creds = getCredentials();
                    if(creds == null) return;
                } catch(NoSuchUserException e) {
                    Log.err(e);
                    creds = getCredentials();
                    if(creds == null) return;
                }
            }
            initialBrowse();
        } finally {
            isBrowseLinkInitiator = false;
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * Passes the group's current session as the second argument; makeCurrent decides whether the
     * new session becomes current.
     */
    private void addSession(RepositoryHandler session, boolean makeCurrent) {
        sessionGroup.addSession(session, sessionGroup.getCurrentSession(), makeCurrent);
    }

    /**
     * Lists the current session's current folder, selects its current document again, and then
     * writes that document back to the session. Errors are reported rather than thrown. Focus is
     * requested later in every case, from the finally block.
     */
    void initialBrowse() {
        try {
            RepositoryDocument doc = sessionGroup.getCurrentSession().getCurrentDocument();
            RepositoryFolder folder = sessionGroup.getCurrentSession().getCurrentFolder();
            browseFolder(folder);
            selectDocument(doc);
            sessionGroup.getCurrentSession().setCurrentDocument(doc);
        } catch (Exception e) {
            Commander.handleException(this, e);
            return;
        }
    finally {
      SwingUtilities.invokeLater(new Runnable() {
          public void run() {
              requestFocusInWindow();
          }
      });
    }
  }

    /**
     * Returns null when the dialog is cancelled, and callers treat null as a signal to stop.
     */
    private UserCredentials getCredentials() {
        LoginDialog loginDlg = LoginDialog.createDialog(this);
        loginDlg.show();
        if(loginDlg.ok) {
            return loginDlg.getCredentials();
        }
        return null;
    }

    /**
     * Looks the name up in the current model only. An unknown name is logged and the selection is
     * left as it was.
     */
    public void selectDocument(String name) {
        RepositoryDocument doc = ((CommanderTableModel)getModel()).getDocument(name);
        if(doc == null) {
            Log.err("Cannot select document. No "+name+" document found.");
            return;
        }
        selectDocument(doc);
    }

    /**
     * A document missing from the model triggers one refresh of the session's current folder and a
     * second lookup. If it is still missing, the selection stays unchanged. The row is scrolled
     * into view through its column 1 cell.
     */
    public void selectDocument(RepositoryDocument doc) {
        int i = ((CommanderTableModel)getModel()).getDocumentIndex(doc);
        if(i < 0) {
            refresh();
            i = ((CommanderTableModel)getModel()).getDocumentIndex(doc);
            if(i < 0) {
                return;
            }
        }
        getSelectionModel().setSelectionInterval(i, i);
        scrollRectToVisible(getCellRect(i, 1, true));
    }

    /**
     * Selects the row after doc, or doc itself when it is the last row. Example: with 5 rows, doc
     * at index 2 moves the selection to 3, while doc at index 4 stays on 4. Unlike selectDocument,
     * a document still missing after the refresh throws IllegalStateException.
     */
    public void selectNextDocument(RepositoryDocument doc) {
        int i = ((CommanderTableModel)getModel()).getDocumentIndex(doc);
        if(i < 0) {
            refresh();
            i = ((CommanderTableModel)getModel()).getDocumentIndex(doc);
            if(i < 0) {
                throw new IllegalStateException("cannot find document "+doc.getPath());
            }
        }
        if(i == getModel().getRowCount()-1) {
            getSelectionModel().setSelectionInterval(i, i);
            scrollRectToVisible(getCellRect(i, 1, true));
        } else {
            getSelectionModel().setSelectionInterval(i+1, i+1);
            scrollRectToVisible(getCellRect(i+1, 1, true));
        }
    }

    /**
     * Row 0 always means going up, so its document is passed to browseParentFolder and true is
     * returned. Other rows are entered as a folder or a link. The result is false when nothing is
     * selected or the row is neither.
     */
    public boolean browseSelected() throws Exception {
        int index = getSelectionModel().getMinSelectionIndex();
        index = getSelectionModel().getMinSelectionIndex();
        if(index < 0) {
            return false;
        }
        RepositoryDocument doc = (RepositoryDocument)getModel().getValueAt(index, 0);
        if(index == 0) {
            browseParentFolder(doc);
            return true;
        } else {
            return browseFolder(doc);
        }
    }

    /**
     * Opens the selected link through getOpposite, so it is this panel when unpaired, and a
     * document that is not a link only logs a message. The local selection cleared here belongs to
     * this panel's group.
     */
    public void browseSelectedLinkInOppositePanel() throws Exception {
        int index = getSelectionModel().getMinSelectionIndex();
        index = getSelectionModel().getMinSelectionIndex();
        if(index < 0) {
            return;
        }
        RepositoryDocument doc = (RepositoryDocument)getModel().getValueAt(index, 0);

        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        try {
            if(selectionMode == LOCAL_SELECTIONS) {
                sessionGroup.getCurrentSelection().clear();
            }
            DocumentLink link = null;
            link = (DocumentLink)doc.resolveAsLink();
            if(link == null) {
                Log.prn("The selected document is not a link.");
                return;
            }
            getOpposite().browseLink(link, null, null);
        } finally {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * Relies on row 0 holding the listed folder. The assertions run only when assertions are
     * enabled; otherwise a wrong value fails at the cast.
     */
    public RepositoryFolder getCurrentFolder() {
        Object currentFolder = getModel().getValueAt(0, 0);
        assert(currentFolder != null): "there should be at least one item in the list";
        assert(currentFolder instanceof RepositoryFolder): "the first item in the list should be an instance of RepositoryFolder";
        return (RepositoryFolder) currentFolder;
    }

    /**
     * Under single selection the minimum index is the selected row. An index of -1, meaning
     * nothing is selected, gives null.
     */
    public RepositoryDocument getSelectedDocument() {
        int index = getSelectionModel().getMinSelectionIndex();
        if(index < 0) {
            return null;
        }
        Object selected = getModel().getValueAt(index, 0);
        assert(selected instanceof RepositoryDocument): "the item in the list should be an instance of RepositoryDocument";
        return (RepositoryDocument) selected;
    }

    /**
     * Scans rows in order, row 0 included, and returns the first whose name starts with prefix,
     * ignoring case. Names shorter than the prefix are skipped so substring cannot throw. Example:
     * rows named docs, Readme and report with prefix "re" give Readme. An empty prefix matches row
     * 0.
     */
    public RepositoryDocument findDocumentByPrefix(String prefix) {
        int rowCount = getModel().getRowCount();
        for(int i = 0; i < rowCount; i++) {
            RepositoryDocument doc = (RepositoryDocument)getModel().getValueAt(i, 0);
            if(doc.getName().length() < prefix.length()) {
                continue;
            }
            String lead = doc.getName().substring(0, prefix.length());
            if(lead.equalsIgnoreCase(prefix)) {
                return doc;
            }
        }
        return null;
    }

    /**
     * Lists the folder in row 0 again, whereas refresh lists the session's current folder; the two
     * differ when the session has moved elsewhere.
     */
    public void update() {
        browse(getCurrentFolder());
    }

    /**
     * Built anew on every popup trigger, so it reflects the selected document's current services,
     * listeners, filters, allowed activities and transitions. It returns null when nothing is
     * selected, and then no popup is shown. Registries come from the current session's security
     * administrator; services, listeners and filters come from the selected document's own
     * handler.
     */
    private JPopupMenu getPopupMenu() {
        RepositoryDocument doc = getSelectedDocument();
        if(doc == null) {
        return null;
        }

        JPopupMenu popup = new JPopupMenu();
        JMenuItem item = new JMenuItem(new CommanderActions0.CloseSessionAction("Close session", this));
        popup.add(item);
        item = new JMenuItem(new CommanderActions0.RenameSessionAction("Rename session", this));
        popup.add(item);
        item = new JMenuItem(new CommanderActions.CloneSessionAction("Clone session", this));
        popup.add(item);
        item = new JMenuItem(new CommanderActions.CloneSessionInOppositePanelAction("Clone session in opposite panel", this));
        popup.add(item);
        item = new JMenuItem(new CommanderActions0.ResolveInOppositeAction(this));
        popup.add(item);
        item = new JMenuItem(new CommanderActions0.RefreshAction("Refresh", this));
        popup.add(item);
        popup.add(new JSeparator());
        JMenu regSubMenu = new JMenu("Registries");
        regSubMenu.setIcon(Icons.emptyIcon);
        Registry[] regs = sessionGroup.getCurrentSession().getSecurityAdministrator().getActivityRegistries();
        item = new JMenuItem(new ShowRegistrablesAction(regs, "Activities"));
        regSubMenu.add(item);
        regs = sessionGroup.getCurrentSession().getSecurityAdministrator().getModelRegistries();
        item = new JMenuItem(new ShowRegistrablesAction(regs, "State machine model"));
        regSubMenu.add(item);
        regs = sessionGroup.getCurrentSession().getSecurityAdministrator().getNamespaceRegistries();
        item = new JMenuItem(new ShowRegistrablesAction(regs, "Namespaces"));
        regSubMenu.add(item);
        popup.add(regSubMenu);
        JMenu servSubMenu = new JMenu("Services");
        servSubMenu.setIcon(Icons.emptyIcon);
        final Service[] services = doc.getRepositoryHandler().getServices();
        for(int i = 0; i < services.length; i++) {
            Service service = services[i];
            JMenu servMenu = new JMenu(service.getName());
            servSubMenu.add(servMenu);
            // NOT_STARTED, RUNNING and PAUSED get start, stop/pause and resume/stop entries; any
            // other state gets only the activities.
            if(service.getState() == Service.NOT_STARTED) {
                servMenu.add(new CommanderActions.StartServiceAction(this, service.getId()));
            } else if(service.getState() == Service.RUNNING) {
                servMenu.add(new CommanderActions.StopServiceAction(this, service.getId()));
                servMenu.add(new CommanderActions.PauseServiceAction(this, service.getId()));
            } else if(service.getState() == Service.PAUSED) {
                servMenu.add(new CommanderActions.ResumeServiceAction(this, service.getId()));
                servMenu.add(new CommanderActions.StopServiceAction(this, service.getId()));
            }
            servMenu.add(new JSeparator());
            final ExecutableActivity[] servActs = service.getActivities();
            for(int j = 0; j < servActs.length; j++) {
                ExecutableActivity listAct = servActs[j];
                item = new JMenuItem(new CommanderActions.ExecutableActivityAction(listAct.getName(), this, listAct, doc));
                servMenu.add(item);
            }
        }
        popup.add(servSubMenu);
        JMenu listSubMenu = new JMenu("Listeners");
        listSubMenu.setIcon(Icons.emptyIcon);
        // Only RepositorySessionListener instances with a non-empty alias get a submenu; all other
        // listeners are skipped.
        final ActiveSessionListener[] listeners = doc.getRepositoryHandler().getListeners();
        for(int i = 0; i < listeners.length; i++) {
            if(listeners[i] instanceof RepositorySessionListener) {
                final RepositorySessionListener listener = (RepositorySessionListener) listeners[i];
                if(listener.getAlias() == null || "".equals(listener.getAlias())) {
                    continue;
                }
                JMenu listMenu = new JMenu(listener.getAlias());
                listSubMenu.add(listMenu);

                final ExecutableActivity[] listActs = listener.getActivities();
                for(int j = 0; j < listActs.length; j++) {
                    ExecutableActivity listAct = listActs[j];
                    item = new JMenuItem(new CommanderActions.ExecutableActivityAction(listAct.getName(), this, listAct, doc));
                    listMenu.add(item);
                }
            }
        }
        popup.add(listSubMenu);
        JMenu filtSubMenu = new JMenu("Filters");
        filtSubMenu.setIcon(Icons.emptyIcon);
        final List filterFactories = doc.getFilterManager().getFactories();
        for(Iterator iterator = filterFactories.iterator(); iterator.hasNext();) {
            final FilterFactory fact = (FilterFactory)iterator.next();
            JMenu factMenu = new JMenu(fact.getAlias());
            filtSubMenu.add(factMenu);
            final ExecutableActivity[] filtActs = fact.getActivities();
            for(int i = 0; i < filtActs.length; i++) {
                ExecutableActivity filtAct = filtActs[i];
                item = new JMenuItem(new CommanderActions.ExecutableActivityAction(filtAct.getName(), this, filtAct, doc));
                factMenu.add(item);
            }
        }
        popup.add(filtSubMenu);
        popup.add(new JSeparator());
        JMenu secSubMenu = new JMenu("Security");
        secSubMenu.setIcon(Icons.emptyIcon);
        item = new JMenuItem(new CommanderActions.ShowSecurityDialogAction("Subject settings...", this));
        secSubMenu.add(item);
        // This submenu starts empty and is filled by the activity loop below, which is why it is
        // created before that loop runs.
        JMenu secActsSubMenu = new JMenu("Security activitities");
        secActsSubMenu.setIcon(Icons.emptyIcon);
        secSubMenu.add(secActsSubMenu);
        item = new JMenuItem(new CommanderActions.SetDefaultDefaultRole("Set default default role", this));
        secSubMenu.add(item);
        popup.add(secSubMenu);
        popup.add(new JSeparator());
        JMenu subMenu = new JMenu("Activities");
        subMenu.setIcon(Icons.emptyIcon);
        JMenu execMenu = new JMenu("Executable");
        {
            // Only ExecutableActivity entries from the allowed set get an item; other kinds of
            // activity are left out.
            Set acts = doc.getAllowedActivities();
            for(Iterator iterator = acts.iterator(); iterator.hasNext();) {
                Activity act = (Activity)iterator.next();
                if(act instanceof ExecutableActivity) {
                    JMenuItem actItem = new JMenuItem(act.getName());
                    actItem.addActionListener(new ActivityMenuItemListener(act, doc));
                    // Activities whose id begins with com.ixnovia.security go to the Security
                    // submenu rather than Executable.
                    if(act.getId().startsWith("com.ixnovia.security")) {
                        secActsSubMenu.add(actItem);
                    } else {
                        execMenu.add(actItem);
                    }
                }
            }
            subMenu.add(execMenu);
        }
        JMenu transMenu = new JMenu("Transitions");
        {
            // A transition is listed only if the document's activity guard allows it when the menu
            // is built.
            Set allowed = doc.getTransitions();
            for(Iterator iterator = allowed.iterator(); iterator.hasNext();) {
                TransitionActivity act = (TransitionActivity)iterator.next();
                if(doc.getActivityGuard().allowed(act)) {
                    JMenuItem actItem = new JMenuItem(act.getName());
                    actItem.addActionListener(new TransitionMenuItemListener(act));
                    transMenu.add(actItem);
                }
            }
            subMenu.add(transMenu);
        }
        popup.add(subMenu);
        popup.add(new JSeparator());
        JMenuItem createObj = new JMenuItem(new CommanderActions.CreateObjectAction(this));
        popup.add(createObj);
        JMenuItem annotMenu = new JMenuItem(new CommanderActions.ShowAnnotationsDialogAction("Annotations...", this));
        popup.add(annotMenu);
        return popup;
    }

  /**
   * Runs an executable activity on the document captured when the menu was built, with
   * getFocusedList passed as the UI context. The session group stays attached to
   * RepositoryController for the call and is detached in finally, and failures are reported rather
   * than thrown. An activity that is neither a transition nor executable only has its description
   * shown.
   */
  class ActivityMenuItemListener implements ActionListener {
        private Activity activity;
        private RepositoryDocument doc;

        public ActivityMenuItemListener(Activity activity, RepositoryDocument doc) {
            this.activity = activity;
            this.doc = doc;
      }

        public void actionPerformed(ActionEvent e) {
            if(activity instanceof TransitionActivity) {
            } else if(activity instanceof ExecutableActivity) {
                RepositoryController.attach(sessionGroup);
                try {
                    RepositoryUtils.executeActivity(doc, (ExecutableActivity)activity, getFocusedList());
                } catch(Throwable ex) {
                    Commander.handleException(CommanderList.this, ex);
                    return;
                } finally {
                    RepositoryController.detach();
                }
            } else {
                JOptionPane.showMessageDialog(CommanderList.this, activity.getDescription(), "'"+activity.getName()+"' activity description", JOptionPane.ERROR_MESSAGE);
            }
      }
    }

  /**
   * Runs on the document selected at click time, not the one shown when the menu was built. A null
   * input template runs the transition without a parameter. A Marshalled template is edited in a
   * dialog built by its own ObjectFactory, and the transition runs only if the user confirms. Any
   * other template type raises UnsupportedOperationException, which is reported like other errors.
   * A Marshalled result is shown in the same kind of editor.
   */
  class TransitionMenuItemListener implements ActionListener {
        private TransitionActivity activity;

        public TransitionMenuItemListener(TransitionActivity activity) {
            this.activity = activity;
      }

        public void actionPerformed(ActionEvent e) {
            RepositoryController.attach(sessionGroup);
            try {
                Object templ = activity.getInputParameterTemplate();
                Object result;
                if(templ == null) {
                    result = activity.run(getSelectedDocument(), null);
                } else {
                    if(templ instanceof Marshalled) {
                        // newInstance needs the factory class to have an accessible no-argument
                        // constructor; failures fall into the catch below.
                        ObjectFactory factory = (ObjectFactory) ((Marshalled)templ).getObjectFactoryClass().newInstance();
                        ObjectEditorDialog oed = ObjectEditorDialog.newObjectEditorDialog(CommanderList.this, factory.newDefaultEditor(templ, new SimpleModifier()));
                        oed.setVisible(true);
                        if(!oed.isOk) {
                            return;
                        }
                        templ = oed.getEditor().getModifier().getObject();
                        result = activity.run(getSelectedDocument(), templ);
                    } else {
                        throw new UnsupportedOperationException("Only "+Marshalled.class.getName()+" template objects supported.");
                    }
                }
                if(result instanceof Marshalled) {
                    ObjectFactory factory = (ObjectFactory) ((Marshalled)result).getObjectFactoryClass().newInstance();
                    ObjectEditorDialog oed = ObjectEditorDialog.newObjectEditorDialog(CommanderList.this, factory.newDefaultEditor(result, new SimpleModifier()));
                    oed.setVisible(true);
                }
            } catch(Exception ex) {
                Commander.handleException(CommanderList.this, ex);
                return;
            } finally {
                RepositoryController.detach();
            }
      }
    }

  /**
   * Folder names are drawn in brackets, and row 0 shows [..] because it is the listed folder
   * itself. Documents in the group's current selection are drawn red and all others blue, on light
   * gray for the selected row and white otherwise. One label paints every cell of the column, so
   * each property is set again on every call.
   */
  class NameColumnRenderer extends JLabel implements TableCellRenderer {
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            setOpaque(false);
            RepositoryDocument doc = (RepositoryDocument)(value);
            if(doc instanceof RepositoryFolder) {
                setIcon(Icons.folderIcon);
                if (row == 0) {
                    setText("[..]");
                } else {
                    setText("["+doc.getName()+"]");
                }
            } else {
                setIcon(Icons.documentIcon);
                setText(doc.getName());
            }
            boolean focusedList = getFocusedList() == CommanderList.this;
            if(isSelected) {
                if(sessionGroup.getCurrentSelection().contains(doc)) {
                    setBackground(focusedList?Color.LIGHT_GRAY:Color.LIGHT_GRAY);
                    setForeground(Color.RED);
                } else {
                    setBackground(focusedList?Color.LIGHT_GRAY:Color.LIGHT_GRAY);
                    setForeground(Color.BLUE);
                }
            } else {
                if(sessionGroup.getCurrentSelection().contains(doc)) {
                    setBackground(Color.WHITE);
                    setForeground(Color.RED);
                } else {
                    setBackground(Color.WHITE);
                    setForeground(Color.BLUE);
                }
            }
            if (hasFocus) {
                setBorder (BorderFactory.createLineBorder(Color.BLACK));
            } else {
                setBorder(BorderFactory.createEmptyBorder());
            }
            setEnabled(table.isEnabled());
            setOpaque(true);
            setFont(table.getFont());
            return this;
        }
    }

  /**
   * Ignores the isSelected argument and works it out from the table's selected row, so the whole
   * row is highlighted whichever column is selected. In the focused panel the selected row gets
   * the near-black BLUE background with white text; in the other panel it is light gray with the
   * column's own text color.
   */
  class DefaultRenderer extends JLabel implements TableCellRenderer {
        private final Color BLUE = new Color(0, 0, 20);
        private final Color foreground;

        public DefaultRenderer(Color foreground) {
            this.foreground = foreground;
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            setOpaque(false);
            setText((value==null)?"":value.toString());
            isSelected = getSelectedRow() == row;
            boolean focusedList = getFocusedList() == CommanderList.this;
            if(isSelected) {
                setBackground(focusedList?BLUE:Color.LIGHT_GRAY);
                setForeground(focusedList?Color.WHITE:foreground);
            } else {
                setBackground(Color.WHITE);
                setForeground(foreground);
            }
            if (hasFocus) {
                setBorder (BorderFactory.createLineBorder(Color.BLACK));
            } else {
                setBorder(BorderFactory.createEmptyBorder());
            }

            setEnabled(table.isEnabled());
            setOpaque(true);
            setFont(table.getFont());
            return this;
        }
    }

  /**
   * Type-ahead search. Letters, digits and . ! ~ $ # | _ - extend lookupKey; any other character
   * clears it; a gap of more than 1000 ms starts a new key. Example: typing r then e within a
   * second searches "re", while an x typed 1.5 s later searches "x". A match becomes its handler's
   * current document, but the table selection is not moved here.
   */
  class CommanderListKeyListener extends KeyAdapter {
        Action resolveAction = new CommanderActions0.ResolveAction(CommanderList.this);
        Action resolveInOppositeAction = new CommanderActions0.ResolveInOppositeAction(CommanderList.this);
        String lookupKey = "";
        long lastTyped = System.currentTimeMillis();

        public void keyTyped(KeyEvent e) {
            char c = e.getKeyChar();
            if(!Character.isLetterOrDigit(c) && c != '.' && c != '!'
                    && c != '~' && c != '$' && c != '#' && c != '|' && c != '_' && c != '-') {
                lookupKey = "";
                return;
            }
            long now = System.currentTimeMillis();
            if(now - lastTyped > 1000) {
                lookupKey = "";
            }
            lookupKey = lookupKey+c;
            lastTyped = now;
            RepositoryDocument doc = findDocumentByPrefix(lookupKey);
            if(doc == null) {
                return;
            }
            // An IllegalArgumentException from the handler is logged, and the keystroke is
            // otherwise ignored.
            try {
                doc.getRepositoryHandler().setCurrentDocument(doc);
            } catch(IllegalArgumentException e1) {
                Log.err(e1);
            }
        }

        /**
         * Enter opens the selection through ResolveAction and Ctrl+Enter through
         * ResolveInOppositeAction, each called with a null event. Tab asks the opposite panel for
         * focus.
         */
        public void keyPressed(KeyEvent e) {
            int code = e.getKeyCode();
            if(code == KeyEvent.VK_TAB) {
                opposite.requestFocus();
            }
            if(code == KeyEvent.VK_ENTER) {
                if(e.isControlDown()) {
                    resolveInOppositeAction.actionPerformed(null);
                } else {
                    resolveAction.actionPerformed(null);
                }
            }
        }

        /**
         * Runs after JTable has moved the row, so the newly selected document is pushed to its
         * handler and to any open subject or annotations dialog. Only Up, Down, Page Up and Page
         * Down trigger this; Home, End and type-ahead do not.
         */
        public void keyReleased(KeyEvent e) {
            try {
                int code = e.getKeyCode();
                if(code == KeyEvent.VK_UP ||
                   code == KeyEvent.VK_DOWN ||
                   code == KeyEvent.VK_PAGE_DOWN ||
                   code == KeyEvent.VK_PAGE_UP) {
                    RepositoryDocument selDoc = getSelectedDocument();
                    if(selDoc != null) {
                        try {
                            blockBrowse = true;
                            selDoc.getRepositoryHandler().setCurrentDocument(selDoc);
                            if(subjectDlg != null) {
                                subjectDlg.setSubject(selDoc, selDoc.getPath());
                            }
                            if(annotDlg != null) {
                                annotDlg.setAnnotated(selDoc);
                            }
                        } finally {
                            blockBrowse = false;
                        }
                    }
                }
            } catch(IllegalArgumentException e1) {
                Commander.handleException(CommanderList.this, e1);
            }
        }
    }

  /**
   * The popup check runs on both press and release because platforms differ on which of the two is
   * the popup trigger. Release first selects the row under the pointer, so the popup and the
   * dialogs target that row.
   */
  class CommanderListMouseListener extends MouseAdapter {
        Action resolveAction = new CommanderActions0.ResolveAction(CommanderList.this);

        public void mousePressed(MouseEvent e) {
            maybeShowPopup(e);
        }

        public void mouseReleased(MouseEvent e) {
            try {
                int row = rowAtPoint(e.getPoint());
                if(row < 0) {
                    return;
                }
                getSelectionModel().setSelectionInterval(row, row);
                RepositoryDocument selDoc = getSelectedDocument();
                if(selDoc != null) {
                    try {
                        blockBrowse = true;
                        selDoc.getRepositoryHandler().setCurrentDocument(selDoc);
                        if(subjectDlg != null) {
                            subjectDlg.setSubject(selDoc, selDoc.getPath());
                        }
                        if(annotDlg != null) {
                            annotDlg.setAnnotated(selDoc);
                        }
                    } finally {
                        blockBrowse = false;
                    }
                }
                maybeShowPopup(e);
            } catch(Exception e1) {
                Commander.handleException(CommanderList.this, e1);
                return;
            }
        }


        /**
         * Any click count above one, such as a double click, opens the selected document through
         * ResolveAction.
         */
        public void mouseClicked(MouseEvent e) {
            if(e.getClickCount() > 1) {
                resolveAction.actionPerformed(null);
            }
        }

        private void maybeShowPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
                JPopupMenu popup = getPopupMenu();
                if(popup == null) {
                    return;
                }
                popup.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

  /**
   * Collects the root folder's direct children only. The first folder visit (the root) sets
   * rootVisited and descends; nested folders are then added but not descended into, and the root
   * itself is not listed because it already occupies row 0 of the model.
   */
  class Visitor implements RepositoryVisitor {
        private boolean rootVisited= false;
        private List list = new ArrayList();
        private RepositoryFolder root;

        public Visitor(RepositoryFolder root) {
            this.root = root;
        }

        public List getFolderList() {
            return list;
        }

        public void visit(RepositoryDocument doc, Object data) {
            list.add(doc);
        }

        /**
         * Example: for a root holding document x and folder a, where a holds b, the list ends as x
         * and a in the order acceptChildren visits them, and b never appears.
         */
        public void visit(RepositoryFolder folder, Object data) {
            if(folder != root) {
                list.add(folder);
            }

            if(rootVisited) {
                return;
            }

            rootVisited = true;
            folder.acceptChildren(this, data);
        }
    }

    /**
     * A panel that holds focus wins. Otherwise the panel with the larger lastFocusedTime wins, and
     * a tie or a missing opposite gives this panel. Example: this panel focused at 1000 and the
     * opposite at 1500, neither focused now, gives dif = -500, so the opposite is returned.
     */
    public CommanderList getFocusedList() {
        if(hasFocus()) {
            return this;
        }
        if(opposite != null) {
            if(opposite.hasFocus()) {
                return opposite;
            }
            long dif = lastFocusedTime - opposite.lastFocusedTime;
            if(dif == 0) {
                return this;
            }
            return dif>0?this:opposite;
        }
        return this;
    }

    /**
     * From a non-primary panel the opposite is returned without checking the opposite's own flag.
     */
    public CommanderList getPrimaryList() {
        if(primary || opposite == null) {
            return this;
        }
        return opposite;
    }

    /**
     * Always returns null, so callers must cope with having no stream monitor.
     */
    public MonitorController getStreamMonitorController() {
        return null;
    }

    /**
     * Lists the current session's folder, which can differ from the folder now shown in row 0.
     */
    public void refresh() {
        browse(sessionGroup.getCurrentSession().getCurrentFolder());
    }

  /**
   * Both focus changes call updateUI later on the event queue, because the renderers color the
   * selected row according to which panel is focused. focusGained records lastFocusedTime first,
   * so getFocusedList already sees the new time during that repaint.
   */
  private class CommanderFocusListener implements FocusListener {
        public void focusGained(FocusEvent e) {
            lastFocusedTime = System.currentTimeMillis();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    updateUI();
                }
            });
        }

        public void focusLost(FocusEvent e) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    updateUI();
                }
            });
        }
    }

    /**
     * Shows the registries fetched when the popup was built. The session group stays attached to
     * RepositoryController until show returns, and it is detached in finally.
     */
    class ShowRegistrablesAction extends AbstractAction {
        final Registry[] regs;

        public ShowRegistrablesAction(Registry[] regs, String label) {
            putValue(AbstractAction.NAME, label);
            this.regs = regs;
        }

        public void actionPerformed(ActionEvent e) {
            RepositoryController.attach(sessionGroup);
            try {
                RegistriesDialog ad = RegistriesDialog.createDialog(CommanderList.this, regs, false);
                ad.show();
            } finally {
                RepositoryController.detach();
            }
        }
    }
}

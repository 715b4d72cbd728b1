/*
 * Provides a non-modal Swing administrator for one SecuritySubject: a table of activities against
 * state conditions on the left and a read-only text summary of the selected cell on the right,
 * driven by menus and a corner popup. Table selections travel through the EventMediator, which
 * enables the selection-bound actions and refreshes the summary. Each action that touches the
 * repository wraps its work in RepositoryController.attach with the context group captured in init
 * and a detach in finally. Field initializers run in textual order before init, so the mediator
 * exists before the actions register with it, and the filter set exists before the filters add
 * themselves to it. Instances are obtained through createDialog.
 */
package com.ixnovia.security.ui;

import com.ixnovia.active.Activity;
import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.active.Registry;
import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.marshalling.ObjectFactory;
import com.ixnovia.marshalling.objects.DocumentObject;
import com.ixnovia.marshalling.objects.editors.ObjectEditorDialog;
import com.ixnovia.metadata.Annotated;
import com.ixnovia.metadata.objecteditor.SimpleModifier;
import com.ixnovia.model.Entity;
import com.ixnovia.model.Event;
import com.ixnovia.model.PriorityCondition;
import com.ixnovia.model.PriorityConditionImpl;
import com.ixnovia.model.Stamp;
import com.ixnovia.model.StateConditionException;
import com.ixnovia.model.StateMachine;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryDocumentActivity;
import com.ixnovia.repository.RepositorySessionGroup;
import com.ixnovia.repository.commander.ActivityInputTemplateEditor;
import com.ixnovia.repository.commander.Commander;
import com.ixnovia.repository.util.RepositoryUtils;
import com.ixnovia.security.ExternalActivity;
import com.ixnovia.security.Role;
import com.ixnovia.security.SecuritySubject;
import com.ixnovia.security.SecuritySubjectActivity;
import com.ixnovia.security.SecuritySubjectAdministratorException;
import com.ixnovia.statemachine.NoSuchModelExeption;
import com.ixnovia.statemachine.NoSuchStateCondition;
import com.ixnovia.statemachine.StateMachineException;
import com.ixnovia.statemachine.TransitionActivity;
import com.ixnovia.util.Log;
import com.ixnovia.util.ui.ImageViewer;

import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * GUI for {@link SecuritySubject}
 */
public final class SecuritySubjectDialog extends javax.swing.JDialog {

    /**
     * Shared selection and dirty-cell event hub between the table, the actions and the summary; it
     * must stay declared above the action fields, because each SelectionAction registers with it
     * from its constructor during field initialization.
     */
    private EventMediator mediator = new EventMediator();

    /**
     * The subject being administered; setSubject replaces it, and actions read it again on every
     * call rather than caching it.
     */
    SecuritySubject ssubj;
    /**
     * Created in init, so it is still null while the action and filter fields are being
     * initialized; none of their constructors touch it.
     */
    private SecuritySubjectTable table;
    /**
     * Read-only text pane holding the summary that refreshSummary rebuilds in full each time.
     */
    private JTextArea summary = new JTextArea();
    /**
     * When true, every cell selection rebuilds the summary; the "auto" checkbox toggles it, and
     * the Refresh button ignores it.
     */
    private boolean autoRefresh = true;
    /**
     * Callback run when the window is asked to close; may be null, as main passes it.
     */
    final Runnable closeAction;

    /**
     * Creates a new dialog owned by a frame.
     *
     * @param ownder     Frame
     * @param ssubj      SecuritySubject
     * @param subjectName
     * @param closeActon to be run when the dialog closes
     * @throws HeadlessException
     * @throws SecuritySubjectAdministratorException
     * @throws NoSuchStateCondition
     * @throws NoSuchActivityException
     */
    private SecuritySubjectDialog(java.awt.Frame ownder, SecuritySubject ssubj,
        String subjectName, Runnable closeActon) throws HeadlessException,
            SecuritySubjectAdministratorException, NoSuchStateCondition, NoSuchActivityException {
        // The false argument makes the dialog non-modal, so the owner window stays usable while it
        // is open.
        super(ownder, "Security Subject Administrator v1.0 - " + subjectName, false);

        this.ssubj = ssubj;
        this.closeAction = closeActon;
        // Runs after every field initializer, so the actions, the filter set and NO_FILTER already
        // exist when init builds the table and the menus.
        init();

        // Placed after init because init calls pack, so the dialog is centered using its final
        // size.
        this.setLocationRelativeTo(ownder);
    }

    /**
     * Creates a new dialog owned by a dialog.
     *
     * @param ownder     Dialog
     * @param ssubj      SecuritySubject
     * @param subjectName
     * @param closeActon to be run when the dialog closes
     */

    private SecuritySubjectDialog(java.awt.Dialog ownder, SecuritySubject ssubj,
        String subjectName, Runnable closeActon) throws SecuritySubjectAdministratorException,
            NoSuchStateCondition, NoSuchActivityException {
        // Same setup as the Frame-owned constructor; only the owner type differs, which
        // createDialog picks from the component's window.
        super(ownder, "Security Subject Administrator v1.0 - " + subjectName, false);

        this.ssubj = ssubj;
        this.closeAction = closeActon;
        init();

        this.setLocationRelativeTo(ownder);
    }

    /**
     * Used by SelectionAction's constructor while fields are still being initialized, which works
     * only because mediator is declared first.
     */
    EventMediator getMediator() {
        return mediator;
    }

    /**
     * Captured once in init; actions run later on the event thread and re-attach this group around
     * their repository work.
     */
    private RepositorySessionGroup ctxGroup;

    /**
     * Builds the whole window: close hook, summary listener, table in a scroll pane with a row
     * header and a corner button, summary pane with refresh controls, and the menu bar, then fills
     * the summary and packs.
     */
    private void init()
        throws SecuritySubjectAdministratorException, NoSuchStateCondition, NoSuchActivityException {
        ctxGroup = RepositoryController.getInstance().getContextGroup();
        java.awt.Container pane = this.getContentPane();
        pane.setLayout(new java.awt.BorderLayout());

        // Only a close request from the window system reaches windowClosing; hiding the dialog
        // through setVisible(false), as ExitAction does, raises no windowClosing event, so
        // closeAction is not run on that path.
        addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    if ( closeAction != null ) {
                        closeAction.run();
                    }
                }
            });

        // Registered after every SelectionAction, because action fields were initialized before
        // init ran; cell-dirty events are ignored here.
        mediator.addListener(new EventMediatorListener() {
                public void onCellDirty( Object source, SecuritySubjectTableModel.TableCell cell ) {
                }
                public void onCellSelected( Object source ) {
                    try {
                        // With auto refresh off, selections leave the summary unchanged until
                        // Refresh is pressed; the checked exceptions are rethrown wrapped in
                        // RuntimeException because the listener method cannot declare them.
                        if ( autoRefresh ) {
                            refreshSummary();
                        }
                    } catch (SecuritySubjectAdministratorException e) {
                        throw new RuntimeException(e);
                    }
                    catch (NoSuchStateCondition noSuchStateCondition) {
                        throw new RuntimeException(noSuchStateCondition);
                    } catch (NoSuchActivityException e) {
                        throw new RuntimeException(e);
                    }
                }
            });

        // The same viewport is given to the table and installed as the scroll pane's row header,
        // so what the table puts in it scrolls vertically together with the rows.
        JViewport jvp = new JViewport();
        // Starts with the "All" filter, which accepts every activity; the filter actions replace
        // it later through setActFilter.
        table = new SecuritySubjectTable(this, mediator, jvp, NO_FILTER);
        JScrollPane jsp = new JScrollPane(table);
        jsp.setPreferredSize(new java.awt.Dimension(320, 400));

        // Must follow the table construction above, since the table receives this viewport before
        // it is attached to the scroll pane.
        jsp.setRowHeader(jvp);

        JPanel cornerPanel = new JPanel();
        cornerPanel.setMaximumSize(new java.awt.Dimension(50, 20));
        cornerPanel.setLayout(new javax.swing.BoxLayout(cornerPanel, javax.swing.BoxLayout.X_AXIS));

        // Corner button; each press builds a new popup with the filter submenu and the quick
        // condition and activity actions.
        final JButton addCondBtn = new JButton("quick");
        addCondBtn.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    JPopupMenu popup = getPopupMenuForCorner();
                    // Showing at offset 0,0 puts the popup's top-left at the button's top-left
                    // corner.
                    popup.show(addCondBtn, 0, 0);
                }
            });

        // The string matches the JScrollPane upper-left corner key, the cell above the row header
        // and left of the column header.
        jsp.setCorner("UPPER_LEFT_CORNER", addCondBtn);

        summary.setEditable(false);
        JScrollPane jsp2 = new JScrollPane(summary);
        jsp2.setPreferredSize(new java.awt.Dimension(320, 400));

        // Put in the column header so the auto checkbox and Refresh button stay visible while the
        // summary text scrolls.
        jsp2.setColumnHeaderView(this.createRefreshSummaryPanel());

        JSplitPane sp = new JSplitPane();
        sp.setLeftComponent(jsp);
        sp.setRightComponent(jsp2);

        pane.add(sp, "Center");

        // prepareMenu reads the model and activity registries from the subject's session, so ssubj
        // has to be set before init runs, as both constructors do.
        JMenuBar mb = prepareMenu();
        setJMenuBar(mb);

        // Fills the summary once before pack, so the preferred size is computed with text in
        // place.
        refreshSummary();
        pack();
    }

    /**
     * Switches the dialog to another subject: retitles it, rebuilds the table from the new subject
     * and redraws the summary; SecuritySubjectAdministratorException is not caught here and
     * reaches the caller unwrapped.
     */
    public void setSubject( final SecuritySubject ssubj, final String subjectName ) {
        try {
            this.ssubj = ssubj;
            this.setTitle("Security Subject Administrator v1.0 - " + subjectName);
            // The table must be rebuilt before refreshSummary, which reads its current selection.
            table.rebuild();
            refreshSummary();
        } catch (NoSuchStateCondition noSuchStateCondition) {
            throw new RuntimeException(noSuchStateCondition);
        } catch (NoSuchActivityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a new popup on each press; it holds the same Action instances as the menu bar, so
     * enabled state and labels match in both places.
     */
    private JPopupMenu getPopupMenuForCorner()
    {
        JPopupMenu popup = new JPopupMenu();
        JMenu menu = new JMenu("Filter");
        // The filter set is a LinkedHashSet filled by the filter constructors, so entries appear
        // in declaration order: All, Formal, Executable, Transitions, Standard, No standard,
        // External.
        for ( Iterator iterator = filters.iterator(); iterator.hasNext(); ) {
            AbstractActivityFilter filter = (AbstractActivityFilter)iterator.next();
            menu.add(filter);
        }

        popup.add(menu);

        // Adding a condition or an activity needs no selection; the source-edit action is enabled
        // only for external activities.
        popup.add(ADD_STATE_CONDITION_ACTION);
        popup.add(ADD_ACTIVITY_ACTION);
        popup.add(EDIT_ACTIVITY_SOURCE_ACTION);

        return popup;
    }

    /**
     * Builds four menus: Subject, State machine with a Registries submenu and the diagram item,
     * Activities with its own Registries submenu, View with the activity filters, and Help.
     */
    private JMenuBar prepareMenu() {
        JMenuBar mb = new JMenuBar();

        JMenu menu = new JMenu("Subject");
        menu.setMnemonic('S');
        // Menu items wrap the shared Action fields, so a change in an action's name or enabled
        // state shows up in each item bound to it.
        JMenuItem item = new JMenuItem(SET_OWNER_ACTION);
        menu.add(item);
        item = new JMenuItem(EDIT_ASSOCIATIONS_ACTION);
        menu.add(item);
        item = new JMenuItem(EXIT_ACTION);
        menu.add(item);
        mb.add(menu);

        menu = new JMenu("State machine");
        menu.setMnemonic('M');
        item = new JMenuItem(SET_MODEL_ACTION);

        menu.add(item);

        item = new JMenuItem(UNSET_MODEL_ACTION);
        menu.add(item);

        item = new JMenuItem(ADD_STATE_CONDITION_ACTION);
        menu.add(item);
        item = new JMenuItem(REMOVE_STATE_CONDITION_ACTION);
        menu.add(item);
        item = new JMenuItem(EDIT_STATE_CONDITION_ACTION);
        menu.add(item);


        item = new JMenuItem(RESET_STATE_MACHINE_ACTION);
        menu.add(item);

        // Model registries come from the subject's security administrator once, when the menu is
        // built; each registry gets its own RegisterAction item after a "Show models" entry and a
        // separator, so zero registries leave only those two.
        JMenu registries = new JMenu("Registries");
        Registry[] regs = ssubj.getSecuritySession().getSecurityAdministrator().getModelRegistries();
        registries.add( new ShowRegistrablesAction(regs,"Show models") );
        registries.add( new JSeparator() );
        // One item per registry, labelled with that registry's name.
        for ( int i = 0; i < regs.length; i++ ) {
            Registry areg = regs[i];
            registries.add( new RegisterAction(areg));
        }

        menu.add(registries);

        mb.add(menu);

        // The State machine menu was already put in the menu bar above, yet the variable still
        // refers to it, so the diagram item ends up last in that menu.
        item = new JMenuItem(SHOW_DIAGRAM_ACTION);
        menu.add(item);


        menu = new JMenu("Activities");
        menu.setMnemonic('A');
        mb.add(menu);

        item = new JMenuItem(ADD_ACTIVITY_ACTION);
        menu.add(item);
        item = new JMenuItem(REMOVE_ACTIVITY_ACTION);
        menu.add(item);
        item = new JMenuItem( DISABLE_ACTIVITY_ACTION );
        menu.add(item);
        item = new JMenuItem( EDIT_ACTIVITY_SOURCE_ACTION );
        menu.add(item);

        item = new JMenuItem( RUN_ACTIVITY_ACTION );
        menu.add(item);

        item = new JMenuItem( DO_TRANSITION );
        menu.add(item);



        // Same layout as the model registries but built from the activity registries and placed in
        // the Activities menu.
        registries = new JMenu("Registries");

        regs = ssubj.getSecuritySession().getSecurityAdministrator().getActivityRegistries();
        registries.add( new ShowRegistrablesAction(regs,"Show activities") );
        registries.add( new JSeparator() );
        for ( int i = 0; i < regs.length; i++ ) {
            Registry areg = regs[i];
            registries.add( new RegisterAction(areg));
        }

        menu.add(registries);


        menu = new JMenu("View");
        menu.setMnemonic('V');

        // Lists the same filter actions as the corner popup, so picking either entry applies the
        // same filter.
        JMenu filter = new JMenu("Activity filter");
        for ( Iterator iterator = filters.iterator(); iterator.hasNext(); ) {
            AbstractActivityFilter f = (AbstractActivityFilter)iterator.next();
            filter.add(f);
        }

        menu.add(filter);
        mb.add(menu);

        menu = new JMenu("Help");
        menu.setMnemonic('H');
        mb.add(menu);
        item = new JMenuItem(ABOUT_ACTION);
        menu.add(item);

        mb.add(javax.swing.Box.createHorizontalGlue());

        return mb;
    }

    /**
     * Builds the summary's header strip: an "auto" checkbox bound to autoRefresh and a Refresh
     * button.
     */
    private JPanel createRefreshSummaryPanel() {
        JPanel panel = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
        JCheckBox automaticRefreshChk = new JCheckBox("auto");
        automaticRefreshChk.setSelected(autoRefresh);
        automaticRefreshChk.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // Reads the checkbox from the event source, so the field always matches what
                    // the box shows after a click.
                    autoRefresh = ((JCheckBox)e.getSource()).isSelected();
                }
            });
        panel.add(automaticRefreshChk);

        JButton refreshBtn = new JButton("Refresh");
        // Refresh always rebuilds the table and then the summary, whether auto refresh is on or
        // not; checked exceptions are rethrown wrapped in RuntimeException.
        refreshBtn.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    try {
                        table.rebuild();
                        refreshSummary();
                    } catch (SecuritySubjectAdministratorException e1) {
                        throw new RuntimeException(e1);
                    }
                    catch (NoSuchStateCondition noSuchStateCondition) {
                        throw new RuntimeException(noSuchStateCondition);
                    } catch (NoSuchActivityException e1) {
                        throw new RuntimeException(e1);
                    }
                }
            });
        panel.add(refreshBtn);
        return panel;
    }

    /**
     * Rebuilds the summary text from the table's selected activity and condition: with neither
     * selected it shows only the state machine model id, otherwise a detailed report of the cell
     * taken from the subject's security administrator.
     */
    private void refreshSummary() throws SecuritySubjectAdministratorException, NoSuchStateCondition, NoSuchActivityException {
        Activity act = table.getSelectedActivity();
        PriorityCondition sc = table.getSelectedCondition();

        String sum;
        // The detailed branch reads from both act and sc, so it expects the table to report a
        // condition and an activity together.
        if (act == null && sc == null) {
            StateMachine machineModel = ssubj.getMachineModel();
            // A subject without a model prints an empty id here but "N/A" in the detailed branch.
            String smmid = machineModel == null ? "" : machineModel.getId();
            sum = "Summary for state machine model " + smmid + "\n";
            sum = sum + "\n";
        }
        else {
            // The type label starts as "formal" unless the activity is executable, and transitions
            // append a second line with the trigger; an executable transition triggered by an
            // event named go gives "executable transition", a newline, then "  trigger go".
            String activityType = "formal";
            if ( act instanceof ExecutableActivity ) {
                activityType = "executable";
            }
            // activityType already ends in a newline for transitions, so together with the newline
            // added at " type=" a blank line follows.
            if ( act instanceof TransitionActivity ) {
                activityType = activityType + " transition\n";
                Event trigger = ((TransitionActivity)act).getTrigger();
                activityType = activityType + "  trigger "+(trigger!=null?trigger.getName().toString():"n/a") + "\n";
            }

            // Owner role is looked up per condition alias, while the associated roles, enabled
            // flag and strategy below are looked up per activity id and alias pair.
            Role owner = ssubj.getSecurityAdministrator().getOwnerRole(sc.getAlias());
            sum = "Summary for security subject \n";

            StateMachine machineModel = ssubj.getMachineModel();

            // Stamp expression is shown as the current state; a missing stamp prints "N/A".
            String smmid = machineModel == null ? "N/A" : machineModel.getId();
            Stamp stamp = ssubj.getStamp();
            String stampExpr = stamp == null ? "N/A" : stamp.getExpression();
            // Roles associated with this exact activity and condition cell, listed one per line
            // further down.
            Set assoc = ssubj.getSecurityAdministrator().getRoles(act.getId(), sc.getAlias());

            sum = sum + "State machine";
            sum = sum + " model: " + smmid + "\n";
            sum = sum + " current state: " + stampExpr + "\n";

            sum = sum + "\n";
            sum = sum + "Activity:\n";
            sum = sum + " enabled="+ssubj.getSecurityAdministrator().isActivityEnabled(act.getId(), sc.getAlias())+"\n";
            sum = sum + " id=" + act.getId() + "\n";
            sum = sum + " name=" + act.getName() + "\n";
            sum = sum + " description=" + act.getDescription() + "\n";
            sum = sum + " type=" + activityType + "\n";
            sum = sum + " Annotations:\n";

            // Annotations are listed only for activities that implement Annotated, one namespace
            // per line with its value's toString.
            if ( act instanceof Annotated ) {
                String [] ns = ((Annotated)act).getNamespaces();
                for ( int i = 0; i < ns.length; i++ ) {
                    String n = ns[i];
                    Object annot = ((Annotated)act).getAnnotation(n);
                    sum = sum + "   " + n + "=" + annot.toString() + "\n";
                }
            }

            sum = sum + "\nState condition:\n";
            sum = sum + " alias=" + sc.getAlias() + "\n";
            sum = sum + " expression=" + sc.getExpression() + "\n";
            sum = sum + " priority=" + sc.getPriority() + "\n";

            sum = sum + "\nOwner role=" + owner.getName() + "\n";
            sum = sum + "\nAssociated roles:\n";
            // Each associated role is printed by name, indented by one space.
            for (Iterator iterator = assoc.iterator(); iterator.hasNext(); ) {
                Role role = (Role)iterator.next();
                sum = sum + " " + role.getName() + "\n";
            }

            // The strategy line ends without a trailing newline, unlike the lines above it.
            sum = sum + "\nDSCD strategy:\n";
            sum = sum + " " + ssubj.getSecurityAdministrator().getStrategy(act.getId(), sc.getAlias());
        }

        // The whole text is replaced each time, not appended to.
        summary.setText(sum);
        // Puts the caret and an empty selection at the start, so the summary is shown from its
        // first line instead of wherever setText left the caret.
        summary.select(0, 0);
    }

    /**
     * Creates the dialog.
     * @param owner
     * @param ssubj
     * @return a new dialog
     * @throws SecuritySubjectAdministratorException
     */
    public static SecuritySubjectDialog createDialog(java.awt.Component owner, SecuritySubject ssubj, Runnable closeAction)
        throws SecuritySubjectAdministratorException {

        // The title uses the document path for repository documents and the subject's toString for
        // anything else.
        String subjectName = "";

        if (ssubj instanceof RepositoryDocument) {
            subjectName = ((RepositoryDocument)ssubj).getPath();
        }
        else {
            subjectName = ssubj.toString();
        }

        try {
            // A null owner gives an ownerless dialog; otherwise the owner's enclosing window must
            // be a Frame or a Dialog.
            if ( owner == null ) {
                return new SecuritySubjectDialog((java.awt.Frame)null, ssubj, subjectName, closeAction);
            }
            else {
                // windowForComponent returns null for a component not inside any window, which
                // falls through to the IllegalArgumentException below.
                java.awt.Window w = SwingUtilities.windowForComponent(owner);
                if (w instanceof java.awt.Frame) {
                    return new SecuritySubjectDialog( (java.awt.Frame)w, ssubj, subjectName, closeAction);
                }
                else if (w instanceof java.awt.Dialog) {
                    return new SecuritySubjectDialog( (java.awt.Dialog)w, ssubj, subjectName, closeAction);
                }
                else {
                    throw new IllegalArgumentException("Cannot get a window for the component.");
                }
            }
        } catch (NoSuchStateCondition noSuchStateCondition) {
            // Condition and activity lookup failures raised while building the dialog are rethrown
            // wrapped in RuntimeException; SecuritySubjectAdministratorException is passed on as
            // declared.
            throw new RuntimeException(noSuchStateCondition);
        } catch (NoSuchActivityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Opens the dialog on the current document of the current session.
     * @param args a
     */
    public static void main(String[] args) {
        try {
            // Opens an ownerless dialog with no close callback on the current document of the
            // current repository session.
            createDialog(null, RepositoryController.getCurrentSession().getCurrentDocument(), null).setVisible(true);
        } catch (SecuritySubjectAdministratorException e) {
            Log.err(e);
        }
    }

    void handleException(Throwable e) {
        // Logs the throwable and then shows its message in a modal error box over this dialog.
        Log.err(e);
        JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }

    SecuritySubjectTableModel.Column getSelectedColumn() {
        // Returns the first selected column when several are selected, or null when none is.
        int[] sel = table.getColumnModel().getSelectedColumns();
        if (sel.length == 0) {
            return null;
        }
        // The cast relies on the table's column model holding SecuritySubjectTableModel.Column
        // instances, which carry the condition in their sc field.
        return (SecuritySubjectTableModel.Column) table.getColumnModel().getColumn(sel[0]);
    }


    /**
     * Base for actions that need a table selection: disabled when created and enabled on the first
     * cell-selected event; this base never disables them again, while subclasses that override
     * onCellSelected set enabled state per selection.
     */
    abstract class SelectionAction extends AbstractAction implements EventMediatorListener {
        public SelectionAction() {
            // Runs during the dialog's field initialization, which is why mediator must be
            // initialized above every SelectionAction field.
            getMediator().addListener(this);
            setEnabled(false);
        }
        public void onCellSelected(Object source) {
            setEnabled(true);
        }
        public void onCellDirty(Object source, SecuritySubjectTableModel.TableCell cell) {
        }
    }

    /**
     * Opens the owner-role dialog for the condition of the selected column.
     */
    class SetOwnerAction extends SelectionAction {

        public SetOwnerAction() {
            super();
            putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_O));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, java.awt.event.InputEvent.CTRL_MASK));
            putValue(NAME, "Set owner");
        }

        public void actionPerformed(ActionEvent e) {
            RepositoryController.attach(ctxGroup);
            try {

                // Returning here still runs the finally block, so detach always pairs with the
                // attach above.
                SecuritySubjectTableModel.Column column = getSelectedColumn();
                if (column == null) {
                    return;
                }

                OwnerRoleDialog ord = null;
                // Gets the selected column's condition and the current subject.
                ord = new OwnerRoleDialog(SecuritySubjectDialog.this, column.sc, ssubj);
                ord.setVisible(true);
                mediator.fireCellSelected(SecuritySubjectDialog.this);  //to cover any changes
            } finally {
                RepositoryController.detach();
            }

        }
    }

    Action SET_OWNER_ACTION = new SetOwnerAction();

    /**
     * Opens the associations dialog for the selected activity and condition cell, then refreshes
     * the summary and marks that cell dirty.
     */
    class EditAssociationsAction extends SelectionAction {
        public EditAssociationsAction() {
            super();
            putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_A));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, java.awt.event.InputEvent.CTRL_MASK));
            putValue(NAME, "Edit associations");
        }

        public void actionPerformed(ActionEvent e) {

            RepositoryController.attach(ctxGroup);
            try {
                PriorityCondition cond = table.getSelectedCondition();
                Activity act = table.getSelectedActivity();

                // Both halves of the cell must be selected; otherwise the user is told to pick a
                // cell and nothing else happens.
                if (cond == null || act == null) {
                    JOptionPane.showMessageDialog(SecuritySubjectDialog.this,
                        "Select the cell in the table first.");
                    return;
                }

                AssociationsDialog ad = new AssociationsDialog(
                    SecuritySubjectDialog.this, ssubj, cond, act);
                ad.setVisible(true);
                // Fired after the dialog returns, so the summary's associated roles and the table
                // cell reflect the edit.
                mediator.fireCellSelected(SecuritySubjectDialog.this);
                mediator.fireCellDirty(SecuritySubjectDialog.this, (SecuritySubjectTableModel.TableCell)table.getValueAt(
                    table.getSelectedRow(), table.getSelectedColumn()));
            } catch (Exception e1) {
                handleException(e1);
            } finally {
                RepositoryController.detach();
            }
        }
    }

    Action EDIT_ASSOCIATIONS_ACTION = new EditAssociationsAction();

    /**
     * Escape with no modifiers is bound as the accelerator, so pressing it while the menu bar is
     * active hides the dialog.
     */
    class ExitAction extends AbstractAction {
        public ExitAction() {
            putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_X));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
            putValue(NAME, "Exit");
        }

        public void actionPerformed(ActionEvent e) {
            // Only hides the window; the dialog and its state stay in place for a later
            // setVisible(true).
            SecuritySubjectDialog.this.setVisible(false);
        }
    }

    Action EXIT_ACTION = new ExitAction();

    /**
     * Lets the user choose a state machine model for the subject, then rebuilds the table and
     * summary.
     */
    class SetModelAction extends AbstractAction {
        public SetModelAction() {
            putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_M));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_M, java.awt.event.InputEvent.CTRL_MASK));
            putValue(NAME, "Set model");
        }

        public void actionPerformed(final ActionEvent e2) {

            // The attach covers only the dialog; the refresh below is queued and attaches again
            // because this finally has already detached.
            RepositoryController.attach(ctxGroup);
            try {
                SetModelDialog smd = new SetModelDialog(SecuritySubjectDialog.this, ssubj);
                smd.setVisible(true);
            } finally {
                RepositoryController.detach();
            }

            // Runs whether or not the model changed, after the current event finishes, with its
            // own attach and detach around the rebuild.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    //update ui, it is done in all cases
                    RepositoryController.attach(ctxGroup);
                    try {
                        table.rebuild();
                        refreshSummary();
                    } catch (SecuritySubjectAdministratorException e1) {
                        handleException(e1);
                    } catch (NoSuchActivityException e) {
                        handleException(e);
                    } catch (NoSuchStateCondition noSuchStateCondition) {
                        handleException(noSuchStateCondition);
                    } finally {
                        RepositoryController.detach();
                    }
                }
            });

        }
    }

    Action SET_MODEL_ACTION = new SetModelAction();

    /**
     * Clears the subject's state machine model after confirmation.
     */
    class UnsetModelAction extends AbstractAction {
        public UnsetModelAction() {
            putValue(NAME, "Unset model");
        }

        public void actionPerformed(ActionEvent ee) {

            // The confirmation and the change run later on the event thread, inside their own
            // attach and detach pair.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    RepositoryController.attach(ctxGroup);
                    try {
                        if (JOptionPane.showConfirmDialog(SecuritySubjectDialog.this,
                            "Are you sure? Unsetting the model causes all settings related to non-default conditions will be lost.",
                            "Unset the state machine model",
                            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                            // Setting a null model is how the model is removed; the table and
                            // summary are then rebuilt to match.
                            ssubj.getMachineAdministrator().setMachineModel(null);
                            table.rebuild();
                            refreshSummary();
                        }
                    } catch (SecuritySubjectAdministratorException e1) {
                        handleException(e1);
                    } catch (NoSuchActivityException e) {
                        handleException(e);
                    } catch (NoSuchStateCondition noSuchStateCondition) {
                        handleException(noSuchStateCondition);
                    } catch (StateMachineException e1) {
                        handleException(e1);
                    }
                    catch (NoSuchModelExeption noSuchModelExeption) {
                        handleException(noSuchModelExeption);
                    } finally {
                        RepositoryController.detach();
                    }
                }
            });
        }
    }

    Action UNSET_MODEL_ACTION = new UnsetModelAction();

    class RegisterModel extends AbstractAction {
        public RegisterModel() {
            putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_R));
            putValue(NAME, "Register model");
        }

        public void actionPerformed(ActionEvent e) {
            JOptionPane.showMessageDialog(SecuritySubjectDialog.this, "TODO");
        }
    }

    Action REGISTER_MODEL_ACTION = new RegisterModel();

    class UnregisterModel extends AbstractAction {
        public UnregisterModel() {
            putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_U));
            putValue(NAME, "Unregister model");
        }

        public void actionPerformed(ActionEvent e) {
            JOptionPane.showMessageDialog(SecuritySubjectDialog.this, "TODO");
        }
    }

    Action UNREGISTER_MODEL_ACTION = new UnregisterModel();

    class ListModels extends AbstractAction {
        public ListModels() {
            putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_L));
            putValue(NAME, "List models");
        }

        public void actionPerformed(ActionEvent e) {
            JOptionPane.showMessageDialog(SecuritySubjectDialog.this, "TODO");
        }
    }

    Action LIST_MODELS_ACTION = new ListModels();

    /**
     * Lets the user pick an activity from the activity registries and adds it to the subject.
     */
    class AddActivity extends AbstractAction {
        public AddActivity() {
            putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_F));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F, java.awt.event.InputEvent.CTRL_MASK));
            putValue(NAME, "Add activity");
        }

        public void actionPerformed(ActionEvent e) {
            RepositoryController.attach(ctxGroup);
            try {

                // The third argument is true here and false in ShowRegistrablesAction, which only
                // displays the registries.
                RegistriesDialog adlg = RegistriesDialog.createDialog(SecuritySubjectDialog.this,
                                             ssubj.getSecuritySession().getSecurityAdministrator().getActivityRegistries(),
                                             true);

                adlg.setVisible(true);

                // Cancelling the registry dialog ends the action with no change; an OK with
                // nothing selected shows a message instead.
                if (!adlg.isOk) {
                    return;
                }

                Entity entry = adlg.getSelectedEntry();
                if (entry == null) {
                    JOptionPane.showMessageDialog(SecuritySubjectDialog.this,
                        "No activity has been selected.");
                    return;
                }

                // The activity is added by its id only, and the table is then rebuilt to show the
                // new row.
                ssubj.getAdministrator().addActivity(entry.getId());
                table.rebuild();
            } catch (Exception e1) {
                handleException(e1);
            } finally {
                RepositoryController.detach();
            }
        }
    }

    Action ADD_ACTIVITY_ACTION = new AddActivity();

    /**
     * Removes the selected activity from the subject by id and rebuilds the table.
     */
    class RemoveActivity extends SelectionAction {
        public RemoveActivity() {
            super();
            putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_R));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A,
                java.awt.event.InputEvent.CTRL_MASK | java.awt.event.InputEvent.ALT_MASK));
            putValue(NAME, "Remove activity");
        }

        public void actionPerformed(ActionEvent e) {
            Activity act = table.getSelectedActivity();
            RepositoryController.attach(ctxGroup);
            try {
                // NoSuchActivityException is rethrown wrapped in RuntimeException rather than
                // shown through handleException.
                ssubj.getAdministrator().removeActivity(act.getId());
                table.rebuild();
            } catch (NoSuchActivityException e1) {
                throw new RuntimeException(e1);
            } finally {
                RepositoryController.detach();
            }
        }
    }

    Action REMOVE_ACTIVITY_ACTION = new RemoveActivity();

    /**
     * Toggles the enabled flag of the selected activity under the selected condition; its label
     * names the next action, "Disable activity" when the cell is enabled and "Enable activity"
     * when it is not.
     */
    class DisableActivity extends SelectionAction implements EventMediatorListener {
        public DisableActivity() {
            super();
            putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_D));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_D,
                java.awt.event.InputEvent.CTRL_MASK));
            // Starting label; it is recomputed on every cell selection.
            putValue(NAME, "Enable activity"); // adjusted on cell selection
        }

        void adjust() {
            try {
                putValue(NAME, isActivityEnabled() ?
                    "Disable activity" : "Enable activity");
            } catch (SecuritySubjectAdministratorException e) {
                handleException(e);
            }
            catch (NoSuchStateCondition noSuchStateCondition) {
                handleException(noSuchStateCondition);
            } catch (NoSuchActivityException e) {
                handleException(e);
            }
        }

        /**
         * Reports false when either half of the cell is missing, so an incomplete selection gives
         * the "Enable activity" label.
         */
        private boolean isActivityEnabled() throws
            SecuritySubjectAdministratorException, NoSuchStateCondition, NoSuchActivityException {
            PriorityCondition cond = table.getSelectedCondition();
            Activity act = table.getSelectedActivity();
            if (cond == null || act == null) {
                return false;
            }
            else {
                return ssubj.getSecurityAdministrator().isActivityEnabled(
                                 act.getId(), cond.getAlias());
            }
        }

        /**
         * Nothing happens without a full cell selection.
         */
        public void actionPerformed(ActionEvent e) {
            PriorityCondition cond = table.getSelectedCondition();
            Activity act = table.getSelectedActivity();
            if (cond == null || act == null) {
                return;
            }

            RepositoryController.attach(ctxGroup);

            try {

                // Reads the current flag and writes its negation: a cell that is enabled is set to
                // false, and the label becomes "Enable activity".
                boolean state = ssubj.getSecurityAdministrator().isActivityEnabled(
                    act.getId(), cond.getAlias());

                ssubj.getSecurityAdministrator().enableActivity(act.getId(),
                    cond.getAlias(), !state);
                putValue(NAME, !state ? "Disable activity" : "Enable activity");
                // Refreshes the summary's enabled line and marks the changed cell dirty; the table
                // repaint is queued after the current event.
                mediator.fireCellSelected(SecuritySubjectDialog.this);
                mediator.fireCellDirty(SecuritySubjectDialog.this, (SecuritySubjectTableModel.TableCell)table.getValueAt(
                    table.getSelectedRow(), table.getSelectedColumn()));
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        table.updateUI();
                    }
                });
            } catch (Exception e1) {
                handleException(e1);
            } finally {
                RepositoryController.detach();
            }
        }

        /**
         * Calls the base first so the action gets enabled, then relabels it from the selected
         * cell's current flag.
         */
        public void onCellSelected(Object source) {
            super.onCellSelected(source);
            try {
                boolean state = isActivityEnabled();
                putValue(NAME, state ? "Disable activity" : "Enable activity");
            } catch (SecuritySubjectAdministratorException e) {
                handleException(e);
            }
            catch (NoSuchStateCondition noSuchStateCondition) {
                handleException(noSuchStateCondition);
            } catch (NoSuchActivityException e) {
                throw new RuntimeException(e);
            }
        }

        public void onCellDirty(Object source, SecuritySubjectTableModel.TableCell cell) {
        }

    }

    DisableActivity DISABLE_ACTIVITY_ACTION = new DisableActivity();

    /**
     * Opens an empty condition dialog and adds the entered condition with its priority; this needs
     * no selection, so the action is always enabled.
     */
    class AddStateCondition extends AbstractAction {
        public AddStateCondition() {
            putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_A));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C,
                java.awt.event.InputEvent.CTRL_MASK));
            putValue(NAME, "Add condition");
        }

        public void actionPerformed(ActionEvent e) {
            RepositoryController.attach(ctxGroup);
            try {

                // An owner window that is not a Frame is replaced by no owner.
                java.awt.Window w = SwingUtilities.windowForComponent(SecuritySubjectDialog.this);
                StateConditionDialog scd = new StateConditionDialog(
                    w instanceof java.awt.Frame ? (java.awt.Frame)w : null);
                scd.setVisible(true);
                if (!scd.isOk) {
                    return;
                }

                // Failures from addCondition are shown to the user, yet the table is still rebuilt
                // afterwards.
                try {
                    ssubj.getSecurityAdministrator().addCondition(new PriorityConditionImpl(
                        scd.condition, scd.priority));
                }
                catch (Exception e1) {
                    handleException(e1);
                }

                // Skipped when the dialog is cancelled, since the return above leaves through
                // finally.
                table.rebuild();
            } finally {
                RepositoryController.detach();
            }
        }
    }

    Action ADD_STATE_CONDITION_ACTION = new AddStateCondition();

    /**
     * Removes the condition of the selected column, identified by its alias, and rebuilds the
     * table.
     */
    class RemoveStateCondition extends SelectionAction {
        public RemoveStateCondition() {
            super();
            putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_R));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C,
                java.awt.event.InputEvent.CTRL_MASK | java.awt.event.InputEvent.ALT_MASK));
            putValue(NAME, "Remove condition");
        }

        public void actionPerformed(ActionEvent e) {

            // No selected column means no change; the check runs before attach, so nothing needs
            // detaching on that path.
            SecuritySubjectTableModel.Column column = getSelectedColumn();
            if (column == null) {
                return;
            }

            RepositoryController.attach(ctxGroup);
            try {
                ssubj.getSecurityAdministrator().removeCondition(column.sc.getAlias());
                table.rebuild();
            } catch (Exception e1) {
                handleException(e1);
            } finally {
                RepositoryController.detach();
            }
        }
    }

    Action REMOVE_STATE_CONDITION_ACTION = new RemoveStateCondition();

    /**
     * Edits the condition of the selected column in a dialog prefilled with it, then writes the
     * change back under the old alias.
     */
    class EditStateCondition extends SelectionAction {
        public EditStateCondition() {
            super();
            putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_E));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C,
                java.awt.event.InputEvent.CTRL_MASK | java.awt.event.InputEvent.SHIFT_MASK));
            putValue(NAME, "Edit condition");
        }

        public void actionPerformed(ActionEvent e) {
            RepositoryController.attach(ctxGroup);
            try {
                editCondition();
            } catch (SecuritySubjectAdministratorException e1) {
                handleException(e1);
            }
            catch (NoSuchStateCondition noSuchStateCondition) {
                handleException(noSuchStateCondition);
            } catch (StateConditionException e1) {
                handleException(e1);
            } finally {
                RepositoryController.detach();
            }
        }

        /**
         * Works on the column's sc field, which is replaced afterwards so the header shows the
         * updated condition.
         */
        private void editCondition() throws SecuritySubjectAdministratorException, NoSuchStateCondition, StateConditionException {
            SecuritySubjectTableModel.Column column = getSelectedColumn();
            if (column == null) {
                return;
            }
            java.awt.Window w = SwingUtilities.windowForComponent(SecuritySubjectDialog.this);
            StateConditionDialog scd = new StateConditionDialog(
                w instanceof java.awt.Frame ? (java.awt.Frame)w : null, column.sc);
            scd.setVisible(true);
            if (!scd.isOk) {
                return;
            }

            // The old alias locates the condition while the dialog's values replace alias,
            // expression and priority; renaming a to b calls updateCondition with a first and b
            // second.
            ssubj.getSecurityAdministrator().updateCondition(column.sc.getAlias(),
                scd.condition.getAlias(),
                scd.condition.getExpression(),
                scd.priority);

            // Reloads by the new alias, b in the example above, because the old alias no longer
            // names the condition.
            column.sc = ssubj.getSecurityAdministrator().getCondition(scd.condition.getAlias());

            // Only the header is redrawn, as it is where the column's condition is displayed.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    table.getTableHeader().updateUI();
                }
            });
        }
    }

    Action EDIT_STATE_CONDITION_ACTION = new EditStateCondition();

    /**
     * Resets the subject's state machine through its security administrator after confirmation,
     * then rebuilds the table.
     */
    class ResetStateMachineAction extends AbstractAction {
        public ResetStateMachineAction() {
            putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_R));
            putValue(NAME, "Reset");
        }

        public void actionPerformed(ActionEvent e) {
            RepositoryController.attach(ctxGroup);
            try {
                // Answering No or closing the box leaves everything as is, and the finally block
                // still detaches.
                if (JOptionPane.showConfirmDialog(SecuritySubjectDialog.this,
                    "Are you sure to reset the state machine?",
                    "Reset state machine", JOptionPane.YES_NO_OPTION) ==
                    JOptionPane.YES_OPTION) {
                    ssubj.getSecurityAdministrator().reset();
                    table.rebuild();
                }
            } catch (SecuritySubjectAdministratorException e1) {
                handleException(e1);
            } finally {
                RepositoryController.detach();
            }
        }
    }

    Action RESET_STATE_MACHINE_ACTION = new ResetStateMachineAction();

    /**
     * Shows the image linked from the model's annotation "diagram image link" in an image viewer.
     */
    class ShowDiagramAction extends AbstractAction {
        public ShowDiagramAction() {
            putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_D));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_D,
                java.awt.event.InputEvent.CTRL_MASK));
            putValue(NAME, "Show diagram");
        }

        public void actionPerformed(ActionEvent e) {
            RepositoryController.attach(ctxGroup);
            try {
                StateMachine model = ssubj.getMachineModel();
                if ( model != null ) {
                    // The annotation value is expected to be a DocumentObject whose link points at
                    // the image document.
                    Object imgAnnot = model.getAnnotation("diagram image link");
                    if ( imgAnnot != null ) {
                        DocumentLink link = ((DocumentObject)imgAnnot).getLink();
                        try {

                            // Opens a session on the linked document with null arguments and reads
                            // the image from that document's input stream.
                            RepositoryDocument imgDoc = link.createSession(null, null).getCurrentDocument();
                            ImageViewer viewer = ImageViewer.createViewer(SecuritySubjectDialog.this, imgDoc.getInputStream());
                            imgDoc.getRepositoryHandler().close();
                            viewer.setVisible(true);
                        }
                        catch (Exception e1) {
                            handleException(e1);
                        }
                        // Returns after either showing the image or reporting its error, so the
                        // "No diagram" message appears only when there is no model or no
                        // annotation.
                        return;
                    }
                }

                JOptionPane.showMessageDialog(SecuritySubjectDialog.this, "No diagram image available.");

            }
            finally {
                RepositoryController.detach();
            }
        }
    }

    Action SHOW_DIAGRAM_ACTION = new ShowDiagramAction();


    class AboutAction extends AbstractAction {
        public AboutAction() {
            putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_A));
            putValue(NAME, "About");
        }

        public void actionPerformed(ActionEvent e) {
        }
    }

    Action ABOUT_ACTION = new AboutAction();

    /**
     * Opens the input template editor of the repository WRITE activity for an external activity's
     * source document.
     */
    class EditActivitySource extends SelectionAction {
        public EditActivitySource() {
            super();
            putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_E));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_E,
                java.awt.event.InputEvent.CTRL_MASK));
            putValue(NAME, "Edit source");
        }

        /**
         * Replaces the base behaviour: enabled only while the selected activity is an
         * ExternalActivity, and disabled for any other selection.
         */
        public void onCellSelected(Object source) {
            Activity act = table.getSelectedActivity();
            if ( act instanceof ExternalActivity )
                this.setEnabled(true);
            else
                this.setEnabled(false);
        }

        public void actionPerformed(ActionEvent e) {
            Activity act = table.getSelectedActivity();

            // Checked again at run time, since the accelerator can fire while the shown enabled
            // state belongs to an earlier selection.
            if ( !(act instanceof ExternalActivity )) {
                JOptionPane.showMessageDialog(SecuritySubjectDialog.this, "Selected activity is not an external activity.");
                return;
            }

            DocumentLink source = null;
            ExecutableActivity writeActivity = null;
            RepositoryController.attach(ctxGroup);
            try {
                source = getSourceDocument((ExternalActivity)act);
                if (source == null) {
                    return;
                }
                // The editor is driven by the standard repository WRITE activity, given the source
                // link as its target.
                writeActivity = RepositoryDocumentActivity.WRITE;
                final ActivityInputTemplateEditor te = ActivityInputTemplateEditor.createDialog(getContentPane(), writeActivity, source);
                // The editor is shown later on the event thread, after this handler has returned
                // and detached.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        te.setVisible(true);
                    }
                });
            }
            catch (Exception e1) {
                RepositoryController.detach();
                handleException(e1);
            } finally {
                RepositoryController.detach();
            }
        }

        private DocumentLink getSourceDocument( ExternalActivity exa ) throws SecuritySubjectAdministratorException {
            // An activity that already has a link returns it directly; without one a Commander
            // dialog opens on a link to the current folder, and cancelling it returns null so the
            // caller stops.
            DocumentLink link = exa.getLink();
            if ( link == null ) {
                Commander cmd = Commander.createCommanderDialog(SecuritySubjectDialog.this, RepositoryController.getCurrentFolder().createDocumentLink(), true);
                cmd.getDialog().setVisible(true);
                if ( cmd.isOk ) {
                    link = cmd.getLink();
                    throw new UnsupportedOperationException( "todo" );

                }
                else
                    return null;
            }
            else {
                return link;
            }
        }

    }

    Action EDIT_ACTIVITY_SOURCE_ACTION = new EditActivitySource();

    /**
     * Runs the selected executable activity against the subject, with the dialog's content pane as
     * the UI parent.
     */
    class RunActivity extends SelectionAction {
        public RunActivity() {
            super();
            putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_R));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F10,
                java.awt.event.InputEvent.SHIFT_MASK));
            putValue(NAME, "Run activity");
        }

        /**
         * Enabled only while the selected activity is an ExecutableActivity.
         */
        public void onCellSelected(Object source) {
            Activity act = table.getSelectedActivity();
            if ( act instanceof ExecutableActivity )
                this.setEnabled(true);
            else
                this.setEnabled(false);
        }

        public void actionPerformed(ActionEvent e) {
            RepositoryController.attach(ctxGroup);
            try {
                Activity act = table.getSelectedActivity();
                if ( act instanceof ExecutableActivity ) {
                    try {
                        // External activities are rebuilt before each run.
                        if (act instanceof ExternalActivity)
                            ((ExternalActivity)act).rebuild();
                        RepositoryUtils.executeActivity(ssubj, (ExecutableActivity)act, SecuritySubjectDialog.this.getContentPane());
                    }
                    catch (Throwable e1) {
                       // Any Throwable from the run, errors included, is logged and shown instead
                       // of leaving the handler.
                       handleException(e1);
                    }


                }
            } finally {
                RepositoryController.detach();
            }
        }
    }

    Action RUN_ACTIVITY_ACTION = new RunActivity();

    /**
     * Runs the selected transition activity on the subject, first asking for its input when it
     * declares a template, then shows a returned Marshalled result in an editor.
     */
    class DoTransition extends SelectionAction {
        public DoTransition() {
            super();
            putValue(NAME, "Do transition");
        }

        /**
         * Enabled only while the selected activity is a TransitionActivity, which the cast in
         * actionPerformed relies on.
         */
        public void onCellSelected(Object source) {
            Activity act = table.getSelectedActivity();
            if ( act instanceof TransitionActivity )
                this.setEnabled(true);
            else
                this.setEnabled(false);
        }

        public void actionPerformed(ActionEvent e) {
            RepositoryController.attach(ctxGroup);
            try {
                TransitionActivity act = (TransitionActivity)table.getSelectedActivity();
                Object templ = act.getInputParameterTemplate();
                Object result;
                // A transition without a template runs with null input; one with a Marshalled
                // template runs with the object the user edited; any other template type is
                // rejected.
                if ( templ == null ) {
                    result = act.run( ssubj, null );
                    table.rebuild();
                }
                else {
                    if ( templ instanceof Marshalled ) {
                        // The template names its factory class, which is created by reflection and
                        // supplies the default editor for the template object.
                        ObjectFactory factory = (ObjectFactory)((Marshalled)templ).getObjectFactoryClass().newInstance();
                        ObjectEditorDialog oed = ObjectEditorDialog.newObjectEditorDialog(SecuritySubjectDialog.this, factory.newDefaultEditor(templ, new SimpleModifier()));
                        oed.setVisible(true);
                        // Cancelling the editor leaves the transition not run.
                        if ( !oed.isOk ) {
                            return;
                        }
                        // The edited object held by the editor's modifier becomes the input passed
                        // to run.
                        templ = oed.getEditor().getModifier().getObject();
                        result = act.run( ssubj, templ );
                        table.rebuild();
                    }
                    else {
                        throw new UnsupportedOperationException("Only "+Marshalled.class.getName()+" template objects supported.");
                    }
                }

                // The table is rebuilt before the result is shown, so the new state is already
                // listed while the result editor is open.
                if ( result instanceof Marshalled ) {
                    ObjectFactory factory = (ObjectFactory)((Marshalled)result).getObjectFactoryClass().newInstance();
                    ObjectEditorDialog oed = ObjectEditorDialog.newObjectEditorDialog(SecuritySubjectDialog.this, factory.newDefaultEditor(result, new SimpleModifier()));
                    oed.setVisible(true);
                }

            } catch (Exception e1) {
                handleException(e1);
            } finally {
                RepositoryController.detach();
            }
        }

    }

    Action DO_TRANSITION = new DoTransition();

    /**
     * Filled by the filter constructors as each filter field is initialized, so it must stay
     * declared above them; insertion order sets the menu order.
     */
    Set filters = new LinkedHashSet();

    /**
     * A filter that is also a menu action: choosing it installs it on the table and rebuilds the
     * rows; its name is both the menu label and its toString.
     */
    abstract class AbstractActivityFilter extends AbstractAction implements ActivityFilter {
        final String name;
        public AbstractActivityFilter( String name ) {
            this.name = name;
            // Registers itself while being constructed, so each filter field below appears in both
            // filter menus without further code.
            filters.add( this );
            putValue(NAME, this.name );
        }

        /**
         * setActFilter comes before rebuild so the rebuild applies the newly chosen filter.
         */
        public void actionPerformed(ActionEvent e) {
            table.setActFilter( this );
            table.rebuild();
        }

        public String toString() {
            return name;
        }
    }

    class NoFilter extends AbstractActivityFilter {
        public NoFilter(String name) {
            super(name);
        }
        public boolean accept(Activity activity) {
            return true;
        }
    }

    /**
     * The filter the table starts with; it accepts every activity.
     */
    ActivityFilter NO_FILTER = new NoFilter("All" );

    class FormalActivitiesOnlyFilter extends AbstractActivityFilter {
        public FormalActivitiesOnlyFilter(String name) {
            super(name);
        }
        public boolean accept(Activity activity) {
            // Formal here means neither executable nor transition, so a non-executable transition
            // that the summary labels "formal transition" is not accepted.
            return !(activity instanceof ExecutableActivity)&&!(activity instanceof TransitionActivity);
        }
    }
    ActivityFilter FORMAL_ACTIVITIES_ONLY_FILTER = new FormalActivitiesOnlyFilter( "Formal" );

    class ExecutableActivitiesOnlyFilter extends AbstractActivityFilter {
        public ExecutableActivitiesOnlyFilter(String name) {
            super(name);
        }
        public boolean accept(Activity activity) {
            return activity instanceof ExecutableActivity;
        }
    }
    ActivityFilter EXECUTABLE_ACTIVITIES_ONLY_FILTER = new ExecutableActivitiesOnlyFilter("Executable");

    class TransitionActivitiesOnlyFilter extends AbstractActivityFilter {
        public TransitionActivitiesOnlyFilter(String name) {
            super(name);
        }
        public boolean accept(Activity activity) {
            return activity instanceof TransitionActivity;
        }
    }
    ActivityFilter TRANSITIONS_ONLY_FILTER = new TransitionActivitiesOnlyFilter("Transitions");

    class StandardActivitiesOnlyFilter extends AbstractActivityFilter {
        public StandardActivitiesOnlyFilter(String name) {
            super(name);
        }
        public boolean accept(Activity activity) {
            // Standard activities are those whose id is a key in either the security subject
            // activity map or the repository document activity map.
            return SecuritySubjectActivity.getSecuritySubjectActivities().containsKey( activity.getId() ) ||
                   RepositoryDocumentActivity.getAllActivities().containsKey( activity.getId() );
        }
    }
    ActivityFilter STANDARD_ACTIVITIES_ONLY_FILTER = new StandardActivitiesOnlyFilter("Standard");

    class NoStandardActivitiesFilter extends AbstractActivityFilter {
        public NoStandardActivitiesFilter(String name) {
            super(name);
        }
        public boolean accept(Activity activity) {
            // Exact complement of the Standard filter, so any activity is accepted by exactly one
            // of the two.
            return !SecuritySubjectActivity.getSecuritySubjectActivities().containsKey( activity.getId() ) &&
                   !RepositoryDocumentActivity.getAllActivities().containsKey( activity.getId() );
        }
    }
    ActivityFilter NO_STANDARD_ACTIVITIES_FILTER = new NoStandardActivitiesFilter("No standard");

    class ExternalActivitiesFilter extends AbstractActivityFilter {
        public ExternalActivitiesFilter(String name) {
            super(name);
        }
        public boolean accept(Activity activity) {
            // Accepts only ExternalActivity instances, the same type that enables the Edit source
            // action.
            return activity instanceof ExternalActivity;
        }
    }
    ActivityFilter EXTERNAL_ACTIVITIES_FILTER = new ExternalActivitiesFilter("External");

    static ImageIcon addConditionIcon = null, addActivityIcon = null;
    static {
        // Both icons are loaded once, when the class is initialized, from classpath resources
        // through SecuritySubjectTableModel's class loader.
        addConditionIcon = new ImageIcon(SecuritySubjectTableModel.class.getClassLoader().getResource(
            "com/ixnovia/repository/commander/picts/addcondition.gif"));
        addActivityIcon = new ImageIcon(SecuritySubjectTableModel.class.getClassLoader().getResource(
            "com/ixnovia/repository/commander/picts/addactivity.gif"));
    }

    /**
     * Opens a registries dialog over the given registries, with false as the third argument; used
     * for the "Show models" and "Show activities" entries.
     */
    class ShowRegistrablesAction extends AbstractAction {
        Registry regs [];
        public ShowRegistrablesAction( Registry [] regs, String label ) {
            putValue( NAME, label );
            this.regs = regs;
        }

        public void actionPerformed(ActionEvent e) {
            RepositoryController.attach(ctxGroup);
            try {
                // Attached only while the dialog is being created and shown.
                RegistriesDialog ad = RegistriesDialog.createDialog(SecuritySubjectDialog.this, regs, false);
                ad.show();
            } finally {
                RepositoryController.detach();
            }
        }
    }

    /**
     * One menu entry per registry, labelled with the registry name; choosing it executes the
     * registry itself as an activity.
     */
    class RegisterAction extends AbstractAction {
        Registry reg;
        public RegisterAction( Registry register ) {
            this.reg = register;
            putValue( NAME, register.getName() );
        }
        public void actionPerformed(ActionEvent e) {
            RepositoryController.attach(ctxGroup);
            try {
                // The registry is executed with a null subject, and any Throwable it raises is
                // logged and shown.
                RepositoryUtils.executeActivity(null, reg, SecuritySubjectDialog.this.getContentPane());
            } catch (Throwable e1) {
                handleException(e1);
            } finally {
                RepositoryController.detach();
            }
        }
    }
}

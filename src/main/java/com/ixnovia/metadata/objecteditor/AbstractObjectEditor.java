package com.ixnovia.metadata.objecteditor;

import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.marshalling.objects.editors.DataObjectEditor;
import com.ixnovia.marshalling.objects.editors.MarshalledObjectGenerator;
import com.ixnovia.metadata.Annotated;
import com.ixnovia.metadata.AnnotationsDialog;
import com.ixnovia.metadata.Metadata;
import com.ixnovia.metadata.objecteditor.contracts.UserAgentAgreement;
import com.ixnovia.metadata.objecteditor.contracts.UserAgentContract;
import com.ixnovia.metadata.objecteditor.contracts.swing.SwingContract;
import com.ixnovia.metadata.objecteditor.contracts.swing.SwingContractFactory;
import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.commander.Commander;
import com.ixnovia.repository.impl.swing.ContextGroupAction;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;
import com.ixnovia.util.Log;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * An implementation of <code>ObjectEditor</code> interface.
 * 
 * For detailed documentation see {@link com.ixnovia.metadata.objecteditor.ObjectEditor ObjectEditor}.
 */

public abstract class AbstractObjectEditor implements ObjectEditor {

    /**
     * Source of icons
     */
    public static ImageIcon annotateIcon=null;
    
    public static ImageIcon clearAnnotationIcon=null;
    
    public static ImageIcon saveObjectIcon=null;
    
    public static ImageIcon loadObjectIcon=null;
    
    public static ImageIcon removeIcon=null;
    
    
    static {
        // The icon names are built from the class name with dots turned into slashes, so each
        // resource must sit beside DataObjectEditor's class file under that class's own name plus
        // a suffix.
        String pathPrefix = DataObjectEditor.class.getName().replace('.', '/');
        
        
        // If a resource is missing the URL passed in is null, so these icons are created when the
        // class loads and any failure happens on first use of the class.
        annotateIcon = new ImageIcon(DataObjectEditor.class
            .getClassLoader().getResource(pathPrefix + ".annotate.gif"));
        
        clearAnnotationIcon = new ImageIcon(DataObjectEditor.class
                .getClassLoader().getResource(pathPrefix + ".clearAnnotation.gif"));
        
        saveObjectIcon = new ImageIcon(DataObjectEditor.class
                .getClassLoader().getResource(pathPrefix + ".saveObject.gif"));
        
        
        loadObjectIcon = new ImageIcon(DataObjectEditor.class
                .getClassLoader().getResource(pathPrefix + ".loadObject.gif"));
        
        
        removeIcon = new ImageIcon(DataObjectEditor.class
                .getClassLoader().getResource(pathPrefix + ".remove.gif"));


    }
    
    /**
     * Current editing mode
     */
    protected String mode = "http://www.ixnovia.com/metadata/objecteditor/editingmode/postponed";

    /**
     * An object being edited
     */
    protected Object object;
    
    /**
     * Modifier returned by <code>getModifier<code> method. It is called
     * when object was modified.
     */
    protected Modifier modifier;

    
    /**
     * A contract which was passed to <code>sign</code> method
     * or <code>null</code> if no contract was signed.
     */
    protected UserAgentContract contract;
    
    /**
     * A user agent's behaviour which is used to modify default component behaviour.
     */
    private UserAgentStrategy uaStrategy;
    
    /**
     * Public constructor intended to be called from subclass.
     * Initialize an obect editor by given arguments.
     * 
     * @param object an object being edited
     * @param modifier a modifier used for connecting changes with the object
     */
    public AbstractObjectEditor(Object object, Modifier modifier) {
        this.object = object;
        this.modifier = modifier;
    }

    /**
     * Returns the ids of the supported user agent contracts.
     * @see ObjectEditor
     */
    public Set getSupportedAgents() {
        Set ids = new HashSet();
        ids.add("com.ixnovia.metadata.objecteditor.contracts.swing");

        return ids;
    }

    /**
     * Sign the object editor with a new contract. After this
     * metod is called an object editor should be prepared for 
     * return an initialized renderer for choosed user agent.
     * 
     * @param contract a contract with a user agent
     * @return a contract agreement
     * @throws ObjectEditorException the contract is not supported
     */
    public UserAgentAgreement sign(UserAgentContract contract) throws ObjectEditorException {

        // Only the Swing contract id from getSupportedAgents is accepted; anything else leaves the
        // previous contract and strategy as they were.
        if ("com.ixnovia.metadata.objecteditor.contracts.swing".equals(contract.getId())) {
            this.contract = contract;
            uaStrategy = new SwingStrategy();
            return new SwingContractFactory().createAgreement(this, (SwingContract) contract);
        } else {
            throw new ObjectEditorException("Contract " + contract.getId() + " not supported");
        }
    }

    /**
     * Renders an editor visual component into given container, using the
     * strategy of the signed user agent (see method {@link #sign(UserAgentContract) sign}).
     * 
     * @param container a container in which the renderer is put in
     * @param constraints an optional constraints object (can be null)
     * @return a UI object rendered by the object editor
     * @throws ObjectEditorException no user agent contract was signed
     */
    public Object render(Object container, Object constraints) 
        throws ObjectEditorException {

        // Rendering is refused until sign has picked a strategy.
        if (uaStrategy == null) {
            throw new ObjectEditorException("User agent contract not signed");
        }
        return uaStrategy.render(container, constraints);
    }

    /**
     * Submits changes in the object editor through the strategy of the
     * signed user agent.
     * 
     * @param originator an object identifying the target from which
     *        the request to submit changes was initiated
     * @return the edited object
     * @throws ObjectEditorException no user agent contract was signed or
     *         the submit failed
     */
    public Object submit(Object originator) throws ObjectEditorException {
        // Submitting likewise needs a signed contract, because the strategy decides how submission
        // happens.
        if (uaStrategy == null) {
            throw new ObjectEditorException("User agent contract not signed");
        }
        return uaStrategy.submit(originator);
    }

    /**
     * Gets the modifier assigned to this object editor.
     * The modifier is fired when an object is changes
     * in the renderer.
     * @see Modifier
     * @return a modifier associated with object editor
     */
    public Modifier getModifier() {
        return modifier;
    }

    /**
     * Obtains a visual component for this object
     *
     * @throws ObjectEditorException a panel cannot be created
     *
     * @return a visual representation of the object
     */
    protected abstract JPanel getPanel() throws ObjectEditorException;

    /**
     * Obtains currently supported editing mode
     *
     * @return currently supported editing mode
     */
    public String getEditingMode() {
        return mode;
    }

    /**
     * @see ObjectEditor#close()
     *
     * @throws ObjectEditorException if anything goes wrong
     */
    public void close() throws ObjectEditorException {
    }

    /**
     * Process a throwable. Simply logs it nad demonstrates to user
     * @param t the throwable to report
     */
    protected void handleThrowable(Throwable t) {
        // The error is logged first, so it is recorded even when the dialog cannot be shown.
        Log.err(t);
        try {
            // Showing the dialog calls getPanel, which may itself throw; that failure is only
            // logged.
            JOptionPane.showMessageDialog(getPanel(), t.getMessage(), "Throwable thrown, see log.",
                JOptionPane.ERROR_MESSAGE);
        } catch (HeadlessException e) {
            Log.err(e);
        } catch (ObjectEditorException e) {
            Log.err(e);
        }
    }

    /**
     * Sets a new editing mode. Currently supported modes are
     * instant, postponed and quiet.
     *
     * @param mode the new editing mode
     *
     * @throws IllegalArgumentException if an editing mode is not
     * supported
     */
    public void setEditingMode(String mode) throws ObjectEditorException {
        // Only the three exact mode strings are accepted; a null mode throws NullPointerException
        // before this check.
        if (mode.equals("http://www.ixnovia.com/metadata/objecteditor/editingmode/instant")
                || mode.equals("http://www.ixnovia.com/metadata/objecteditor/editingmode/postponed")
                || mode.equals("http://www.ixnovia.com/metadata/objecteditor/editingmode/quiet")) {
            this.mode = mode;
        } else {
            throw new IllegalArgumentException("the mode [" + mode + "] is still unspported");
        }
    }

    /**
     * Clears single object annotation. Does nothing if the object
     * is not annotated.
     *
     * @throws IllegalAccessException if class or its nullary
    * constructor is not accessible.
     * @throws InstantiationException if object annotation is annotated
    * annotation
     * @throws ObjectEditorException if the modifier or the panel fails
     */
    protected void clearAnnotation() 
        throws IllegalAccessException, InstantiationException, ObjectEditorException, MarshallingException  {
        if (object instanceof Annotated) {
            // The annotation wrapper is dropped and the bare object takes its place, and the
            // modifier must be told because the edited value itself has changed.
            object = ((Annotated) object).getAnnotatedObject();
            modifier.onChange(object);
            // In instant mode the change is committed at once; in postponed and quiet modes it
            // waits for requestSubmit.
            if ("http://www.ixnovia.com/metadata/objecteditor/editingmode/instant".equals(mode)) {
                modifier.onSubmit();
            }
            getPanel().updateUI();
        } 
    }

    /**
     * Edit the object annotaion. If the object doesn't have an annotation
     * it is annotated first. The annotation dialog is presented on the
     * screen as modal. After the annotation is modified, both modifier
     * and panel are refreshed.
     *
     * @throws IllegalAccessException if class or its nullary
    * constructor is not accessible.
     * @throws InstantiationException if object annotation is annotated
    * annotation
     * @throws ObjectEditorException if the modifier or the panel fails
     */
    protected void editAnnotation(Component parentComp) throws IllegalAccessException, InstantiationException, 
        ObjectEditorException, MarshallingException {
        if (!(object instanceof Annotated)) {
            // A non-annotated object is wrapped first, so that modifyAnnotation can always cast to
            // Annotated.
            object = AnnotatedObjectFactory.annotate(object, null);
        }

        modifyAnnotation(parentComp);

    }

    /**
     * Requests to submit changes
     *
     * @throws ObjectEditorException if anything goes wrong
     */
    public void requestSubmit() throws ObjectEditorException {
        // onChange must come before onSubmit, because onSubmit commits whatever data onChange last
        // stored.
        modifier.onChange(object);
        modifier.onSubmit();
    }

    /**
     * Obtain an edited object
     *
     * @return an edited object
     */
    public Object getEditedObject() {
        return object;
    }

    /**
     * Create a Marshalled Object Generator appropriate to obtain objects as usually.
     *
     * @return an object to save and load objects with
     *
     * @throws ObjectEditorException see log.
    */
    protected MarshalledObjectGenerator getMOG() throws ObjectEditorException {
        MarshalledObjectGenerator mog;
        // The generator is parented to the panel's window when that window is a Frame or a Dialog,
        // and to no owner otherwise.
        Window win = SwingUtilities.windowForComponent(getPanel());
        if (win instanceof Frame) {
            mog = new MarshalledObjectGenerator((Frame) win, null);
        } else if (win instanceof Dialog) {
            mog = new MarshalledObjectGenerator((Dialog) win, null);
        } else {
            mog = new MarshalledObjectGenerator((Frame) null, null);
        }
        return mog;
    }

    /**
     * Make component default to current window.
     */
    protected static void makeComponentDefault(final Component c) {
        // Each hierarchy change that finds a window adds one more window listener, so repeated
        // changes stack duplicate focus requests.
        c.addHierarchyListener(new HierarchyListener() {
            public void hierarchyChanged(HierarchyEvent e) {
                Window w = SwingUtilities.windowForComponent(c);
                if (w != null) {
                    w.addWindowListener(new WindowAdapter() {
                        public void windowActivated(WindowEvent e) {
                            c.requestFocusInWindow();
                        }
                    });
                }
            }
        });
    }

    /**
     * Edit annotation.
     *
     * @throws ObjectEditorException
     */
    private void modifyAnnotation(Component parentComp) throws ObjectEditorException {
        // invoke the metadata dialog
        AnnotationsDialog adlg = AnnotationsDialog.createDialog(parentComp, (Annotated) object, true);
        // The dialog is created modal, so this call returns only after the user closes it.
        adlg.setVisible(true);
        // The result of the dialog replaces the edited object, even when the user changed nothing.
        object = adlg.getAnnotated();

        // notify the target about changes inside 
        modifier.onChange(object);
        if ("http://www.ixnovia.com/metadata/objecteditor/editingmode/instant".equals(mode)) {
            modifier.onSubmit();
        }

        // change label to indicate modifications 
        getPanel().updateUI();
    }
    
    /**
     * a UA strategy base interface
     */
    abstract class UserAgentStrategy {
        /**
         * Invoked in order to perform rendering. Defines strategy's behaviour.
         * @see ObjectEditor#render(java.lang.Object, java.lang.Object) method
         */
        abstract Object render(Object container, Object constraints) throws ObjectEditorException;
        
        /**
         * Announce a request to submit with given originator. Defines strategy behaviour.
         * @see ObjectEditor#submit(java.lang.Object) method
         */
        abstract Object submit(Object originator) throws ObjectEditorException;
    }
    
    /**
     * Implementation of the default user agent strategy
     * which is intended to be used with swing ui agent 
     * <i>com.ixnovia.metadata.objecteditor.contracts.swing</i>.
     */
    class SwingStrategy extends UserAgentStrategy {
        /**
         * @see ObjectEditor#render(java.lang.Object, java.lang.Object) method
         */
        Object render(Object container, Object constraints) throws ObjectEditorException {
            // The Swing strategy expects a java.awt.Container; any other container type gives a
            // ClassCastException.
            Container cont = (Container) container;
            JPanel panel = getPanel();
            if (constraints == null) {
                cont.add(panel);
            } else {
                cont.add(panel, constraints);
            }
            return panel;
        }
        
        /**
         * Submits the edited object and returns it.
         * @see ObjectEditor#submit(java.lang.Object) method
         */
        Object submit(Object originator) throws ObjectEditorException {
            // Returns the editor's current object; the modifier may have rebuilt its own root
            // separately.
            requestSubmit();
            return object;
        }
    }

    /**
     * A panel with the annotation label and buttons for loading, saving
     * and annotating the edited object.
     */
    public abstract class ObjectEditorPanel extends JPanel {

        /**
         * A label which contains an object type label
         */
        protected JLabel label = new JLabel();

        /**
         * Refresh - update panel look.
         */
        protected abstract void refresh();

        /**
         * Update a label, according to a type of object being edited.
         */
        protected void updateLabel() {
            // display a label according to an object type
            if (object instanceof Annotated) {
                // Metadata annotations show their name, other annotations their toString, and a
                // missing annotation shows empty text.
                Object annot = ((Annotated) object).getAnnotation();
                if (annot instanceof Metadata) {
                    label.setText(((Metadata) annot).getName());
                } else if (annot != null) {
                    label.setText(annot.toString());
                } else {
                    label.setText("");
                }
            } else {
                label.setText("");
            }
            updateUI();
        }

        protected JPanel createAnnotButtonsPanel() {
            // create buttons panel
            JPanel buttonsPanel = new JPanel();
            buttonsPanel.setLayout(new FlowLayout(FlowLayout.CENTER));

            JButton btnLoadObject = new JButton(loadObjectIcon);
            btnLoadObject.setToolTipText("Load object");
            btnLoadObject.addActionListener(new ContextGroupAction() {
                public void actionPerformedInternal(ActionEvent e) {
                    try {
                        loadObject();
                        updateLabel();
                    } catch (Exception e1) {
                        handleThrowable(e1);
                    }
                }
            });
            buttonsPanel.add(btnLoadObject);
            
            JButton btnSaveObject = new JButton(saveObjectIcon);
            btnSaveObject.setToolTipText("Save object");
            btnSaveObject.addActionListener(new ContextGroupAction() {
                public void actionPerformedInternal(ActionEvent e) {
                    try {
                        saveObject();
                        updateLabel();
                    } catch (Exception e1) {
                        handleThrowable(e1);
                    }
                }
            });
            buttonsPanel.add(btnSaveObject);
            
            
            // Unlike the other buttons, this one gets no tool tip.
            JButton btnEditAnnotation = new JButton(AbstractObjectEditor.annotateIcon);
            btnEditAnnotation.addActionListener(new ContextGroupAction() {
                public void actionPerformedInternal(ActionEvent e) {
                    try {
                        editAnnotation((Component) e.getSource());
                        updateLabel();
                    } catch (Exception e1) {
                        handleThrowable(e1);
                    }
                }
            });
            buttonsPanel.add(btnEditAnnotation);

            JButton btnClearAnnotation = new JButton(clearAnnotationIcon);
            btnClearAnnotation.setToolTipText("Clear annotation");
            btnClearAnnotation.addActionListener(new ContextGroupAction() {
                public void actionPerformedInternal(ActionEvent e) {
                    try {
                        clearAnnotation();
                        updateLabel();
                    } catch (Exception e1) {
                        handleThrowable(e1);
                    }

                }
            });
            buttonsPanel.add(btnClearAnnotation);
            return buttonsPanel;
        }

        protected JPanel createLabelArea() {
            JPanel panel = new JPanel();
            panel.setLayout(new BorderLayout());

            // This replaces the label made at construction, so updateLabel writes into the label
            // that is actually placed in the panel.
            label = new JLabel();
            panel.add(label, BorderLayout.NORTH);
            label.setHorizontalAlignment(JLabel.LEFT);
            updateLabel();

            return panel;
        }
        
        private void saveObject() throws MarshallingException, IOException, ObjectEditorException {
            // The current edits are committed before saving, so the stored copy matches what the
            // modifier holds.
            requestSubmit();
            
            Commander cmd = Commander.createCommanderDialog(this, RepositoryController.getCurrentFolder().createDocumentLink(), true);
            
            cmd.getDialog().setVisible(true);
            
            // If the user cancels the dialog, nothing is written.
            if (!cmd.isOk) {
                return;
            }
            
            RepositoryDocument doc = null;
            try {
                doc = cmd.getLink().createSession(null, null).getCurrentDocument();
            } catch (NoSuchRoleException e) {
                throw new RuntimeException(e);
            } catch (NoSuchUserException e) {
                throw new RuntimeException(e);
            }
            OutputStream os = null;
            try {
                os = doc.getOutputStream();
                MarshallingUtils.marshallToStream(object, os, null);
            } finally {
                if (os != null) {
                   os.close();
                }
                doc.getRepositoryHandler().close();
            }
        }
        
        private void loadObject() throws MarshallingException, ObjectEditorException, IOException, NoSuchUserException, NoSuchRoleException {
            Commander cmd = Commander.createCommanderDialog(this, RepositoryController.getCurrentFolder().createDocumentLink(), true);
            
            cmd.getDialog().setVisible(true);
            
            // If the user cancels, the current object is kept as it is.
            if (!cmd.isOk) {
                return;
            }

            RepositoryDocument doc = cmd.getLink().createSession(null, null).getCurrentDocument();
            try {
                // The loaded object replaces the edited one completely, and the modifier is told
                // about it the same way as for an annotation edit.
                object = UnmarshallFactory.newInstance().unmarshall(doc.getInputStream());
                
                
                //notify the target about changes inside 
                modifier.onChange(object);
                if ("http://www.ixnovia.com/metadata/objecteditor/editingmode/instant".equals(mode)) {
                    modifier.onSubmit();
                }
    
                //make visual changes after object was changed
                updateLabel();
                // refresh comes after updateLabel so the subclass view is redrawn from the newly
                // loaded object.
                refresh();
 
            } finally {
                doc.getRepositoryHandler().close();
            }
            
        }
        
    }

    
    
}

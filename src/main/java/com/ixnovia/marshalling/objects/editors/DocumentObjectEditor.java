/*
 * Provides a Swing editor for DocumentObject values, letting the user pick a repository document,
 * open it for writing, and choose whether it is held as a local or a global link. The editor keeps
 * the current DocumentLink in a field that the inner DocPanel reads and replaces. Browsing and
 * switching the link-type radio both end in doChange. doChange builds a fresh DocumentObject from
 * the link, carries over annotations from the previous object, and reports it to the modifier,
 * submitting at once when the editing mode is instant.
 */
package com.ixnovia.marshalling.objects.editors;

import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.marshalling.objects.DocumentObject;
import com.ixnovia.metadata.Annotated;
import com.ixnovia.metadata.objecteditor.AbstractObjectEditor;
import com.ixnovia.metadata.objecteditor.Modifier;
import com.ixnovia.metadata.objecteditor.ObjectEditorException;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryDocumentActivity;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.commander.Commander;
import com.ixnovia.repository.impl.LocalLinkHandler;
import com.ixnovia.repository.impl.swing.ContextGroupAction;
import com.ixnovia.repository.util.RepositoryUtils;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;
import com.ixnovia.util.Log;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class DocumentObjectEditor extends AbstractObjectEditor {

    protected DocPanel docPanel = null;
    /**
     * Current target of the editor; the constructor makes it non-null, and browseDocument and
     * doChange replace it.
     */
    protected DocumentLink link;

    RepositoryHandler session;

    public DocumentObjectEditor(Object object, Modifier modifier)
            throws ObjectEditorException {
        super(object, modifier);

        // Only DocumentObject instances are accepted; anything else fails construction before a
        // link or panel is created.
        if (!(object instanceof DocumentObject)) {
            throw new ObjectEditorException("This is the editor for "
                    + DocumentObject.class.getName());
        }
        link = ((DocumentObject) object).getLink();
        // A DocumentObject without a link gets a fresh link created from the root folder of the
        // current repository session, so later code can call link methods without a null check.
        if (link == null) {
            link = RepositoryController.getCurrentSession().getRootFolder()
                    .createDocumentLink();
        }

        // The panel is built last because its UI reads the link field while it is laid out.
        docPanel = new DocPanel();
    }

    public JPanel getPanel() throws ObjectEditorException {
        return docPanel;
    }

    public void close() throws ObjectEditorException {
    }

    class DocPanel extends ObjectEditorPanel {

        final JTextField path = new JTextField(30);
        final JRadioButton localLinkRadio = new JRadioButton("Local link");
        final JRadioButton globalLinkRadio = new JRadioButton("Global link");

        public DocPanel() {
            super();
            initUI();
        }

        void initUI() {

            setLayout(new BorderLayout());

            add(createLabelArea(), BorderLayout.NORTH);

            add(createInputPanel(), BorderLayout.CENTER);

            // updateLabel is called only after both areas have been added.
            updateLabel();
        }

        private JPanel createInputPanel() {

            JPanel main = new JPanel(new BorderLayout());

            JPanel panel = new JPanel(new FlowLayout());

            // The text set here is replaced straight away by refresh, which shows the rendered
            // editor object rather than the raw link path.
            String linkPath = (link == null) ? "" : link.getPath();

            path.setText(linkPath);

            panel.add(path);

            refresh();
            // The path is display-only; it changes only through the Browse dialog or refresh.
            path.setEditable(false);

            JButton btnBrowse = new JButton("Browse");
            btnBrowse.addActionListener(new ContextGroupAction() {
                public void actionPerformedInternal(ActionEvent e) {
                    browseDocument();
                }
            });
            panel.add(btnBrowse);

            JButton btnEdit = new JButton("Edit");
            btnEdit.addActionListener(new ContextGroupAction() {
                public void actionPerformedInternal(ActionEvent e) {
                    editDocument();
                }
            });
            panel.add(btnEdit);

            panel.add(createLinkTypeRadios());

            main.add(panel, BorderLayout.NORTH);
            main.add(createAnnotButtonsPanel(), BorderLayout.CENTER);

            return main;
        }

        private JPanel createLinkTypeRadios() {

            JPanel panel = new JPanel(new BorderLayout());

            ButtonGroup buttonGroup = new ButtonGroup();
            buttonGroup.add(localLinkRadio);
            buttonGroup.add(globalLinkRadio);

            localLinkRadio.addActionListener(new ContextGroupAction() {

                public void actionPerformedInternal(ActionEvent e) {
                    localLinkSelected();
                }
            });
            // The radio state mirrors the current link: a LocalLinkHandler (or no link) selects
            // "Local link", and any other link selects "Global link". setSelected does not fire
            // ActionEvents, so this initial choice does not run doChange.
            if (link instanceof LocalLinkHandler || link == null) {
                localLinkRadio.setSelected(true);
            } else {
                globalLinkRadio.setSelected(true);
            }

            globalLinkRadio.addActionListener(new ContextGroupAction() {

                public void actionPerformedInternal(ActionEvent e) {
                    globalLinkSelected();
                }
            });

            panel.add(localLinkRadio, BorderLayout.NORTH);
            panel.add(globalLinkRadio, BorderLayout.CENTER);

            return panel;
        }

        void browseDocument() {

            // The Commander dialog is seeded with the current link, so browsing starts from the
            // document already chosen.
            final Commander cmd = Commander.createCommanderDialog(this, link,
                    true);

            SwingUtilities.invokeLater(new Runnable() {

                public void run() {

                    // The isOk check right after setVisible relies on the call blocking until the
                    // dialog closes.
                    cmd.getDialog().setVisible(true);

                    // If Ok is not checked this means Cancel was requested
                    // and nothing would be done.
                    if (cmd.isOk) {

                        link = cmd.getLink();
                        // The path field shows the plain link path here, not the rendered object
                        // that refresh would show.
                        path.setText(link.getPath());

                        // This simulates the case when selection is done
                        // by a radio button...
                        doChange();
                    }
                }
            });
        }

        void editDocument() {

            RepositoryDocument doc = null;
            try {

                // A session is opened on the link with null arguments, and its current document is
                // opened for the WRITE activity with this panel as the parent component.
                doc = link.createSession(null, null).getCurrentDocument();
                RepositoryUtils.executeActivity(doc,
                        RepositoryDocumentActivity.WRITE, DocPanel.this);

            } catch (Throwable e) {

                // Any failure, including a checked repository exception, is rethrown unchecked so
                // it reaches the Swing action handler.
                throw new RuntimeException(e);

            } finally {
                if (doc != null) {
                    // The session handler is closed whether or not the activity succeeded, but
                    // only when the document was obtained.
                    doc.getRepositoryHandler().close();
                }
            }
        }

        void localLinkSelected() {
            doChange();
        }

        void globalLinkSelected() {
            doChange();
        }

        void cascadeLinkSelected() {
            doChange();
        }

        void doChange() {

            try {
                // With "Global link" selected, a LocalLinkHandler is turned into a link created by
                // the document it points to; a link that is already global is kept as it is. With
                // "Local link" selected, the current link is wrapped in a new LocalLinkHandler.
                if (globalLinkRadio.isSelected()) {

                    if (link instanceof LocalLinkHandler) {
                        try {
                            link = link.createSession(null, null)
                                    .getCurrentDocument().createDocumentLink();
                        } catch (NoSuchRoleException e) {
                            throw new RuntimeException(e);
                        } catch (NoSuchUserException e) {
                            throw new RuntimeException(e);
                        }
                    }

                } else { // localLinkRadio.isSelected()

                    link = new LocalLinkHandler(link);
                }

                Object oldObject = object;
                // The editor object is always replaced by a new DocumentObject rather than being
                // changed in place.
                object = MarshallingUtils.newDocumentObject(link);

                if (oldObject instanceof Annotated) {
                    // When the previous object carried annotations, adopt attaches them to the new
                    // object, so switching link type does not drop metadata.
                    object = AnnotatedObjectFactory.adopt(object, oldObject);
                }

                // The modifier is notified before any submit, so onSubmit sees the new object.
                modifier.onChange(object);

                /* If in instant editing mode, submit immediately */
                if (mode.equals("http://www.ixnovia.com/metadata/objecteditor/editingmode/instant")) {
                    modifier.onSubmit();
                }

            } catch (ObjectEditorException e) {
                Log.err(e);
                // Editor failures are logged and then rethrown as an unchecked exception with the
                // same message.
                throw new IllegalStateException(e.getMessage());
            }
        }

        protected void refresh() {
            // Shows MarshallingUtils' rendering of the editor object, not the link path.
            path.setText(MarshallingUtils.render(object));
        }
    }
}

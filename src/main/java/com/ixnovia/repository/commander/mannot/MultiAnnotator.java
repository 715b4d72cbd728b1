/*
 * Provides a Swing panel for adding, setting, clearing and editing annotation namespaces across a
 * batch of repository documents at once. The constructor builds the form, copies the documents and
 * the two initializer maps, and fills the table with a TModel on a background Task. Longer
 * operations (adding a namespace, unsetting, writing edited content) each run as a Task on a new
 * thread. Each one disables the controls, drives the shared TimeMeter through start, step and
 * stop, and then rebuilds the table model. Set, Unset and both XML props buttons first read the
 * chosen namespaces from column 0 of the selected rows. The nested exception classes keep their
 * context for Diag callbacks, and their inner Runtime wrappers let checked failures leave the
 * listeners.
 */
package com.ixnovia.repository.commander.mannot;

import com.ixnovia.active.Active;
import com.ixnovia.active.ActivityEditor;
import com.ixnovia.active.ActivityTool;
import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.commander.ActivityInputTemplateEditor;
import com.ixnovia.repository.impl.local.LocalRepositoryHandler;
import com.ixnovia.repository.impl.xmlprops.RepositoryIOManager;
import com.ixnovia.repository.util.RepositoryUtils;
import com.ixnovia.util.trauma.RuntimeTrauma;
import com.ixnovia.util.xml.xmlprop.XMLProperties;
import com.ixnovia.util.xml.xmlprop.XMLPropertiesDriver;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.xml.sax.SAXException;

public class MultiAnnotator {
	private static final Logger logger = Logger.getLogger(MultiAnnotator.class.getName());
	private JPanel mainPanel;
	private JButton setBtn;
	private JButton unsetBtn;
	private JButton editAsXMLPropsBtn;
	private JButton initAsXMLPropsBtn;
	private JButton closeBtn;
	private JTable table;
	private JPanel timeMeterPanel;
	private JComboBox addNamespaceCombo;
	private JButton addNamespaceBtn;
	/**
	 * Private copy of the documents to annotate; every operation loops over this list, and the
	 * table model is built from it.
	 */
	private final List annotated;
	private final TimeMeter timeMeter;
	/**
	 * Maps a namespace string to its NSInitializer; its keys also fill the namespace combo, and
	 * addNS runs the matching initializer.
	 */
	private final Map nsInitializers;
	/**
	 * Passed unchanged to XMLPropsSetter by the Edit and Init buttons.
	 */
	private final Map propInitializers;
	/**
	 * Builds a 3x2 grid. Row 0 holds the namespace combo and the Add button. Row 1 holds the table
	 * on the left and a button column on the right (Set, Unset, Edit, Init, a spacer, then Close).
	 * Row 2 is the time meter panel spanning both columns.
	 */
	private void $$$setupUI$$$() {
		mainPanel = new JPanel();
		mainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
		JScrollPane scrollPane1 = new JScrollPane();
		mainPanel.add(scrollPane1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
		table = new JTable();
		scrollPane1.setViewportView(table);
		JPanel panel1 = new JPanel();
		panel1.setLayout(new GridLayoutManager(6, 1, new Insets(0, 0, 0, 0), -1, -1));
		mainPanel.add(panel1, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		unsetBtn = new JButton();
		unsetBtn.setText("Unset");
		panel1.add(unsetBtn, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		editAsXMLPropsBtn = new JButton();
		editAsXMLPropsBtn.setText("Edit As XML Props");
		panel1.add(editAsXMLPropsBtn, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		closeBtn = new JButton();
		closeBtn.setText("Close");
		panel1.add(closeBtn, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		setBtn = new JButton();
		setBtn.setText("Set");
		panel1.add(setBtn, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final Spacer spacer1 = new Spacer();
		// The spacer in row 4 takes the spare height, so Close sits at the bottom, apart from the
		// other buttons.
		panel1.add(spacer1, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
		initAsXMLPropsBtn = new JButton();
		initAsXMLPropsBtn.setText("Init As XML Props");
		panel1.add(initAsXMLPropsBtn, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final JPanel panel2 = new JPanel();
		panel2.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
		mainPanel.add(panel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		final JPanel panel3 = new JPanel();
		panel3.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
		panel2.add(panel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		addNamespaceCombo = new JComboBox();
		addNamespaceCombo.setEditable(true);
		// The editable combo asks for a preferred width of 400 pixels and may grow horizontally.
		panel3.add(addNamespaceCombo, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, new Dimension(400, -1), null, 0, false));
		addNamespaceBtn = new JButton();
		addNamespaceBtn.setText("Add namespace");
		panel3.add(addNamespaceBtn, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		timeMeterPanel = new JPanel();
		mainPanel.add(timeMeterPanel, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
	}

	/** @noinspection ALL */
	public JComponent $$$getRootComponent$$$() {
		return mainPanel;
	}

	/**
	 * Base for work run off the calling thread: run wraps doTask so the buttons stay disabled for
	 * its whole length.
	 */
	abstract class Task implements Runnable {
		/**
		 * Runs doTask with the controls disabled; a TimeMeter break ends it quietly.
		 */
		public final void run() {
			// Disabling every control except Close keeps a second operation from starting while
			// one runs, and leaves Close usable to break the current one.
			enableControls(false);
			try {
				doTask();
			} catch(final TimeMeter.Break br) {
				// A break raised through the TimeMeter ends the task with only a console message;
				// other exceptions still propagate after the finally block.
				System.out.println("MultiAnnotator interrupted");
			} finally {
				// Runs on success, on a break and on any other exception, so the controls are
				// always re-enabled.
				enableControls(true);
			}
		}

		private void enableControls(boolean enable) {
			setBtn.setEnabled(enable);
			unsetBtn.setEnabled(enable);
			editAsXMLPropsBtn.setEnabled(enable);
			initAsXMLPropsBtn.setEnabled(enable);
			addNamespaceBtn.setEnabled(enable);
			addNamespaceCombo.setEnabled(enable);
		}

		abstract void doTask();
	}

	public MultiAnnotator(final Collection annotated, final Map nsInitializers, final Map propInitializers) {
		$$$setupUI$$$();
		// The TimeMeter is created after the form and placed in the panel reserved for it. All
		// tasks share this one meter.
		this.timeMeter = new TimeMeter();
		timeMeterPanel.setLayout(new BorderLayout());
		timeMeterPanel.add(timeMeter, BorderLayout.CENTER);
		// The inputs are copied into new collections, so later changes to the caller's collection
		// or maps do not reach this panel.
		this.annotated = new ArrayList(annotated);
		this.nsInitializers = new HashMap(nsInitializers);
		this.propInitializers = new HashMap(propInitializers);
		// The first table model is built on a Task because TModel receives the meter, so loading
		// can show progress while the controls are disabled.
		new Thread(new Task() {
			void doTask() {
				table.setModel(new TModel(MultiAnnotator.this.annotated, timeMeter));
			}
		}).start();
		closeBtn.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// Close only calls breakIt here; createFrame, createDialog and main register
				// further listeners that also dispose or hide the window.
				timeMeter.breakIt();
			}
		});
		// Multiple interval selection lets the user select several namespace rows for a single
		// Set, Unset or XML props action.
		table.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		setBtn.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// set runs on the listener's own thread because it opens the editor dialog; its
				// checked exceptions are rethrown as their Runtime wrappers.
				try {
					set();
				} catch(final CannotCreateActivityEditor e1) { throw e1.new Runtime(); }
				catch(final CannotGetAnnotationDocument e1) { throw e1.new Runtime(); }
			}
		});
		unsetBtn.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				new Thread(new Task() {
					public void doTask() {
						// unset asks for confirmation itself; the model is rebuilt afterwards even
						// when it returns false.
						unset();
						table.setModel(new TModel(MultiAnnotator.this.annotated, timeMeter));
					}
				}).start();
			}
		});
		editAsXMLPropsBtn.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// A null result means nothing was selected; checkSelection has already shown its
				// error message.
				final Collection nss = checkSelection();
				if(nss == null) return;
				try {
					// Differs from the Init button only in the fourth argument (false here, true
					// there) and in having no confirmation step.
					XMLPropsSetter.createDialog(mainPanel, nss, MultiAnnotator.this.annotated, false, MultiAnnotator.this.propInitializers).setVisible(true);
				} catch(final XMLPropsSetter.CannotGetListOfPropertiesInXML e1) {
					// Local handler passed to Trauma.diag. invalidStructure shows diagCtx in an
					// error dialog and returns null, and cannotGetListOfPropertiesInXML returns a
					// descriptive sentence for the document and namespace.
					class Dg implements XMLPropertiesDriver.InvalidStructure.Diag, XMLPropsSetter.CannotGetListOfPropertiesInXML.Diag {
						public Object invalidStructure(final XMLPropertiesDriver.InvalidStructure trauma, Object diagCtx, final SAXException e) {
							JOptionPane.showMessageDialog(mainPanel, diagCtx.toString(), "Invalid XMLProps document", JOptionPane.ERROR_MESSAGE);
							return null;
						}

						public Object cannotGetListOfPropertiesInXML(final XMLPropsSetter.CannotGetListOfPropertiesInXML trauma, Object diagCtx, final String doc, final String ns, final XMLProperties.CannotBrowse cannotBrowse) {
							return ns + " annotation document of " + doc + " document does not conform to the schema of the XMLProps document.";
						}
					}
					// A non-null diag result makes the exception escape as its Runtime wrapper; a
					// null result, as after invalidStructure's dialog, ends the handler quietly.
					if(com.ixnovia.util.trauma.Trauma.diag(e1, new Dg(), null, true) != null)
						throw e1.new Runtime();
				} catch(final XMLPropsSetter.CannotGetAnnotationDocument e2) { throw e2.new Runtime(); }
				catch(final XMLPropsSetter.CannotInitializeAnnotDoc e1) { throw e1.new Runtime(); }
			}
		});
		initAsXMLPropsBtn.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				final Collection nss = checkSelection();
				if(nss == null) return;
				// Only Yes goes on; No or a closed dialog cancels.
				if(JOptionPane.showConfirmDialog(mainPanel, "Are you sure? All annotations will be rewritten.", "Confirmation", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
					return;
				try {
					XMLPropsSetter.createDialog(mainPanel, nss, MultiAnnotator.this.annotated, true, MultiAnnotator.this.propInitializers).setVisible(true);
				} catch(final XMLPropsSetter.CannotGetListOfPropertiesInXML e1) { throw e1.new Runtime(); }
				catch(final XMLPropsSetter.CannotGetAnnotationDocument e2) { throw e2.new Runtime(); }
				catch(final XMLPropsSetter.CannotInitializeAnnotDoc e1) { throw e1.new Runtime(); }
			}
		});
		addNamespaceBtn.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// Because the combo is editable, the selected item can be a typed namespace that
				// is not among the nsInitializers keys.
				final String ns = (String) addNamespaceCombo.getSelectedItem();
				// Null or empty text is rejected on the listener thread before any Task starts.
				if(ns == null || "".equals(ns)) {
					JOptionPane.showMessageDialog(mainPanel, "Enter namespace", "No namespace specified", JOptionPane.ERROR_MESSAGE);
					return;
				}
				new Thread(new Task() {
					public void doTask() {
						try {
							// If addNS fails, the wrapped exception leaves doTask, the table
							// refresh below is skipped, and Task.run still re-enables the
							// controls.
							addNS(ns);
						} catch(final CannotInitializeAnnotDoc e) { throw e.new Runtime(); }
						table.setModel(new TModel(MultiAnnotator.this.annotated, timeMeter));
					}
				}).start();
			}
		});
		// The combo lists only registered namespaces, in HashMap key order.
		addNamespaceCombo.setModel(new DefaultComboBoxModel(new Vector(nsInitializers.keySet())));
	}

	/**
	 * Creates the namespace's annotation document on each annotated document and runs its
	 * initializer if one is registered. The meter gets one step per document, so 4 documents give
	 * 4 steps. The first failure ends the loop, and documents already handled keep their changes.
	 */
	private void addNS(final String ns) throws CannotInitializeAnnotDoc {
		this.timeMeter.start(this.annotated.size(), "");
		try {
			for(final Iterator iterator = this.annotated.iterator(); iterator.hasNext();) {
				final RepositoryDocument annotSubj = (RepositoryDocument) iterator.next();
				try {
					this.timeMeter.step("Adding namespace to " + annotSubj.getName());
					// The true argument asks for the annotation document to be created when it is
					// missing.
					final RepositoryDocument adoc = annotSubj.getAnnotationDocument(ns, true);
					// A namespace with no registered initializer, such as one typed into the
					// combo, is only created and not initialized.
					final NSInitializer nsinit = (NSInitializer) this.nsInitializers.get(ns);
					if(nsinit != null)
						nsinit.initialize(annotSubj, adoc, ns);
				} catch(final IOException e) {
					// CannotCreateAnnotDoc is unchecked, so this failure passes through the throws
					// clause and out of doTask without being declared.
					throw new CannotCreateAnnotDoc(ns, e);
				} catch(final NSInitializer.Trauma trauma) {
					throw new CannotInitializeAnnotDoc(annotSubj.getPath(), ns, trauma);
				}
			}
		} finally {
			// Stopped in finally so the meter is reset after a break or a failure as well.
			this.timeMeter.stop("");
		}
	}

	/**
	 * Clears every selected namespace on every annotated document. Returns false when nothing is
	 * selected or the user does not answer Yes, and true once the loop ends.
	 */
	private boolean unset() {
		final Collection nss = checkSelection();
		if(nss == null) return false;
		if(JOptionPane.showConfirmDialog(mainPanel, "Are you sure? All annotations will be removed.", "Confirmation", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return false;
		try {
			// One step per document and namespace pair: 3 documents and 2 selected namespaces give
			// 6 steps, matching the inner loop's step calls.
			this.timeMeter.start(this.annotated.size() * nss.size(), "");
			for(final Iterator iterator = this.annotated.iterator(); iterator.hasNext();) {
				final RepositoryDocument annotSubj = (RepositoryDocument) iterator.next();
				for(final Iterator iterator1 = nss.iterator(); iterator1.hasNext();) {
					final String ns = (String) iterator1.next();
					this.timeMeter.step(annotSubj.getName());
					// Setting the annotation to null clears that namespace on this document.
					annotSubj.setAnnotation(ns, null);
				}
			}
		} finally {
			this.timeMeter.stop("");
		}
		return true;
	}

	/**
	 * Gathers the column 0 values of the selected rows into a set, so duplicates collapse. It
	 * shows an error and returns null when no row is selected, so callers only need a null check.
	 */
	private Collection checkSelection() {
		final Set nss = new HashSet();
		final int[] selRows = table.getSelectedRows();
		for(int i = 0; i < selRows.length; i++) {
			final int selRow = selRows[i];
			// Reads from the current table model; after a model rebuild, the indexes refer to the
			// rows of the new model.
			nss.add(table.getModel().getValueAt(selRow, 0));
		}
		if(nss.isEmpty()) {
			JOptionPane.showMessageDialog(mainPanel, "Enter any namespace", "No namespace specified", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		return nss;
	}

	/**
	 * Opens the activity editor for the selected namespaces and returns whether it did. The
	 * template is preloaded only for exactly one document and one namespace: with 2 documents and
	 * 1 namespace, or 1 document and 3 namespaces, the editor starts from an empty array.
	 */
	private boolean set() throws CannotCreateActivityEditor, CannotGetAnnotationDocument {
		final Collection nss = checkSelection();
		byte[] input = new byte[0];
		if(nss != null) {
			if(this.annotated.size() == 1 && nss.size() == 1) {
				final RepositoryDocument doc = (RepositoryDocument) this.annotated.get(0);
				final String ns = (String) nss.iterator().next();
				RepositoryDocument adoc;
				try {
					// The false argument avoids creating the annotation document; when it returns
					// null, the template stays empty.
					adoc = doc.getAnnotationDocument(ns, false);
				} catch(final IOException e) {
					throw new CannotGetAnnotationDocument(doc.getPath(), ns, e);
				}
				if(adoc != null) {
					final ByteArrayOutputStream bos = new ByteArrayOutputStream();
					try {
						// Copies the whole existing annotation into memory so the editor can show
						// it as its input template.
						com.ixnovia.util.io.Streams.copy(adoc.getInputStream(), bos);
					} catch(final IOException e) { throw new CannotGetAnnotationDocument(doc.getPath(), ns, e); }
					input = bos.toByteArray();
				}
			}
			ActivityInputTemplateEditor editor = null;
			try {
				// No target Active is passed; SetAnnotActivity does not use its target argument.
				editor = ActivityInputTemplateEditor.createDialog(mainPanel, new SetAnnotActivity(nss, input), (Active) null);
			} catch(final ExecutableActivityException e) { throw new CannotCreateActivityEditor(e); }
			catch(final MarshallingException e) { throw new CannotCreateActivityEditor(e); }
			editor.setVisible(true);
			return true;
		}
		return false;
	}

	/**
	 * Activity handed to ActivityInputTemplateEditor. It supplies the preloaded bytes as the
	 * template and, on execute, writes the edited content to every annotated document under each
	 * namespace it carries.
	 */
	class SetAnnotActivity implements ExecutableActivity {
		final Collection nss;
		final byte[] input;

		public SetAnnotActivity(final Collection nss, final byte[] input) {
			this.nss = nss;
			this.input = input;
		}

		public InputStream getInputTemplate(final Active target) throws ExecutableActivityException, MarshallingException {
			return new ByteArrayInputStream(this.input);
		}

		/**
		 * Returns an empty stream both when the user does not answer Yes and when the work has only
		 * been started. The writes finish later on a background Task.
		 */
		public InputStream execute(final Active target, final InputStream input) throws ExecutableActivityException, MarshallingException {
			if(JOptionPane.showConfirmDialog(mainPanel, "Are you sure? All annotations will be rewritten.", "Confirmation", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
				return new ByteArrayInputStream(new byte[0]);
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				// The edited stream is read fully on the calling thread, so the Task below writes
				// the same bytes to every pair without touching the stream.
				com.ixnovia.util.io.Streams.copy(input, bos);
			} catch(final IOException e) { throw new CannotCopyFromEditorToByteArray(e); }
			final byte[] content = bos.toByteArray();
			new Thread(new Task() {
				public void doTask() {
					try {
						// Same step count as unset: documents multiplied by namespaces.
						timeMeter.start(annotated.size() * SetAnnotActivity.this.nss.size(), "");
						for(final Iterator iterator = annotated.iterator(); iterator.hasNext();) {
							final RepositoryDocument annotSubj = (RepositoryDocument) iterator.next();
							try {
								for(final Iterator iterator1 = SetAnnotActivity.this.nss.iterator(); iterator1.hasNext();) {
									final String ns = (String) iterator1.next();
									// The true argument creates any missing annotation document
									// before its content is replaced.
									final RepositoryDocument adoc = annotSubj.getAnnotationDocument(ns, true);
									timeMeter.step(annotSubj.getName());
									RepositoryUtils.setContent(adoc, content);
								}
							} catch(final IOException e) {
								logger.log(Level.SEVERE, e.getMessage(), e);
							}
						}
						// The model is rebuilt inside the try, so a break during writing skips the
						// refresh while finally still stops the meter.
						table.setModel(new TModel(annotated, timeMeter));
					} finally {
						timeMeter.stop("");
					}
				}
			}).start();
			return new ByteArrayInputStream(new byte[0]);
		}

		/**
		 * These flags tell the editor that this activity takes input, produces output and works on
		 * raw bytes without marshalling.
		 */
		public boolean requiresInput(final Active target) {
			return true;
		}

		public boolean producesOutput(final Active target) {
			return true;
		}

		public boolean requiresMarshalling() {
			return false;
		}

		/**
		 * No activity tool is offered.
		 */
		public ActivityTool getActivityTool(final java.awt.Component parentComponent, final ActivityEditor activityEditor) {
			return null;
		}

		/**
		 * The name and the id are both the class's fully qualified name.
		 */
		public String getName() {
			return SetAnnotActivity.class.getName();
		}

		public String getDescription() {
			return "";
		}

		public String getId() {
			return SetAnnotActivity.class.getName();
		}
	}

	/**
	 * Unchecked, unlike its sibling exceptions, so addNS can throw it from inside doTask. diag
	 * passes the namespace and the IOException cause to the matching Diag callback.
	 */
	public static class CannotCreateAnnotDoc extends RuntimeException {
		private final String ns;

		public interface Diag {
			public Object cannotCreateAnnotDoc(CannotCreateAnnotDoc trauma, Object diagCtx, String ns, IOException cause);
		}

		/**
		 * Inner wrapper that keeps a link to the enclosing exception in trauma, so a checked
		 * failure can leave a listener or Task as a RuntimeTrauma.
		 */
		public final class Runtime extends RuntimeTrauma {
			public CannotCreateAnnotDoc trauma = CannotCreateAnnotDoc.this;

			public Runtime() {
			}
		}

		public CannotCreateAnnotDoc(final String ns, final IOException cause) {
			super("", cause);
			this.ns = ns;
		}

		public Object diag(final Diag diag, final Object diagCtx) {
			return diag.cannotCreateAnnotDoc(this, diagCtx, this.ns, (IOException) getCause());
		}
	}

	/**
	 * Records which document and namespace could not be read or preloaded in set, with the
	 * IOException as its cause.
	 */
	public static class CannotGetAnnotationDocument extends Exception {
		private final String ns;
		private final String doc;

		public interface Diag {
			public Object cannotGetAnnotationDocument(CannotGetAnnotationDocument trauma, Object diagCtx, String doc, String ns, IOException cause);
		}

		public final class Runtime extends RuntimeTrauma {
			public CannotGetAnnotationDocument trauma = CannotGetAnnotationDocument.this;

			public Runtime() {
			}
		}

		public CannotGetAnnotationDocument(final String doc, final String ns, final IOException cause) {
			super("", cause);
			this.ns = ns;
			this.doc = doc;
		}

		public Object diag(final Diag diag, final Object diagCtx) {
			return diag.cannotGetAnnotationDocument(this, diagCtx, this.doc, this.ns, (IOException) getCause());
		}
	}

	/**
	 * Raised from SetAnnotActivity.execute when the edited stream cannot be copied; it is an
	 * ExecutableActivityException, so execute can declare it.
	 */
	public static class CannotCopyFromEditorToByteArray extends ExecutableActivityException {
		public interface Diag {
			public Object cannotCopyFromEditorToByteArray(CannotCopyFromEditorToByteArray trauma, Object diagCtx, IOException cause);
		}

		public final class Runtime extends RuntimeTrauma {
			public CannotCopyFromEditorToByteArray trauma = CannotCopyFromEditorToByteArray.this;

			public Runtime() {
			}
		}

		public CannotCopyFromEditorToByteArray(final IOException cause) {
			super("", cause);
		}

		public Object diag(final Diag diag, final Object diagCtx) {
			return diag.cannotCopyFromEditorToByteArray(this, diagCtx, (IOException) getCause());
		}
	}

	/**
	 * Wraps either failure that ActivityInputTemplateEditor.createDialog may raise; each
	 * constructor takes one of the two cause types.
	 */
	public static class CannotCreateActivityEditor extends Exception {
		public interface Diag {
			public Object cannotCreateActivityEditor(CannotCreateActivityEditor trauma, Object diagCtx, MarshallingException cause);

			public Object cannotCreateActivityEditor(CannotCreateActivityEditor trauma, Object diagCtx, ExecutableActivityException cause);
		}

		public final class Runtime extends RuntimeTrauma {
			public CannotCreateActivityEditor trauma = CannotCreateActivityEditor.this;

			public Runtime() {
			}
		}

		public CannotCreateActivityEditor(final MarshallingException cause) {
			super("", cause);
		}

		public CannotCreateActivityEditor(final ExecutableActivityException cause) {
			super("", cause);
		}

		public Object diag(final Diag diag, final Object diagCtx) {
			// Chooses the Diag overload by the cause's runtime type; any other cause is cast as an
			// ExecutableActivityException, matching the second constructor.
			if(getCause() instanceof MarshallingException)
				return diag.cannotCreateActivityEditor(this, diagCtx, (MarshallingException) getCause());
			return diag.cannotCreateActivityEditor(this, diagCtx, (ExecutableActivityException) getCause());
		}
	}

	public static class CannotInitializeAnnotDoc extends Exception {
		final String doc;
		final String ns;

		public interface Diag {
			public Object cannotInitializeAnnotDoc(CannotInitializeAnnotDoc trauma, Object diagCtx, String doc, String ns, NSInitializer.Trauma cause);
		}

		public final class Runtime extends RuntimeTrauma {
			public CannotInitializeAnnotDoc trauma = CannotInitializeAnnotDoc.this;

			public Runtime() {
			}
		}

		public CannotInitializeAnnotDoc(final String doc, final String ns, final NSInitializer.Trauma cause) {
			// Unlike the sibling exceptions, the message carries the document path and namespace.
			super("doc=" + doc + " ns=" + ns, cause);
			this.doc = doc;
			this.ns = ns;
		}

		public Object diag(final Diag diag, final Object diagCtx) {
			return diag.cannotInitializeAnnotDoc(this, diagCtx, this.doc, this.ns, (NSInitializer.Trauma) getCause());
		}
	}

	/**
	 * Manual harness: opens one document from a local repository and registers property
	 * initializers with fixed values. It also registers two namespace initializers, then shows the
	 * panel in a frame that Close disposes.
	 */
	public static void main(String[] args) throws IOException {
		final LocalRepositoryHandler rep = LocalRepositoryHandler.newHandler("h:/tmp/static");
		final ArrayList annotated = new ArrayList();
		annotated.add(rep.getDocument("/.security/roles/admin"));
		final Map propInits = new HashMap();
		propInits.put("com.ixnovia.security.DefaultRole", new PropertyInitializer() {
			public void initialize(XMLProperties props, String propName) throws Trauma {
				try {
					props.setValue(propName, "admin");
				} catch(XMLProperties.TraumaBase e) {
					throw new XMLPropsTrauma(propName, e);
				}
			}

			public Map offerProperties() throws Trauma {
				return null;
			}

			public int getPreferredType() {
				// Marks this initializer as giving a single value, as opposed to the PROPERTIES
				// type used further down.
				return PropertyInitializer.SCALAR;
			}
		});
		propInits.put("com.ixnovia.security.IsAdmin", new PropertyInitializer() {
			public void initialize(XMLProperties props, String propName) throws Trauma {
				try {
					props.setValue(propName, "true");
				} catch(XMLProperties.TraumaBase e) {
					throw new XMLPropsTrauma(propName, e);
				}
			}

			public Map offerProperties() throws Trauma {
				return null;
			}

			public int getPreferredType() {
				return PropertyInitializer.SCALAR;
			}
		});
		propInits.put("com.ixnovia.security.IsEnabled", new PropertyInitializer() {
			public void initialize(XMLProperties props, String propName) throws Trauma {
				try {
					props.setValue(propName, "true");
				} catch(XMLProperties.TraumaBase e) {
					throw new XMLPropsTrauma(propName, e);
				}
			}

			public Map offerProperties() throws Trauma {
				return null;
			}

			public int getPreferredType() {
				return PropertyInitializer.SCALAR;
			}
		});
		propInits.put("com.ixnovia.security.Password", new PropertyInitializer() {
			public void initialize(XMLProperties props, String propName) throws Trauma {
				try {
					props.setValue(propName, "");
				} catch(XMLProperties.TraumaBase e) {
					throw new XMLPropsTrauma(propName, e);
				}
			}

			public Map offerProperties() throws Trauma {
				return null;
			}

			public int getPreferredType() {
				return PropertyInitializer.SCALAR;
			}
		});
		propInits.put("com.ixnovia.security.Properties", new PropertyInitializer() {
			public void initialize(XMLProperties props, String propName) throws Trauma {
				// Builds a nested property set with three identity keys and stores it under the
				// property name as one entry.
				Properties userProps = new Properties();
				userProps.setProperty("com.ixnovia.security.identity.first_name", "");
				userProps.setProperty("com.ixnovia.security.identity.last_name", "");
				userProps.setProperty("com.ixnovia.security.identity.email", "");
				try {
					props.setProperties(propName, userProps);
				} catch(XMLProperties.TraumaBase e) {
					throw new XMLPropsTrauma(propName, e);
				}
			}

			public Map offerProperties() throws Trauma {
				return null;
			}

			public int getPreferredType() {
				return PropertyInitializer.PROPERTIES;
			}
		});
		final Map nsInits = new HashMap();
		nsInits.put("com.ixnovia.security.config", new NSInitializer() {
			public void initialize(RepositoryDocument doc, RepositoryDocument annotDoc, String namespace) throws Trauma {
				try {
					// Opens the annotation document as XMLProperties and clears it, so the new
					// namespace starts with no properties.
					XMLProperties props = new XMLProperties(new RepositoryIOManager(annotDoc));
					props.clear();
				} catch(XMLProperties.TraumaBase e) {
					throw new Trauma("", e);
				}
			}
		});
		nsInits.put("com.ixnovia.plaant.config", new NSInitializer() {
			public void initialize(RepositoryDocument doc, RepositoryDocument annotDoc, String namespace) throws Trauma {
				try {
					new XMLProperties(new RepositoryIOManager(annotDoc)).clear();
				} catch(XMLProperties.TraumaBase e) {
					throw new Trauma("", e);
				}
			}
		});
		MultiAnnotator pane = new MultiAnnotator(annotated, nsInits, propInits);
		JFrame f = new JFrame("Test");
		f.setContentPane(pane.mainPanel);
		f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		pane.closeBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				f.dispose();
			}
		});
		f.pack();
		f.show();
	}

	/**
	 * Creates a frame with the multi annotator.
	 *
	 * @param docs  Documents to be annotated.
	 * @param nsInits The MultiAnnotator registry of namespaces and namespace initializers.
	 */
	public static Frame createFrame(final Collection docs, final Map nsInits, Map propInits) {
		// The frame is packed but not shown; the caller must make it visible.
		final MultiAnnotator pane = new MultiAnnotator(docs, nsInits, propInits);
		final JFrame f = new JFrame("Multi Annotator");
		f.setContentPane(pane.mainPanel);
		f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// Added after the constructor's own listener, so Close both breaks the meter and disposes
		// the frame.
		pane.closeBtn.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				f.dispose();
			}
		});
		f.pack();
		return f;
	}

	/** @noinspection UnusedDeclaration */
	public static Dialog createDialog(final Collection docs, final Component owner, final Map nsInits, Map propInits) {
		final MultiAnnotator pane = new MultiAnnotator(docs, nsInits, propInits);

		// The dialog is owned by the window containing owner; a JDialog owner gives a dialog-owned
		// modal dialog, and any other window is cast to Frame.
		final Window w = SwingUtilities.windowForComponent(owner);
		final JDialog dlg;
		if(w instanceof JDialog)
			dlg = new JDialog((Dialog) w, "Multi Annotator", true);
		else
			dlg = new JDialog((Frame) w, "Multi Annotator", true);
		dlg.setContentPane(pane.mainPanel);
		dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		pane.closeBtn.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// Close hides the dialog instead of disposing it; closing from the title bar
				// disposes it.
				dlg.setVisible(false);
			}
		});
		dlg.pack();
		return dlg;
	}
}

/*
 * Builds a Swing panel that lists the annotations of one Annotated object by namespace and lets
 * the user add, edit, browse, unset or refresh them. Each button, key and mouse handler reads the
 * namespace from column 0 of the selected row, turning the "<Default>" label back into null, and
 * passes it to a private helper. Every handler runs between
 * RepositoryController.attach(contextGroup) and a detach in finally. Every helper that changes
 * annotations ends by calling buildTable, which rebuilds the whole table model from the annotated
 * object, so the table is never edited in place.
 */
package com.ixnovia.metadata;

import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.ObjectFactory;
import com.ixnovia.marshalling.objects.editors.MarshalledObjectGenerator;
import com.ixnovia.marshalling.objects.editors.ObjectEditorDialog;
import com.ixnovia.metadata.objecteditor.SimpleModifier;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.NotMarshalledAnnotationException;
import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryDocumentActivity;
import com.ixnovia.repository.RepositorySessionGroup;
import com.ixnovia.repository.commander.Commander;
import com.ixnovia.repository.util.RepositoryUtils;
import com.ixnovia.util.Log;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

public class AnnotationsEditor {
	private JPanel mainPanel;
	private JTable annotsTable;
	private JButton editAsObjectBtn;
	private JButton editAsDocumentBtn;
	private JButton removeBtn;
	private JButton removeAllBtn;
	private JButton browseBtn;
	private JButton closeBtn;

	/**
	 * Object whose annotations are shown; it may be null (the no-argument constructor), in which
	 * case buildTable shows an empty table, and it can be swapped later through setAnnotated.
	 */
	private Annotated annotated;
	private JButton addObjectAnnotBtn;
	private JButton addDocAnnotBtn;
	private JButton refreshBtn;
	/**
	 * Repository context group captured once at construction; each handler attaches it before
	 * touching the repository and detaches in finally, even on the early "No annotation selected."
	 * return.
	 */
	private final RepositorySessionGroup contextGroup;
	private JButton addNamespaceBtn;

	public AnnotationsEditor() {
		this(null);
	}

	public AnnotationsEditor(Annotated annotated) {
		// Must run first, because it creates mainPanel, annotsTable and every button that the
		// listener registrations below dereference.
		$$$setupUI$$$();
		this.annotated = annotated;

		contextGroup = RepositoryController.getInstance().getContextGroup();

		annotsTable.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// The Delete key behaves like the Unset button; the action does its own
				// attach/detach and reads the current selection, so the null event is not used.
				if (e.getKeyCode() == KeyEvent.VK_DELETE)
					new UnsetAnnotationAction().actionPerformed(null);
			}
		});
		editAsObjectBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				RepositoryController.attach(contextGroup);
				try {
					int row = annotsTable.getSelectedRow();
					if (row < 0) {
						JOptionPane.showMessageDialog(mainPanel,
								"No annotation selected.");
						return;
					}
					String nsname = annotsTable.getModel().getValueAt(row, 0)
							.toString();
					// The renderer shows the default namespace as "<Default>", so that label is
					// mapped back to null here; the false flag means an existing annotation is
					// edited rather than replaced.
					editAnnotationAsObject((nsname.equals("<Default>") ? null
							: nsname), false);
				} finally {
					RepositoryController.detach();
				}
			}
		});
		editAsDocumentBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				RepositoryController.attach(contextGroup);
				try {
					int row = annotsTable.getSelectedRow();
					if (row < 0) {
						JOptionPane.showMessageDialog(mainPanel,
								"No annotation selected.");
						return;
					}
					String nsname = annotsTable.getModel().getValueAt(row, 0)
							.toString();
					editAnnotationAsDocument((nsname.equals("<Default>") ? null
							: nsname), false);
				} finally {
					RepositoryController.detach();
				}
			}
		});
		// No listener is added to closeBtn in this class; the host obtains it through
		// getCloseButton and decides what closing means.
		removeBtn.addActionListener(new UnsetAnnotationAction());
		removeAllBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				RepositoryController.attach(contextGroup);
				try {
					unsetAllAnnotations();
				} finally {
					RepositoryController.detach();
				}
			}
		});
		browseBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				RepositoryController.attach(contextGroup);
				try {
					int row = annotsTable.getSelectedRow();
					if (row < 0) {
						JOptionPane.showMessageDialog(mainPanel,
								"No annotation selected.");
						return;
					}
					String nsname = annotsTable.getModel().getValueAt(row, 0)
							.toString();
					browseAnnotationDocument((nsname.equals("<Default>") ? null
							: nsname));
				} finally {
					RepositoryController.detach();
				}
			}
		});
		addObjectAnnotBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				RepositoryController.attach(contextGroup);
				try {
					int row = annotsTable.getSelectedRow();
					if (row < 0) {
						JOptionPane.showMessageDialog(mainPanel,
								"No annotation selected.");
						return;
					}
					String nsname = annotsTable.getModel().getValueAt(row, 0)
							.toString();
					// Same selection handling as "Edit as object", but with newNS true, so
					// editAnnotationAsObject always opens the object generator and replaces
					// whatever annotation the namespace held.
					editAnnotationAsObject((nsname.equals("<Default>") ? null
							: nsname), true);
				} finally {
					RepositoryController.detach();
				}
			}
		});
		addDocAnnotBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				RepositoryController.attach(contextGroup);
				try {
					int row = annotsTable.getSelectedRow();
					if (row < 0) {
						JOptionPane.showMessageDialog(mainPanel,
								"No annotation selected.");
						return;
					}
					String nsname = annotsTable.getModel().getValueAt(row, 0)
							.toString();
					editAnnotationAsDocument((nsname.equals("<Default>") ? null
							: nsname), true);
				} finally {
					RepositoryController.detach();
				}
			}
		});
		refreshBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				RepositoryController.attach(contextGroup);
				try {
					// Refresh only applies to persistently stored annotations; for any other
					// Annotated the button does nothing, and an IOException from refresh is
					// rethrown unchecked, so the table is not rebuilt.
					if (AnnotationsEditor.this.annotated instanceof PersistentlyAnnotated) {
						try {
							((PersistentlyAnnotated) AnnotationsEditor.this.annotated)
									.refresh();
							buildTable();
						} catch (IOException ex) {
							throw new RuntimeException(ex);
						}
					}
				} finally {
					RepositoryController.detach();
				}
			}
		});
		addNamespaceBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				RepositoryController.attach(contextGroup);
				try {
					String ns = JOptionPane
							.showInputDialog(mainPanel,
									"Enter new namespace (leave blank for default namespace)");
					// A null result means the input dialog was cancelled. A blank entry sets the
					// default annotation, and any other text sets that namespace; both get an
					// empty string object so that buildTable has an entry to list.
					if (ns != null) {
						if ("".equals(ns)) {
							AnnotationsEditor.this.annotated
									.setAnnotation(MarshallingUtils
											.newStringObject(""));
						} else {
							AnnotationsEditor.this.annotated.setAnnotation(ns, MarshallingUtils
									.newStringObject(""));
						}
						buildTable();
					}
				} finally {
					RepositoryController.detach();
				}
			}
		});
		annotsTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				RepositoryController.attach(contextGroup);
				try {
					// Only double clicks open the editor; a single click just changes the
					// selection.
					if (e.getClickCount() > 1) {
						int row = annotsTable.getSelectedRow();
						String nsname = annotsTable.getModel()
								.getValueAt(row, 0).toString();
						editAnnotationAsObject((nsname.equals("<Default>") ? null
								: nsname), false);
					}
				} finally {
					RepositoryController.detach();
				}
			}
		});
		buildTable();
	}

	/**
	 * Opens the generator when forced (newNS) or when the namespace has no annotation, storing the
	 * generated object. Otherwise, a RepositoryDocument on a persistent object goes to the
	 * document editor. A non-Marshalled value is only reported. A Marshalled value is edited with
	 * its factory's default editor.
	 */
	private void editAnnotationAsObject(String namespace, boolean newNS) {
		try {
			if (newNS || annotated.getAnnotation(namespace) == null) {
				MarshalledObjectGenerator mog = MarshalledObjectGenerator
						.create(mainPanel);
				mog.setVisible(true);
				// Cancelling the generator leaves the annotation and the table unchanged.
				if (!mog.isOk)
					return;

				Marshalled mo = mog.generate();
				annotated.setAnnotation(namespace, mo);
				buildTable();
				return;
			}

			Object obj = annotated.getAnnotation(namespace);
			if (annotated instanceof PersistentlyAnnotated
					&& obj instanceof RepositoryDocument) {
				editAnnotationAsDocument(namespace, false);
				return;
			}

			if (!(obj instanceof Marshalled)) {
				JOptionPane.showMessageDialog(mainPanel, "Annotation is not a "
						+ Marshalled.class.getName() + " instance");
				return;
			}

			Marshalled mo = (Marshalled) obj;

			// The factory is created reflectively from the class the marshalled object names, so
			// that class must have an accessible no-argument constructor; any failure lands in
			// handleException.
			ObjectFactory factory = (ObjectFactory) mo.getObjectFactoryClass()
					.newInstance();

			ObjectEditorDialog oed = ObjectEditorDialog
					.newObjectEditorDialog(mainPanel, factory.newDefaultEditor(
							mo, new SimpleModifier()));

			oed.setVisible(true);
			// The edited value is read back from the SimpleModifier handed to the editor; the
			// default namespace uses the one-argument setAnnotation form.
			if (oed.isOk) {
				Object result = oed.getEditor().getModifier().getObject();
				if (namespace == null)
					annotated.setAnnotation(result);
				else
					annotated.setAnnotation(namespace, result);
			}

			buildTable();
		} catch (NotMarshalledAnnotationException nm) {
			editAnnotationAsDocument(namespace, false);
		} catch (Exception ex) {
			handleException(ex);
		}
	}

	/**
	 * The create flag is passed to getAnnotationDocument; with false, a namespace that has no
	 * document yields null and only a message, and for the default namespace that message reads
	 * "namespace null.".
	 */
	private void editAnnotationAsDocument(String namespace, boolean create) {
		if (!(annotated instanceof PersistentlyAnnotated)) {
			JOptionPane.showMessageDialog(mainPanel,
					"Annotated object is not instance of "
							+ PersistentlyAnnotated.class.getName());
			return;
		}
		PersistentlyAnnotated pa = (PersistentlyAnnotated) annotated;
		try {
			RepositoryDocument doc;
			if (namespace == null)
				doc = pa.getAnnotationDocument(create);
			else
				doc = pa.getAnnotationDocument(namespace, create);
			if (doc == null) {
				JOptionPane.showMessageDialog(mainPanel,
						"There is no annotation document for namespace "
								+ namespace + ".");
				return;
			}
			// The document is opened for writing through the repository activity helper, and
			// buildTable is given as the callback so the table reflects the edit once the activity
			// runs it.
			RepositoryUtils.executeActivity(doc,
					RepositoryDocumentActivity.WRITE, mainPanel, new Runnable() {
						public void run() {
							buildTable();
						}
					});
		} catch (Throwable ex) {
			handleException(ex);
		}
	}

	/**
	 * Logs the full exception and shows only its message, which may be null for some exceptions.
	 */
	private void handleException(Throwable ex) {
		Log.err(ex);
		JOptionPane.showMessageDialog(mainPanel, ex.getMessage());
	}

	/**
	 * Unsetting means storing null as the annotation; nothing changes unless the user answers Yes,
	 * and No, Cancel or closing the dialog all skip it.
	 */
	private void unsetAnnotation(String namespace) {
		if (JOptionPane.showConfirmDialog(mainPanel,
				"Are you sure to unset the annotation?") == JOptionPane.YES_OPTION)
			try {
				if (namespace == null)
					annotated.setAnnotation(null);
				else
					annotated.setAnnotation(namespace, null);
				buildTable();
			} catch (Exception ex) {
				handleException(ex);
			}
	}

	private void unsetAllAnnotations() {
		if (JOptionPane.showConfirmDialog(mainPanel,
				"Are you sure to unset all annotations?") == JOptionPane.YES_OPTION)
			try {
				// Each listed namespace is cleared one by one, and the default annotation is then
				// cleared separately, so one Yes clears everything; a failure part-way leaves the
				// earlier namespaces already cleared.
				String[] nss = annotated.getNamespaces();
				for (int i = 0; i < nss.length; ++i) {
					String ns = nss[i];
					annotated.setAnnotation(ns, null);
				}
				annotated.setAnnotation(null);
				buildTable();
			} catch (Exception ex) {
				handleException(ex);
			}
	}

	private void browseAnnotationDocument(String namespace) {
		if (!(annotated instanceof PersistentlyAnnotated)) {
			JOptionPane.showMessageDialog(mainPanel,
					"Annotated object is not instance of "
							+ PersistentlyAnnotated.class.getName());
			return;
		}
		PersistentlyAnnotated pa = (PersistentlyAnnotated) annotated;
		try {
			RepositoryDocument doc;
			if (namespace == null)
				doc = pa.getAnnotationDocument(false);
			else
				doc = pa.getAnnotationDocument(namespace, false);
			if (doc == null) {
				JOptionPane.showMessageDialog(mainPanel,
						"There is no annotation document for namespace "
								+ namespace + ".");
				return;
			}
			// Browsing is read-only with respect to creation: false is passed, so a missing
			// document is reported rather than created before the link is opened in a Commander
			// dialog.
			DocumentLink link = doc.createDocumentLink();
			Commander cmdr = Commander.createCommanderDialog(mainPanel, link,
					true);
			cmdr.getDialog().setVisible(true);
		} catch (Exception ex) {
			handleException(ex);
		}
	}

	public JPanel getMainPanel() {
		return mainPanel;
	}

	public JButton getCloseButton() {
		return closeBtn;
	}

	public JTable getAnnotationsTable() {
		return annotsTable;
	}

	/**
	 * Rebuilds the model from scratch, one row per namespace: for example, namespaces {"", "a"}
	 * give the rows ["<Default>", default annotation] and ["a", annotation of a]. A null or empty
	 * name becomes "<Default>", and unmarshalled content shows as a placeholder string instead of
	 * failing the whole table.
	 */
	private void buildTable() {
		Object[] headers = { "Namespace", "Annotation" };
		String[] nss;
		if (annotated == null)
			nss = new String[0];
		else
			nss = annotated.getNamespaces();
		Object[][] rows = new Object[nss.length][];
		for (int i = 0; i < nss.length; ++i) {
			String ns = nss[i];
			if ("".equals(ns) || ns == null)
				try {
					rows[i] = new Object[] { "<Default>",
							annotated.getAnnotation() };
				} catch (NotMarshalledAnnotationException e) {
					rows[i] = new Object[] { "<Default>",
							"<no marshalled content>" };
				}
			else
				try {
					Object annot = annotated.getAnnotation(ns);
					rows[i] = new Object[] { ns, annot };
				} catch (NotMarshalledAnnotationException e) {
					rows[i] = new Object[] { ns, "<no marshalled content>" };
				}
		}
		// Cells are read-only, so all changes go through the buttons and the helpers above rather
		// than in-place editing.
		annotsTable.setModel(new DefaultTableModel(rows, headers) {
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		});
		// JTable by default recreates its columns when the model is replaced, dropping any custom
		// renderer, so the namespace renderer is reinstalled after every rebuild.
		annotsTable.getColumnModel().getColumn(0)
				.setCellRenderer(new NamespacesRenderer());
	}

	/**
	 * Replaces the edited object and redraws immediately; handlers already registered keep working
	 * because they read this field on each event.
	 */
	public void setAnnotated(Annotated annotated) {
		this.annotated = annotated;
		buildTable();
	}

	public Annotated getAnnotated() {
		return annotated;
	}

	// Builds the component tree (GUI designer layout).
	private void $$$setupUI$$$() {
		mainPanel = new JPanel();
		mainPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
		JScrollPane scrollPane1 = new JScrollPane();
		scrollPane1.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane1.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		mainPanel.add(scrollPane1, new GridConstraints(0, 0, 1, 1, 0, 3, 5, 5, null, null, null, 0, false));
		annotsTable = new JTable();
		scrollPane1.setViewportView(annotsTable);
		JPanel panel1 = new JPanel();
		// Eleven rows for the button column: Edit as object, Edit as document, Set object
		// annotation, Set document annotation, Unset, Unset all, Add namespace, Browse and Refresh
		// take rows 0 to 8, a spacer takes row 9, and Close sits at row 10.
		panel1.setLayout(new GridLayoutManager(11, 1, new Insets(0, 0, 0, 0), -1, -1));
		mainPanel.add(panel1, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
		editAsObjectBtn = new JButton();
		editAsObjectBtn.setText("Edit as object");
		panel1.add(editAsObjectBtn, new GridConstraints(0, 0, 1, 1, 0, 1, 3, 0, null, null, null, 0, false));
		editAsDocumentBtn = new JButton();
		editAsDocumentBtn.setText("Edit as document");
		panel1.add(editAsDocumentBtn, new GridConstraints(1, 0, 1, 1, 0, 1, 3, 0, null, null, null, 0, false));
		removeBtn = new JButton();
		removeBtn.setText("Unset");
		panel1.add(removeBtn, new GridConstraints(4, 0, 1, 1, 0, 1, 3, 0, null, null, null, 0, false));
		removeAllBtn = new JButton();
		removeAllBtn.setText("Unset all");
		panel1.add(removeAllBtn, new GridConstraints(5, 0, 1, 1, 0, 1, 3, 0, null, null, null, 0, false));
		Spacer spacer1 = new Spacer();
		panel1.add(spacer1, new GridConstraints(9, 0, 1, 1, 0, 2, 1, 4, null, null, null, 0, false));
		closeBtn = new JButton();
		closeBtn.setText("Close");
		panel1.add(closeBtn, new GridConstraints(10, 0, 1, 1, 0, 1, 3, 0, null, null, null, 0, false));
		browseBtn = new JButton();
		browseBtn.setText("Browse");
		panel1.add(browseBtn, new GridConstraints(7, 0, 1, 1, 0, 1, 3, 0, null, null, null, 0, false));
		addObjectAnnotBtn = new JButton();
		addObjectAnnotBtn.setText("Set object annotation");
		panel1.add(addObjectAnnotBtn, new GridConstraints(2, 0, 1, 1, 0, 1, 3, 0, null, null, null, 0, false));
		addDocAnnotBtn = new JButton();
		addDocAnnotBtn.setText("Set document annotation");
		panel1.add(addDocAnnotBtn, new GridConstraints(3, 0, 1, 1, 0, 1, 3, 0, null, null, null, 0, false));
		refreshBtn = new JButton();
		refreshBtn.setText("Refresh");
		panel1.add(refreshBtn, new GridConstraints(8, 0, 1, 1, 0, 1, 3, 0, null, null, null, 0, false));
		addNamespaceBtn = new JButton();
		addNamespaceBtn.setText("Add namespace");
		panel1.add(addNamespaceBtn, new GridConstraints(6, 0, 1, 1, 0, 1, 3, 0, null, null, null, 0, false));
	}

	public JComponent $$$getRootComponent$$$() {
		return mainPanel;
	}

	class NamespacesRenderer implements TableCellRenderer {
		/**
		 * A single label is reused for every cell, as usual for Swing renderers, so each call must
		 * set both its text and its colours.
		 */
		final JLabel label = new JLabel();
		{
			// JLabel is transparent by default; without this the background colours set below
			// would not be painted.
			label.setOpaque(true);
		}

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			// Column 0 holds namespace names or "<Default>", which are never null, because
			// buildTable replaces empty and null names.
			label.setText(value.toString());
			if (isSelected) {
				label.setBackground(Color.BLUE);
				label.setForeground(Color.LIGHT_GRAY);
			} else {
				label.setBackground(Color.LIGHT_GRAY);
				label.setForeground(Color.BLACK);
			}

			return label;
		}
	}

	/**
	 * Shared by the Unset button and the Delete key, so both follow the same selection check and
	 * the same "<Default>"-to-null mapping.
	 */
	private class UnsetAnnotationAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			RepositoryController.attach(contextGroup);
			try {
				int row = annotsTable.getSelectedRow();
				if (row < 0) {
					JOptionPane.showMessageDialog(mainPanel,
							"No annotation selected.");
					return;
				}
				String nsname = annotsTable.getModel().getValueAt(row, 0)
						.toString();
				unsetAnnotation((nsname.equals("<Default>") ? null : nsname));
			} finally {
				RepositoryController.detach();
			}
		}
	}
}

package com.ixnovia.security.ui;

import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.active.NoSuchRegistrableException;
import com.ixnovia.active.Registry;
import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.marshalling.ObjectFactory;
import com.ixnovia.marshalling.objects.editors.ObjectEditorDialog;
import com.ixnovia.metadata.Annotated;
import com.ixnovia.metadata.AnnotationsEditor;
import com.ixnovia.metadata.objecteditor.ObjectEditorException;
import com.ixnovia.metadata.objecteditor.SimpleModifier;
import com.ixnovia.model.Entity;
import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.impl.swing.ContextGroupAction;
import com.ixnovia.repository.util.RepositoryUtils;
import com.ixnovia.security.SecuritySubjectAdministratorException;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

public class RegistriesDialog extends JDialog
{
	private static final long serialVersionUID = 1L;
	private JTable entries;
	private JPanel main;
	private JButton okBtn;
	private JButton refreshBtn;
    private JButton unregisterBtn;
	private JComboBox registriesCombo;

	public boolean isOk;
	Registry[] regs;
	private RegistriesDialog.ActsTableSelectionListener actsTableSelectionListener;
	private AnnotationsEditor annotEditor;
	private JScrollPane annotsScrollPane;

	public RegistriesDialog(Frame frame, Registry[] regs, boolean isModal)
	{
		super(frame, "Registries dialog", isModal);
		this.regs = regs;
		init();
		setLocationRelativeTo(frame);
	}

	public RegistriesDialog(Dialog dialog, Registry[] regs, boolean isModal)
	{
		super(dialog, "Registries dialog", isModal);
		this.regs = regs;
		init();
	}

	private void init()
	{
		main.setPreferredSize(new Dimension(800, 480));

		registriesCombo.addItem("Select registry...");
		for(int i = 0; i < regs.length; i++)
		{
			Registry reg = regs[i];
			registriesCombo.addItem(reg);
		}
		registriesCombo.addActionListener(new ContextGroupAction()
		{
			protected void actionPerformedInternal(ActionEvent e)
			{
				Object sel = registriesCombo.getSelectedItem();
				if(sel instanceof Registry)
				{
					try
					{
						RepositoryUtils.executeActivity(null, (ExecutableActivity)sel, RegistriesDialog.this);
						rebuildTable();
					}
					catch(Throwable e1)
					{
						throw new RuntimeException(e1);
					}
				}
			}
		});

		annotEditor = new AnnotationsEditor();
		annotsScrollPane.getViewport().setView(annotEditor.getAnnotationsTable());

		rebuildTable();

		okBtn.addActionListener(new ContextGroupAction()
		{
			protected void actionPerformedInternal(ActionEvent e)
			{
				setVisible(false);
				isOk = true;
			}
		});

		refreshBtn.addActionListener(new ContextGroupAction()
		{
			protected void actionPerformedInternal(ActionEvent e)
			{
				rebuildTable();
			}
		});

		unregisterBtn.addActionListener(new ContextGroupAction()
		{
			protected void actionPerformedInternal(ActionEvent e)
			{
				unregister();
			}
		});

		setContentPane(main);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		pack();
	}

	private void unregister()
	{
		int sel = entries.getSelectedRow();
		if(sel < 0)
		{
			JOptionPane.showMessageDialog(this, "No activity selected.");
			return;
		}

		Entity entry = (Entity)entries.getModel().getValueAt(sel, 0);
		for(int i = 0; i < regs.length; i++)
		{
			Registry reg = regs[i];
			if(reg.hasItem(entry.getId()))
			{
				try
				{
					reg.removeItem(entry.getId());
				}
				catch(NoSuchRegistrableException e)
				{
					throw new RuntimeException(e);
				}
			}
		}

		rebuildTable();
	}

	@SuppressWarnings("serial")
	private void rebuildTable()
	{
		Set acts = getRegisteredActivities();
		Object[] cols = new Object[] { "Activity ID" };
		Object[][] rows = new Object[acts.size()][];
		int i = 0;
		for(Iterator iterator = acts.iterator(); iterator.hasNext(); i++ )
		{
			Entity registrable = (Entity)iterator.next();
			Object[] row = new Object[] {registrable};
			rows[i] = row;
		}

		entries.getSelectionModel().removeListSelectionListener(actsTableSelectionListener);
		entries.setModel(new DefaultTableModel(rows, cols)
			{
				public boolean isCellEditable(int row, int column)
				{
					return false;
				}
			});
		entries.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		actsTableSelectionListener = new ActsTableSelectionListener();
		entries.getSelectionModel().addListSelectionListener(actsTableSelectionListener);

		entries.getColumnModel().getColumn(0).setCellRenderer(new EntryRenderer());
	}

	private Set getRegisteredActivities()
	{
		Set all = new HashSet();

		for(int i = 0; i < regs.length; i++)
		{
			Registry reg = regs[i];
			all.addAll(Arrays.asList(reg.getItems()));
		}
		
		return all;
	}

	public Entity getSelectedEntry()
	{
		int sel = entries.getSelectedRow();
		if(sel < 0)
			return null;
		return (Entity)entries.getModel().getValueAt(sel, 0);
	}
	
	public static RegistriesDialog createDialog(Component owner, Registry[] regs, boolean isModal) throws SecuritySubjectAdministratorException
	{
		if(owner == null) 
		{
			return new RegistriesDialog((Frame)null, regs, isModal);
		}
		Window w = SwingUtilities.windowForComponent(owner);
		if(w instanceof Frame)
		{
			return new RegistriesDialog((Frame)w, regs, isModal);
		}
		else if(w instanceof Dialog)
		{
			return new RegistriesDialog((Dialog)w, regs, isModal);
		}
		else
		{
			throw new IllegalArgumentException("Cannot get a window for the component.");
		}
	}

	Object editAnnotation(Object obj) throws IllegalAccessException, InstantiationException, ObjectEditorException
	{
		if(!(obj instanceof Marshalled))
		{
			throw new IllegalStateException("Annotation document does not contain a marshalled object");
		}

		Marshalled marshalled = (Marshalled)obj;
		ObjectFactory factory = (ObjectFactory)marshalled.getObjectFactoryClass().newInstance();
		ObjectEditorDialog oed = ObjectEditorDialog.newObjectEditorDialog(this, factory.newDefaultEditor(marshalled, new SimpleModifier()));
		oed.setVisible(true);
		if(oed.isOk)
		{
			return oed.getEditor().getModifier().getObject();
		}
		return null;
	}

	public static void main(String[] args)
	{
		RegistriesDialog dlg = RegistriesDialog.createDialog(
			null, RepositoryController.getCurrentSession().getRepositoryAdministrator().getActivityRegistries(), true);
		dlg.setVisible(true);
	}
	
	{
// GUI initializer generated by IntelliJ IDEA GUI Designer
// >>> IMPORTANT!! <<<
// DO NOT EDIT OR ADD ANY CODE HERE!
$$$setupUI$$$();
}

/**
 * Method generated by IntelliJ IDEA GUI Designer
 * >>> IMPORTANT!! <<<
 * DO NOT edit this method OR call it in your code!
 *
 * @noinspection ALL
 */
private void $$$setupUI$$$() {
main = new JPanel();
main.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
final JPanel panel1 = new JPanel();
panel1.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
panel1.setEnabled(true);
main.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
final JScrollPane scrollPane1 = new JScrollPane();
panel1.add(scrollPane1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
entries = new JTable();
entries.setPreferredScrollableViewportSize(new Dimension(200, 400));
scrollPane1.setViewportView(entries);
annotsScrollPane = new JScrollPane();
panel1.add(annotsScrollPane, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
final JLabel label1 = new JLabel();
label1.setText("Registered entries");
panel1.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
final JLabel label2 = new JLabel();
label2.setText("Annotations");
panel1.add(label2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
final JPanel panel2 = new JPanel();
panel2.setLayout(new GridLayoutManager(1, 6, new Insets(0, 0, 0, 0), -1, -1));
main.add(panel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
registriesCombo = new JComboBox();
panel2.add(registriesCombo, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
unregisterBtn = new JButton();
unregisterBtn.setText("Unregister selected");
panel2.add(unregisterBtn, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
refreshBtn = new JButton();
refreshBtn.setText("Refresh");
panel2.add(refreshBtn, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
okBtn = new JButton();
okBtn.setText("Ok");
panel2.add(okBtn, new GridConstraints(0, 5, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
final JLabel label3 = new JLabel();
label3.setText("Registries");
panel2.add(label3, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
final Spacer spacer1 = new Spacer();
panel2.add(spacer1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
}

/** @noinspection ALL */
public JComponent $$$getRootComponent$$$() { return main; }

	private class ActsTableSelectionListener implements ListSelectionListener
	{
		public void valueChanged(ListSelectionEvent e)
		{
			int row = entries.getSelectedRow();
			Object act = row < 0 ? null : entries.getModel().getValueAt(row, 0);
			if(act instanceof Annotated)
			{
				annotEditor.setAnnotated((Annotated)act);
			}
			else
			{
				annotEditor.setAnnotated(null);
			}
		}
	}

	class EntryRenderer implements TableCellRenderer
	{
		final JLabel label = new JLabel();

		public EntryRenderer()
		{
			label.setOpaque(true);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			label.setText(((Entity)value).getId());

			if(isSelected)
			{
				label.setBackground(Color.BLUE);
				label.setForeground(Color.LIGHT_GRAY);
			}
			else
			{
				label.setBackground(Color.LIGHT_GRAY);
				label.setForeground(Color.BLACK);
			}

			return label;
		}
	}


}

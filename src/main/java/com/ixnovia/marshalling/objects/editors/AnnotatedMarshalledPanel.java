/*
 * Builds a panel showing an object's details as a two-column Name/Value table in a scroll pane
 * that fills the panel inside a 20-pixel margin. Objects that also implement Metadata get eight
 * rows read from their annotation; other annotated objects get a single "default" row with their
 * toString text. Anything not Annotated leaves the panel empty.
 */
package com.ixnovia.marshalling.objects.editors;

import com.ixnovia.metadata.Annotated;
import com.ixnovia.metadata.Metadata;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Panel that shows the metadata of an annotated object
 * as a name/value table.
 */
public class AnnotatedMarshalledPanel extends JPanel
{
	/**
	 * Read only by createContent, which the constructor calls once, so replacing this field later
	 * does not rebuild the table.
	 */
	private Object annotated = null;
	public AnnotatedMarshalledPanel(Object annotated)
	{
		this.annotated = annotated;
		createContent();
	}
	
	void createContent()
	{
		// Returns before any layout is set, so a non-annotated object yields a blank panel.
		if (!(annotated instanceof Annotated))
			return ;
		DefaultTableModel tableModel = new DefaultTableModel();
		tableModel.addColumn("Name");
		tableModel.addColumn("Value");
		
		// The test is on the object itself, not on what getAnnotation returns, while the cast
		// below is applied to getAnnotation's result.
		if(!(annotated instanceof Metadata))
		{
			tableModel.addRow(new Object[] { "default", annotated.toString() });
		}
		else
		{
			Metadata metada = (Metadata)((Annotated)annotated).getAnnotation();
			String name = "name", value = metada.getName();
			tableModel.addRow(new Object[] { name, value });
			
			name = "description";
			value = metada.getDescription();
			tableModel.addRow(new Object[] { name, value });
	
			name = "format";
			value = metada.getFormat();
			tableModel.addRow(new Object[] { name, value });
			
			name = "language";
			value = metada.getLanguage();
			tableModel.addRow(new Object[] { name, value });
				
			name = "location";
			value = metada.getLocation();
			tableModel.addRow(new Object[] { name, value });
					
			name = "publisher";
			value = metada.getPublisher();
			tableModel.addRow(new Object[] { name, value });
				
			name = "subject";
			value = metada.getSubject();
			tableModel.addRow(new Object[] { name, value });
			
			name = "type";
			value = metada.getType();
			tableModel.addRow(new Object[] { name, value });
		}
		// Every annotated object gets the table, whichever rows were added above.
		JTable table = new JTable(tableModel);
		setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridheight = 1;
		constraints.gridwidth = 1;
		// BOTH fill with both weights at 1 lets the scroll pane take all spare space when the
		// panel is resized.
		constraints.fill = GridBagConstraints.BOTH;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weightx = 1;
		constraints.weighty = 1;
		constraints.insets = new Insets(20, 20, 20, 20);
		add(new JScrollPane(table), constraints);
	}
}

/*
 * Shows the elements of a DataObject in a single-selection JTable with a label column and a value
 * column. Model reads each row straight from dobj.getData() on every call, taking the label from
 * the element's Style title, else its annotation, and the value as the element itself. The two
 * renderers turn those values into text. The constructor also strips the table's own Tab,
 * Shift-Tab, Enter and Escape handling, so pressing these keys in the table does not run its
 * built-in actions.
 */
package com.ixnovia.marshalling.objects.editors;

import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.marshalling.objects.DataObjectEditStyle;
import com.ixnovia.marshalling.objects.Style;
import com.ixnovia.metadata.Annotated;
import com.ixnovia.metadata.Metadata;
import com.ixnovia.util.Log;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Collections;

import javax.swing.InputMap;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * The table component, that shows the contents of the DataObject.
 * 
 *
 */
public class DataObjectEditorTable extends JTable 
{
	/**
	 * Creates new instance
	 * @param dobj The DataObject to represent
	 */
	public DataObjectEditorTable(DataObject dobj)
	{
		super(new Model(dobj));
		TableColumn annotCol = getColumnModel().getColumn(0);
		annotCol.setCellRenderer(new AnnotationRenderer());
		TableColumn valueCol = getColumnModel().getColumn(1);
		valueCol.setCellRenderer(new ValueRenderer());
		
		// Empty focus traversal key sets stop Tab and Shift-Tab from moving focus out of the
		// table.
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
		setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		InputMap im = getInputMap(javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// InputMap.get also consults parent maps, so the loop removes the local Escape binding,
		// moves to the parent, and repeats until no map left in the chain binds plain Escape or
		// the chain ends.
		while(im.get(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0)) != null){
			im.remove(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
			im = im.getParent();
			if (im == null) break;
		}

		// Same walk for plain Enter, which JTable would otherwise use to move the selection to the
		// next row.
		im = getInputMap(javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		while(im.get(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)) != null){
			im.remove(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
			im = im.getParent();
			if (im == null) break;
		}
	}

	/**
	 * Sets the DataObject
	 * @param dobj
	 */
	public void setDataObject(DataObject dobj)
	{
		// setModel rebuilds the columns from the new model, dropping the renderers set earlier, so
		// both are set again; the new Model also rereads the edit style from dobj.
		setModel(new Model(dobj));
		getColumnModel().getColumn(0).setCellRenderer(new AnnotationRenderer());
		getColumnModel().getColumn(1).setCellRenderer(new ValueRenderer());
		updateUI();
	}

	static class Model extends AbstractTableModel
	{
		private DataObject dobj;
		private DataObjectEditStyle style;
		
		public Model(DataObject dobj)
		{
			this.dobj = dobj;
			// The style is fixed at construction; setDataObject below swaps the data but keeps
			// this style and its headers.
			style = DataObjectEditStyle.getDataObjectStyle(dobj);
		}

		public void setDataObject(DataObject dobj)
		{
			this.dobj = dobj;
			fireTableDataChanged();
		}
		
		public String getColumnName(int column) 
		{
			// Column 0 gets the annotation header and any other column the values header.
			if (column == 0) return style.getAnnotationHeader();
			else return style.getValuesHeader();
		}

		public int getRowCount() 
		{
			// Read from getData on each call, so the row count follows the current DataObject.
			return dobj.getData().length;
		}

		public int getColumnCount() 
		{
			return 2;
		}

		public Object getValueAt(int rowIndex, int columnIndex)
		{
			Object obj = dobj.getData()[rowIndex];
			if (columnIndex == 0){
				// A non-empty Style title wins; otherwise an Annotated element gives its
				// annotation and any other element gives null, which AnnotationRenderer shows as a
				// placeholder.
				Style objStyle = Style.getStyle(obj);
				String title = objStyle.getTitle();
				if (title != null && !"".equals(title)) return title;

				if (obj instanceof Annotated)
					return ((Annotated )obj).getAnnotation();
				else return null;
			}
			else return obj;
		}

	}
	
	private class AnnotationRenderer extends DefaultTableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable table, 
		Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
				// A Metadata value is shown by its name, other values by toString, and null by a
				// placeholder text.
				if (value == null){
					value = "<annonymous>";
				}else if (value instanceof Metadata){
					value = ((Metadata )value).getName();
				}else{
					value = value.toString();
				}
			
			return super.getTableCellRendererComponent(table, 
				value, isSelected, hasFocus, row, column);
		}
	}
	
	private class ValueRenderer extends DefaultTableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable table, 
		Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
				// Marshalled values are shown as the text their render writes; a render failure is
				// logged and leaves the cell empty, as does a null value.
				if (value == null){
					value = "";
				}else if (value instanceof Marshalled){
					StringWriter sw = new StringWriter();
					try
					{
						((Marshalled )value).render(sw);
						value = sw.toString();
					}catch(IOException ex){
						Log.err(ex);
						value ="";
					}
				}else{
					value = value.toString();
				}
			
			return super.getTableCellRendererComponent(table, 
				value, isSelected, hasFocus, row, column);
		}
	}

}

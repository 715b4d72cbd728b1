/*
 * Table for an ArrayObject with one row per element: column 0 shows a label for the element,
 * column 1 the element itself. The nested Model reads the array on every call, and setArrayObject
 * swaps the array and fires a full data-changed event, which is how the editor refreshes the table
 * after each change. Two renderers turn the cell values into text. The constructor removes focus
 * traversal keys and the table's Escape and Enter bindings.
 */
package com.ixnovia.marshalling.objects.editors;

import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.marshalling.objects.ArrayObject;
import com.ixnovia.marshalling.objects.ArrayObjectEditStyle;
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
 * Table for editing the elements of an ArrayObject.
 */
public class ArrayObjectEditorTable extends JTable
{
static class Model extends AbstractTableModel
{
	private ArrayObject aobj;
	/**
	 * Taken from the constructor's array only; setArrayObject does not update it, so headers keep
	 * the first array's style.
	 */
	private ArrayObjectEditStyle style;

	public Model(ArrayObject aobj)
	{
		this.aobj  = aobj;
		this.style = ArrayObjectEditStyle.getArrayObjectStyle(aobj);
	}

	public void setArrayObject(ArrayObject aobj)
	{
		this.aobj = aobj;
		// A full change event lets the row count change when the array is resized.
		fireTableDataChanged();
	}

	public String getColumnName(int column)
	{
		if (column == 0)
			return style.getAnnotationHeader();
		else
			return style.getValuesHeader();
	}

	public int getRowCount()
	{
		return aobj.getElements().length;
	}

	public int getColumnCount()
	{
		return 2;
	}

	public Object getValueAt(int rowIndex, int columnIndex)
	{
		Object obj = aobj.getElements()[rowIndex];

		if (columnIndex == 0)
		{
			// Column 0 order: a non-empty style title, else the annotation of an Annotated
			// element, else null. Example: an element titled "x" shows "x"; an untitled annotated
			// element passes its annotation on for AnnotationRenderer to name.
			Style objStyle = Style.getStyle(obj);
			String title = objStyle.getTitle();
			if (title != null && !"".equals(title))
				return title;
			else if (obj instanceof Annotated)
				return ((Annotated)obj).getAnnotation();
			else
				return null;
		}
		else
			return obj;
	}
}

private class AnnotationRenderer extends DefaultTableCellRenderer
{
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column)
	{
		// A null label becomes the placeholder; a Metadata annotation shows its name; anything
		// else shows its toString.
		if (value == null)		
			value = "<annonymous>";
		else if (value instanceof Metadata)
			value = ((Metadata)value).getName();
		else 
			value = value.toString();
		
		return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}
}

private class ValueRenderer extends DefaultTableCellRenderer
{
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column)
	{
		if (value == null)		
			value = "";
		else if (value instanceof Marshalled)
		{
			// Marshalled values are shown through render; an IOException is logged and the cell is
			// left blank.
			StringWriter sw = new StringWriter();
			try
			{
				((Marshalled)value).render(sw);
				value = sw.toString();
			}
			catch(IOException e)
			{
				Log.err(e);
				value = "";
			}
		}
		else 
			value = value.toString();
		
		return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}
}	
	public ArrayObjectEditorTable(ArrayObject aobj)
	{
		super(new Model(aobj));
		
		// The column model is built from the Model, which always reports two columns, so indexes 0
		// and 1 exist.
		TableColumn annotCol = getColumnModel().getColumn(0);
		annotCol.setCellRenderer(new AnnotationRenderer());
		TableColumn valueCol = getColumnModel().getColumn(1);
		valueCol.setCellRenderer(new ValueRenderer());
		
		// With both sets empty, no key moves focus out of the table by traversal.
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
		setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);	
		
		// drop the Escape and Enter bindings from this input map and its parents
		InputMap im = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// InputMap.get also searches parent maps, so the loop runs while any map from the current
		// one upward still binds Escape, removing it one level at a time.
		while(im.get(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0)) != null)
		{
			im.remove(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));		
			im = im.getParent();
			if(im == null)
				break;
		}		
		
		im = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// Same walk for Enter, so the editor's key listener handles plain Enter.
		while(im.get(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)) != null)
		{
			im.remove(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));		
			im = im.getParent();
			if(im == null)
				break;
		}
	}
}

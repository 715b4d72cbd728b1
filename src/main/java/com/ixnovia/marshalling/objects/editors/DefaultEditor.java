package com.ixnovia.marshalling.objects.editors;

import com.ixnovia.metadata.objecteditor.AbstractObjectEditor;
import com.ixnovia.metadata.objecteditor.Modifier;
import com.ixnovia.metadata.objecteditor.ObjectEditorException;

import javax.swing.JPanel;

/**
 * The default editor for the marshalled object, shown in an AnnotatedMarshalledPanel.
 *
 */
public class DefaultEditor extends AbstractObjectEditor 
{
	private JPanel panel = null; 
	
	/**
	 * Creates new instance
	 * @param object The object to edit
	 * @param modifier The modifier
	 */
	public DefaultEditor(Object object, Modifier modifier){
		super(object, modifier);
		// The panel is built once from the object given at construction.
		panel = new AnnotatedMarshalledPanel(this.object);
	}
	
	public void close() throws ObjectEditorException
	{
		
	}

	/**
	 * Nothing needs to be submitted because this editor makes no changes.
	 */
	public void requestSubmit() throws ObjectEditorException
	{
		
	}

	public JPanel getPanel() throws ObjectEditorException 
	{
		return panel;
	}

}

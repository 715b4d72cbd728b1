package com.ixnovia.marshalling.objects.editors;

import com.ixnovia.marshalling.objects.impl.StringObjectImpl;
import com.ixnovia.metadata.objecteditor.Modifier;
import com.ixnovia.metadata.objecteditor.ObjectEditorException;

import java.awt.Dimension;

/**
 * The specific implementation of StringObjectEditor
 *
 */
public class DefaultTextAreaEditor extends StringObjectEditor 
{
	/**
	 * Creates new instance
	 * @param object The object to edit
	 * @param modifier The modifier
	 * @param dim The size
	 * @throws ObjectEditorException
	 */
	public DefaultTextAreaEditor(Object object, Modifier modifier, Dimension dim)
	throws ObjectEditorException
	{
		super(object,modifier,dim);
	}
	
	/**
	 * Creates new instance
	 * @param object The object to edit
	 * @param modifier The modifier
	 * @throws ObjectEditorException
	 */
	public DefaultTextAreaEditor(Object object, Modifier modifier)
	throws ObjectEditorException
	{
		super(object, modifier);
	}

	/**
	 * Typed text is wrapped as a StringObjectImpl, creating a new object for each string.
	 */
	protected Object prepareObject(String s)
	{
		return new StringObjectImpl(s);
	}
	
	
}

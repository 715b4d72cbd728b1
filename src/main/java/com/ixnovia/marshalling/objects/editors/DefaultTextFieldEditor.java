package com.ixnovia.marshalling.objects.editors;

import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.metadata.objecteditor.Modifier;
import com.ixnovia.metadata.objecteditor.ObjectEditorException;

/**
 * Default implementation of TextFieldEditor
 * 
 *
 */
public class DefaultTextFieldEditor extends TextFieldEditor 
{
	/**
	 * Creates new instance
	 * @param object The object to edit
	 * @param modifier The modifier
	 * @throws ObjectEditorException
	 */
	public DefaultTextFieldEditor(Object object, Modifier modifier) 
	throws ObjectEditorException 
	{
		super(object, modifier);
	}

	/**
	 * Text is turned into a string object through MarshallingUtils, giving a new value each call.
	 */
	protected Object prepareObject(String s)
	{
		return MarshallingUtils.newStringObject(s);
	}
}

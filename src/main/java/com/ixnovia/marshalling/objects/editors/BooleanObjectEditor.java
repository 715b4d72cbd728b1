/*
 * Edits a BooleanObject through a pair of radio buttons held in a ButtonGroup, and also supplies
 * two fixed, non-editable result objects in marshalled stream form. Clicking a button replaces the
 * editor's object with AnnotatedObjectFactory.adopt of the true or false value onto the current
 * object, then passes the new object to modifier.onChange. refresh reads getBoolean from the
 * current object and selects the matching button. When the object's Style is not editable, both
 * buttons are disabled and the value is only shown.
 */
package com.ixnovia.marshalling.objects.editors;

import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.marshalling.objects.BooleanObject;
import com.ixnovia.marshalling.objects.Style;
import com.ixnovia.metadata.objecteditor.AbstractObjectEditor;
import com.ixnovia.metadata.objecteditor.Modifier;
import com.ixnovia.metadata.objecteditor.ObjectEditorException;
import com.ixnovia.repository.impl.swing.ContextGroupAction;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.InputStream;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * The Object editor panel for editing BooleanObject. It contains a pair of radio buttons,
 * that reflect the state and can toggle it.
 */
public class BooleanObjectEditor extends AbstractObjectEditor 
{
	/**
	 * Built during field initialization, which runs after super(object, modifier) returns but
	 * before the type check in the constructor body.
	 */
	protected BooleanPanel panel = new BooleanPanel();

	/**
	 * Creates instance of BooleanObjectEditor
	 * @param object The object to edit
	 * @param modifier The modifier
	 * @throws ObjectEditorException
	 */
	public BooleanObjectEditor(Object object, Modifier modifier) throws ObjectEditorException 
	{
		super(object, modifier);
		if (!(object instanceof BooleanObject)){
			throw new ObjectEditorException("This object editor accepts "+BooleanObject.class.getName()+" instance only");
		}
	}

	public JPanel getPanel() throws ObjectEditorException {return panel;}

	public void close() throws ObjectEditorException{}
	
	
	class BooleanPanel extends AbstractObjectEditor.ObjectEditorPanel
	{
	
		JRadioButton radioTrue ;
		JRadioButton radioFalse;
		JLabel label;
		
		public BooleanPanel()
		{
			setLayout(new BorderLayout());
			add(createLabelArea(),BorderLayout.NORTH);
			updateLabel();
			
			JPanel radios = new JPanel();
			radios.setLayout(new BoxLayout(radios, BoxLayout.Y_AXIS));
			radioTrue = new JRadioButton("true");
			// Failures from changing the value are passed to handleThrowable instead of escaping
			// the listener.
			radioTrue.addActionListener(new ContextGroupAction(){
				public void actionPerformedInternal(ActionEvent ev) {
					try{trueSelected();}catch(ObjectEditorException ex){handleThrowable(ex);}						
				}});
			radios.add(radioTrue);
			radioFalse = new JRadioButton("false");
			radioFalse.addActionListener(new ContextGroupAction(){
				public void actionPerformedInternal(ActionEvent ev) {
					try{falseSelected();}catch(ObjectEditorException ex){handleThrowable(ex);}						
				}});
			radios.add(radioFalse);
			// The group keeps one of the two buttons selected at a time, so choosing one clears
			// the other.
			ButtonGroup group = new ButtonGroup();
			group.add(radioTrue);
			group.add(radioFalse);
			
			Style style = Style.getStyle(BooleanObjectEditor.this.object);
			// With a non-editable style both buttons still show the value but are disabled, so no
			// click can reach the selection handlers.
			if (!style.isEditable())
			{
				radioTrue.setEnabled(false);
				radioFalse.setEnabled(false);
			}
			// setSelected inside refresh fires no ActionEvent, so showing the initial value does
			// not call modifier.onChange.
			refresh();
			
			add(radios,BorderLayout.CENTER);
			add(createAnnotButtonsPanel(),BorderLayout.SOUTH);
		}
		
		private void trueSelected() throws ObjectEditorException
		{
 			// The adopted result becomes the editor's object before onChange, so a later refresh
 			// and the modifier both see the new value.
 			BooleanObjectEditor.this.object = 
 				AnnotatedObjectFactory.adopt(MarshallingUtils.getTrue(), BooleanObjectEditor.this.object);
			BooleanObjectEditor.this.modifier.onChange(BooleanObjectEditor.this.object);
		}

		private void falseSelected() throws ObjectEditorException
		{
			BooleanObjectEditor.this.object = 
 				AnnotatedObjectFactory.adopt(MarshallingUtils.getFalse(), BooleanObjectEditor.this.object);
			BooleanObjectEditor.this.modifier.onChange(BooleanObjectEditor.this.object);
		}


		protected void refresh()
		{
			// A true value selects radioTrue and anything else selects radioFalse; the ButtonGroup
			// clears the other button.
			if (((BooleanObject )BooleanObjectEditor.this.object).getBoolean())
				radioTrue.setSelected(true);
			else
				radioFalse.setSelected(true);
		}


	}

	/**
	 * Built once in the static block below: each is a true or false value given a non-editable
	 * Style titled Result and then an annotation, OK for true and Failed for false.
	 */
	public static final BooleanObject TRUE_RESULT, FALSE_RESULT;
	
	static{
		BooleanObject t = MarshallingUtils.getTrue();
		// A fresh Style per constant, so the two results share no style object.
		Style s = new Style();
		s.setTitle("Result");
		s.setEditable(false);
		t = (BooleanObject )s.annotate(t);
		TRUE_RESULT = (BooleanObject )AnnotatedObjectFactory.annotate(t, "OK");
		
		BooleanObject f = MarshallingUtils.getFalse();
		s = new Style();
		s.setTitle("Result");
		s.setEditable(false);
		f = (BooleanObject )s.annotate(f);
		FALSE_RESULT = (BooleanObject )AnnotatedObjectFactory.annotate(f, "Failed");
	}
	

	/**
	 * Gets the true result constant as an InputStream 
	 * @return the marshalled true result
	 */
	public static InputStream getTrueResultStream()
	{
		try{
			// MarshallingException is checked, so it is wrapped in a RuntimeException and neither
			// stream helper needs a throws clause.
			return MarshallingUtils.createMarshallStream(TRUE_RESULT);
		}catch(MarshallingException ex){
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Gets the false result constant as an InputStream 
	 * @return the marshalled false result
	 */
	public static InputStream getFalseResultStream()
	{
		try{
			return MarshallingUtils.createMarshallStream(FALSE_RESULT);
		}catch(MarshallingException ex){
			throw new RuntimeException(ex);
		}
	}
}

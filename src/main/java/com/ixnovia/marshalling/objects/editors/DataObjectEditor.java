/*
 * Edits a DataObject as a list of elements shown in a DataObjectEditorTable, with Add, Remove and
 * Edit available from buttons and from the Insert, Delete and Enter keys. Each change first
 * replaces the editor's object with createCopy of it, applies the change, gives the result to the
 * table model, and reports it through modifier.onChange; in the instant editing mode it then calls
 * modifier.onSubmit, and finally updateUI. Adding takes a new element from a
 * MarshalledObjectGenerator; editing opens the element's own default editor in an
 * ObjectEditorDialog with a local modifier that collects the result. Exceptions from these actions
 * go to handleThrowable.
 */
package com.ixnovia.marshalling.objects.editors;

import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.ObjectFactory;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.marshalling.objects.impl.BeanMarshallerImpl;
import com.ixnovia.metadata.objecteditor.AbstractModifier;
import com.ixnovia.metadata.objecteditor.AbstractObjectEditor;
import com.ixnovia.metadata.objecteditor.Modifier;
import com.ixnovia.metadata.objecteditor.ObjectEditorException;
import com.ixnovia.repository.impl.swing.ContextGroupAction;
import com.ixnovia.util.Log;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.io.StringWriter;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Object editor for data objects
 *
 */
public class DataObjectEditor extends AbstractObjectEditor 
{
	/**
	 * Created only after the type check, since DataObjectPanel casts object to DataObject when it
	 * builds its table.
	 */
	private final DataObjectPanel panel;
	
	/**
	 * Creates new instance
	 * @param object The DataObject instance to edit
	 * @param modifier The modifier
	 * @throws ObjectEditorException
	 */
	public DataObjectEditor(Object object, Modifier modifier) throws ObjectEditorException 
	{
		super(object, modifier);
		if (!(object instanceof DataObject)){
			throw new ObjectEditorException("This is the editor for "+DataObject.class.getName());
		}
		panel = new DataObjectPanel();
	}

	public void close() throws ObjectEditorException{ }

	public JPanel getPanel() throws ObjectEditorException 
	{
		return panel;
	}
	
	public void setEditingMode(String uri) throws ObjectEditorException 
	{}
	
	private class DataObjectPanel extends AbstractObjectEditor.ObjectEditorPanel
	{

		DataObjectEditorTable table; 
		JLabel label;
		
		public DataObjectPanel(){
			table = new DataObjectEditorTable((DataObject )object);
			table.addKeyListener(new KeyListener(){
				public void keyTyped(KeyEvent ev){}

				public void keyPressed(KeyEvent ev) 
				{
					try{
						// Enter edits only while Ctrl is not held, so Ctrl+Enter is left to other
						// handlers; Shift or Alt with Enter still edits.
						if (ev.getKeyCode() == KeyEvent.VK_ENTER && (ev.getModifiers() & ev.CTRL_MASK) == 0){
							editObject();						
						}else if (ev.getKeyCode() == KeyEvent.VK_DELETE){
							removeObject();						
						}else if (ev.getKeyCode() == KeyEvent.VK_INSERT){
							addObject();						
						}
					}catch(Exception ex){handleThrowable(ex);}
				}

				public void keyReleased(KeyEvent ev) {}	
			});

			JScrollPane scrollPane = new JScrollPane(table);
			
			setLayout(new GridBagLayout());
			GridBagConstraints cons = new GridBagConstraints();
			// Row 0 holds the label area across both columns; row 1 holds the table, which takes
			// the spare space, next to the button column; row 2 holds the annotation buttons under
			// the table.
			cons.fill = cons.BOTH;
			cons.weightx = 1;
			cons.anchor = cons.NORTHWEST;

			cons.gridx = 0;
			cons.gridy = 0;
			cons.gridwidth = 2;
			cons.weighty = 0;
			add(createLabelArea(),cons);
			

			cons.gridwidth = 1;
			cons.gridy = 1;
			cons.weighty = 1;
			add(scrollPane,cons);

			// weightx and weighty go to 0 here and keep that value for row 2, so only the table
			// grows when the panel is resized.
			cons.gridx = 1;
			cons.weightx = 0;
			cons.weighty = 0;
			add(createButtons(),cons);

			cons.gridx = 0;
			cons.gridy = 2;
			add(createAnnotButtonsPanel(),cons);

			makeComponentDefault(table);			
		}

		/**
		 * Builds the vertical Add, Remove and Edit column; each button runs the same method as its
		 * key and sends failures to handleThrowable.
		 */
		private JPanel createButtons()
		{
			JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

			JButton btnAdd = new JButton("Add");
			btnAdd.addActionListener(new ContextGroupAction(){

				public void actionPerformedInternal(ActionEvent ev) {
					try{addObject();}catch(Exception ex){handleThrowable(ex);}
				}});
			panel.add(btnAdd);

			JButton btnRemove = new JButton("Remove");
			btnRemove.addActionListener(new ContextGroupAction(){

				public void actionPerformedInternal(ActionEvent ev) {
					try{removeObject();}catch(Exception ex){handleThrowable(ex);}
				}});
			panel.add(btnRemove);

			JButton btnEdit = new JButton("Edit");
			btnEdit.addActionListener(new ContextGroupAction(){

				public void actionPerformedInternal(ActionEvent ev) {
					try{editObject();}catch(Exception ex){handleThrowable(ex);}
				}});
			panel.add(btnEdit);

			return panel;
		}
		
		private void addObject() throws MarshallingException, ObjectEditorException
		{
			// isOk is read as soon as setVisible returns; when it is false nothing changes, not
			// even the copy below.
			MarshalledObjectGenerator mog = getMOG();
			mog.setVisible(true);
			if (!mog.isOk){
				return;
			}
			Marshalled newObject = mog.generate();
			DataObjectEditor.this.object = ((DataObject )object).createCopy();
			// With no selected row the new element is appended; otherwise it goes in at the
			// selected index, e.g. with row 2 selected insertObject(2, newObject) is called.
			int index = table.getSelectedRow();
			if (index < 0) ((DataObject )object).addObject(newObject);
			else
				((DataObject )object).insertObject(index, newObject);
			((DataObjectEditorTable.Model)table.getModel()).setDataObject((DataObject)DataObjectEditor.this.object);
			modifier.onChange(DataObjectEditor.this.object);
			// In the instant editing mode each change is submitted at once after onChange; in
			// other modes only onChange is called here. Removal and editing use the same check.
			if ("http://www.ixnovia.com/metadata/objecteditor/editingmode/instant".equals(DataObjectEditor.this.mode))
				modifier.onSubmit();
			updateUI();
		}

		private void removeObject() throws MarshallingException, ObjectEditorException
		{
			// Only an explicit Yes proceeds to removal; No or closing the dialog cancels.
			if (JOptionPane.showConfirmDialog(this,"Are you sure?", "Object removal", 
					JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION){
				return;
			}
			
			// The confirmation comes before the selection check, so with no row selected the user
			// confirms and then gets the error message.
			int index = table.getSelectedRow();
			if (index < 0){
				JOptionPane.showMessageDialog(this,"Select the object first.","Error",JOptionPane.ERROR_MESSAGE);				
			}else{
				DataObjectEditor.this.object = ((DataObject )object).createCopy();
				// The element is read at the selected index and then removed by value through
				// removeObject.
				Object item = ((DataObject )object).getData()[index];
				((DataObject )object).removeObject(item);
				((DataObjectEditorTable.Model)table.getModel()).setDataObject((DataObject)DataObjectEditor.this.object);
				modifier.onChange(DataObjectEditor.this.object);
				if ("http://www.ixnovia.com/metadata/objecteditor/editingmode/instant".equals(DataObjectEditor.this.mode))
				modifier.onSubmit();
				updateUI();
			}			
		}
		
		private void editObject() throws InstantiationException, IllegalAccessException, 
			ObjectEditorException, MarshallingException
		{
			int index = table.getSelectedRow();
			if (index < 0){
				JOptionPane.showMessageDialog(this,"Select the object first.","Error",JOptionPane.ERROR_MESSAGE);				
			}else{
				DataObjectEditor.this.object = ((DataObject )object).createCopy();
				// Elements that are not Marshalled are wrapped in BeanMarshallerImpl so they too
				// supply an object factory class and a default editor.
				Object o1 = ((DataObject )object).getData()[index];
				if (!(o1 instanceof Marshalled)){
					o1 = new BeanMarshallerImpl(o1);
				}
				Marshalled item = (Marshalled )o1;
				Class factoryClass = item.getObjectFactoryClass();
				// newInstance needs an accessible no-argument constructor; InstantiationException
				// and IllegalAccessException are declared and reach handleThrowable through the
				// caller.
				ObjectFactory factory = (ObjectFactory )factoryClass.newInstance();
				
				// Local modifier for the nested editor: onChange stores the edited data in root,
				// onCancel clears it and onSubmit does nothing, so the outer modifier is told
				// nothing until the dialog is confirmed.
				Modifier modif = new AbstractModifier(item,null){
					public void onChange(Object data) throws ObjectEditorException 
					{
						root = data;
					}

					public void onSubmit() throws ObjectEditorException {}

					public void onCancel() throws ObjectEditorException 
					{root = null;}
				};
				
				ObjectEditorDialog editorDlg = ObjectEditorDialog.newObjectEditorDialog(this,
				factory.newDefaultEditor(item, modif));
				editorDlg.setVisible(true);
				// Only a confirmed dialog writes back: the value from modif.getObject replaces the
				// element at the same index of the copied DataObject.
				if (editorDlg.isOk){
					Marshalled newObj = (Marshalled )modif.getObject();
					((DataObject )DataObjectEditor.this.object).setObject(index, newObj);
					((DataObjectEditorTable.Model)table.getModel()).setDataObject((DataObject)DataObjectEditor.this.object);
					modifier.onChange(DataObjectEditor.this.object);
					if ("http://www.ixnovia.com/metadata/objecteditor/editingmode/instant".equals(DataObjectEditor.this.mode))
						modifier.onSubmit();
					updateUI();
				}
			}			
		}
		
		protected void refresh()
		{
			// Goes through the table's setDataObject, which builds a new model and sets the
			// renderers again.
			table.setDataObject((DataObject)DataObjectEditor.this.object);
		}
	}
	
	/**
	 * Wraps one Marshalled element so that toString gives its rendered text.
	 */
	class ListElement
	{
		Marshalled object;
		
		public ListElement(Marshalled object) {
			this.object = object;
		}

		public String toString(){
			StringWriter sw = new StringWriter();
			try
			{
				// A render failure is logged and raised as an IllegalStateException carrying only
				// the message, since toString cannot throw IOException.
				object.render(sw);
			}catch(IOException ex){
				Log.err(ex);
				throw new IllegalStateException(ex.getMessage());				
			}
			return sw.toString();
		}
	}
}

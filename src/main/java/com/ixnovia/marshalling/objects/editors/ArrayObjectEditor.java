/*
 * Swing editor for an ArrayObject that edits the object returned by MarshallingUtils.makeCopy
 * rather than the one passed in. The inner panel shows an optional element-factory combo, a
 * read-only dimension field, an optional size field and a table of elements; which parts appear is
 * decided by the edit style. The Set, Unset and Edit buttons and the Insert, Delete and Enter keys
 * change the selected element, and Enter in the size field resizes the array. Each change updates
 * the shared object field, pushes it into the table model, calls modifier.onChange, and also calls
 * onSubmit when mode is INSTANT.
 */
package com.ixnovia.marshalling.objects.editors;

import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.ObjectFactory;
import com.ixnovia.marshalling.ObjectFactoryMap;
import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.marshalling.objects.ArrayObject;
import com.ixnovia.marshalling.objects.ArrayObjectEditStyle;
import com.ixnovia.marshalling.objects.ArrayObjectFactory;
import com.ixnovia.marshalling.objects.RScriptException;
import com.ixnovia.metadata.Annotated;
import com.ixnovia.metadata.objecteditor.AbstractModifier;
import com.ixnovia.metadata.objecteditor.AbstractObjectEditor;
import com.ixnovia.metadata.objecteditor.Modifier;
import com.ixnovia.metadata.objecteditor.ObjectEditorException;
import com.ixnovia.repository.impl.swing.ContextGroupAction;
import com.ixnovia.util.Log;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.io.StringWriter;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

public class ArrayObjectEditor extends AbstractObjectEditor
{
	private final ArrayObjectPanel panel;
	private final ArrayObjectEditStyle style;

	public ArrayObjectEditor(Object object, Modifier modifier)
			throws ObjectEditorException
	{
		// The superclass receives the original object; the type check and the copy below come
		// after it.
		super(object, modifier);

		if (!(object instanceof ArrayObject))
			throw new ObjectEditorException("This is the editor for "
					+ ArrayObject.class.getName());

		try
		{
			// From here on edits touch only the copy, and the caller learns of them through the
			// modifier callbacks.
			this.object = MarshallingUtils.makeCopy((ArrayObject) object);
		}
		catch (MarshallingException e)
		{
			throw new ObjectEditorException(e);
		}

		// Must be set before the panel is built, because the panel's constructor reads it to
		// decide which fields to create.
		style = ArrayObjectEditStyle.getArrayObjectStyle(this.object);
		panel = new ArrayObjectPanel();
	}

	public JPanel getPanel() throws ObjectEditorException
	{
		return panel;
	}

	private class ArrayObjectPanel extends ObjectEditorPanel
	{
		ArrayObjectEditorTable table;
		JLabel label;
		/**
		 * Starts with the registered factory names; adjustFactoryCombo may insert the element
		 * class name at index 0.
		 */
		JComboBox factoryCombo = new JComboBox(ObjectFactoryMap.getInstance()
				.getFactoryNames());
		JTextField dimField;
		JTextField sizeField;
		/**
		 * True only while refresh re-selects the combo entry, so the combo listener ignores that
		 * programmatic selection.
		 */
		boolean adjusting;

		/**
		 * Bound to Enter in the size field; errors from the resize are passed to handleThrowable
		 * instead of propagating.
		 */
		AbstractAction recomputeAction = new AbstractAction()
		{

			public void actionPerformed(ActionEvent e)
			{
				try
				{
					recomputeArray();
				}
				catch (Exception e1)
				{
					handleThrowable(e1);
				}
				
			}
			
		};

		public ArrayObjectPanel()
		{
			super();
			
			try
			{
				// Any failure while building the parts is logged and rethrown as an
				// IllegalStateException carrying only the message.
				setLayout(new BorderLayout());
				add(createLabelArea(), BorderLayout.NORTH);
				add(createCentralArea(), BorderLayout.CENTER);
				add(createButtons(), BorderLayout.EAST);
				add(createAnnotButtonsPanel(), BorderLayout.SOUTH);
				// table is created in createCentralArea, so this call must follow it.
				makeComponentDefault(table);
			}
			catch (Exception e)
			{
				Log.err(e);
				throw new IllegalStateException(e.getMessage());
			}
		}

		/**
		 * Each combo entry that names a factory class is instantiated by reflection; other entries,
		 * such as an element class name inserted before, are passed over. The first factory that
		 * supports the element class is selected. If none does, the element class name itself is
		 * inserted at the top, unless it is listed already.
		 */
		private void adjustFactoryCombo()
				throws ClassNotFoundException, IllegalAccessException,
				InstantiationException
		{
			String factName = ((ArrayObject) object).getElementClass()
					.getName();
			int count = factoryCombo.getItemCount();
			boolean listed = false;

			for (int i = 0; i < count; i++)
			{
				String regFactName = factoryCombo.getItemAt(i).toString();
				// Checked before loading the class, so an entry matching the element class counts
				// as listed even though it is skipped below.
				if (regFactName.equals(factName))
					listed = true;
				// An entry that is not a loadable class name throws ClassNotFoundException out of
				// this method.
				Class regFactClass = Class.forName(regFactName);
				if (!ObjectFactory.class.isAssignableFrom(regFactClass))
					continue;
				// Needs a public no-argument constructor on the factory class.
				ObjectFactory fact = (ObjectFactory) regFactClass.newInstance();
				// The first supporting factory wins, so the combo order decides between factories
				// that both accept the class.
				if (fact.isSupportedClass(factName))
				{
					factoryCombo.setSelectedIndex(i);
					return;
				}
			}

			// The listed flag stops repeated calls from refresh inserting the class name again.
			if (!listed)
				factoryCombo.insertItemAt(factName, 0);
			return;
		}

		private JPanel createCentralArea() throws ClassNotFoundException,
				IllegalAccessException, InstantiationException
		{
			JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

			if (style.isShowFactoryList())
			{
				panel.add(new JLabel("Object factory for elements:"));
				// Editable, so a typed class name can be selected; recomputeArray and
				// elementsClassChanged load whatever text is selected.
				factoryCombo.setEditable(true);
				// Runs before the action listener is attached, so this initial selection does not
				// trigger elementsClassChanged.
				adjustFactoryCombo();
				factoryCombo.setAlignmentX(JComponent.LEFT_ALIGNMENT);
				factoryCombo.addActionListener(new ContextGroupAction()
				{

					public void actionPerformedInternal(ActionEvent e)
					{
						if (adjusting)
							return;
						try
						{
							elementsClassChanged();
						}
						catch (Exception e1)
						{
							// On failure the combo is re-synced to the array's current element
							// class before the original error is reported.
							try
							{
								adjustFactoryCombo();
							}
							catch (Exception e2)
							{
								handleThrowable(e2);
							}
							
							handleThrowable(e1);
						}
					}

				});

				panel.add(factoryCombo);
			}

			if (style.isShowDimension())
			{
				panel.add(new JLabel("Array dimension:", SwingConstants.LEFT));
				// Always shows 1; nothing in this panel writes the array's dimension into it.
				dimField = new JTextField("1");
				dimField.setEditable(false);
				panel.add(dimField);
			}

			if (style.isShowSize())
			{
				panel.add(new JLabel("Size"));
				sizeField = new JTextField();

				String size = "" + ((ArrayObject) object).getElements().length;
				sizeField.setText(size);

				// Typing a size does nothing until Enter is pressed while the field has focus.
				InputMap im = sizeField.getInputMap(JComponent.WHEN_FOCUSED);
				im.put(
						KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false),
						"recompute");

				ActionMap am = sizeField.getActionMap();
				am.put("recompute", recomputeAction);

				panel.add(sizeField);
			}

			panel.add(new JLabel(style.getListName()));
			table = new ArrayObjectEditorTable((ArrayObject) object);

			table.addKeyListener(new KeyListener()
			{
				public void keyTyped(KeyEvent e)
				{
				}

				public void keyPressed(KeyEvent e)
				{
					try
					{
						// Enter with Ctrl held is ignored. The table's constructor strips its own
						// Enter and Escape bindings.
						if (e.getKeyCode() == KeyEvent.VK_ENTER
								&& (e.getModifiers() & KeyEvent.CTRL_MASK) == 0)
						{
							editObject();
						}
						else if (e.getKeyCode() == KeyEvent.VK_DELETE)
						{
							unsetObject();
						}
						else if (e.getKeyCode() == KeyEvent.VK_INSERT)
						{
							setObject();
						}
					}
					catch (Exception e1)
					{
						handleThrowable(e1);
					}
				}

				public void keyReleased(KeyEvent e)
				{
				}
			});

			JScrollPane scrollPane = new JScrollPane(table);
			// Gives the table area a 300 by 200 starting size inside the vertical box.
			scrollPane.setPreferredSize(new Dimension(300, 200));
			panel.add(scrollPane);
			scrollPane.setAlignmentX(JComponent.LEFT_ALIGNMENT);

			return panel;
		}

		private JPanel createButtons()
		{
			JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

			// Set button
			JButton btnSet = new JButton("Set");
			// Set, Unset and Edit share the same selection check and notify sequence as the
			// matching table keys.
			btnSet.addActionListener(new ContextGroupAction()
			{
				public void actionPerformedInternal(ActionEvent e)
				{
					try
					{
						setObject();
					}
					catch (Exception e1)
					{
						handleThrowable(e1);
					}
				}
			});
			panel.add(btnSet);

			JButton btnUnset = new JButton("Unset");
			btnUnset.addActionListener(new ContextGroupAction()
			{
				public void actionPerformedInternal(ActionEvent e)
				{
					try
					{
						unsetObject();
					}
					catch (Exception e1)
					{
						handleThrowable(e1);
					}
				}
			});
			panel.add(btnUnset);

			JButton btnEdit = new JButton("Edit");
			btnEdit.addActionListener(new ContextGroupAction()
			{

				public void actionPerformedInternal(ActionEvent e)
				{
					try
					{
						editObject();
					}
					catch (Exception e1)
					{
						handleThrowable(e1);
					}
				}
			});
			panel.add(btnEdit);

			return panel;
		}

		/**
		 * Keeps the first elements up to the new size and fills added slots from the combo's
		 * factory. Example: old size 3, typed 5 gives elements 0 to 2 kept and 3, 4 from
		 * newObject; typed 2 keeps 0 and 1 and drops the rest.
		 */
		private void recomputeArray() throws IllegalAccessException,
				InstantiationException, MarshallingException,
				ObjectEditorException, ClassNotFoundException
		{
			// Both factories are loaded before the size is parsed, so a bad combo entry fails even
			// when the size text is also bad.
			ArrayObjectFactory aof = (ArrayObjectFactory) ((ArrayObject) object)
					.getObjectFactoryClass().newInstance();
			ObjectFactory elementFactory = (ObjectFactory) Class.forName(
					factoryCombo.getSelectedItem().toString()).newInstance();

			int newSize;

			try
			{
				// A non-integer leaves the array untouched after the message. A negative number
				// passes here and fails when the array is allocated.
				newSize = Integer.parseInt(sizeField.getText());
			}
			catch (NumberFormatException e)
			{
				JOptionPane.showMessageDialog(this, e.getMessage());
				return;
			}

			Object[] oldElements = ((ArrayObject) object).getElements();
			int oldArraySize = oldElements.length;

			Object[] copiedElements = new Object[newSize];

			for (int i = 0; i < newSize; i++)
			{
				if (i < oldArraySize)
				{
					copiedElements[i] = ((ArrayObject) object).getElements()[i];
				}
				else
				{
					copiedElements[i] = elementFactory.newObject();
				}
			}

			Object oldObject = object;
			// A new ArrayObject keeps the old element class and dimension; only the element list
			// changes.
			object = aof.newArrayObject(((ArrayObject) object)
					.getElementClass(), ((ArrayObject) object).getDimension(),
					copiedElements);

			// When the old object was annotated, the result of AnnotatedObjectFactory.adopt, given
			// the new and old objects, becomes the edited object.
			if (oldObject instanceof Annotated)
			{
				object = AnnotatedObjectFactory.adopt(object, oldObject);
			}

			((ArrayObjectEditorTable.Model) table.getModel())
					.setArrayObject((ArrayObject) object);

			// The model is updated before onChange, and onSubmit follows only in INSTANT mode; in
			// other modes the change is just reported.
			modifier.onChange(object);

			if (com.ixnovia.metadata.objecteditor.ObjectEditor.INSTANT.equals(mode))
				modifier.onSubmit();

			updateUI();
		}

		/**
		 * Switches the element class to the selected factory's default class while passing the
		 * existing elements through unchanged.
		 */
		private void elementsClassChanged() throws IllegalAccessException,
				InstantiationException, ClassNotFoundException,
				MarshallingException, ObjectEditorException
		{
			ArrayObjectFactory aof = (ArrayObjectFactory) ((ArrayObject) object)
					.getObjectFactoryClass().newInstance();
			// If the selected entry is not an ObjectFactory class, the cast fails and the combo
			// listener re-syncs the selection.
			ObjectFactory newElementFactory = (ObjectFactory) Class.forName(
					factoryCombo.getSelectedItem().toString()).newInstance();

			Object oldObject = object;
			object = aof.newArrayObject(Class.forName(newElementFactory
					.getDefaultClass()), ((ArrayObject) object).getDimension(),
					((ArrayObject) object).getElements());

			if (oldObject instanceof Annotated)
			{
				object = AnnotatedObjectFactory.adopt(object, oldObject);
			}

			((ArrayObjectEditorTable.Model) table.getModel())
					.setArrayObject((ArrayObject) object);

			modifier.onChange(object);

			if (com.ixnovia.metadata.objecteditor.ObjectEditor.INSTANT.equals(mode))
				modifier.onSubmit();

			updateUI();
		}

		private void setObject() throws MarshallingException,
				ObjectEditorException
		{
			int index = table.getSelectedRow();

			if (index < 0)
			{
				JOptionPane.showMessageDialog(this,
						"Select the element first.", "Error",
						JOptionPane.ERROR_MESSAGE);
				return;
			}

			// The element is replaced only when the generator dialog reports isOk after setVisible
			// returns.
			MarshalledObjectGenerator mog = getMOG();
			mog.setVisible(true);
			if (!mog.isOk)
				return;
			Marshalled newObject = mog.generate();

			try
			{
				((ArrayObject) object).getElementRef(index).assign(newObject);
			}
			catch (RScriptException e)
			{
				Log.err(e);
				throw new IllegalStateException(e.getMessage());
			}

			((ArrayObjectEditorTable.Model) table.getModel())
					.setArrayObject((ArrayObject) object);

			modifier.onChange(object);

			if (com.ixnovia.metadata.objecteditor.ObjectEditor.INSTANT.equals(mode))
				modifier.onSubmit();

			updateUI();
		}

		/**
		 * Resets the selected element to a fresh object from that element's own factory, not the
		 * combo's. Only Yes goes on; No or a closed confirm dialog aborts.
		 */
		private void unsetObject() throws MarshallingException,
				ObjectEditorException
		{
			int index = table.getSelectedRow();

			if (index < 0)
			{
				JOptionPane.showMessageDialog(this,
						"Select the object first.", "Error",
						JOptionPane.ERROR_MESSAGE);
				return;
			}

			if (JOptionPane.showConfirmDialog(this, "Are you sure?",
					"Object removal", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			{
				return;
			}

			try
			{
				Marshalled item = (Marshalled) ((ArrayObject) object)
						.getElements()[index];
				// Uses the element's own factory, so the reset value has the element's current
				// type, not the combo's.
				Class factoryClass = item.getObjectFactoryClass();
				ObjectFactory factory = (ObjectFactory) factoryClass
						.newInstance();

				((ArrayObject) object).getElementRef(index).assign(
						factory.newObject());
			}
			catch (RScriptException e)
			{
				Log.err(e);
				throw new IllegalStateException(e.getMessage());
			}
			catch (InstantiationException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}

			((ArrayObjectEditorTable.Model) table.getModel())
					.setArrayObject((ArrayObject) object);

			modifier.onChange(object);

			if (com.ixnovia.metadata.objecteditor.ObjectEditor.INSTANT.equals(mode))
				modifier.onSubmit();

			updateUI();
		}

		private void editObject() throws InstantiationException,
				IllegalAccessException, ObjectEditorException,
				MarshallingException
		{
			int index = table.getSelectedRow();
			if (index < 0)
				JOptionPane.showMessageDialog(this,
						"Select the object first.", "Error",
						JOptionPane.ERROR_MESSAGE);
			else
			{
				Marshalled item = (Marshalled) ((ArrayObject) object)
						.getElements()[index];
				Class factoryClass = item.getObjectFactoryClass();
				ObjectFactory factory = (ObjectFactory) factoryClass
						.newInstance();
				// Local modifier: onChange records the latest value in root, onSubmit does nothing
				// and onCancel clears root, so nothing reaches the array unless the dialog ends
				// with isOk.
				Modifier modif = new AbstractModifier(item, null)
				{

					public void onChange(Object data)
							throws ObjectEditorException
					{
						this.root = data;
					}

					public void onSubmit() throws ObjectEditorException
					{
					}

					public void onCancel() throws ObjectEditorException
					{
						this.root = null;
					}

				};
				// The nested editor comes from the element's own factory and edits the element
				// object itself.
				ObjectEditorDialog editorDlg = ObjectEditorDialog
						.newObjectEditorDialog(this, factory.newDefaultEditor(item, modif));
				editorDlg.setVisible(true);
				if (editorDlg.isOk)
				{
					// Takes the value the nested editor last reported through modif.
					Marshalled newObj = (Marshalled) modif.getObject();
					try
					{
						((ArrayObject) object).getElementRef(index).assign(newObj);
					}
					catch (RScriptException e)
					{
						Log.err(e);
						throw new IllegalStateException(e.getMessage());
					}
					((ArrayObjectEditorTable.Model) table.getModel()).setArrayObject((ArrayObject)object);
					
					modifier.onChange(object);
					
					if(com.ixnovia.metadata.objecteditor.ObjectEditor.INSTANT.equals(mode))
						modifier.onSubmit();
					
					updateUI();
				}
			}
		}

		/**
		 * Re-syncs the combo, size field and table from the current object.
		 */
		protected void refresh()
		{
			try
			{
				// selecting a combo entry here must not fire elementsClassChanged
				adjusting = true;
				try
				{
					// Runs even when the style hides the factory list, since the combo is always
					// created as a field.
					adjustFactoryCombo();
				}
				finally
				{
					adjusting = false;
				}

				// sizeField is null when the style hides the size field.
				if (sizeField != null)
				{
					String size = "" + ((ArrayObject) object).getElements().length;
					sizeField.setText(size);
				}

				((ArrayObjectEditorTable.Model) table.getModel())
						.setArrayObject((ArrayObject) object);
			} catch (Exception e	)
			{
				handleThrowable(e);
			}
		}

	}

	/**
	 * Shows a Marshalled value as the text its render method writes. A render IOException is
	 * logged and rethrown as IllegalStateException.
	 */
	class ListElement
	{
		Marshalled object;

		public ListElement(Marshalled object)
		{
			this.object = object;
		}

		public String toString()
		{
			StringWriter sw = new StringWriter();
			try
			{
				object.render(sw);
				return sw.toString();
			}
			catch (IOException e)
			{
				Log.err(e);
				throw new IllegalStateException(e.getMessage());
			}
		}
	}

}

/*
 * Backs a Swing table of the tasks that the task controller returns for one user's credentials,
 * with one row per task and one column per TaskColumn. Each column object supplies its cell value
 * and decides whether the cell is editable, and through adjustColumns it sets its header and cell
 * editor. The data and status columns install button editors whose popup menus let the user view
 * or update a task's data, interrupt a running task or discard a finished one. The row list is a
 * snapshot that refresh reloads from the controller, and the editors look tasks up in it by row
 * index.
 */
package com.ixnovia.tasks;

import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.marshalling.ObjectFactory;
import com.ixnovia.marshalling.objects.editors.ObjectEditorDialog;
import com.ixnovia.metadata.objecteditor.ObjectEditorException;
import com.ixnovia.metadata.objecteditor.SimpleModifier;
import com.ixnovia.security.UserCredentials;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class TasksTableModel extends AbstractTableModel {
	
	/**
	 * Source of the task list, queried with uc in the constructor and again on each refresh.
	 */
	final TaskController tc;
	final UserCredentials uc;
	
	/**
	 * Snapshot copy of the controller's tasks, where table row i is element i; refresh replaces it
	 * as a whole rather than updating it in place.
	 */
	Vector tasks;
	
	/**
	 * Runs after the field initializer and the instance initializer below, so all five columns
	 * already exist when the task list is first loaded.
	 */
	public TasksTableModel(TaskController tc, UserCredentials uc) {
		this.tc = tc;
		this.uc = uc;
		this.tasks = new Vector(this.tc.getTasks(this.uc));
	}
	
	public int getRowCount() {
		return tasks.size();
	}

	public int getColumnCount() {
		return columns.size();
	}

	/**
	 * Delegates to the column object for that index. Checked exceptions from getValue are wrapped
	 * in RuntimeException because TableModel methods cannot declare them, while runtime exceptions
	 * pass through unchanged.
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		assert rowIndex < this.tasks.size() : "Invalid row index " + rowIndex;
		assert columnIndex < this.columns.size() : "Invalid column index " + columnIndex;
		TaskColumn tcol = (TaskColumn)columns.get(columnIndex);
		try {
			return tcol.getValue((Task)this.tasks.get(rowIndex));
		} catch (Exception e) {
			if (e instanceof RuntimeException) throw (RuntimeException)e;
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Editability is decided per column and task; only the data and status columns return true.
	 */
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		assert rowIndex < this.tasks.size() : "Invalid row index " + rowIndex;
		assert columnIndex < this.columns.size() : "Invalid column index " + columnIndex;
		TaskColumn tcol = (TaskColumn)columns.get(columnIndex);
		return tcol.isEditable((Task)this.tasks.get(rowIndex));
	}
	
	/**
	 * This must stay declared before the initializer block below. Java runs field and instance
	 * initializers in textual order, and each TaskColumn constructor adds itself here, so the
	 * vector has to exist first. Insertion order gives the columns their indexes 0 to 4.
	 */
	Vector columns = new Vector();
	// Each column registers itself in the columns vector when created
	{
		new IdColumn();
		new DescriptionColumn();
		new OwnerColumn();
		new DataColumn();
		new StatusColumn();
	}
	
	/**
	 * Pairs column i of this list with column i of the given model, so call it after the table has
	 * built its columns from this model and while they are still in that order and count.
	 */
	void adjustColumns(TableColumnModel columnModel) {
		for(int i=0; i<this.columns.size(); i++) {
			TaskColumn taskColumn = (TaskColumn)columns.get(i);
			taskColumn.adjustColumn(columnModel.getColumn(i));
		}
	}
	
	/**
	 * Reloads the snapshot and tells listeners that every row may have changed, since the row
	 * count and order can differ from before.
	 */
	public void refresh() {
		this.tasks = new Vector(this.tc.getTasks(this.uc));
		fireTableDataChanged();
	}
	
	/**
	 * Constructing any subclass registers it with the enclosing model, so a column's index is its
	 * order of construction; cells are read-only unless a subclass overrides isEditable.
	 */
	abstract class TaskColumn {
		TaskColumn() {
			TasksTableModel.this.columns.add(this);
		}
		abstract Object getValue(Task task) throws Exception;
		boolean isEditable(Task task) {return false;}
		public abstract void adjustColumn(TableColumn column);
	}
	
	class IdColumn extends TaskColumn {
		IdColumn() {super();}
		Object getValue(Task task) throws Exception {
			return task.getId();
		}
		public void adjustColumn(TableColumn column) {
			column.setHeaderValue("Task id");
		}
	}
	
	class DescriptionColumn extends TaskColumn {
		DescriptionColumn() {super();}
		Object getValue(Task task) throws Exception {
			return task.getDescription();
		}
		public void adjustColumn(TableColumn column) {
			column.setHeaderValue("Description");
		}
	}
	
	class OwnerColumn extends TaskColumn {
		OwnerColumn() {super();}
		Object getValue(Task task) throws Exception {
			return task.getOwner();
		}
		public void adjustColumn(TableColumn column) {
			column.setHeaderValue("Owner");
		}
	}
	
	/**
	 * Shows a fixed placeholder in every row. The cell is always editable so that clicking it
	 * starts the button editor, which offers the data actions.
	 */
	class DataColumn extends TaskColumn {
		DataColumn() {super();}
		Object getValue(final Task task) throws Exception {
			return "...";
		}
		boolean isEditable(Task task) {return true;}
		@Override
		public void adjustColumn(TableColumn column) {
			column.setHeaderValue("View/Update data");
			column.setCellEditor(new Editor());
		}		
		/**
		 * One editor instance serves every row of the column; curTask and the popup contents are
		 * reset each time editing starts.
		 */
		class Editor extends AbstractCellEditor implements TableCellEditor {
			int status;
			Task curTask;
			JButton button;
			JPopupMenu popup = new JPopupMenu();
			class UpdateCommand extends AbstractAction {
				public UpdateCommand() {super("Update");}
				public void actionPerformed(ActionEvent e) {
					try {
						doUpdate();
					} catch (Exception e1)	{
						if (e1 instanceof RuntimeException) throw (RuntimeException)e1;
						throw new RuntimeException(e1);	
					} finally {
						// stopCellEditing runs in finally so the editor closes even when the
						// action fails.
						Editor.this.stopCellEditing();
					}
				}
			}
			class ViewCommand extends AbstractAction {
				public ViewCommand() {super("View");}
				public void actionPerformed(ActionEvent e) {
					try {
						doViewData();
					} catch (Exception e1)	{
						if (e1 instanceof RuntimeException) throw (RuntimeException)e1;
						throw new RuntimeException(e1);	
					} finally {
						Editor.this.stopCellEditing();
					}
				}
			}
			public Editor() {
				// Clicking the button opens the popup at its top-left corner;
				// getTableCellEditorComponent fills in the menu items for the current row.
				button  = new JButton("...");
				{
					button.setBackground(Color.WHITE);
					button.setBorderPainted(false);
					button.setHorizontalAlignment(SwingConstants.LEFT);
					button.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							popup.show(button, 0, 0);
						}
					});
				}
			}
			@Override
			public Object getCellEditorValue() {
				return "...";
			}
			public Component getTableCellEditorComponent(JTable table,
					Object value, boolean isSelected, int row, int column) {
				// The row indexes the model's snapshot directly. A live task that is not
				// interrupted gets View and Update, a live interrupted task gets only View, and a
				// finished task gets only View.
				this.curTask = (Task)tasks.get(row);
				popup.removeAll();
				if (curTask.isAlive()) {
					popup.add(new ViewCommand());
					try {
						if (!curTask.isInterrupted()) 
							popup.add(new UpdateCommand());
					} catch (NoSuchTaskException e)	{
						throw new RuntimeException(e);	
					}
				}
				else {
					popup.add(new ViewCommand());
				}
				return button;
			}		
			private void doUpdate() 
			throws NoSuchTaskException, InstantiationException, IllegalAccessException, ObjectEditorException, InterruptedException {
				// Only Marshalled data can be edited: its factory class is instantiated
				// reflectively to build a default editor around the data.
				Object data = curTask.getData();
				if (data instanceof Marshalled) {
					ObjectFactory factory = null;
					factory = (ObjectFactory)(((Marshalled)data).getObjectFactoryClass()).newInstance();  
					ObjectEditorDialog oed = 
						ObjectEditorDialog.newObjectEditorDialog(this.button, factory.newDefaultEditor(data, new SimpleModifier()));
					oed.setVisible(true);
					// isOk is read as soon as setVisible returns, and the edited object is written
					// back only if the user also confirms.
					if (oed.isOk) {
						data = oed.getEditor().getModifier().getObject();
						if (JOptionPane.showConfirmDialog(this.button, "Are you sure to set the new data for the task?", "Set task data", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
							// The task is attached before setData and detached in finally, so it
							// is detached even when setData throws.
							curTask.attach();
							try {
								curTask.setData(data);
							} finally {
								curTask.detach();
							}
						}
					}
				}
				else {
					JOptionPane.showMessageDialog(button, "The task has associated an unsupported kind of data");
				}
			}
			/**
			 * Opens the same editor dialog as doUpdate, but never writes the result back to the
			 * task.
			 */
			private void doViewData()
			throws NoSuchTaskException, InstantiationException, IllegalAccessException, ObjectEditorException {
				Object data =  curTask.getData();
				if (data instanceof Marshalled) {
					ObjectFactory factory = null;
					factory = (ObjectFactory)(((Marshalled)data).getObjectFactoryClass()).newInstance();
					ObjectEditorDialog oed = 
						ObjectEditorDialog.newObjectEditorDialog(this.button, factory.newDefaultEditor(data, new SimpleModifier()));
					oed.setVisible(true);
				}
				else {
					JOptionPane.showMessageDialog(button, "The task has associated an unsupported kind of data");
				}
			}
		}
	}
	
	class StatusColumn extends TaskColumn {
		StatusColumn() {super();}
		/**
		 * Maps the two flags to four labels: for example, alive and interrupted gives
		 * interrupting, and neither alive nor interrupted gives finished.
		 */
		Object getValue(Task task) throws Exception {
			String status;
			if (task.isAlive()) {
				if (task.isInterrupted()) status = "interrupting"; else status = "running";
			}
			else {
				if (task.isInterrupted()) status = "interrupted"; else status = "finished";
			}
			return status;
		}
		/**
		 * Editable in every row; the editor decides per task which action, if any, to offer.
		 */
		boolean isEditable(Task task) {return true;}
		@Override
		public void adjustColumn(TableColumn column) {
			column.setHeaderValue("Status");
			column.setCellEditor(new Editor());
		}		
		class Editor extends AbstractCellEditor implements TableCellEditor {
			int status;
			Task curTask;
			JButton button;
			JPopupMenu popup = new JPopupMenu();
			public Editor() {
				button  = new JButton();
				{
					button.setBackground(Color.WHITE);
					button.setHorizontalAlignment(SwingConstants.LEFT);
					button.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							popup.show(button, 0, 0);
						}
					});
				}
			}
			class InterruptCommand extends AbstractAction {
				public InterruptCommand() {super("Interrupt");}
				public void actionPerformed(ActionEvent e) {
					try {
						if (JOptionPane.showConfirmDialog(button, "Are you sure to interrupt the task?", "Interrupt the task", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
							curTask.interrupt();
						}
					} catch (Exception e1) {
						if (e1 instanceof RuntimeException) throw (RuntimeException)e1;
						throw new RuntimeException(e1);
					} finally {
						Editor.this.stopCellEditing();
					}
				}
			}
			class DiscardCommand extends AbstractAction {
				public DiscardCommand() {super("Discard");}
				public void actionPerformed(ActionEvent e) {
					try {
						if (JOptionPane.showConfirmDialog(button, "Are you sure to discard the task?", "Discard the task", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
							curTask.discard();
							// Clearing curTask makes getCellEditorValue return an empty string,
							// and refresh reloads the list so the discarded task's row can drop
							// out.
							curTask = null;
							TasksTableModel.this.refresh();
						}
					} catch (Exception e1)	{
						if (e1 instanceof RuntimeException) throw (RuntimeException)e1;
						throw new RuntimeException(e1);
					} finally {
						Editor.this.stopCellEditing();
					}
				}
			}		
			/**
			 * The model inherits setValueAt from AbstractTableModel, which does nothing, so this
			 * value changes no task.
			 */
			public Object getCellEditorValue() {
				if (curTask == null) return ""; 
				try {
					return StatusColumn.this.getValue(curTask);
				} catch (Exception e) {
					if (e instanceof RuntimeException) throw (RuntimeException)e;
					throw new RuntimeException(e);
				}
			}
			public Component getTableCellEditorComponent(JTable table,
					Object value, boolean isSelected, 
					int row, int column) {
				try {
					this.curTask = (Task)tasks.get(row);
					popup.removeAll();
					// A live task that is already being interrupted gets null instead of the
					// button, so it has no menu. Otherwise a live task offers Interrupt and a
					// finished task offers Discard.
					if (curTask.isAlive()) {
						if (curTask.isInterrupted()) return null;
						else popup.add(new InterruptCommand());
					}
					else {
						popup.add(new DiscardCommand());
					}
					// The button shows the same label the cell renders, computed from the task's
					// current flags.
					button.setText(StatusColumn.this.getValue(this.curTask).toString());
					return button;
				} catch (Exception e) {
					if (e instanceof RuntimeException) throw (RuntimeException)e;
					throw new RuntimeException(e);
				}
			}
		}
	}
}

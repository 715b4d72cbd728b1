/*
 * Shows a security subject's activities as a grid of cells, with a second table beside it in the
 * given row-header viewport that names the activity on each row. rebuild builds a
 * SecuritySubjectTableModel from the enclosing dialog's subject, the mediator and the current
 * filter, then swaps in that model, its column model and a fresh row header. Mouse and key
 * listeners either open popup menus built from actions on the enclosing SecuritySubjectDialog, run
 * its edit-associations action on a double click or Enter, or tell the mediator that the selected
 * cell changed.
 */
package com.ixnovia.security.ui;

import com.ixnovia.active.Activity;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.model.PriorityCondition;
import com.ixnovia.security.SecuritySubject;
import com.ixnovia.security.SecuritySubjectAdministratorException;
import com.ixnovia.statemachine.NoSuchStateCondition;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.DefaultListSelectionModel;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class SecuritySubjectTable extends JTable
{
	/**
	 * getSsubj reads the subject from this dialog on each call, so every rebuild uses whatever
	 * subject the dialog holds at that moment.
	 */
	SecuritySubjectDialog ssubjDlg;

	RowHeader rowHeader;
	final EventMediator mediator;
	final JViewport rowHeaderViewport;

	/**
	 * setActFilter does not rebuild; a new filter reaches the model only at the next rebuild call.
	 */
	ActivityFilter actFilter;
	
	public SecuritySubject getSsubj()
	{
		return ssubjDlg.ssubj;
	}
	
	public ActivityFilter getActFilter()
	{
		return actFilter;
	}
	
	public void setActFilter(ActivityFilter actFilter)
	{
		this.actFilter = actFilter;
	}
	
	public SecuritySubjectTable(SecuritySubjectDialog ssubjDlg, final EventMediator mediator, JViewport rowHeaderViewport, ActivityFilter actFilter)
	{
		this.ssubjDlg = ssubjDlg;
		this.mediator = mediator;
                this.rowHeaderViewport = rowHeaderViewport;
		this.actFilter = actFilter;
		 

		// Pressing a header selects its whole column; columnAtPoint gives -1 outside any column,
		// which the guard skips.
		getTableHeader().addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				JTableHeader header = (JTableHeader)e.getSource();
				int index = header.columnAtPoint(e.getPoint());
				if (index >= 0) 
				{
					setColumnSelectionInterval(index, index);
				}
			}
			public void mouseReleased(MouseEvent e)
			{
				if (e.isPopupTrigger())
				{
					JTableHeader header = (JTableHeader)e.getSource();
					int index = header.columnAtPoint(e.getPoint());
					if (index >= 0) 
					{
						setColumnSelectionInterval(index, index);
					}
					JPopupMenu popup = getPopupMenu();
					popup.show(e.getComponent(), e.getX(), e.getY());
				}
				// Runs on every header release, popup or not, so the mediator always hears of the
				// new column selection.
				mediator.fireCellSelected(SecuritySubjectTable.this);
			}
		});
		
		addMouseListener(new MouseAdapter()
		{
			public void mouseReleased(MouseEvent e)
			{
				// A popup-trigger release opens the cell menu instead of reporting a selection;
				// any other release reports it.
				if (e.isPopupTrigger())
				{
					JPopupMenu popup = null;
					popup = getPopupMenuForCell();
					popup.show(e.getComponent(), e.getX(), e.getY());
				}
				else
				{
					mediator.fireCellSelected(SecuritySubjectTable.this);
				}		
			}

			@Override
			public void mouseClicked(MouseEvent e)
			{
				if(e.getClickCount() == 2)
				{
					getSecurityDialog().EDIT_ASSOCIATIONS_ACTION.actionPerformed(null);
				}
			}
		});

		addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyReleased(KeyEvent e)
			{
				// Enter opens the association editor; every other key release, including arrow
				// moves, is reported to the mediator as a selection change.
				int code = e.getKeyCode();
				if(code == KeyEvent.VK_ENTER)
				{
					getSecurityDialog().EDIT_ASSOCIATIONS_ACTION.actionPerformed(null);
				}
				else
				{
					mediator.fireCellSelected(SecuritySubjectTable.this);
				}
			}
		});
		// Called last so the first model, column model and row header exist before the table is
		// shown.
		rebuild();
    }
	
    private JPopupMenu getPopupMenuForCell()
    {
	    JPopupMenu popup = new JPopupMenu();
	    
	    popup.add(getSecurityDialog().EDIT_ASSOCIATIONS_ACTION);

		// The menu is built anew on each trigger, and adjust is called on this action each time
		// before it is added.
		getSecurityDialog().DISABLE_ACTIVITY_ACTION.adjust();
		popup.add(getSecurityDialog().DISABLE_ACTIVITY_ACTION);

	    popup.add(getSecurityDialog().EDIT_STATE_CONDITION_ACTION);
	    popup.add(getSecurityDialog().EDIT_ACTIVITY_SOURCE_ACTION);
	    return popup;
    }

	/**
	 * JTable binds Enter to moving to the next row; mapping that binding to an empty action keeps
	 * the selected cell in place so the Enter handler edits that cell.
	 */
	private void removeDefaultActions()
	{
		ActionMap am = getActionMap();
		InputMap im = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		KeyStroke kstrEnter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false);
		Object actionEnter = im.get(kstrEnter);
		am.put(actionEnter, new AbstractAction(){ public void actionPerformed(ActionEvent e) { } });
	}

	public void rebuild()
	{
                try 
		{
			TableModel oldModel = getModel();
			// Unregistering first keeps the discarded model from receiving events after it is
			// replaced.
			if(oldModel instanceof SecuritySubjectTableModel)
			{
				((SecuritySubjectTableModel)oldModel).unregisterListeners();
			}
			SecuritySubjectTableModel model = new SecuritySubjectTableModel(getSsubj(), mediator, actFilter);
			setModel(model);
			setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// Replaces the columns setModel created by default with the model's own column model.
			setColumnModel(model.getColumnModel());
			// Run on every rebuild, after the model and column model are set.
			removeDefaultActions();
			rowHeader = new RowHeader();
			rowHeaderViewport.setView(rowHeader);
			// With row selection also on, this makes the selection a single cell rather than a
			// whole row.
			setColumnSelectionAllowed(true);
		} 
		catch (SecuritySubjectAdministratorException e)
		{
			throw  new RuntimeException(e);
		}
		catch (NoSuchStateCondition noSuchStateCondition)
		{
			throw new RuntimeException(noSuchStateCondition);
		} 
		catch (NoSuchActivityException e)
		{
			throw new RuntimeException(e);
		}

	}
	
	/**
	 * The cast needs the table to sit inside a SecuritySubjectDialog; every popup and double-click
	 * or Enter handler goes through it.
	 */
	private SecuritySubjectDialog getSecurityDialog()
	{
		return(SecuritySubjectDialog)SwingUtilities.windowForComponent(this);
	}
	
	private JPopupMenu getPopupMenu()
	{
		JPopupMenu popup = new JPopupMenu();
		
		JMenuItem item = new JMenuItem("Edit");
		item.addActionListener(getSecurityDialog().EDIT_STATE_CONDITION_ACTION);//edit
		popup.add(item);
		
		item = new JMenuItem("Delete");
		item.addActionListener(getSecurityDialog().REMOVE_STATE_CONDITION_ACTION);//delete
		popup.add(item);		
		
		item = new JMenuItem("Owner role"); // set owner role
		item.addActionListener(getSecurityDialog().SET_OWNER_ACTION);
		popup.add(item);	
		return popup;
	}
	
	/**
	 * Returns null when no row or no column is selected; otherwise the cell's condition.
	 */
	public PriorityCondition getSelectedCondition()
	{
		int col = getSelectedColumn();
		int row = getSelectedRow();
		if(col >= 0 && row >= 0)
		{
			SecuritySubjectTableModel.TableCell cell = (SecuritySubjectTableModel.TableCell) getValueAt(row, col);
			return(cell.getStateCondition());
		}
		return null;
	}
	
	public Activity getSelectedActivity()
	{
		int col = getSelectedColumn();
		int row = getSelectedRow();
		if(col >= 0 && row >= 0)
		{
			SecuritySubjectTableModel.TableCell cell = (SecuritySubjectTableModel.TableCell) getValueAt(row, col);
			return(cell.act);
		}
		return null;
	}
	
	public JComponent getRowHeader() {return(rowHeader);}    
	
	/**
	 * Row count and values are read live from the main table's model, so the header follows each
	 * rebuild, and row height is taken from the main table so rows line up.
	 */
	class RowHeader extends JTable
	{
		class RowHeaderModel extends AbstractTableModel
		{
			public RowHeaderModel()
			{
			}
			
            public int getRowCount()
			{
				return(SecuritySubjectTable.this.getModel().getRowCount());
			}
			
			public int getColumnCount()
			{
				return(1);
			}
			
			public Object getValueAt(int rowIndex, int columnIndex)
			{
				// Row index doubles as the index into the model's activities array.
				return(((SecuritySubjectTableModel) SecuritySubjectTable.this.getModel()).activities[rowIndex]);
			}
		}
		
		public RowHeader()
		{
			RowHeaderModel model = new RowHeaderModel();
			setModel(model);
			DefaultListSelectionModel lsm = new DefaultListSelectionModel();
			lsm.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			setSelectionModel(lsm);
			// Sized from the preferred size at construction, when the row count of the current
			// model is known.
			setPreferredScrollableViewportSize(getPreferredSize());
			setRowSelectionAllowed(false);
			getColumnModel().getColumn(0).setCellRenderer(new RowHeaderRenderer());
			addMouseListener(new MouseAdapter()
			{
				public void mouseReleased(MouseEvent e)
				{
				}
			});
		}
		
		public int getRowHeight()
		{
			return(SecuritySubjectTable.this.getRowHeight());
		}
	}
	
	class RowHeaderRenderer implements TableCellRenderer
	{
		JLabel header = new JLabel();
		
		public RowHeaderRenderer()
		{
			header.setOpaque(true);
		}

        /**
         * Ignores selection and focus: every name is drawn black on white.
         */
        public Component getTableCellRendererComponent
			(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			Activity act = (Activity) table.getModel().getValueAt(row, column);
			header.setText(act.getName());
			header.setForeground(Color.BLACK);
			header.setBackground(Color.WHITE);
			return(header);
		}
	}
}

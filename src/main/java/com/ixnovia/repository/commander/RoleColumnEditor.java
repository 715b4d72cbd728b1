/*
 * A table cell editor that chooses an owner role for a row's document from a combo box. When the
 * row's document is a SecuritySubject, the combo lists the roles supervised by the current session
 * identity's role. Committing sets the chosen role as owner through the subject's security
 * administrator. Administrator or state-condition failures are logged, reported through
 * Commander.handleException, and give a null value.
 */
package com.ixnovia.repository.commander;

import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.security.Identity;
import com.ixnovia.security.Role;
import com.ixnovia.security.SecuritySubject;
import com.ixnovia.security.SecuritySubjectAdministratorException;
import com.ixnovia.statemachine.NoSuchStateCondition;
import com.ixnovia.util.Log;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class RoleColumnEditor extends AbstractCellEditor implements TableCellEditor {
//======================== private attributes ===========================================

private JComboBox combo = new JComboBox();
private RepositoryDocument doc;

//======================== public methods ===============================================

public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
  // Reads the document from column 0 of the model, whatever column is being edited.
  doc = (RepositoryDocument) table.getModel().getValueAt(row, 0);
  // For any other document the combo keeps its previous model.
  if (doc instanceof SecuritySubject) {
    SecuritySubject subject = (SecuritySubject) doc;
    Identity ident = subject.getSecuritySession().getIdentity();
    ComboBoxModel model = new DefaultComboBoxModel(ident.getRole().getSupervisedRoles(false));
    combo.setModel(model);
  }
  return combo;
}

public Object getCellEditorValue() {
  try {
    // With no selection, role is null and is passed on as is.
    Role role = (Role) combo.getSelectedItem();
    if (doc instanceof SecuritySubject) {
      SecuritySubject subject = (SecuritySubject) doc;
      subject.getSecurityAdministrator().setOwnerRole(role, null);
    }
    // The role is returned even when doc is not a SecuritySubject, in which case nothing was
    // changed.
    return role;
  } catch (SecuritySubjectAdministratorException e) {
    Log.err(e);
    Commander.handleException(combo, e);
    return null;
  } catch (NoSuchStateCondition noSuchStateCondition) {
    Log.err(noSuchStateCondition);
    Commander.handleException(combo, noSuchStateCondition);
    return null;
  }
}

}

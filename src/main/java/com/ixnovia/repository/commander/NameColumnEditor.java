/*
 * A Swing table cell editor that renames a repository document. It offers a text field prefilled
 * with the current name only when the name may be read and set. On commit it writes the new name
 * back, optionally inside a monitor session the user confirms.
 */
package com.ixnovia.repository.commander;

import com.ixnovia.repository.MonitorService;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryDocumentActivity;
import com.ixnovia.security.SecurityUtils;

import java.awt.Component;
import java.io.IOException;

import javax.swing.AbstractCellEditor;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

public class NameColumnEditor extends AbstractCellEditor implements TableCellEditor {
private JTextField edit = new JTextField();
private RepositoryDocument doc;

/**
 * The value must be a RepositoryDocument. Returning null gives no editor when either permission is
 * missing.
 */
public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
  doc = (RepositoryDocument) value;
  if (SecurityUtils.activityAllowed(doc, RepositoryDocumentActivity.GET_NAME) &&
      SecurityUtils.activityAllowed(doc, RepositoryDocumentActivity.SET_NAME)) {
    edit.setText(doc.getName());
    return edit;
  } else {
    return null;
  }
}

/**
 * Uses the doc stored by the latest getTableCellEditorComponent call, so that call must come
 * first.
 */
public Object getCellEditorValue() {
  // NO_OPTION means no monitoring; it becomes YES_OPTION only if the user picks Yes, which also
  // triggers stopMonitor in the finally block.
  int notify = JOptionPane.NO_OPTION;
  if (SecurityUtils.activityAllowed(doc, RepositoryDocumentActivity.SET_NAME)) {
    try {
      // The user is asked only when the handler supports monitoring.
      if (doc.getRepositoryHandler() instanceof MonitorService) {
        notify = JOptionPane.showConfirmDialog(edit, "Notify?", "Notification", JOptionPane.YES_NO_OPTION);
        if (notify == JOptionPane.YES_OPTION) {
          ((MonitorService) doc.getRepositoryHandler()).startMonitor();
        }
      }

      // Runs after startMonitor so the rename happens inside the monitored session.
      doc.setName(edit.getText());

    } catch (IOException e) {
      // An IOException is only printed, and the document is still returned as the edited value.
      e.printStackTrace();
    } finally {
      if (notify == JOptionPane.YES_OPTION) {
        ((MonitorService) doc.getRepositoryHandler()).stopMonitor();
      }
    }
    return doc;
  } else {
    return null;
  }
}

}

package com.ixnovia.repository.commander;

import com.ixnovia.metadata.AnnotatedImpl;
import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.impl.swing.ContextGroupAction;
import com.ixnovia.repository.util.RepositoryUtils;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Internal use only, for {@link GeneralAnnotationSelectionDialog}
 */
public class GeneralAnnotationSelection {
    private JButton removeBtn;
    private JButton removeAllBtn;
    private JPanel main;
    private JScrollPane sp;
    private JList list;
    private JButton addBtn;
    private JButton addRegBtn;
    private JRadioButton allRadio;
    private JRadioButton noneRadio;
    private JRadioButton selectedRadio;
    private JRadioButton exludeSelectedRadio;

    public GeneralAnnotationSelection(String[] namespaces) {
        $$$setupUI$$$();

        DefaultListModel model = new DefaultListModel();
        for (int i=0; i<namespaces.length; i++) {
            String namespace = namespaces[i];
            model.addElement(namespace);
        }
        list.setModel(model);
        list.setEnabled(false);

        sp.setPreferredSize(new Dimension(240, 200));
        
        ButtonGroup group = new ButtonGroup();
        group.add(allRadio);
        group.add(noneRadio);
        group.add(selectedRadio);
        group.add(exludeSelectedRadio);
        
        allRadio.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                list.setEnabled(false);
            }
        });
        noneRadio.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                list.setEnabled(false);
            }
        });
        selectedRadio.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                list.setEnabled(true);
            }
        });
        exludeSelectedRadio.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                list.setEnabled(true);
            }
        });
        addBtn.addActionListener(new ContextGroupAction() {
            protected void actionPerformedInternal(ActionEvent e) {
                String input = JOptionPane.showInputDialog(main,
                        "Type the namespace", "Add annotation namespace", JOptionPane.ERROR_MESSAGE);
                if (input != null) {
                    ((DefaultListModel)list.getModel()).addElement(input);
                    list.invalidate();
                }
            }
        });
        addRegBtn.addActionListener(new ContextGroupAction() {
            protected void actionPerformedInternal(ActionEvent e) {
                AnnotatedImpl annotations = new AnnotatedImpl();
                String[] nss = RepositoryController.getCurrentSession().getSecurityAdministrator().getNamespaces();
                for (int i=0; i<nss.length; i++) {
                    String ns = nss[i];
                    annotations.setAnnotation(ns, "");
                }
                AnnotationSelectionDialog dialog = AnnotationSelectionDialog.createDialog(main, annotations, true);
                dialog.setVisible(true);
                if (dialog.isOk()) {
                    nss = dialog.getNamespaces();
                    for (int i=0; i<nss.length; i++) {
                        String ns = nss[i];
                        ((DefaultListModel)list.getModel()).addElement(ns);
                    }
                    list.invalidate();
                }
            }
        });
        removeAllBtn.addActionListener(new ContextGroupAction() {
            protected void actionPerformedInternal(ActionEvent e) {
                ((DefaultListModel)list.getModel()).removeAllElements();
            }
        });
        removeBtn.addActionListener(new ContextGroupAction() {
            protected void actionPerformedInternal(ActionEvent e) {
                Object sel = list.getSelectedValue();
                if (sel != null) {
                    ((DefaultListModel)list.getModel()).removeElement(sel);
                } else {
                    JOptionPane.showMessageDialog(main, "Select an item ...");
                }
            }
        });
    }

    public JPanel getMain() {
        return main;
    }

    public RepositoryUtils.NamespaceFilter getNamespaceFilter() {
        if (allRadio.isSelected()) {
            return new RepositoryUtils.AllFilter();
        }
        if (noneRadio.isSelected()) {
            return new RepositoryUtils.NoneFilter();
        }
        Enumeration elements = ((DefaultListModel)list.getModel()).elements();
        List selected = new ArrayList();
        while (elements.hasMoreElements()) {
            Object element = elements.nextElement();
            selected.add(element);
        }
        if (selectedRadio.isSelected()) {
            return new RepositoryUtils.PositiveSelectionFilter(selected);
        } else {
            return new RepositoryUtils.NegativeSelectionFilter(selected);
        }
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        main = new JPanel();
        main.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        sp = new JScrollPane();
        main.add(sp, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        list = new JList();
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        sp.setViewportView(list);
        JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(5, 1, new Insets(0, 0, 0, 0), -1, -1));
        main.add(panel1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        addBtn = new JButton();
        addBtn.setText("Add");
        panel1.add(addBtn, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        addRegBtn = new JButton();
        addRegBtn.setText("Add Registered");
        panel1.add(addRegBtn, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        removeBtn = new JButton();
        removeBtn.setText("Remove");
        panel1.add(removeBtn, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        removeAllBtn = new JButton();
        removeAllBtn.setText("Remove All");
        panel1.add(removeAllBtn, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(6, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panel2, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        allRadio = new JRadioButton();
        allRadio.setSelected(true);
        allRadio.setText("All");
        panel2.add(allRadio, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        noneRadio = new JRadioButton();
        noneRadio.setText("None");
        panel2.add(noneRadio, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        selectedRadio = new JRadioButton();
        selectedRadio.setSelected(false);
        selectedRadio.setText("Include selected");
        panel2.add(selectedRadio, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        panel2.add(spacer1, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final Spacer spacer2 = new Spacer();
        panel2.add(spacer2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        exludeSelectedRadio = new JRadioButton();
        exludeSelectedRadio.setText("Exclude selected");
        panel2.add(exludeSelectedRadio, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return main;
    }
}

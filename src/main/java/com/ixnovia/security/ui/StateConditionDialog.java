/*
 * Modal editor for a state condition's alias, priority and expression. The caller shows the
 * dialog, which blocks until Ok or Cancel hides it, and then reads the public fields; isOk tells
 * whether condition and priority hold a validated result. Ok parses the alias and expression
 * through StateConditionFactory and the priority as an int. If either fails, an error box is
 * shown, the error is logged and the dialog stays open for correction.
 */
package com.ixnovia.security.ui;

import com.ixnovia.model.PriorityCondition;
import com.ixnovia.model.StateCondition;
import com.ixnovia.model.StateConditionFactory;
import com.ixnovia.util.Log;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class StateConditionDialog extends JDialog {
    /**
     * Ok assigns this before parsing the priority, so it may hold a new value even when that parse
     * fails; read it only when isOk is true.
     */
    public StateCondition condition;
    public int priority;
    /**
     * Cancel resets this to false, and it becomes true only after both parses succeed.
     */
    public boolean isOk = false;
    private JTextField aliasField = new JTextField(15);
    private JTextField priorityField = new JTextField("0", 4);
    private JTextArea exprField = new JTextArea("*", 5, 35);

    /**
     * Prefills the fields from an existing condition; Ok still stores a fresh parse and leaves the
     * passed condition untouched.
     */
    public StateConditionDialog(Frame owner, PriorityCondition condition) throws HeadlessException {
        this(owner);

        aliasField.setText(condition.getAlias());
        priorityField.setText("" + condition.getPriority());
        exprField.setText(condition.getExpression());
    }

    public StateConditionDialog(Frame owner) throws HeadlessException {
        // Passing true makes the dialog modal, so the caller's setVisible(true) blocks until a
        // button handler calls setVisible(false).
        super(owner, "State condition editor", true);

        Container pane = getContentPane();

        pane.setLayout(new BorderLayout());
        pane.add(prepareControls(), BorderLayout.NORTH);
        pane.add(prepareButtons(), BorderLayout.SOUTH);
        // Sizes the dialog to both panels before centring it on the owner.
        pack();
        setLocationRelativeTo(owner);
    }

    private JPanel prepareControls() {
        JPanel panel = new JPanel();

        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        JLabel label = new JLabel("Alias:");

        panel.add(label);
        panel.add(aliasField);
        label = new JLabel("Priority:");
        panel.add(label);
        panel.add(priorityField);
        label = new JLabel("Expression:");
        panel.add(label);
        exprField.setWrapStyleWord(true);

        JScrollPane sp = new JScrollPane(exprField);


        panel.add(sp);

        return panel;

    }

    private JPanel prepareButtons() {
        JPanel panel = new JPanel(new FlowLayout());
        JButton btnOk = new JButton("Ok");

        btnOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // Errors from the expression and from the priority both land in the catch; for
                    // example, priority text high makes parseInt throw, the message is shown and
                    // isOk stays as it was.
                    condition = StateConditionFactory.newInstance().parse(aliasField.getText(), exprField.getText());
                    priority = Integer.parseInt(priorityField.getText());
                } catch (Exception e1) {
                    JOptionPane.showMessageDialog(StateConditionDialog.this, e1.getMessage(), "State condition error",
                            JOptionPane.ERROR_MESSAGE);
                    Log.err(e1);
                    return;
                }
                isOk = true;
                setVisible(false);
            }
        });
        panel.add(btnOk);

        JButton btnCancel = new JButton("Cancel");

        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                isOk = false;
                setVisible(false);
            }
        });
        panel.add(btnCancel);

        return panel;
    }
}

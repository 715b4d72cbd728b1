/*
 * A modal input dialog for the commander with a message label, a text field prefilled with a value
 * (optionally read-only) and an optional check box above Ok and Cancel buttons. Callers create it
 * through createDialog, show it, and after it hides read the public ok flag, getInput and
 * isChecked. Ok is the root pane's default button, so Enter confirms the input.
 */
package com.ixnovia.repository.commander;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class CommanderInputBox extends JDialog
{
    private JTextField input;
    private JCheckBox check;

    /**
     * True only after Ok; Cancel sets it false. Closing the window another way leaves the previous
     * value, which starts as false.
     */
    public boolean ok;

    public CommanderInputBox(Frame owner, String title, String message, boolean readOnly, String value, boolean checkBox, String checkBoxTitle)
            throws HeadlessException
    {
        // Modal means show blocks the caller until Ok or Cancel hides the dialog.
        super(owner, true); // making dialog application modal
        setLocationRelativeTo(owner);
        init(title, message, readOnly, value, checkBox, checkBoxTitle);
    }

    public CommanderInputBox(Dialog owner, String title, String message, boolean readOnly, String value, boolean checkBox,
            String checkBoxTitle) throws HeadlessException
    {
        super(owner, true); // making dialog application modal
        setLocationRelativeTo(owner);
        init(title, message, readOnly, value, checkBox, checkBoxTitle);
    }

    private void init(String title, String message, boolean readOnly, String value, boolean checkBox, String checkBoxTitle)
    {
        setTitle(title);

        JPanel main = new JPanel(new BorderLayout());
        main.add(createInputBoxPanel(message, readOnly, value, checkBox, checkBoxTitle), BorderLayout.NORTH);
        main.add(createButtons(), BorderLayout.SOUTH);

        getContentPane().add(main);
        pack();
    }

    /**
     * A Dialog owner goes to the Dialog constructor; any other window is cast to Frame.
     */
    public static CommanderInputBox createDialog(Component c, String title, String message, boolean readOnly, String value, boolean checkBox,
            String checkBoxTitle)
    {
        Window w = SwingUtilities.windowForComponent(c);
        if (w instanceof Dialog)
        {
            return new CommanderInputBox((Dialog) w, title, message, readOnly, value, checkBox, checkBoxTitle);
        }
        return new CommanderInputBox((Frame) w, title, message, readOnly, value, checkBox, checkBoxTitle);
    }

    private JPanel createInputBoxPanel(String message, boolean readOnly, String value, boolean checkBox, String checkBoxTitle)
    {
        // Only the row count is fixed, so the column count follows the number of components.
        // Without a check box, two components give one column, with the label stacked above the
        // field. With a check box, three components give two columns: label and field in the first
        // row, the check box in the second.
        JPanel inputBoxes = new JPanel(new GridLayout(2, 2));
        inputBoxes.add(new JLabel(message));
        input = new JTextField(value);
        // A read-only field still shows the value, and getInput still returns it.
        if (readOnly)
        {
            input.setEditable(false);
        }

        inputBoxes.add(input);
        if (checkBox)
        {
            // check exists only when checkBox is true and always starts unchecked. isChecked must
            // only be called on dialogs built with a check box, because check is null otherwise.
            check = new JCheckBox(checkBoxTitle, false);
            inputBoxes.add(check);
        }
        return inputBoxes;
    }

    private JPanel createButtons()
    {
        FlowLayout layout = new FlowLayout();
        layout.setAlignment(FlowLayout.CENTER);
        JPanel buttons = new JPanel(layout);

        // creating ok button
        JButton okBtn = new JButton("Ok");
        okBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                ok = true;
                // hide is the older form of setVisible(false); it returns control to the code that
                // showed the modal dialog.
                CommanderInputBox.this.hide();
            }
        });
        buttons.add(okBtn);
        // Enter anywhere in the dialog triggers Ok, so typing then pressing Enter confirms.
        getRootPane().setDefaultButton(okBtn);

        // creating cancel button
        JButton cancelBtn = new JButton("Cancel");
        cancelBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                ok = false;
                CommanderInputBox.this.hide();
            }
        });
        buttons.add(cancelBtn);

        return buttons;
    }

    public String getInput()
    {
        // Returns the field's text even after Cancel, so callers should check ok first.
        return input.getText();
    }

    public boolean isChecked()
    {
        return check.isSelected();
    }
}

package com.ixnovia.util.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * A modal date/time picker: a spinner starting at the current time, with OK and Cancel. After
 * setVisible(true) returns, isOk() tells whether OK was pressed and getDate() gives the date.
 */
public class CalendarDialog extends JDialog {

    private JSpinner spinner;
    /**
     * Stays false unless OK is pressed, so closing the window or pressing Cancel reads as a
     * cancel.
     */
    private boolean ok = false;

    private CalendarDialog(Window owner, String title) {
        // Application-modal, so setVisible(true) blocks until dispose(), and isOk() and getDate()
        // can be read right after it returns.
        super(owner, title, ModalityType.APPLICATION_MODAL);
        // Closing the window disposes it, which ends the modal wait with ok still false.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        spinner = new JSpinner(new SpinnerDateModel());
        // 24-hour pattern with seconds. Typed text must match it, or commitEdit keeps the last
        // value.
        spinner.setEditor(new JSpinner.DateEditor(spinner, "yyyy-MM-dd HH:mm:ss"));

        JButton okBtn = new JButton("OK");
        okBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // Takes over text typed but not yet committed; invalid text keeps the last value.
                    spinner.commitEdit();
                } catch (ParseException ex) {
                }
                // Set before dispose(), since dispose() ends the modal wait in setVisible.
                ok = true;
                dispose();
            }
        });
        JButton cancelBtn = new JButton("Cancel");
        cancelBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttons.add(okBtn);
        buttons.add(cancelBtn);

        JPanel spinnerPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        spinnerPanel.add(spinner);
        getContentPane().add(spinnerPanel, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Enter in the spinner presses OK, with the same commit.
        getRootPane().setDefaultButton(okBtn);
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Builds the dialog over the window holding the given component; the caller shows it.
     */
    public static CalendarDialog newDialog(Component owner, String title) {
        // A component that is not in any window gives a null ancestor, and the dialog then has no
        // owner.
        Window window = owner instanceof Window ? (Window)owner : SwingUtilities.getWindowAncestor(owner);
        return new CalendarDialog(window, title);
    }

    public boolean isOk() {
        return ok;
    }

    /**
     * After Cancel this is still the spinner's value: the creation time, or whatever was edited.
     */
    public Date getDate() {
        return (Date)spinner.getValue();
    }
}

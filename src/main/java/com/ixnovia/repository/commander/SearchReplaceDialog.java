/*
 * Lets a user edit the search settings of a SearchReplaceBean in a modal dialog. The caller fills
 * the widgets with setData and then shows the dialog. Because the dialog is modal,
 * setVisible(true) blocks until Ok or Cancel hides it. The caller then reads isOk and, when it is
 * true, copies the widgets back with getData. Both copy methods handle the same twelve bean
 * properties in the same order, so a new setting needs a widget, a grid row and a line in each
 * method.
 */
package com.ixnovia.repository.commander;

import com.ixnovia.repository.impl.list.SearchDocsProviderFactory;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal dialog editing the search parameters of a {@link SearchReplaceBean}: setData fills the
 * fields from the bean, getData copies them back, isOk tells whether the dialog was closed by Ok.
 */
public class SearchReplaceDialog extends JDialog {
    private JTextField filePattern = new JTextField(30);
    private JCheckBox regularExpression = new JCheckBox("Regular expression");
    private JCheckBox searchRecursively = new JCheckBox("Search recursively");
    private JCheckBox searchInContent = new JCheckBox("Search in content");
    private JTextField contentPattern = new JTextField(30);
    private JCheckBox contentRegularExpression = new JCheckBox("Regular expression");
    private JTextField contentEncoding = new JTextField(30);
    /**
     * The items are the SearchMode enum constants themselves, which is what lets getData cast the
     * selected item straight back to SearchMode.
     */
    private JComboBox searchMode = new JComboBox(SearchDocsProviderFactory.SearchMode.values());
    private JCheckBox dive = new JCheckBox("Dive into links");
    private JTextField searchLinkPattern = new JTextField(30);
    private JCheckBox linkPatternRegularExpression = new JCheckBox("Regular expression");
    private JTextField diveInLevels = new JTextField(30);
    /**
     * This is false until Ok is pressed, and each button sets it before hiding the dialog.
     */
    private boolean ok = false;

    public SearchReplaceDialog() {
        setTitle("Search");
        setModal(true);

        // Zero rows with two columns lets the grid grow one row for each pair of adds, so cells
        // fill left then right in the order they are added. The empty labels take the left cell so
        // that each checkbox sits in the field column, and dropping one would shift every later
        // cell by one.
        JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
        fields.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        fields.add(new JLabel("File pattern:"));
        fields.add(filePattern);
        fields.add(new JLabel());
        fields.add(regularExpression);
        fields.add(new JLabel());
        fields.add(searchRecursively);
        fields.add(new JLabel());
        fields.add(searchInContent);
        fields.add(new JLabel("Content pattern:"));
        fields.add(contentPattern);
        fields.add(new JLabel());
        fields.add(contentRegularExpression);
        fields.add(new JLabel("Content encoding:"));
        fields.add(contentEncoding);
        fields.add(new JLabel("Search mode:"));
        fields.add(searchMode);
        fields.add(new JLabel());
        fields.add(dive);
        fields.add(new JLabel("Link pattern:"));
        fields.add(searchLinkPattern);
        fields.add(new JLabel());
        fields.add(linkPatternRegularExpression);
        fields.add(new JLabel("Dive in levels:"));
        fields.add(diveInLevels);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton btnOk = new JButton("Ok");
        btnOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ok = true;
                // Hiding rather than disposing returns control to the caller blocked in setVisible
                // and keeps the dialog and its widgets for another use.
                setVisible(false);
            }
        });
        buttons.add(btnOk);
        JButton btnCancel = new JButton("Cancel");
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ok = false;
                setVisible(false);
            }
        });
        buttons.add(btnCancel);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Pressing Enter in any field acts as Ok.
        getRootPane().setDefaultButton(btnOk);
    }

    public boolean isOk() {
        return ok;
    }

    public void setData(SearchReplaceBean data) {
        filePattern.setText(data.getFilePattern());
        regularExpression.setSelected(data.isRegularExpression());
        searchRecursively.setSelected(data.isSearchRecursively());
        searchInContent.setSelected(data.getSearchInContent());
        contentPattern.setText(data.getContentPattern());
        contentRegularExpression.setSelected(data.isContentRegularExpression());
        contentEncoding.setText(data.getContentEncoding());
        searchMode.setSelectedItem(data.getSearchMode());
        dive.setSelected(data.getDive());
        searchLinkPattern.setText(data.getSearchLinkPattern());
        linkPatternRegularExpression.setSelected(data.isLinkPatternRegularExpression());
        // The level count stays text in both directions, and nothing here checks that it is a
        // number.
        diveInLevels.setText(data.getDiveInLevels());
    }

    /**
     * This copies every widget whichever checkboxes are ticked, so patterns for an unticked option
     * still overwrite the bean. Call it only after isOk returns true if a cancel must leave the
     * bean unchanged.
     */
    public void getData(SearchReplaceBean data) {
        data.setFilePattern(filePattern.getText());
        data.setRegularExpression(regularExpression.isSelected());
        data.setSearchRecursively(searchRecursively.isSelected());
        data.setSearchInContent(searchInContent.isSelected());
        data.setContentPattern(contentPattern.getText());
        data.setContentRegularExpression(contentRegularExpression.isSelected());
        data.setContentEncoding(contentEncoding.getText());
        data.setSearchMode((SearchDocsProviderFactory.SearchMode) searchMode.getSelectedItem());
        data.setDive(dive.isSelected());
        data.setSearchLinkPattern(searchLinkPattern.getText());
        data.setLinkPatternRegularExpression(linkPatternRegularExpression.isSelected());
        data.setDiveInLevels(diveInLevels.getText());
    }
}

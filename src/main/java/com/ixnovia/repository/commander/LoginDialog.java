/*
 * Collects a user name, password and role in a dialog and returns them as UserCredentials. The
 * caller shows the dialog, then reads the public ok flag: Ok sets it to true, Cancel sets it to
 * false, and Escape only hides the dialog. The getters turn empty fields into null, so credentials
 * built from an empty form carry nulls rather than empty strings.
 */
package com.ixnovia.repository.commander;

import com.ixnovia.security.UserCredentials;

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
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public final class LoginDialog extends JDialog {                             
    private JTextField user;
    private JPasswordField password;
    private JTextField role;
    /**
     * Starts false. The Ok button and CancelAction write it, and callers read it directly after
     * the dialog is hidden.
     */
    public boolean ok;
    
    public LoginDialog(Frame owner) throws HeadlessException {
        super(owner, true);
        // Positioning happens here, before init adds and packs the content.
        setLocationRelativeTo(owner);
        init();
    }
    
    public LoginDialog(Dialog owner) throws HeadlessException {
        super(owner, true);
        setLocationRelativeTo(owner);
        init();
    }
    
    private void init() {
        setTitle("Repository login");
        JPanel main = new JPanel(new BorderLayout());
        main.add(createInputBoxes(), BorderLayout.NORTH);
        main.add(createButtons(), BorderLayout.SOUTH);
        getContentPane().add(main);

        
        // Binding Escape in the main panel's ancestor-of-focused-component map lets it fire from
        // any of the text fields. The action hides the dialog without touching ok.
        InputMap inputMap = main.getInputMap(JPanel.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), "wndclose");
        ActionMap actionMap = main.getActionMap();
        actionMap.put("wndclose", new AbstractAction(){
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });

        pack();
    }                                

    /**
     * A window that is a Dialog becomes a Dialog owner. Anything else, including a null window for
     * a component outside any window, is cast to Frame.
     */
    public static LoginDialog createDialog(Component c) {
        Window w = SwingUtilities.windowForComponent(c);
        if (w instanceof Dialog) {
			return new LoginDialog((Dialog) w);
		} else {
			return new LoginDialog((Frame) w);
		}
    }
    
    private JPanel createInputBoxes() {
        // Three rows of two columns pair each label with its field in order: user, pass, role.
        JPanel inputBoxes = new JPanel(new GridLayout(3, 2));
        inputBoxes.add(new JLabel("user:"));
        this.user = new JTextField();
        inputBoxes.add(user);
        inputBoxes.add(new JLabel("pass:"));
        this.password = new JPasswordField();
        inputBoxes.add(password);
        inputBoxes.add(new JLabel("role:"));
        this.role = new JTextField();
        inputBoxes.add(role);        
        return inputBoxes;
    }                                

    private JPanel createButtons() {
        FlowLayout layout = new FlowLayout();
        layout.setAlignment(FlowLayout.CENTER);
        JPanel buttons = new JPanel(layout);
        JButton okBtn = new JButton("Ok");
        okBtn.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                ok = true;
                LoginDialog.this.hide();
            }
        });
        buttons.add(okBtn);
        // Makes Enter in the fields trigger Ok.
        getRootPane().setDefaultButton(okBtn);
        JButton cancelBtn = new JButton(new CancelAction());
        buttons.add(cancelBtn);
        return buttons;
    }                                

    public String getUser() {
        return "".equals(user.getText()) ? null : user.getText();
    }
    public String getPassword() {
        // An empty password gives null; otherwise the char array is turned into a new String.
        if (password.getPassword().length==0) {
            return null;
        }
        return new String(password.getPassword());
    }
    public String getRole() {
        return "".equals(role.getText()) ? null : role.getText();
    }
    
    /**
     * Each part may be null when its field is empty.
     */
    public UserCredentials getCredentials() {
        return new UserCredentials(getUser(), getPassword(), getRole());
    }
 
    private class CancelAction extends AbstractAction {
        public CancelAction() {
            super("Cancel");
        }
        public void actionPerformed(ActionEvent e) {
            ok = false;
            LoginDialog.this.hide();
        }
    }
    
}

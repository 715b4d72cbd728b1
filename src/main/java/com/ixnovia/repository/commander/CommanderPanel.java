/*
 * Builds one commander pane from four parts: a session combo box, an editable path bar, a
 * scrollable CommanderList and a status row of indicator labels, all bound to one
 * RepositorySessionGroup. The panel listens to the group, so added and removed sessions and
 * changes of the current session, document or folder show up in the combo, path bar, list and user
 * and role labels. Choosing a session in the combo makes it the group's current session and
 * browses it afresh. Pressing Enter in the path bar hands the text to CommandExecutor. Combo
 * entries are matched by session alias through SessionWrapper, and each session gets a
 * LoginListener that refreshes the user and role labels.
 */
package com.ixnovia.repository.commander;

import com.ixnovia.repository.DefaultRepositorySessionListener;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.RepositorySessionGroup;
import com.ixnovia.repository.RepositorySessionGroupListener;
import com.ixnovia.repository.Selection;
import com.ixnovia.repository.SelectionListener;
import com.ixnovia.repository.SelectionRule;
import com.ixnovia.repository.commander.picts.Icons;
import com.ixnovia.util.Log;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Panel of commander. Contains controls to interact with a repository session group.
 */
public class CommanderPanel extends JPanel implements RepositorySessionGroupListener
{

    private final CommanderList list;
    private final JComboBox groupCombo;
    private final RepositorySessionGroup group;
    /**
     * A one-shot flag set by sessionAddition just before it selects the new entry. setSelectedItem
     * runs the combo's action listener at once; the listener sees the flag, skips
     * setCurrentSession and initialBrowse, and clears it.
     */
    private boolean sessionAdded = false;
    private final JTextField pathInfo = new JTextField();

    /**
     * Set from outside this class. While true, sessionRemoval leaves the combo alone.
     */
    boolean isExiting;

    /**
     * These labels stay null until prepareStatusBar runs, which is after the selection listener is
     * registered; SelListener checks for that.
     */
    public JLabel selLED;
    public JLabel userLED;
    public JLabel roleLED;

    public CommanderPanel(RepositorySessionGroup sessionGroup, boolean primary)
    {
        this.group = sessionGroup;
        // Listeners are registered before list is assigned, so group events arriving during
        // construction can see list as null; the listener methods below check for that.
        group.addListener(this);
        group.getCurrentSelection().addListener(new SelListener());
        setLayout(new GridBagLayout());
        GridBagConstraints cons = new GridBagConstraints();
        // combo box
        cons.gridx = 0;
        // gridx 0 with the default relative gridy puts each added component on a new row of one
        // column: combo, path bar, list, status row.
        cons.fill = GridBagConstraints.HORIZONTAL;
        // JComboBox built from a Vector uses a DefaultComboBoxModel, which sessionAddition relies
        // on when it casts the model to add entries.
        groupCombo = new JComboBox(SessionWrapper.newVector(group.getSessions()));
        groupCombo.setFont(groupCombo.getFont().deriveFont(10f));
        add(groupCombo, cons);

        groupCombo.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                Object selectedItem = groupCombo.getSelectedItem();
                // Selection can be null, for example when the combo has no entries.
                if (selectedItem == null)
                {
                    return;
                }

                SessionWrapper s = (SessionWrapper) selectedItem;
                RepositoryHandler session = s.session;
                if (session != null && !sessionAdded)
                {
                    CommanderPanel.this.group.setCurrentSession(session);
                    list.initialBrowse();
                }
                sessionAdded = false;
            }
        });

        // location bar
        pathInfo.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "exec");
        pathInfo.getActionMap().put("exec", new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    // The command runs against the handler of the list's current folder, not the
                    // group's current session.
                    CommandExecutor.execute(pathInfo.getText(), list.getCurrentFolder().getRepositoryHandler(), list);
                }
                catch (IOException e1)
                {
                    // An Action cannot throw checked exceptions, so the IOException is rethrown
                    // unchecked.
                    throw new RuntimeException(e1);
                }
            }
        });
        pathInfo.setEditable(true);
        pathInfo.setBackground(Color.LIGHT_GRAY);
        pathInfo.setForeground(Color.BLUE);
        add(pathInfo, cons);

        // commander list
        list = new CommanderList(sessionGroup, primary);
        JScrollPane scroller = new JScrollPane(list); // wrapper
        // Only the list row gets weight 1, so it takes all extra space and the other rows keep
        // their preferred height.
        cons.fill = GridBagConstraints.BOTH;
        cons.weightx = 1;
        cons.weighty = 1;
        add(scroller, cons);

        // status bar
        cons.fill = GridBagConstraints.HORIZONTAL;
        cons.weightx = 0;
        cons.weighty = 0;
        add(prepareStatusBar(), cons);

        // the sessions the group holds already get the listener that sessionAddition gives new ones
        RepositoryHandler[] sessions = group.getSessions();
        for (int i = 0; i < sessions.length; i++)
            sessions[i].addListener(new LoginListener());
    }

    JPanel prepareStatusBar()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());

        GridBagConstraints cons = new GridBagConstraints();

        selLED = new JLabel(Icons.selectionModeDisIcon);
        Font font = selLED.getFont().deriveFont(10f);
        selLED.setFont(font);
        selLED.setForeground(Color.GRAY);
        selLED.addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                // The popup is rebuilt on each press, so the radio buttons always show the list's
                // current selection mode.
                JPopupMenu popup = new JPopupMenu();
                JRadioButtonMenuItem gs = new JRadioButtonMenuItem(new AbstractAction("Global selections")
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        Log.deb("Global selections ON");
                        list.setSelectionMode(CommanderList.GLOBAL_SELECTIONS);
                    }
                });
                gs.setSelected(list.getSelectionMode() == CommanderList.GLOBAL_SELECTIONS);
                JRadioButtonMenuItem ls = new JRadioButtonMenuItem(new AbstractAction("Local selections")
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        Log.deb("Local selections ON");
                        list.setSelectionMode(CommanderList.LOCAL_SELECTIONS);
                    }
                });
                ls.setSelected(list.getSelectionMode() == CommanderList.LOCAL_SELECTIONS);
                // This local ButtonGroup shadows the session group field inside this handler; it
                // only makes the two mode items exclusive.
                ButtonGroup group = new ButtonGroup();
                group.add(gs);
                group.add(ls);

                popup.add(gs);
                popup.add(ls);
                popup.show(e.getComponent(), e.getX(), e.getY());
            }
        });

        // These two labels are local variables, and nothing in this class changes them after they
        // are created.
        JLabel lockedLED = new JLabel(Icons.lockIconDis);
        lockedLED.setFont(font);
        lockedLED.setForeground(Color.GRAY);

        JLabel txLED = new JLabel("Tx", SwingConstants.CENTER);
        txLED.setFont(font);
        txLED.setForeground(Color.GRAY);
        txLED.setBorder(BorderFactory.createLineBorder(Color.GRAY));

        // Needs a current session in the group, since the name helpers call getIdentity on it.
        userLED = new JLabel(getUserName(group.getCurrentSession()), Icons.userIcon, SwingConstants.CENTER);
        userLED.setFont(font);
        userLED.setForeground(Color.GRAY);

        roleLED = new JLabel(getRoleName(group.getCurrentSession()), Icons.roleIcon, SwingConstants.CENTER);
        roleLED.setFont(font);
        roleLED.setForeground(Color.GRAY);

        // Every label goes in row 0 at the next column. The last filler panel has weightx 1 and
        // takes the rest of the width, which keeps the labels packed at the left.
        cons.gridy = 0;
        cons.insets.right = 2;
        cons.insets.top = 2;
        cons.insets.bottom = 2;
        panel.add(selLED, cons);

        panel.add(lockedLED, cons);
        panel.add(txLED, cons);
        panel.add(userLED, cons);
        panel.add(roleLED, cons);

        cons.gridwidth = GridBagConstraints.REMAINDER;
        cons.fill = GridBagConstraints.HORIZONTAL;
        cons.weightx = 1;
        panel.add(new JPanel(), cons);
        return panel;
    }

    private String getUserName(RepositoryHandler currentSession)
    {
        // A null identity shows n/a in the label instead of a name.
        if (currentSession.getIdentity() == null)
        {
            return "n/a";
        }
        return currentSession.getIdentity().getName();
    }

    private String getRoleName(RepositoryHandler currentSession)
    {
        if (currentSession.getIdentity() == null)
        {
            return "n/a";
        }
        // Assumes any non-null identity has a non-null role.
        return currentSession.getIdentity().getRole().getName();
    }

    public CommanderList getList()
    {
        return list;
    }

    /******************************************************************************************************************
     * RepositorySessionGroupListener implementation
     */
    public void groupIsClosing(RepositorySessionGroup group)
    {
    }

    public void selectionAddition(RepositorySessionGroup group, Selection selection)
    {
    }

    public void selectionRemoval(RepositorySessionGroup group, Selection selection)
    {
    }

    public void sessionAddition(RepositorySessionGroup group, RepositoryHandler session)
    {
        SessionWrapper sessionWrapper = new SessionWrapper(session);
        ((DefaultComboBoxModel) groupCombo.getModel()).addElement(sessionWrapper);
        // When the list started the link browse that added this session, the new entry is selected
        // without rebrowsing, because sessionAdded makes the combo listener skip once.
        if (list.isBrowseLinkInitiator)
        {
            sessionAdded = true;
            groupCombo.setSelectedItem(sessionWrapper);
        }
        session.addListener(new LoginListener());

        // The labels switch to the added session even when the group's current session is another
        // one.
        userLED.setText(getUserName(session));
        roleLED.setText(getRoleName(session));
    }

    /**
     * Shows the user and role of a session in the status row after its login or logout.
     */
    private class LoginListener extends DefaultRepositorySessionListener
    {
        public void onLogin(RepositoryHandler session)
        {
            userLED.setText(getUserName(session));
            roleLED.setText(getRoleName(session));
        }

        public void onLogout(RepositoryHandler session)
        {
            userLED.setText(getUserName(session));
            roleLED.setText(getRoleName(session));
        }

        public void afterDocumentRemoved(RepositoryFolder parent, String name)
        {
        }
    }

    /**
     * A new wrapper equals the existing entry when the aliases match, so this selects that entry.
     * The selection also runs the combo's action listener.
     */
    public void adjustSessionsCombo(RepositoryHandler session)
    {
        SessionWrapper sessionWrapper = new SessionWrapper(session);
        groupCombo.setSelectedItem(sessionWrapper);
    }

    public void sessionRenamed(RepositorySessionGroup group, RepositoryHandler session, final String oldAlias)
    {

        // The combo displays session.toString(), so a repaint on the event thread picks up the new
        // name; oldAlias is not used.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                updateUI();
            }
        });

    }

    public void sessionRemoval(RepositorySessionGroup group, RepositoryHandler session)
    {
        if (isExiting)
        {
            return;
        }

        // The group's current session is selected first; then the entry whose alias matches the
        // removed session is dropped.
        groupCombo.setSelectedItem(new SessionWrapper(group.getCurrentSession()));
        groupCombo.removeItem(new SessionWrapper(session));
    }

    public void currentSessionChange(RepositorySessionGroup group)
    {
        RepositoryHandler currentSession = group.getCurrentSession();
        groupCombo.setSelectedItem(new SessionWrapper(currentSession));
        // Needs the new current session to have a current document, since its path is read without
        // a null check.
        pathInfo.setText(currentSession.getCurrentDocument().getPath());
        userLED.setText(getUserName(currentSession));
        roleLED.setText(getRoleName(currentSession));
    }

    public void currentDocumentChange(RepositorySessionGroup group)
    {
        // list can still be null here while the constructor runs, so the path bar then falls back
        // to the raw document path.
        if (list != null)
        {
            list.selectDocument(group.getCurrentSession().getCurrentDocument());
            pathInfo.setText(list.getDocumentInfo(group.getCurrentSession().getCurrentDocument()));
        }
        else
        {
            pathInfo.setText(group.getCurrentSession().getCurrentDocument().getPath());
        }
    }

    public void currentFolderChange(RepositorySessionGroup group)
    {
        // blockBrowse lets the list suppress the rebrowse a folder change would otherwise trigger.
        if (list == null || list.blockBrowse)
        {
            return;
        }
        list.initialBrowse();
    }

    public void documentAdded(RepositorySessionGroup group, RepositoryDocument doc)
    {
    }

    public void documentRemoved(RepositorySessionGroup group, RepositoryDocument doc)
    {
    }

    public boolean isSuspended()
    {
        // Returns false every time.
        return false;
    }

    // Status bar listener
    private class SelListener implements SelectionListener
    {

        public void onRuleAdded(Selection selection, SelectionRule sel)
        {
            if (selLED == null) // Not yet / no more
            {
                return;
            }

            selLED.setForeground(Color.RED);
            // Any added rule turns the label red and shows the global or local icon according to
            // the list's selection mode at that moment.
            selLED.setIcon(list.getSelectionMode() == CommanderList.GLOBAL_SELECTIONS ? Icons.selectionModeGlobalIcon : Icons.selectionModeLocalIcon);
        }

        public void onRuleRemoved(Selection selection, SelectionRule sel)
        {
            if (selLED == null) // Not yet / no more
            {
                return;
            }

            // The disabled icon returns only once no rule is left; the red foreground is left as
            // it is here and in onClear.
            if (!hasSelection())
            {
                selLED.setIcon(Icons.selectionModeDisIcon);
            }
        }

        public void onClear(Selection selection)
        {
            if (selLED == null) // Not yet / no more
            {
                return;
            }

            selLED.setIcon(Icons.selectionModeDisIcon);
        }
    } // end of class SelListener

    private boolean hasSelection()
    {
        // True when the group's current selection yields at least one rule.
        return group.getCurrentSelection().getIterator(null).hasNext();
    }

    /**
     * Wraps a session for the combo: the label is toString, and equality and hash both use the
     * alias, so a new wrapper for the same alias finds an existing entry in setSelectedItem and
     * removeItem.
     */
    static class SessionWrapper
    {
        final RepositoryHandler session;

        public SessionWrapper(RepositoryHandler session)
        {
            this.session = session;
        }

        public String toString()
        {
            return session.toString();
        }

        public int hashCode()
        {
            return session.getAlias().hashCode();
        }

        public boolean equals(Object obj)
        {
            if (obj == null)
            {
                return false;
            }

            // Compares only against other SessionWrapper objects, by alias.
            SessionWrapper sw = (SessionWrapper) obj;
            return session.getAlias().equals(sw.session.getAlias());
        }

        public static Vector newVector(RepositoryHandler[] sessions)
        {
            // Keeps the order of the given sessions, which becomes the order of the combo entries.
            Vector v = new Vector();
            for (int i = 0; i < sessions.length; i++)
            {
                RepositoryHandler session = sessions[i];
                v.add(new SessionWrapper(session));
            }
            return v;
        }
    }
}

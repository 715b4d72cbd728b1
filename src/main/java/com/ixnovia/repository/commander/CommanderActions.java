/*
 * Swing actions for a two-panel repository browser, each acting on whichever list has focus in the
 * shared CommanderContext. Each action subclass implements doAction from
 * CommanderActions0.BaseAction and usually hands work to a private method. That method first bails
 * out with an info dialog when no list is focused, then reads the list's session group, current
 * session, folder or selection. Failures are shown through the two static handlers at the top.
 * SearchAction builds a bridged link of search results and opens it in the opposite panel.
 * SaveJarsWhenClosedButtonModel reads and writes a flag on the provider behind such a list.
 */
package com.ixnovia.repository.commander;

import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.active.Service;
import com.ixnovia.marshalling.objects.editors.MarshalledObjectGenerator;
import com.ixnovia.metadata.objecteditor.ObjectEditorException;
import com.ixnovia.repository.DefaultLinkHandler;
import com.ixnovia.repository.DocumentFilter;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.Selection;
import com.ixnovia.repository.SelectionRuleIterator;
import com.ixnovia.repository.commander.mannot.MultiAnnotator;
import com.ixnovia.repository.commander.mannot.NSInitializer;
import com.ixnovia.repository.commander.mannot.PropertyInitializer;
import com.ixnovia.repository.commander.picts.Icons;
import com.ixnovia.repository.impl.NameFilter;
import com.ixnovia.repository.impl.SimplifiedNameFilter;
import com.ixnovia.repository.impl.bridge.BridgedDocument;
import com.ixnovia.repository.impl.bridge.BridgedRepositoryConfigurationImpl;
import com.ixnovia.repository.impl.bridge.BridgedRepositoryHandler;
import com.ixnovia.repository.impl.encrypt.EncryptionException;
import com.ixnovia.repository.impl.list.ListBridgeFactory;
import com.ixnovia.repository.impl.list.RootBridge;
import com.ixnovia.repository.impl.list.SearchDocsProvider;
import com.ixnovia.repository.impl.list.SearchDocsProviderFactory;
import com.ixnovia.repository.impl.xmlprops.RepositoryIOManager;
import com.ixnovia.repository.util.RepositoryUtils;
import com.ixnovia.security.Role;
import com.ixnovia.security.UserCredentials;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;
import com.ixnovia.util.Log;
import com.ixnovia.util.io.Streams;
import com.ixnovia.util.xml.xmlprop.XMLProperties;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * Gathers the concrete action classes as static nested types, so they share the two error handlers
 * and the base action plumbing inherited from CommanderActions0.
 */
public class CommanderActions extends CommanderActions0 {

  /**
   * Prints the stack trace and shows a modal error dialog over comp; a null message shows as the
   * text "null", because string concatenation turns null into that word.
   */
  static void handleException(final Component comp, final Throwable t) {
    t.printStackTrace();
    JOptionPane
      .showMessageDialog(comp, "The exception occurs: " + t.getMessage(), "Exception", JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Same as handleException but with a separate title and no prefix; the "" + concatenation gives
   * a non-null string even when getMessage returns null.
   */
  static void handleSecurityException(final Component comp, final Throwable t) {
    t.printStackTrace();
    JOptionPane.showMessageDialog(comp, "" + t.getMessage(), "Security subsystem exception", JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Opens a copy of the focused list's current session in that same list, under a new alias the
   * user types.
   */
  public static class CloneSessionAction extends CommanderActions0.BaseAction {
    
    
    public CloneSessionAction(final CommanderContext ctx) {
      super(null, ctx);
    }
    
    
    public CloneSessionAction(final String title, final CommanderContext ctx) {
      super(title, ctx);
    }

    protected void doAction(final ActionEvent e) {
      cloneSession();
    }
    
    public String toString() {
      return "Clone session";
    }
    
    /**
     * The clone is made from the current folder's DocumentLink plus the session memento, so the
     * new session opens at the position the original is browsing now.
     */
    private void cloneSession() {
      Log.deb("Cloning session");
      
      // When no list has focus, focused is null, so the dialog has no parent and JOptionPane falls
      // back to its default frame; the same guard opens every action below.
      final CommanderList focused = ctx.getFocusedList();
      if(focused == null) {
        JOptionPane.showMessageDialog(focused, "No list selected, select the list first.", 
          "Info", JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      
      final RepositoryHandler session = focused.getSessionGroup().getCurrentSession();
      
      // The current alias is offered as the default text; Cancel returns null, which the next line
      // treats as abort.
      final String newAlias = JOptionPane.showInputDialog(focused, "Cloned session name", session.getAlias());
      if(newAlias == null) return;
      
      // The session is read again after the modal input dialog, and the link and memento below
      // come from this second read.
      final RepositoryHandler currentSession = focused.getSessionGroup().getCurrentSession();
      
      // create new DocumentLink with current crawler position
      final DocumentLink link = currentSession.getCurrentFolder().createDocumentLink();
      // Passing the memento along with the link and alias lets browseLink open the new session in
      // the state the current one holds.
      focused.browseLink(link, newAlias, currentSession.createMemento());
    }
  }
  
  
  /**
   * Same as CloneSessionAction, except that the clone opens in the panel opposite the focused one.
   */
  public static class CloneSessionInOppositePanelAction extends CommanderActions0.BaseAction {
    
    
    public CloneSessionInOppositePanelAction(final CommanderContext ctx) {
      super(null, Icons.cloneSessionIcon, ctx);
    }
    
    
    public CloneSessionInOppositePanelAction(final String title, final CommanderContext ctx) {
      super(title, Icons.cloneSessionIcon, ctx);
    }

    protected void doAction(final ActionEvent e) {
      cloneSession();
    }
    
    public String toString() {
      return "Clone session in opposite panel";
    }
    
    private void cloneSession() {
      Log.deb("Cloning session in opposite panel");
      
      final CommanderList focused = ctx.getFocusedList();
      if(focused == null) {
        JOptionPane.showMessageDialog(focused, "No list selected, select the list first.", 
          "Info", JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      
      final RepositoryHandler session = focused.getSessionGroup().getCurrentSession();
      
      final String newAlias = JOptionPane.showInputDialog(focused, "Cloned session name", session.getAlias());
      if(newAlias == null) return;
      
      final RepositoryHandler currentSession = focused.getSessionGroup().getCurrentSession();
      
      // create new DocumentLink with current crawler position
      final DocumentLink link = currentSession.getCurrentFolder().createDocumentLink();
      // getOpposite selects the other panel; the link and memento still come from the focused
      // list's session.
      focused.getOpposite().browseLink(link, newAlias, currentSession.createMemento());
    }
  }


  /**
   * Asks for credentials with LoginDialog and logs the focused list's current session in with
   * them.
   */
  public static class LoginAction extends CommanderActions0.BaseAction {
    
    
    public LoginAction(final CommanderContext ctx) {
      super(null, Icons.loginIcon, ctx);
    }
    
    
    public LoginAction(final String title, final CommanderContext ctx) {
      super(title, Icons.loginIcon, ctx);
    }

    /**
     * Only the two lookup exceptions thrown by login are caught and shown; any other exception
     * propagates to the base action.
     */
    protected void doAction(final ActionEvent e) {
      try {
        login();
      } catch(NoSuchRoleException ex) {
        handleException(ctx.getFocusedList(), ex);
      } catch(NoSuchUserException ex) {
        handleException(ctx.getFocusedList(), ex);
      }
    }

    public String toString() {
      return "Login";
    }
    
    private void login() throws NoSuchRoleException, NoSuchUserException {
      Log.deb("Logging in");
      
      final CommanderList focused = ctx.getFocusedList();
      if(focused == null) {
        JOptionPane.showMessageDialog(focused, "No list selected, select the list first.", 
          "Info", JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      
      final RepositoryHandler session = focused.getSessionGroup().getCurrentSession();
      
      // The dialog is parented to the focused list, and its ok flag is read only after show
      // returns, so a cancelled dialog leaves the session untouched.
      final LoginDialog loginDlg = LoginDialog.createDialog(focused);
      loginDlg.show();
      if(loginDlg.ok) {
        final UserCredentials uc = loginDlg.getCredentials();
        session.login(uc);
        // The list is refreshed after login, so it shows what the session returns with the new
        // credentials.
        focused.refresh();
      }
    }
  }


  /**
   * Logs out the focused list's current session with no confirmation.
   */
  public static class LogoutAction extends CommanderActions0.BaseAction {
    
    
    public LogoutAction(final CommanderContext ctx) {
      super(null, Icons.logoutIcon, ctx);
    }
    
    
    public LogoutAction(final String title, final CommanderContext ctx) {
      super(title, Icons.logoutIcon, ctx);
    }

    protected void doAction(final ActionEvent e) {
      logout();
    }

    public String toString() {
      return "Logout";
    }
    
    private void logout() {
      Log.deb("Logging out");
      
      final CommanderList focused = ctx.getFocusedList();
      if(focused == null) {
        JOptionPane.showMessageDialog(focused, "No list selected, select the list first.", 
          "Info", JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      
      final RepositoryHandler session = focused.getSessionGroup().getCurrentSession();
      session.logout();
      // Refresh after logout so the list reflects the session's state after the logout call.
      focused.refresh();
    }
  }
  
  /**
   * Delegates to the focused list's own showSecurityDialog; this action only adds the focus guard.
   */
  public static class ShowSecurityDialogAction extends CommanderActions0.BaseAction {
    
    
    public ShowSecurityDialogAction(final CommanderContext ctx) {
      super(null, Icons.securityIcon, ctx);
    }
    
    
    public ShowSecurityDialogAction(final String title, final CommanderContext ctx) {
      super(title, Icons.securityIcon, ctx);
    }

    protected void doAction(final ActionEvent e) {
      show();
    }
    
    public String toString() {
      return "Show security dialog";
    }
    
    private void show() {
      Log.deb("Show security dialog");
      
      final CommanderList focused = ctx.getFocusedList();
      if(focused == null) {
        JOptionPane.showMessageDialog(focused, "No list selected, select the list first.", 
          "Info", JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      
      focused.showSecurityDialog();
    }
  }
  
  
  /**
   * Runs the activity class of the same name from the repository activities package against the
   * focused list's current session.
   */
  public static class SetDefaultDefaultRole extends CommanderActions0.BaseAction {
    
    
    public SetDefaultDefaultRole(final CommanderContext ctx) {
      super(null, Icons.emptyIcon, ctx);
    }
    
    
    public SetDefaultDefaultRole(final String title, final CommanderContext ctx) {
      super(title, Icons.emptyIcon, ctx);
    }

    protected void doAction(final ActionEvent e) {
      setDefDefRole();
    }
    
    public String toString() {
      return "Sets the default default role";
    }
    
    private void setDefDefRole() {
      Log.deb("Sets 'def-def' role");
      
      final CommanderList focused = ctx.getFocusedList();
      if(focused == null) {
        JOptionPane.showMessageDialog(focused, "No list selected, select the list first.", 
          "Info", JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      
      // The activity is built with the current session, and executeActivity then receives the
      // list's selected document and the list itself.
      final ExecutableActivity act = 
        new com.ixnovia.repository.impl.activities.SetDefaultDefaultRole(focused
          .getSessionGroup().getCurrentSession());
      
      try {
        RepositoryUtils.executeActivity(focused.getSelectedDocument(), act, focused);
      } catch(Throwable throwable) {
        // Any Throwable from the activity, including runtime errors, ends up in an error dialog
        // instead of leaving the action.
        handleException(focused, throwable);
      }
    }
  }
  
  /**
   * Delegates to the focused list's showAnnotationsDialog; an IOException from it is shown through
   * handleException in doAction.
   */
  public static class ShowAnnotationsDialogAction extends CommanderActions0.BaseAction {
    
    
    public ShowAnnotationsDialogAction(final CommanderContext ctx) {
      super(null, Icons.annotationsIcon, ctx);
    }
    
    
    public ShowAnnotationsDialogAction(final String title, final CommanderContext ctx) {
      super(title, Icons.annotationsIcon, ctx);
    }

    protected void doAction(final ActionEvent e) {
      try {
        show();
      } catch(IOException ex) {
        handleException(ctx.getFocusedList(), ex);
      }
    }
    
    public String toString() {
      return "Show annotations dialog";
    }
    
    private void show() throws IOException {
      Log.deb("Show annotations dialog");
      
      final CommanderList focused = ctx.getFocusedList();
      if(focused == null) {
        JOptionPane.showMessageDialog(focused, "No list selected, select the list first.", 
          "Info", JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      
      focused.showAnnotationsDialog();
    }
  }


  /**
   * Starts one service of the current session; the service id is fixed when the action is built,
   * so each menu entry is bound to a single service.
   */
  public static class StartServiceAction extends CommanderActions0.BaseAction {
    
    
    /**
     * Identifier passed to getServiceById each time the action runs; it is also part of toString.
     */
    final String serviceId;
    
    
    public StartServiceAction(final CommanderContext ctx, final String serviceId) {
      super("Start", Icons.startIcon, ctx);
      this.serviceId = serviceId;
    }
    
    
    public StartServiceAction(final String title, final CommanderContext ctx, final String serviceId) {
      super(title, Icons.startIcon, ctx);
      this.serviceId = serviceId;
    }

    protected void doAction(final ActionEvent e) {
      try {
        startService();
      } catch(Exception ex) {
        handleException(ctx.getFocusedList(), ex);
      }
    }
    
    public String toString() {
      return "Starts service " + serviceId;
    }

    private void startService() throws Exception {
      Log.deb("Starting service " + serviceId);
      
      final CommanderList focused = ctx.getFocusedList();
      if(focused == null) {
        JOptionPane.showMessageDialog(focused, "No list selected, select the list first.",
          "Info", JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      
      // The service is looked up in whatever session is current in the focused list at the time of
      // the call, not at construction.
      final Service service = focused.getSessionGroup().getCurrentSession().getServiceById(serviceId);
      service.start();
    }
  }


  /**
   * Counterpart of StartServiceAction that calls stop; the lookup and error handling are the same.
   */
  public static class StopServiceAction extends CommanderActions0.BaseAction {
    
    
    final String serviceId;

    
    public StopServiceAction(final CommanderContext ctx, final String serviceId) {
      super("Stop", Icons.stopIcon, ctx);
      this.serviceId = serviceId;
    }
    
    
    public StopServiceAction(final String title, final CommanderContext ctx, final String serviceId) {
      super(title, Icons.stopIcon, ctx);
      this.serviceId = serviceId;
    }

    protected void doAction(final ActionEvent e) {
      try {
        stopService();
      } catch(Exception ex) {
        handleException(ctx.getFocusedList(), ex);
      }
    }
    
    public String toString() {
      return "Stops service " + serviceId;
    }

    private void stopService() throws Exception {
      Log.deb("Stopping service " + serviceId);
      
      final CommanderList focused = ctx.getFocusedList();
      if(focused == null) {
        JOptionPane.showMessageDialog(focused, "No list selected, select the list first.", 
          "Info", JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      
      final Service service = focused.getSessionGroup().getCurrentSession().getServiceById(serviceId);
      service.stop();
    }
  }


  /**
   * Counterpart of StartServiceAction that calls pause on the looked-up service.
   */
  public static class PauseServiceAction extends CommanderActions0.BaseAction {
    
    
    final String serviceId;
    
    
    public PauseServiceAction(final CommanderContext ctx, final String serviceId) {
      super("Pause", Icons.suspendIcon, ctx);
      this.serviceId = serviceId;
    }
    
    
    public PauseServiceAction(final String title, final CommanderContext ctx, final String serviceId) {
      super(title, Icons.suspendIcon, ctx);
      this.serviceId = serviceId;
    }

    protected void doAction(final ActionEvent e) {
      try {
        pauseService();
      } catch(Exception ex) {
        handleException(ctx.getFocusedList(), ex);
      }
    }
    
    public String toString() {
      return "Pauses service " + serviceId;
    }

    private void pauseService() throws Exception {
      Log.deb("Pausing service " + serviceId);
      
      final CommanderList focused = ctx.getFocusedList();
      if(focused == null) {
        JOptionPane.showMessageDialog(focused, "No list selected, select the list first.", 
          "Info", JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      
      final Service service = focused.getSessionGroup().getCurrentSession().getServiceById(serviceId);
      service.pause();
    }
  }


  /**
   * Counterpart of StartServiceAction that calls resume on the looked-up service.
   */
  public static class ResumeServiceAction extends CommanderActions0.BaseAction {
    
    
    final String serviceId;
    
    
    public ResumeServiceAction(final CommanderContext ctx, final String serviceId) {
      super("Resume", Icons.resumeIcon, ctx);
      this.serviceId = serviceId;
    }
    
    
    public ResumeServiceAction(final String title, final CommanderContext ctx, final String serviceId) {
      super(title, Icons.resumeIcon, ctx);
      this.serviceId = serviceId;
    }

    protected void doAction(final ActionEvent e) {
      try {
        resumeService();
      } catch(Exception ex) {
        handleException(ctx.getFocusedList(), ex);
      }
    }
    
    public String toString() {
      return "Resumes service " + serviceId;
    }

    private void resumeService() throws Exception {
      Log.deb("Resumes service " + serviceId);
      
      final CommanderList focused = ctx.getFocusedList();
      if(focused == null) {
        JOptionPane.showMessageDialog(focused, "No list selected, select the list first.", 
          "Info", JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      
      final Service service = focused.getSessionGroup().getCurrentSession().getServiceById(serviceId);
      service.resume();
    }
  }


  /**
   * Opens a MarshalledObjectGenerator window owned by the window that holds the focused list.
   */
  public static class CreateObjectAction extends CommanderActions0.BaseAction {
    
    
    public CreateObjectAction(final CommanderContext ctx) {
      super("Create object", Icons.emptyIcon, ctx);
    }

    protected void doAction(final ActionEvent e) throws Exception {
      createObject();
    }
    
    public String toString() {
      return "Create object";
    }

    private void createObject() throws Exception {
      Log.deb("Creates the 'marshalled' object");
      
      final CommanderList focused = ctx.getFocusedList();
      if(focused == null) {
        JOptionPane.showMessageDialog(focused, "No list selected, select the list first.", 
          "Info", JOptionPane.INFORMATION_MESSAGE);
        return;
      }

      // The generator is owned by the focused list's window, so it stacks above the commander
      // window.
      final MarshalledObjectGenerator mog = getMOG(focused);

      mog.setVisible(true);
      if(mog.isOk == false) return;
    }

    /**
     * SwingUtilities.windowForComponent finds the enclosing window, and the generator has one
     * constructor for a Frame owner and one for a Dialog owner.
     */
    protected MarshalledObjectGenerator getMOG(final Component comp) throws ObjectEditorException {
      final Window win = SwingUtilities.windowForComponent(comp);
      MarshalledObjectGenerator mog;
      // When the window is neither a Frame nor a Dialog, a null owner is passed; the (Frame) cast
      // on null picks the Frame constructor overload.
      if(win instanceof Frame)
        mog = new MarshalledObjectGenerator((Frame)win, null);
      else if(win instanceof Dialog)
        mog = new MarshalledObjectGenerator((Dialog)win, null);
      else
        mog = new MarshalledObjectGenerator((Frame)null, null);
      return  mog;
    }
  }
  
  /**
   * Do multiple annotation of the selected documents.
   */
  public static class MultiAnnot extends CommanderActions0.BaseAction {
    
    /**
     * Maps a property name to the PropertyInitializer that MultiAnnotator uses to fill or offer
     * values for that property; filled once in init.
     */
    private Map propInits;
    
    /**
     * Maps an annotation namespace to the NSInitializer run for that namespace; filled once in
     * init.
     */
    private Map nsInits;
    
    public MultiAnnot(final String name, final CommanderContext ctx) {
      super(name, new ImageIcon(MultiAnnotator.class.getResource("annot.gif")), ctx);
      init();
    }
    
    public MultiAnnot(final CommanderContext ctx) {
      super(null, new ImageIcon(MultiAnnotator.class.getResource("annot.gif")), ctx);
      init();
    }
    
    /**
     * Both maps are rebuilt per action instance, and both constructors call this, so they are
     * never null when doAction runs.
     */
    private void init() {
      this.nsInits = new HashMap();
      // Both namespace initializers do the same thing: they open the annotation document as
      // XMLProperties through a RepositoryIOManager and clear it.
      nsInits.put("com.ixnovia.security.config", new NSInitializer() {
        public void initialize(RepositoryDocument doc, RepositoryDocument annotDoc, String namespace)
          throws Trauma {
          try {
          new XMLProperties(new RepositoryIOManager(annotDoc)).clear();
          } catch(XMLProperties.TraumaBase x) {
            // The XMLProperties error is wrapped into the initializer's Trauma type with an empty
            // message and the original as cause.
            throw new Trauma("", x);
          }
        }  
      });
      nsInits.put("com.ixnovia.plaant.metadata", new NSInitializer() {
        public void initialize(RepositoryDocument doc, RepositoryDocument annotDoc, String namespace)
          throws Trauma {
          try {
          new XMLProperties(new RepositoryIOManager(annotDoc)).clear();
          } catch(XMLProperties.TraumaBase x) {
            throw new Trauma("", x);
          }
        }  
      });
      
      this.propInits = new HashMap();
      // For a SCALAR initializer, each offer maps a display label to a Properties object that
      // holds the value under the empty-string key.
      propInits.put("com.ixnovia.security.DefaultRole", new PropertyInitializer() {
        public void initialize(XMLProperties props, String propName)
          throws Trauma {
          try {
          // The default role written into a new annotation is the fixed name "admin".
          props.setValue(propName, "admin");
          } catch(XMLProperties.TraumaBase x) {
            throw new XMLPropsTrauma(propName, x);
          }
        }
        public Map offerProperties() throws Trauma {
          final Map offer = new HashMap();
          // Roles are read each time an offer is asked for, from the security session of the
          // focused list's selected document. With roles "admin" and "guest", the offer is {admin
          // -> {"" = admin}, guest -> {"" = guest}}.
          final Role[] roles = ctx.getFocusedList().getSelectedDocument().getSecuritySession().getRoleFactory().getRoles();
          for(int i = 0; i < roles.length; i++) {
            final Role role = roles[i];
            final Properties props = new Properties();
            props.setProperty("", role.getName());
            offer.put(role.getName(), props);
          }
          return offer;
        }
        
        public int getPreferredType() {
          return PropertyInitializer.SCALAR;
        }
      });
      // Boolean flag whose default is "true" and whose offer holds exactly the two labels "true"
      // and "false".
      propInits.put("com.ixnovia.security.IsAdmin", new PropertyInitializer() {
        public void initialize(XMLProperties props, String propName)
          throws Trauma {
          try {
          props.setValue(propName, "true");
          } catch(XMLProperties.TraumaBase x) {
            throw new XMLPropsTrauma(propName, x);
          }
        }
        
        /*(non-Javadoc)
         * @see com.ixnovia.repository.commander.mannot.PropertyInitializer#offerProperties()
         */
        public Map offerProperties() throws Trauma {
          // Each label maps to a fresh Properties object, so the two offers share no state.
          final Map offer = new HashMap();
          Properties p = new Properties();
          p.setProperty("", "true");
          offer.put("true", p);

          p = new Properties();
          p.setProperty("", "false");
          offer.put("false", p);
          return offer;
        }
        
        public int getPreferredType() {
          return PropertyInitializer.SCALAR;
        }
      });
      // Same shape as the IsAdmin initializer: the default is "true" and the offer is "true" or
      // "false".
      propInits.put("com.ixnovia.security.IsEnabled", new PropertyInitializer() {
        public void initialize(XMLProperties props, String propName)
          throws Trauma {
          try {
          props.setValue(propName, "true");
          } catch(XMLProperties.TraumaBase x) {
            throw new XMLPropsTrauma(propName, x);
          }
        }
        public Map offerProperties() throws Trauma {
          final Map offer = new HashMap();
          Properties p = new Properties();
          p.setProperty("", "true");
          offer.put("true", p);

          p = new Properties();
          p.setProperty("", "false");
          offer.put("false", p);
          return offer;
        }
        
        public int getPreferredType() {
          return PropertyInitializer.SCALAR;
        }
      });
      // Password defaults to the empty string and has no offer at all; offerProperties returns
      // null rather than an empty map.
      propInits.put("com.ixnovia.security.Password", new PropertyInitializer() {
        public void initialize(XMLProperties props, String propName)
          throws Trauma {
          try {
          props.setValue(propName, "");
          } catch(XMLProperties.TraumaBase x) {
            throw new XMLPropsTrauma(propName, x);
          }
        }
        public Map offerProperties() throws Trauma {
          return null;
        }
        
        public int getPreferredType() {
          return PropertyInitializer.SCALAR;
        }
      });
      // Writes a nested property set instead of a scalar value, with identity keys for first name,
      // last name and email, all empty.
      propInits.put("com.ixnovia.security.Properties", new PropertyInitializer() {
        public void initialize(XMLProperties props, String propName)
          throws Trauma {
          // The initial set has all three identity keys, matching the "Standard + email" offer
          // below rather than "Standard".
          final Properties userProps = new Properties();
          userProps.setProperty("com.ixnovia.security.identity.first_name", "");
          userProps.setProperty("com.ixnovia.security.identity.last_name", "");
          userProps.setProperty("com.ixnovia.security.identity.email", "");
          try {
          props.setProperties(propName, userProps);
          } catch(XMLProperties.TraumaBase x) {
            throw new XMLPropsTrauma(propName, x);
          }
        }
        // Two offers: "Standard" holds only first and last name, and "Standard + email" adds the
        // email key, all with empty values.
        public Map offerProperties() throws Trauma {
          final Map offer = new HashMap();
          Properties userProps = new Properties();
          userProps.setProperty("com.ixnovia.security.identity.first_name", "");
          userProps.setProperty("com.ixnovia.security.identity.last_name", "");
          offer.put("Standard", userProps);

          userProps = new Properties();
          userProps.setProperty("com.ixnovia.security.identity.first_name", "");
          userProps.setProperty("com.ixnovia.security.identity.last_name", "");
          userProps.setProperty("com.ixnovia.security.identity.email", "");
          offer.put("Standard + email", userProps);
          return offer;
        }
        
        public int getPreferredType() {
          // The only initializer that reports PROPERTIES. The others report SCALAR, and their offers
          // hold a single value each.
          return PropertyInitializer.PROPERTIES;
        }
      });
    }


    /* (non-Javadoc)
     * @see com.ixnovia.repository.commander.CommanderActions0.BaseAction#doAction(java.awt.event.ActionEvent)
     */
    protected void doAction(ActionEvent e) throws Exception {
      // The focus guard is repeated inline here because this action has no private helper method.
      final CommanderList focused = ctx.getFocusedList();
      if(focused == null) {
        JOptionPane.showMessageDialog(focused, "No list selected, select the list first.", 
          "Info", JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      
      // An empty selection falls back to the single document under the cursor, so the dialog
      // always gets a list with at least one entry.
      final List docs = new ArrayList();
      final Selection sel = focused.getSessionGroup().getCurrentSelection();
      if(sel.isEmpty()) {
        final RepositoryDocument doc = focused.getSelectedDocument();
        docs.add(doc);
      } else {
        // A non-empty selection is walked through its rule iterator, with null passed to
        // getIterator, and the documents are collected in iteration order.
        final SelectionRuleIterator iter = sel.getIterator(null);
        while(iter.hasNext()) {
          final RepositoryDocument doc = iter.getNext();
          docs.add(doc);
        }
      }
      
      // The dialog receives the documents, the focused list and both initializer maps, and runs
      // the annotation from there.
      MultiAnnotator.createDialog(docs, ctx.getFocusedList(), nsInits, propInits).setVisible(true);
    }
  }


  /**
   * Creates a new document in the focused list's current folder and fills it with the bytes of the
   * bundled empty.jar resource.
   */
  public static class CreateJarAction extends CommanderActions0.BaseAction {
    
    
    public CreateJarAction(final CommanderContext ctx) {
      super(null, Icons.packIcon, ctx);
    }
    
    
    public CreateJarAction(final String title, final CommanderContext ctx) {
      super(title, Icons.packIcon, ctx);
    }

    protected void doAction(final ActionEvent e) {
      createJar();
    }
    
    public String toString() {
      return "Create jar";
    }
    
    private void createJar() {
      Log.deb("Create jar");

      final CommanderList focused = ctx.getFocusedList();
      if(focused == null) {
        JOptionPane.showMessageDialog(focused, "No list selected, select the list first.", 
          "Info", JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      
      CommanderInputBox ib = null;
      // Asks for the name with "archive.jar" as the default text; the remaining arguments are
      // passed straight to CommanderInputBox.
      ib = CommanderInputBox.createDialog(focused, "Create jar", "Jar document name", false, "archive.jar", false, "");
      ib.show();
      if(ib.ok == false) return;

      // The new document goes into the folder the focused list shows at the moment the input box
      // closes.
      final RepositoryFolder parentFolder = focused.getCurrentFolder();
      try {
        final RepositoryDocument newDoc = parentFolder.createDocument(ib.getInput());

        // empty.jar is loaded relative to the Commander class, and its bytes are copied into the
        // new document's output stream.
        final InputStream emptyJar = Commander.class.getResourceAsStream("empty.jar");
        Streams.copy(emptyJar, newDoc.getOutputStream());
      } catch(IOException e) {
        // IOException is rethrown unchecked, so focused.update below is skipped when the create or
        // the copy fails.
        throw new RuntimeException(e);
      }

      // Update runs only after a successful copy, so the new document appears in the list.
      focused.update();
    }
  }


  /**
   * Shows the search dialog, turns its answers into a search provider and opens the results as a
   * browsable list in the opposite panel.
   */
  public static class SearchAction extends CommanderActions0.BaseAction {
    
    
    /**
     * A single static bean shared by every SearchAction, so the fields of the dialog keep the last
     * values entered between searches.
     */
    private static final SearchReplaceBean SBEAN = new SearchReplaceBean();
    
    
    public SearchAction(final String title, final CommanderContext ctx) {
      super(title, Icons.searchIcon, ctx);
      // Both constructors mark the action async through setAsync(true).
      setAsync(true);
    }
    
    
    public SearchAction(final CommanderContext ctx) {
      super(null, Icons.searchIcon, ctx);
      setAsync(true);
    }


    protected void doAction(final ActionEvent e) {
      search();
    }
    
    public String toString() {
      return "Search";
    }
    
    private void search() {
      Log.deb("search");
      
      final CommanderList focused = ctx.getFocusedList();
      if(focused == null) {
        JOptionPane.showMessageDialog(focused, "No list selected, select the list first.", 
          "Info", JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      
      // setData fills the dialog from the shared bean, and pack sizes the dialog before it is
      // shown.
      final SearchReplaceDialog dialog = new SearchReplaceDialog();
      dialog.setData(SBEAN);

      dialog.pack();
      dialog.setVisible(true);

      // The bean is refreshed from the dialog before the ok check, so values typed in a cancelled
      // dialog are still kept for next time.
      dialog.getData(SBEAN);
      if(!dialog.isOk()) return;
      
      DocumentFilter filter;
      // The regex flag picks NameFilter, which takes the pattern as its positive expression;
      // otherwise the pattern goes to SimplifiedNameFilter.
      if(SBEAN.isRegularExpression()) {
        final NameFilter nf = new NameFilter();
        nf.setPositive(SBEAN.getFilePattern());
        filter = nf;
      } else {
        final SimplifiedNameFilter snf = new SimplifiedNameFilter();
        snf.setPattern(SBEAN.getFilePattern());
        filter = snf;
      }
      
      DocumentFilter linkFilter;
      // The link filter follows the same regex or simplified rule and stays null when no link
      // pattern was entered.
      if(SBEAN.getSearchLinkPattern() != null) {
        if(SBEAN.isLinkPatternRegularExpression())  {
          final NameFilter nf = new NameFilter();
          nf.setPositive(SBEAN.getSearchLinkPattern());
          linkFilter = nf;
        } else {
          final SimplifiedNameFilter snf = new SimplifiedNameFilter();
          snf.setPattern(SBEAN.getSearchLinkPattern());
          linkFilter = snf;
        }
      } else {
        linkFilter = null;
      }
      
      // Content matching, with its pattern, encoding and mode, is set only when searching in
      // content is on; otherwise only names are filtered.
      final SearchDocsProviderFactory sdocProv = new SearchDocsProviderFactory();
      sdocProv.setFilter(filter);
      sdocProv.setRecursive(SBEAN.isSearchRecursively());
      if(SBEAN.getSearchInContent()) {
        sdocProv.setOccurence(SBEAN.getContentPattern());
        sdocProv.setEncoding(SBEAN.getContentEncoding());
        sdocProv.setSearchMode(SBEAN.getSearchMode());
      }
      
      // The link filter and the depth are passed only when diving is on, so a link filter built
      // above is otherwise left unused.
      if(SBEAN.getDive()) {
        sdocProv.setLinkFilter(linkFilter);
        sdocProv.setDiveInLevels(SBEAN.getDiveInLevels());
      }
      
      // The provider is wrapped in a list bridge factory, which feeds a bridged repository
      // configuration holding credentials built from an empty string.
      final ListBridgeFactory bridgeFactory = new ListBridgeFactory();
      bridgeFactory.setProvider(sdocProv);
      
      final BridgedRepositoryConfigurationImpl config = new BridgedRepositoryConfigurationImpl();
      config.setCredentials(new UserCredentials(""));
      config.setBridgeFactory(bridgeFactory);

      // The configuration becomes a DocumentLink, so the result list opens like any other
      // browsable location.
      final DocumentLink link = new DefaultLinkHandler(config);
      
      // The results open in the opposite panel, with null passed for both the alias and the
      // memento.
      focused.getOpposite().browseLink(link, null, null);
    }
  }
  
  /**
   * Button model for a toggle whose state is stored in the SearchDocsProvider behind the focused
   * list, and not in the model itself.
   */
  public static class SaveJarsWhenClosedButtonModel extends JToggleButton.ToggleButtonModel {
    
    
    private final CommanderContext ctx;
    
    
    public SaveJarsWhenClosedButtonModel(CommanderContext ctx) {
      this.ctx = ctx;
    }


    /**
     * The flag is written to the provider only when the focused list's repository has the shape
     * that isEnabled checks; otherwise the call does nothing. super.setSelected is not called, so
     * the provider holds the only copy of the state.
     */
    public void setSelected(boolean flag) {
      if(ctx == null) return;
      
      final CommanderList focused = ctx.getFocusedList();
      
      // The chain checks four things: the handler is a BridgedRepositoryHandler, the root folder,
      // cast to BridgedDocument, has a RootBridge, and that bridge's provider is a
      // SearchDocsProvider.
      if(focused.getCurrentFolder().getRepositoryHandler() instanceof BridgedRepositoryHandler &&
         ((BridgedDocument)focused.getCurrentFolder().getRepositoryHandler().getRootFolder()).getBridge() instanceof RootBridge &&
	 ((RootBridge)((BridgedDocument)focused.getCurrentFolder().getRepositoryHandler().getRootFolder()).getBridge()) .getDocumentCollectionProvider() instanceof SearchDocsProvider) {
        ((SearchDocsProvider)((RootBridge)((BridgedDocument)focused.getCurrentFolder().getRepositoryHandler().getRootFolder()).getBridge()) .getDocumentCollectionProvider()).setSaveJarWhenClosed(flag);
      }
    }
    
    
    /**
     * Reads the provider's flag each time it is called, and returns false whenever there is no
     * context, no focused list or no search provider behind the list.
     */
    public boolean isSelected() {
      if(ctx == null) return false;
      
      final CommanderList focused = ctx.getFocusedList();
      if(focused == null) return false;
      
      if(focused.getCurrentFolder().getRepositoryHandler() instanceof BridgedRepositoryHandler &&
        ((BridgedDocument)focused.getCurrentFolder().getRepositoryHandler().getRootFolder()).getBridge() instanceof RootBridge &&
        ((RootBridge)((BridgedDocument)focused.getCurrentFolder().getRepositoryHandler().getRootFolder()).getBridge()).getDocumentCollectionProvider() instanceof SearchDocsProvider) {
        return ((SearchDocsProvider)((RootBridge)((BridgedDocument)focused.getCurrentFolder().getRepositoryHandler().getRootFolder()).getBridge()).getDocumentCollectionProvider()).getSaveJarWhenClosed();
      }
      return false;
    }
    
    /**
     * The toggle is enabled exactly when the same four-part chain as in setSelected and isSelected
     * holds for the focused list.
     */
    public boolean isEnabled() {
      if(ctx == null) return false;
      
      final CommanderList focused = ctx.getFocusedList();
      if(focused == null) return false;
      
      return focused.getCurrentFolder().getRepositoryHandler() instanceof BridgedRepositoryHandler &&
        ((BridgedDocument)focused.getCurrentFolder().getRepositoryHandler().getRootFolder()).getBridge() instanceof RootBridge &&
        ((RootBridge)((BridgedDocument)focused.getCurrentFolder().getRepositoryHandler().getRootFolder()).getBridge()).getDocumentCollectionProvider() instanceof SearchDocsProvider;
    }
  }
  
  /**
   * Runs a given activity on a given document, both fixed at construction, with the focused list's
   * session group attached to RepositoryController during the run.
   */
  public static class ExecutableActivityAction extends CommanderActions0.BaseAction {
    
    /**
     * Activity handed to RepositoryUtils.executeActivity, once or, after an EncryptionException, a
     * second time.
     */
    final ExecutableActivity act;
    
    /**
     * Document the activity runs on; it is fixed when the action is built and does not follow
     * later changes to the list's selection.
     */
    final RepositoryDocument doc;
    
    public ExecutableActivityAction(final String title,
        final CommanderContext ctx, final ExecutableActivity act,
        final RepositoryDocument doc) {
      super(title, ctx);
      // The action is marked async through setAsync(true), like SearchAction.
      setAsync(true);
      this.act = act;
      this.doc = doc;
    }

    
    protected void doAction(final ActionEvent e) throws Exception {
      final CommanderList focused = ctx.getFocusedList();
      
      // attach must come before executeActivity; the finally block below pairs every attach with a
      // detach, even when the run or the retry throws.
      RepositoryController.attach(focused.getSessionGroup());
      try {
        // Any Throwable other than an EncryptionException is reported through handleException, as
        // in the other actions.
        RepositoryUtils.executeActivity(doc, act, focused);
      } catch(EncryptionException ee) {
        // Ask user for password and set to token
        final String pass = JOptionPane.showInputDialog(ee.getMessage(), "");
        // The password goes into the token carried by the exception, and the activity is then run
        // once more with the same document and list. Only one retry is made; a second failure of
        // any kind is reported through handleException.
        ee.getToken().enter(pass);
        // ..and try once again
        try { 
          RepositoryUtils.executeActivity(doc, act, focused);
        } catch(Throwable t) {
          handleException(focused, t);
        }
      } catch(Throwable t) {
        handleException(focused, t);
      } finally {
        // detach runs on every path, including after the error dialogs are shown.
        RepositoryController.detach();
      }
    }
  } // ExecutableActivityAction
}

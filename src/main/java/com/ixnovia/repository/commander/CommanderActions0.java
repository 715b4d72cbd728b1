/*
 * Swing actions for a two-panel repository browser, each one a nested subclass of BaseAction that
 * works on the list held as focused by a shared CommanderContext. BaseAction wraps every run: it
 * attaches the focused list's session group to RepositoryController, shows a wait cursor and calls
 * the subclass's doAction. Exceptions are sent to the CommanderActions handlers, and an
 * EncryptionException gets one password prompt and one retry. Most actions take either the session
 * group's current Selection or the single highlighted document, ask for confirmation in a dialog,
 * and then call RepositoryUtils or document methods. The opposite panel's current folder or
 * selection usually serves as the target, and the affected lists are updated afterwards so they
 * show the new repository state.
 */
package com.ixnovia.repository.commander;

import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.ObjectFactory;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.objects.editors.ObjectEditorDialog;
import com.ixnovia.metadata.objecteditor.ObjectEditorException;
import com.ixnovia.metadata.objecteditor.SimpleModifier;
import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryDocumentActivity;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.RepositorySessionGroupException;
import com.ixnovia.repository.Selection;
import com.ixnovia.repository.SelectionRule;
import com.ixnovia.repository.commander.picts.Icons;
import com.ixnovia.repository.impl.FolderIterator;
import com.ixnovia.repository.impl.SingleDocumentRule;
import com.ixnovia.repository.impl.encrypt.EncryptionException;
import com.ixnovia.repository.util.RepositoryUtils;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;
import com.ixnovia.util.Log;
import com.ixnovia.util.thread.ThreadPool;
import com.ixnovia.util.ui.Console;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.InputStream;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Holds only static nested action classes; each is built with the same CommanderContext and reads
 * the focused list from it each time it runs, not when it is constructed.
 */
public class CommanderActions0 {
	
	
	//base action with Ctx
	public static abstract class BaseAction extends AbstractAction {
		
		/**
		 * Shared context that the subclasses read for the focused, primary and opposite lists; it
		 * is queried on every invocation, so one action instance follows focus changes between
		 * panels.
		 */
		protected CommanderContext ctx;
		/**
		 * Defaults to false; the Resolve, Move, Copy and Delete actions switch it on in their
		 * constructors through setAsync.
		 */
		private boolean async = false;
			
		public BaseAction(String name, Icon icon, CommanderContext ctx) {
			super(name, icon);	
			this.ctx = ctx;
		}
		
		/**
		 * Falls back to Icons.emptyIcon so that actions created without an icon still carry a
		 * non-null icon.
		 */
		public BaseAction(String name, CommanderContext ctx) {
			super(name, Icons.emptyIcon);	
			this.ctx = ctx;
		}
						
		public void setAsync(boolean async) {
			this.async = async;
		}
		
		/**
		 * Binds the focused list's session group to RepositoryController for the whole run, and
		 * detaches in finally so a runtime exception escaping perform cannot leave the group
		 * attached.
		 */
		public void actionPerformed(ActionEvent e) {
			RepositoryController.attach(ctx.getFocusedList().getSessionGroup());
			try {
				perform(e);
			} finally {
				RepositoryController.detach();
			}
		}
		
		/**
		 * Attaches the session group a second time and detaches it in its own finally, so the
		 * attach and detach calls stay paired two and two. The catch order matters: the specific
		 * security exceptions come before the generic Exception clause, or they would be reported
		 * as plain errors.
		 */
		private void perform(ActionEvent e) {
			ctx.getFocusedList().setCursor(java.awt.Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			RepositoryController.attach(ctx.getFocusedList().getSessionGroup());
			try {
				doAction(e);
			} catch (EncryptionException ee) {
				// The exception's message becomes the prompt text; pressing Cancel returns null
				// from showInputDialog, and that null is passed to the token unchanged.
				String pass = JOptionPane.showInputDialog(ee.getMessage(), "");
				ee.getToken().enter(pass);
				try {
					// Retried only once; a second EncryptionException from this call falls into
					// the generic Exception clause below, so no further password prompt appears.
					doAction(e);
				} catch (com.ixnovia.security.SecurityException sex) {
					CommanderActions.handleSecurityException(ctx.getFocusedList(), sex);		
				} catch (Exception e1) {
					CommanderActions.handleException(ctx.getFocusedList(), e1);
				}
			} catch (NoSuchUserException sex) {
				CommanderActions.handleSecurityException(ctx.getFocusedList(), sex);		
			} catch (NoSuchRoleException sex) {
				CommanderActions.handleSecurityException(ctx.getFocusedList(), sex);						
			} catch (com.ixnovia.security.SecurityException sex) {
				CommanderActions.handleSecurityException(ctx.getFocusedList(), sex);
			} catch (Exception ex) {
				CommanderActions.handleException(ctx.getFocusedList(), ex);
			} finally {
				RepositoryController.detach();
				// Restored in finally, so the list never stays on the wait cursor, even when a
				// handler or a dialog throws.
				ctx.getFocusedList().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}			
		}
		
		/**
		 * Subclasses do their work here, on the thread that delivered the ActionEvent; anything
		 * they throw is reported by perform rather than propagated to Swing.
		 */
		protected abstract void doAction(ActionEvent e) throws Exception;
	}
	
	//view
	public static class ViewAction extends BaseAction {
		
		public ViewAction(CommanderContext ctx) {
			super("View", ctx);
		}
		
		protected void doAction(ActionEvent e) throws Exception {
			view();
		}

		/**
		 * Returns quietly after an info dialog when there is no focused list or no highlighted
		 * document; otherwise it picks a viewer by the document's name.
		 */
		private void view() throws Exception {
			
			Log.deb("viewing");
			CommanderList focused = ctx.getFocusedList();
			if (focused == null) {
				JOptionPane.showMessageDialog(
						null,
						"No list selected, select the list first.",
						"Info", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			RepositoryDocument doc = focused.getSelectedDocument();
			if (doc == null) {
				JOptionPane.showMessageDialog(focused,
						"No document selected, select the document first.",
						"Info", JOptionPane.INFORMATION_MESSAGE);
				return;
			}				
			String name = doc.getName();
			// String.matches must match the whole name and is case-sensitive, so "index.html" and
			// "a.htm" open the HTML editor, while "PAGE.HTML" and "a.html.bak" go to the READ
			// activity.
			if (name.matches(".*\\.htm(l)?")) {
				HtmlEditor he = new HtmlEditor(doc, true);
				he.setVisible(true);
			} else {	
				// Looks up the document's READ activity by id and casts it to ExecutableActivity;
				// when the document has no such activity the lookup yields null and nothing is
				// shown.
				ExecutableActivity act = (ExecutableActivity)RepositoryUtils.getDocumentActivityById(doc, RepositoryDocumentActivity.READ.getId());					
				if (act != null) {
					ActivityInputTemplateEditor te = ActivityInputTemplateEditor.createDialog(focused, act, doc);
					te.setVisible(true);
				}	
			}	
		}
	
		public String toString() {
			return "View";
		}		
	}
	
	//resolve link
	public static class ResolveAction extends BaseAction {
		
		public ResolveAction(CommanderContext ctx) {
			super("Resolve link", ctx);
			setAsync(true);
		}
		
		protected void doAction(ActionEvent e) throws Exception {
			resolve();
		}
		
		/**
		 * Same focused-list and document checks as View. browseSelected is tried first, and only
		 * when it returns false is the document executed as a command.
		 */
		private void resolve() throws Exception {
			
			Log.deb("resolving link");
			CommanderList focused = ctx.getFocusedList();
			if (focused == null) {
				JOptionPane.showMessageDialog(
						null,
						"No list selected, select the list first.",
						"Info", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			RepositoryDocument doc = focused.getSelectedDocument();
			if (doc == null) {
				JOptionPane.showMessageDialog(focused,
						"No document selected, select the document first.",
						"Info", JOptionPane.INFORMATION_MESSAGE);
				return;
			}				
			
			if (!focused.browseSelected()) {
				CommandExecutor.executeAsCommand(doc);
			}			
		}
		
		/**
		 * Runs the document's EXECUTE activity. For marshalling activities the input template is
		 * unmarshalled and edited in an object editor, and the script runs off the UI thread with
		 * the edited object. Other activities open the input template editor instead.
		 */
		private void runScript(RepositoryDocument doc, CommanderList focused) throws ExecutableActivityException, MarshallingException, 
			InstantiationException, IllegalAccessException, ObjectEditorException { 
		
			ExecutableActivity act = (ExecutableActivity)RepositoryUtils.getDocumentActivityById(doc, RepositoryDocumentActivity.EXECUTE.getId());					
			if (act.requiresMarshalling()) {
				boolean run = true;
				Object args;
				// When the activity needs input, cancelling the editor sets run to false, so
				// nothing executes; with no input needed, args stays null and the script runs
				// without an input stream.
				if (act.requiresInput(doc)) { 
					//show object-editor for input properties
					Marshalled templateData = (Marshalled)UnmarshallFactory.newInstance().unmarshall(act.getInputTemplate(doc));
					ObjectEditorDialog oed = getObjectEditorDialog(templateData, focused);
					oed.setVisible(true);
					if (oed.isOk)
						args = oed.getEditor().getModifier().getObject(); //run with args from editor's modified object
					else {
						run = false;
						args = null;
					}
				} else {
					args = null;
				}
				if (run)
					runScriptInSeparateThread(doc, args, act, focused);
			} else {
				if (act != null) {
					ActivityInputTemplateEditor te = ActivityInputTemplateEditor.createDialog(focused, act, doc);
					te.setVisible(true);
				}					
			}			
		}
		
		/**
		 * Wraps the execution in a Runnable that opens a session through the document's link,
		 * registers it in the controller's context group for the duration of the run, and removes
		 * it in finally even when execution fails.
		 */
		private void runScriptInSeparateThread(final RepositoryDocument doc, final Object args, final ExecutableActivity act, final CommanderList focused) {
			
			final Runnable process = new Runnable() {
				public void run() {
					RepositoryHandler session = null;
					try {
						session = doc.createDocumentLink().createSession(doc.getPath(), null);
						RepositoryController.getInstance().getContextGroup().addSession(session);
						Console.setParentComponent(focused);
						// Console output is parented to the focused list so that console windows
						// opened during execution appear over it.
						InputStream rets; 
						if (args == null) 
							rets = act.execute(doc, null);
						else 
							rets = act.execute(doc, MarshallingUtils.createMarshallStream(args));
						//for example, editor has returned marshalled object - show result
						Marshalled ret = (Marshalled)UnmarshallFactory.newInstance().unmarshall(rets);
						// A result equal to MarshallingUtils' null object means there is nothing
						// to display; any other result is opened in an object editor.
						if (!MarshallingUtils.getNullObject().equals(ret)) {
							final ObjectEditorDialog oed = getObjectEditorDialog(ret, focused);
							// The dialog is built on the worker thread but made visible through
							// invokeLater, because Swing components must be shown on the event
							// dispatch thread.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									oed.setVisible(true);
								}
							});
						}
					} catch (Exception e) {
						Log.err(e);
						// The error is logged with its stack trace before being rethrown as an
						// IllegalStateException that carries only the message.
						throw new IllegalStateException(e.getMessage());
					} finally {
						if (session != null)
							RepositoryController.getInstance().getContextGroup().removeSession(session);
					}
				}
			};
			// The short-lived thread only hands the task to the shared ThreadPool; the script
			// itself runs on a pool thread.
			new Thread(new Runnable() {
				public void run() {
					//execute as separate thread
					ThreadPool.getPool().addTask(process);
				}
			}).start();
		}
		
		/**
		 * Instantiates the marshalled data's ObjectFactory reflectively through its no-argument
		 * constructor, and wraps the factory's default editor, backed by a SimpleModifier, in a
		 * dialog owned by the focused list. The modifier's getObject later supplies the edited
		 * arguments.
		 */
		private ObjectEditorDialog getObjectEditorDialog(Marshalled templateData, CommanderList focused) 
			throws InstantiationException, IllegalAccessException, ObjectEditorException {
			
			ObjectFactory factory = (ObjectFactory)templateData.getObjectFactoryClass().newInstance();
			return ObjectEditorDialog.newObjectEditorDialog(focused,
					factory.newDefaultEditor(templateData, new SimpleModifier()));
		}
		
		
		public String toString() {
			return "Resolve";
		}			
	}
	
	//resolve link in the opposite panel
	public static class ResolveInOppositeAction extends BaseAction {
		
		public ResolveInOppositeAction(CommanderContext ctx) {
			super("Open link in opposite panel", Icons.openLinkInOppositeIcon, ctx);
		}
		
		protected void doAction(ActionEvent e) throws Exception {
			resolve();
		}
		
		/**
		 * After the usual focused-list and document checks, the highlighted link is opened in the
		 * other panel, not in the one that has focus.
		 */
		private void resolve() throws Exception {
			
			Log.deb("resolving link in opposite panel");
			CommanderList focused = ctx.getFocusedList();
			if (focused == null) {
				JOptionPane.showMessageDialog(
						null,
						"No list selected, select the list first.",
						"Info", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			RepositoryDocument doc = focused.getSelectedDocument();
			if (doc == null) {
				JOptionPane.showMessageDialog(focused,
						"No document selected, select the document first.",
						"Info", JOptionPane.INFORMATION_MESSAGE);
				return;
			}				

			focused.browseSelectedLinkInOppositePanel();
		}
	}	
	
	//edit
	public static class EditAction extends BaseAction {
		
		public EditAction(CommanderContext ctx) {
			super("Edit", ctx);
		}
		
		protected void doAction(ActionEvent e) throws Exception {
			edit();
		}		
		
		/**
		 * Folders are skipped without any message. Other documents open their WRITE activity in
		 * the input template editor, and nothing happens when they have none.
		 */
		private void edit() throws Exception {
			
			Log.deb("editing");
			CommanderList focused = ctx.getFocusedList();
			if (focused == null) {
				JOptionPane.showMessageDialog(
						null,
						"No list selected, select the list first.",
						"Info", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			RepositoryDocument doc = focused.getSelectedDocument();
			if (doc == null) {
				JOptionPane.showMessageDialog(focused,
						"No document selected, select the document first.",
						"Info", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			
			if (doc instanceof RepositoryFolder) {
				return;
			}
			
			ExecutableActivity act = (ExecutableActivity)RepositoryUtils.getDocumentActivityById(doc, RepositoryDocumentActivity.WRITE.getId());
			if (act != null) {
				ActivityInputTemplateEditor te = ActivityInputTemplateEditor.createDialog(focused, act, doc);
				te.setVisible(true);
			}
			
		}

		public String toString() {
			return "Edit";
		}
	}
	
	//rename
	public static class RenameAction extends BaseAction {
		
		public RenameAction(CommanderContext ctx) {
			super("Edit", ctx);
		}
		
		protected void doAction(ActionEvent e) throws Exception {
			rename();
		}
		
		public String toString() {
			return "Rename";
		}
		
		/**
		 * Asks for a new name and applies it with setName; cancelling the input box leaves the
		 * document untouched.
		 */
		private void rename() throws Exception {
			
			Log.deb("renaming");
			CommanderList focused = ctx.getFocusedList();
			if (focused == null) {
				JOptionPane.showMessageDialog(focused,
						"No list selected, select the list first.",
						"Info", JOptionPane.INFORMATION_MESSAGE);
				return;					
			}
			
			RepositoryDocument doc = focused.getSelectedDocument();
			if (doc == null) {
				JOptionPane.showMessageDialog(focused,
						"No document selected, select the document first.",
						"Info", JOptionPane.INFORMATION_MESSAGE);
				return;
			}		

			CommanderInputBox ib = null;
			ib = CommanderInputBox.createDialog(focused, "Rename", "Type the new name", false, "", false, "Notify");
			ib.show();
			if (!ib.ok)
				return;
			doc.setName(ib.getInput());
			
			// The list is updated before reselecting, so the highlight lands on the renamed entry
			// in the fresh listing.
			focused.update();
			focused.selectDocument(doc);

			// The opposite panel is refreshed too when there is one, so both panels show the new
			// name if they list the same folder.
			if (focused.getOpposite() != null)
				focused.getOpposite().update();
		}
	}
	
	//move
	public static class MoveAction extends BaseAction {
		
		public MoveAction(CommanderContext ctx) {
			super("Move", ctx);
			setAsync(true);
		}
		
		protected void doAction(ActionEvent e) throws Exception {
			move();
		}
		
		public String toString() {
			return "Move";
		}
		
		/**
		 * An empty selection means "move the highlighted document"; a non-empty selection moves
		 * every selected document and ignores the highlight.
		 */
		private void move() throws Exception {
			Log.deb("moving");
			CommanderList focused = ctx.getFocusedList();
			if (focused == null) {
				JOptionPane.showMessageDialog(focused,
						"No list selected, select the list first.",
						"Info", JOptionPane.INFORMATION_MESSAGE);
				return;					
			}		
			//get the selection
			Selection sel = focused.getSessionGroup().getCurrentSelection();			
			if (sel.isEmpty()) {
				moveSingleDocument(focused);
			} else {
				moveSelection(focused, sel);
			}					
		}

		private void moveSingleDocument(CommanderList focused) throws Exception {
			
			RepositoryDocument doc = focused.getSelectedDocument();
			if (doc == null) {
				JOptionPane.showMessageDialog(focused,
						"No document selected, select the document first.",
						"Info", JOptionPane.INFORMATION_MESSAGE);
				return;
			}			
			// The destination is always the opposite panel's current folder.
			RepositoryFolder target = focused.getOpposite().getCurrentFolder();
			
			CommanderInputBox ib = null;
			// The box is prefilled with the target folder's name; only its OK or cancel result is
			// used, and the typed text is never read.
			ib = CommanderInputBox.createDialog(focused, "Move", "Target folder", true, target.getName(), false, "Notify");
			ib.show();
			if (!ib.ok)
				return;
			
			RepositoryUtils.move(doc, target);
			
			focused.update();
			focused.getOpposite().update();
			// The moved document is highlighted in the opposite list by its name after that list
			// has been updated.
			focused.getOpposite().selectDocument(doc.getName());					
		}
		
		/**
		 * Moves the whole selection to the opposite panel's current folder after a confirmation,
		 * then highlights that folder itself in the opposite list.
		 */
		private void moveSelection(CommanderList focused, Selection sel) throws Exception {
			
			RepositoryFolder target = focused.getOpposite().getCurrentFolder();
			
			CommanderInputBox ib = null;
			ib = CommanderInputBox.createDialog(focused, "Move", "Move selected documents", true, "", false, "");
			ib.show();
			if (!ib.ok)
				return;
			
			RepositoryUtils.move(sel, target);		
			
			focused.update();
			focused.getOpposite().update();
			focused.getOpposite().selectDocument(target);
		}
	}
	
	//copy
	public static class CopyAction extends BaseAction {
		
		public CopyAction(CommanderContext ctx) {
			super("Copy", ctx);
			setAsync(true);
		}
		
		protected void doAction(ActionEvent e) throws Exception {
			copy();
		}
		
		/**
		 * Copies either the highlighted document or the current selection; "Finished" appears only
		 * when the chosen path returns true, that is, when nothing was missing and the dialog was
		 * not cancelled.
		 */
		private void copy() throws Exception {
			
			Log.deb("copying");
			CommanderList focused = ctx.getFocusedList();
			if (focused == null) {
				JOptionPane.showMessageDialog(focused,
						"No list selected, select the list first.",
						"Info", JOptionPane.INFORMATION_MESSAGE);
				return;					
			}
			
			//get the selection
			Selection sel = focused.getSessionGroup().getCurrentSelection();
			boolean res;
			if (sel.isEmpty()) {
				res = copySingleDocument(focused);
			} else {
				res = copySelection(focused, sel);
			}	
			if (res)
				JOptionPane.showMessageDialog(focused, "Finished");
		}

		/**
		 * Returns false when there is no highlighted document or when the copy dialog is
		 * cancelled; otherwise it copies or links into the opposite panel's current folder
		 * according to the dialog's copy mode.
		 */
		private boolean copySingleDocument(CommanderList focused) throws Exception {
			
			RepositoryDocument doc = focused.getSelectedDocument();
			if (doc == null) {
				JOptionPane.showMessageDialog(focused,
						"No document selected, select the document first.",
						"Info", JOptionPane.INFORMATION_MESSAGE);
				return false;
			}			
			
			CopyDialog cd = CopyDialog.createDialog(focused, "Copy action", "Copy the document", false, doc);
			cd.show();
			if (!cd.ok)
				return false;
			
			//copy or link `doc`
			RepositoryDocument target = null;
			if (CopyDialog.CopyMode.COPY_DOCUMENT.equals(cd.getCopyMode())) {
				if (doc instanceof RepositoryFolder) {
					// Folders use copyFolder, which takes separate namespace filters for the
					// folder itself and for its children; plain documents take a single filter.
					// Both take the name entered in the dialog.
					target = RepositoryUtils.copyFolder((RepositoryFolder)doc, focused.getOpposite().getCurrentFolder(), cd.getDocumentName(), cd.getNamespaceFilter(), cd.getChildrenNamespaceFilter());
				} else {
					target = RepositoryUtils.copyDocument(doc, focused.getOpposite().getCurrentFolder(), cd.getDocumentName(), cd.getNamespaceFilter());
				}
			} else 
			if (CopyDialog.CopyMode.COPY_LOCAL_LINK.equals(cd.getCopyMode())) {
				// Links ignore the dialog's name and append ".link" to the source name, so
				// "report.xml" becomes "report.xml.link". Local and global links differ only in
				// which RepositoryUtils call builds them.
				target = RepositoryUtils.copyLocalLink(doc, focused.getOpposite().getCurrentFolder(), doc.getName()+".link");
			} else 
			if (CopyDialog.CopyMode.COPY_GLOBAL_LINK.equals(cd.getCopyMode())) {
				target = RepositoryUtils.copyGlobalLink(doc, focused.getOpposite().getCurrentFolder(), doc.getName()+".link");
			}
			
			// The opposite panel is refreshed before selectDocument so that the new target is
			// present in its listing, and it is updated again afterwards.
			focused.getOpposite().refresh();
			focused.getOpposite().selectDocument(target);
			focused.getOpposite().update();
			
			return true;
		}
		
		private boolean copySelection(CommanderList focused, Selection sel) throws Exception {
			
			CopyDialog cd = null;
			// Passes true and a null document, so the dialog is built for several documents; its
			// copy mode picks one of three bulk RepositoryUtils calls.
			cd = CopyDialog.createDialog(focused, "Copy action", "Copy selected documents", true, null);
			cd.show();
			if (!cd.ok)
				return false;
			
			RepositoryFolder target = focused.getOpposite().getCurrentFolder();
			if (CopyDialog.CopyMode.COPY_DOCUMENT.equals(cd.getCopyMode())) {
				RepositoryUtils.copy(sel, target, cd.getNamespaceFilter());
			} else 
			if (CopyDialog.CopyMode.COPY_LOCAL_LINK.equals(cd.getCopyMode())) {
				// For a selection only the ".link" suffix is passed, and RepositoryUtils derives
				// each link's name from it.
				RepositoryUtils.copyLocalLink(sel, target, ".link");
			} else 
			if (CopyDialog.CopyMode.COPY_GLOBAL_LINK.equals(cd.getCopyMode())) {
				RepositoryUtils.copyGlobalLink(sel, target, ".link");
			}

			focused.getOpposite().refresh();
			// Highlights the destination folder itself, since a selection has no single copied
			// document to select.
			focused.getOpposite().selectDocument(target);
			focused.getOpposite().update();
			
			return true;			
		}		
		
		public String toString() {
			return "Copy";
		}
	}	
	
	//copy annotations
	public static class CopyAnnotationsAction extends BaseAction {
		
		public CopyAnnotationsAction(CommanderContext ctx) {
			super("Copy annotations", ctx);
		}
		
		protected void doAction(ActionEvent e) throws Exception {
			copy();
		}
		
		private void copy() throws Exception {
			
			Log.deb("copying annotations");
			CommanderList focused = ctx.getFocusedList();
			if (focused == null) {
				JOptionPane.showMessageDialog(focused,
						"No list selected, select the list first.",
						"Info", JOptionPane.INFORMATION_MESSAGE);
				return;					
			}
			
			//get the selection
			Selection sel = focused.getOpposite().getSessionGroup().getCurrentSelection();
			boolean res;
			if (sel.isEmpty()) {
				res = copySingle(focused);
			} else {
				res = copySelection(focused, sel);
			}	
			if (res)
				JOptionPane.showMessageDialog(focused, "Finished");
		}
		
		/**
		 * Copies annotations from one highlighted document to the one highlighted in the opposite
		 * panel; both must exist, or an info dialog is shown and false is returned.
		 */
		private boolean copySingle(CommanderList focused) throws Exception {
			
			RepositoryDocument doc = focused.getSelectedDocument(); //source
			if (doc == null) {
				JOptionPane.showMessageDialog(focused,
						"No document selected, select the document first.",
						"Info", JOptionPane.INFORMATION_MESSAGE);
				return false;
			}
			RepositoryDocument target = focused.getOpposite().getSelectedDocument();
			if (target == null) {
				JOptionPane.showMessageDialog(focused,
						"No target document selected, select the document first.",
						"Info", JOptionPane.INFORMATION_MESSAGE);
				return false;
			}			
			//open annotation selection dialog
			AnnotationSelectionDialog alg = AnnotationSelectionDialog.createDialog(focused, doc, true);
			alg.setVisible(true);
			if (alg.isOk()) {
				RepositoryUtils.copyAnnotations(doc, target, alg.getNamespaceFilter());
				focused.getOpposite().update();
				assert target != null;
				focused.getOpposite().selectDocument(target);
				return true;
			} else {
				return false;
			}
		}
		
		/**
		 * Copies the source's filtered annotations onto every document in the opposite panel's
		 * selection; only the opposite list is updated afterwards.
		 */
		private boolean copySelection(CommanderList focused, Selection targetSel) throws Exception {
			
			RepositoryDocument src = focused.getSelectedDocument();
			if (src == null) {
				JOptionPane.showMessageDialog(focused,
						"No document selected, select the document first.",
						"Info", JOptionPane.INFORMATION_MESSAGE);
				return false;
			}
			AnnotationSelectionDialog alg = AnnotationSelectionDialog.createDialog(focused, src, true);
			alg.setVisible(true);
			if (alg.isOk()) {
				RepositoryUtils.copyAnnotations(src, targetSel, alg.getNamespaceFilter());
				focused.getOpposite().update(); 
				return true;
			} else {
				return false;
			}			
		}
		
		public String toString() {
			return "Copy annotations";
		}
		
	}
	
	//delete
	public static class DeleteAction extends BaseAction {
		
		public DeleteAction(CommanderContext ctx) {
			super("Remove document", ctx);
			setAsync(true);
		}
		
		protected void doAction(ActionEvent e) throws Exception {
			delete();
		}
		
		private void delete() throws Exception {
			
			Log.deb("deleting");
			CommanderList focused = ctx.getFocusedList();
			if (focused == null) {
				JOptionPane.showMessageDialog(focused,
						"No list selected, select the list first.",
						"Info", JOptionPane.INFORMATION_MESSAGE);
				return;			
			}			
			//get the selection
			Selection sel = focused.getSessionGroup().getCurrentSelection();
			// An empty selection deletes the highlighted document; otherwise every selected
			// document is deleted and the highlight is ignored.
			if (sel.isEmpty()) {
				deleteSingleDocument(focused);
			} else {
				deleteSelection(focused, sel);
			}				
		}

		private void deleteSingleDocument(CommanderList focused) throws Exception {
			
			RepositoryDocument doc = focused.getSelectedDocument();
			if (doc == null) {
				JOptionPane.showMessageDialog(focused,
						"No document selected, select the document first.",
						"Info", JOptionPane.INFORMATION_MESSAGE);
				return;
			}		
			
			CommanderInputBox ib = null;	
			// The box is prefilled with the document's name for confirmation; only OK or cancel
			// matters.
			ib = CommanderInputBox.createDialog(focused, "Delete", "Document", true, doc.getName(), false, "Notify");
			ib.show();
			if (!ib.ok)
				return;
			
			// Deletion goes through the document's parent, so the parent's deleteDocument decides
			// how removal happens; afterwards only the focused list is reread.
			doc.getParentDocument().deleteDocument(doc);
			//reread the parent of `doc`
			focused.update();			
		}		
		
		private void deleteSelection(CommanderList focused, Selection sel) throws Exception {
			
			CommanderInputBox ib = null;	
			ib = CommanderInputBox.createDialog(focused, "Delete", "Delete selected documents", true, "", false, "");
			ib.show();
			if (!ib.ok)
				return;				
			
			// Deletes the whole selection in one RepositoryUtils call after confirmation; the
			// opposite panel is not updated here.
			RepositoryUtils.deleteDocuments(sel);
			focused.update();			
		}
		
		public String toString() {
			return "Delete";
		}
	}
	
	//folder creating
	public static class CreateFolderAction extends BaseAction {
		
		public CreateFolderAction(CommanderContext ctx) {
			super("Create folder", ctx);
		}
		
		protected void doAction(ActionEvent e) throws Exception {
			mkdir();
		}
		
		public String toString() {
			return "Create folder";
		}	
		
		private void mkdir() throws Exception {
			
			Log.deb("making directory");
			CommanderList focused = ctx.getFocusedList();
			if (focused == null) {
				JOptionPane.showMessageDialog(focused,
						"No list selected, select the list first.",
						"Info", JOptionPane.INFORMATION_MESSAGE);
				return;					
			}
			
			// The new folder is created inside the focused list's current folder, using the name
			// typed into the input box.
			RepositoryFolder parentFolder = focused.getCurrentFolder();
			
			CommanderInputBox ib = null;
			ib = CommanderInputBox.createDialog(focused, "Make folder", "Type the name of new folder", false, "", false, "Notify");
			ib.show();
			if (!ib.ok)
				return;
			RepositoryFolder newFolder = parentFolder.createFolder(ib.getInput());
			//reread the list
			focused.update();			
			// The list is updated first so the new folder appears, then it is highlighted.
			focused.selectDocument(newFolder);			
		}		
	}
	
	public static class FocusOppositeAction extends BaseAction {
		
		public FocusOppositeAction(CommanderContext ctx) {
			super("Focuse opposite panel", ctx);
		}
		
		protected void doAction(ActionEvent e) {
			focusOposite();
		}
		
		/**
		 * With no focused list, focus goes to the primary list instead, so the key always moves
		 * focus somewhere.
		 */
		private void focusOposite() {
			
			CommanderList focused = ctx.getFocusedList();		
			if (focused == null) {
				ctx.getPrimaryList().requestFocus();
				return;
			}
			focused.getOpposite().requestFocus();
		}		
		
		public String toString() {
			return "Focus opposite";
		}		
	}	
	
	
	public static class CreateDocumentAction extends BaseAction {
		
		public CreateDocumentAction(CommanderContext ctx) {
			super("Create document", ctx);
		}
		
		protected void doAction(ActionEvent e) throws Exception {
			create();
		}
		
		private void create() throws Exception {
			
			Log.deb("creating");
			CommanderList focused = ctx.getFocusedList();
			if (focused == null) {
				JOptionPane.showMessageDialog(focused,
						"No list selected, select the list first.",
						"Info", JOptionPane.INFORMATION_MESSAGE);
				return;			
			}
			
			// The new document is created in the focused list's current folder under the typed
			// name.
			RepositoryFolder parentFolder = focused.getCurrentFolder();
			
			CommanderInputBox ib = null;
			ib = CommanderInputBox.createDialog(focused, "Create", "Document name", false, "", false, "Notify");
			ib.show();
			if (!ib.ok)
				return;
			RepositoryDocument newDoc = parentFolder.createDocument(ib.getInput());
			
			focused.update();
			
			//invoke associated activity
			
			ExecutableActivity act = (ExecutableActivity)RepositoryUtils.getDocumentActivityById(newDoc, RepositoryDocumentActivity.WRITE.getId());
			// Right after creation, the document's WRITE activity, if it has one, is opened in the
			// editor so content can be entered at once.
			if (act != null) {
				ActivityInputTemplateEditor te = ActivityInputTemplateEditor.createDialog(focused, act, newDoc);
				te.setVisible(true);
			}
			
		}
		
		public String toString() {
			return "Create document";
		}
	}		
	
	//refresh
	public static class RefreshAction extends BaseAction {
		
		public RefreshAction(CommanderContext ctx) {
			// A null name gives an icon-only action, while the second constructor adds a title for
			// menus.
			super(null, Icons.refreshIcon, ctx);
		}
		
		public RefreshAction(String title, CommanderContext ctx) {
			super(title, Icons.refreshIcon, ctx);
		}
		
		protected void doAction(ActionEvent e) {
			refresh();
		}
		
		/**
		 * With no focused list the primary list only receives focus and nothing is refreshed;
		 * otherwise the focused list rereads its contents.
		 */
		private void refresh() {
			
			CommanderList focused = ctx.getFocusedList();		
			if (focused == null) {
				ctx.getPrimaryList().requestFocus();
				return;
			}
			focused.refresh();
		}		
		
		public String toString() {
			return "Focus opposite";
		}		
	}
	
	public static class SelectAction extends BaseAction {
		
		public SelectAction(CommanderContext ctx) {
			super("Select", ctx);
		}
		
		protected void doAction(ActionEvent e) {
			select();
		}		
		
		public String toString() {
			return "Select";
		}	
		
		/**
		 * Toggles the highlighted document's membership in the current selection, then moves the
		 * highlight to the next document so repeated use marks consecutive entries.
		 */
		private void select() {
			
			Log.deb("selecting");
			CommanderList focused = ctx.getFocusedList();
			if (focused == null) {
				JOptionPane.showMessageDialog(focused,
						"No list selected, select the list first.",
						"Info", JOptionPane.INFORMATION_MESSAGE);
				return;			
			}
			
			RepositoryDocument doc = focused.getSelectedDocument();		
			if (doc == null) {
				JOptionPane.showMessageDialog(focused,
						"No document selected, select the document first.",
						"Info", JOptionPane.INFORMATION_MESSAGE);
				return;			
			}		
			
			//get the selection
			Selection sel = focused.getSessionGroup().getCurrentSelection();
			
			//add/remove rule
			SelectionRule rule = new SingleDocumentRule(doc);
			// Three cases: a document selected by its own rule has that rule removed; one selected
			// by some other rule gets an excluding rule, SingleDocumentRule with false; an
			// unselected one gets an including rule. hasRule is given a fresh rule object, so the
			// match depends on how SelectionRule instances compare.
			if (sel.contains(doc)) {
				if (sel.hasRule(rule))
					sel.removeRule(rule);
				else
					sel.addRule(new SingleDocumentRule(doc, false));
			} else {
				sel.addRule(rule);
			}
			
			focused.selectNextDocument(doc);
			focused.repaint();
		}
			
	}
	
	public static class UnselectAllAction extends BaseAction {
		
		public UnselectAllAction(CommanderContext ctx) {
			super("Unselect", ctx);
		}
		
		protected void doAction(ActionEvent e) {
			unselectAll();
		}
		
		public String toString() {
			return "Unselect all";
		}
		
		/**
		 * Clears every rule from the current selection, then highlights the current session's
		 * current document again and repaints so the marks disappear.
		 */
		private void unselectAll() {
			
			Log.deb("unselecting all");
			CommanderList focused = ctx.getFocusedList();
			if (focused == null) {
				JOptionPane.showMessageDialog(focused,
						"No list selected, select the list first.",
						"Info", JOptionPane.INFORMATION_MESSAGE);
				return;			
			}
			
			//get the selection
			Selection sel = focused.getSessionGroup().getCurrentSelection();
			//clear all rules
			sel.clear();
			
			focused.selectDocument(focused.getSessionGroup().getCurrentSession().getCurrentDocument());
			focused.repaint();			
		}
			
	}
	
	public static class SelectAllAction extends BaseAction {
		
		public SelectAllAction(CommanderContext ctx) {
			super("Select all", ctx);
		}
		
		protected void doAction(ActionEvent e) {
			selectAll();
		}
		
		public String toString() {
			return "Select All";
		}
		
		/**
		 * Walks the focused list's current folder and adds one SingleDocumentRule per document.
		 */
		private void selectAll() {
			
			Log.deb("selecting all");
			CommanderList focused = ctx.getFocusedList();
			if (focused == null) {
				JOptionPane.showMessageDialog(focused,
						"No list selected, select the list first.",
						"Info", JOptionPane.INFORMATION_MESSAGE);
				return;			
			}
			
			//traverse the folder
			RepositoryFolder f = focused.getCurrentFolder();			
			//get the selection
			Selection sel = focused.getSessionGroup().getCurrentSelection();			
			FolderIterator fi = new FolderIterator(f, null, false);
			while (fi.hasNext()) {
				RepositoryDocument doc = fi.getNext();
				//add rule for document
				SelectionRule rule = new SingleDocumentRule(doc);
				// Documents the selection already contains are skipped, so running Select All
				// twice adds no second rule for them.
				if (!sel.contains(doc))
					sel.addRule(rule);
			}
			
			focused.repaint();			
		}
			
	}
	
	public static class CloseSessionAction extends BaseAction {
		
		public CloseSessionAction(CommanderContext ctx) {
			super(null, Icons.closeSessionIcon, ctx);
		}
		
		public CloseSessionAction(String title, CommanderContext ctx) {
			super(title, Icons.closeSessionIcon, ctx);
		}
		
		protected void doAction(ActionEvent e) {
			closeSession();
		}
		
		public String toString() {
			return "Close session";
		}
		
		/**
		 * Closes the focused group's current session after the list's own confirmation, removing
		 * it from the group before closing it.
		 */
		private void closeSession() {
			
			Log.deb("Closing session");
			CommanderList focused = ctx.getFocusedList();
			if (focused == null) {
				JOptionPane.showMessageDialog(focused,
						"No list selected, select the list first.",
						"Info", JOptionPane.INFORMATION_MESSAGE);
				return;			
			}			
			
			// A group with exactly one session keeps it; the last session is treated as the root
			// and cannot be closed.
			if (focused.getSessionGroup().getSessions().length == 1) {
				JOptionPane.showMessageDialog(focused,
						"Cannot close the root session.");
				return;
			}
			
			// askClose lets the list ask the user or veto; returning false leaves the session open
			// and in the group.
			if (!focused.askClose())
				return;
			
			RepositoryHandler session = focused.getSessionGroup().getCurrentSession();
			focused.getSessionGroup().removeSession(session);
			
			//try to close session
			session.close();
			focused.repaint();
		}
	}	
	
	public static class RenameSessionAction extends BaseAction {
		
		public RenameSessionAction(CommanderContext ctx) {
			super(null, Icons.renameSessionIcon, ctx);
		}
		
		public RenameSessionAction(String title, CommanderContext ctx) {
			super(title, Icons.renameSessionIcon, ctx);
		}
		
		protected void doAction(ActionEvent e) {
			renameSession();
		}
		
		public String toString() {
			return "Rename session";
		}
		
		private void renameSession() {
			
			Log.deb("Renaming session");
			CommanderList focused = ctx.getFocusedList();
			if (focused == null) {
				JOptionPane.showMessageDialog(focused,
						"No list selected, select the list first.",
						"Info", JOptionPane.INFORMATION_MESSAGE);
				return;			
			}
			
			RepositoryHandler session = focused.getSessionGroup().getCurrentSession();
			// Prefilled with the current alias; Cancel returns null, which aborts without any
			// change.
			String newAlias = JOptionPane.showInputDialog(focused, "Rename session", session.getAlias());
			if (newAlias == null)
				return;	
			// A RepositorySessionGroupException from renameSession is caught with no message, and
			// the list is repainted whether or not the rename took effect.
			try {
				focused.getSessionGroup().renameSession(session, newAlias);
			} catch (RepositorySessionGroupException e1) {
			}		
			focused.repaint();
		}
	}	
	
	
}

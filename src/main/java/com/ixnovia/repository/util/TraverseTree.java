package com.ixnovia.repository.util;

import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.RepositoryVisitor;
import com.ixnovia.security.SecuritySubjectAdministratorException;
import com.ixnovia.security.xml.Dumper;
import com.ixnovia.statemachine.NoSuchStateCondition;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.Stack;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Copies a folder tree from the source repository into the destination, writing each entry's
 * security state as an XML document instead of copying content.
 */
public class TraverseTree implements RepositoryVisitor {

  protected RepositoryHandler destinationRepository;

  protected RepositoryHandler srcRepository;

  protected Set activitySet = null;

  /**
   * Destination folders, kept parallel to originalStack: the top of each is the current folder in
   * its own repository.
   */
  protected Stack stack = new Stack();

  /**
   * Source folders matching stack entry by entry, used to find where a newly visited folder's
   * parent sits.
   */
  protected Stack originalStack = new Stack();

  public TraverseTree(
    RepositoryHandler srcRepository,
    RepositoryHandler destRepository) {
    this.srcRepository = srcRepository;
    destinationRepository = destRepository;
  }

  /**
   * setActivitySet must be called first; the walk starts at the source root with no visitor data.
   */
  public void process() {
    if (activitySet == null) {
      throw new NullPointerException("activitySet cannot be null");
    }
    this.visit(srcRepository.getRootFolder(), null);
  }

  private void writeDocument(Document doc, OutputStream os)
    throws IOException {
    // Compact format, but text is left untrimmed so whitespace in dumped values is kept.
    OutputFormat format = OutputFormat.createCompactFormat();
    format.setTrimText(false);
    format.setEncoding("UTF-8");
    XMLWriter xwriter = new XMLWriter(os, format);
    xwriter.write(doc);
    // Closing the writer also closes the document's output stream, so each document is written
    // exactly once.
    xwriter.close();
  }

  protected void dumpSecurity(RepositoryDocument src, RepositoryDocument doc)
    throws SecuritySubjectAdministratorException, IOException,
    NoSuchStateCondition {
    // create and interal dom from the source entry's security
    Dumper dumper = new Dumper(src, activitySet);
    // A fresh DOM per document, so no dumped security leaks from one entry into the next.
    Document dumpedDom4j = DocumentHelper.createDocument();
    // dump into dom
    dumper.dump(dumpedDom4j);
    // write dom to doc outputstream
    writeDocument(dumpedDom4j, doc.getOutputStream());
  }

  /**
   * A source document becomes a same-named document in the destination folder currently on top of
   * stack.
   */
  public void visit(RepositoryDocument doc, Object data) {
    try {
      // create repository document
      RepositoryFolder parentFolder =
        (RepositoryFolder) stack.peek();
      RepositoryDocument newRepDocument =
        parentFolder.createDocument(doc.getName());

      // dump the security into it
      dumpSecurity(doc, newRepDocument);
    } catch (SecuritySubjectAdministratorException e) {
      // Failures are only printed, so one bad entry leaves the rest of the walk running.
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (NoSuchStateCondition e) {
      e.printStackTrace();
    }

  }
  /**
   * Keeps both stacks in step with the visit order. The first call maps the source root onto the
   * destination root; later calls pop until the parent of orig is on top, then push orig and its
   * new copy.
   */
  protected void checkParent(RepositoryFolder orig)
    throws IOException {
    // if it is the beginning

    if (stack.isEmpty() && originalStack.isEmpty()) {
      // it the root , create it too into the destRepository
      originalStack.push(orig);
      // get the root from the repository handler
      RepositoryFolder root =
        destinationRepository.getRootFolder();
      // Nothing has been pushed yet, so a missing root leaves both stacks empty for the next call.
      if (root == null) {
        throw new IllegalStateException(
          "cannot get root folder of destination repository ");
      }
      // push the root to the stack
      stack.push(root);
    } else {
      // it is not the beginning (stack needs modify)

      RepositoryFolder originalParent =
        (RepositoryFolder) originalStack.peek();
      // Parents are matched by path, not identity; if no entry matches, popping runs until the
      // stack is empty and peek throws.
      String origStackPath = originalParent.getPath();
      // getParentDocument() is only called here, after the root is handled, since the root need
      // not have a parent.
      String origParentPath = orig.getParentDocument().getPath();
      // while the parent of the one to acess is not the one on  peek
      while (!origParentPath.equals(origStackPath)) {
        // pop up
        originalStack.pop();
        // pop up destination as well
        stack.pop();
        // the originParent will be the new peek
        originalParent = (RepositoryFolder) originalStack.peek();
        // newpath
        origStackPath = originalParent.getPath();
      }

      // here we have the proper original parent on the top of
      // stack	
      originalStack.push(orig);
      // now we know the parent of the folder we visit 
      // in both repositories
      RepositoryFolder dumpedParent =
        (RepositoryFolder) stack.peek();
      // create a new folder into the destination repository
      RepositoryFolder dumpedFolder =
        dumpedParent.createFolder(orig.getName());
      // push this folder to the destination stack
      stack.push(dumpedFolder);
    }
  }
  /**
   * Order matters: checkParent must run before peek so the security file lands in this folder's
   * copy and not its parent's.
   */
  public void visit(RepositoryFolder folder, Object data) {
    try {
      // first refer to parent 
      checkParent(folder);
      // dump the folder routine

      RepositoryFolder currentFolder =
        (RepositoryFolder) stack.peek();
      // creates a security document in the folder
      RepositoryDocument securityDoc =
        currentFolder.createDocument(".folder_security");
      // Each folder's own security goes into a ".folder_security" document inside its copy.
      dumpSecurity(folder, securityDoc);

      // hit other entries into the folder
      folder.acceptChildren(this, data);
      // leave this folder so later siblings see the parent on top
      originalStack.pop();
      stack.pop();

    } catch (IOException e) {
      // Errors are only printed; the folder's children are then not visited, because
      // acceptChildren is skipped.
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (SecuritySubjectAdministratorException e) {
      e.printStackTrace();
    } catch (NoSuchStateCondition e) {
      e.printStackTrace();
    }
  }

  /**
   * @return Returns the activitySet.
   */
  public Set getActivitySet() {
    return activitySet;
  }
  /**
   * @param activitySet The activitySet to set.
   */
  public void setActivitySet(Set activitySet) {
    if (activitySet == null) {
      throw new NullPointerException("given argument cannot be null !");
    }
    this.activitySet = activitySet;
  }
}

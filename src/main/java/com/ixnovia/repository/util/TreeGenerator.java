/*
 * Builds a repository tree whose shape is given by an int array: createTree makes a folder named
 * "root" through the handler, and createChildren recurses one array entry per depth. Every entry
 * but the last gives the number of subfolders made in each folder at that depth, and the last
 * gives the number of documents in each deepest folder. Each created folder or document gets
 * "role1" as owner role for its active condition's alias. With {2, 3}, root holds folder0-0 and
 * folder0-1, and each of these holds document1-0 to document1-2, six documents in all.
 */
package com.ixnovia.repository.util;

import com.ixnovia.model.StateCondition;
import com.ixnovia.model.StateConditionException;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.security.Role;
import com.ixnovia.security.SecuritySubject;
import com.ixnovia.security.SecuritySubjectAdministratorException;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.statemachine.NoSuchStateCondition;

import java.io.IOException;

public class TreeGenerator {

  protected RepositoryHandler handler;

  protected int[] array;

  protected String folderName = "folder";

  protected String docName = "document";

  public TreeGenerator(RepositoryHandler handler, int[] array) {
    super();
    this.handler = handler;
    this.array = array;
  }

  protected void createChildren(RepositoryFolder folder, int index)
    throws IOException, StateConditionException, SecuritySubjectAdministratorException, NoSuchRoleException {
    // get the number of the children in the array
    int chcount = array[index];
    // Only the last index creates documents, so with a one-entry array the root folder holds
    // documents directly, and an empty array fails on the array read just before.
    boolean createFolders = index != (array.length - 1);
    try {
      if (createFolders) {

        for (int i = 0; i < chcount; i++) {

          // create the sub folder
          RepositoryFolder subFolder =
            folder.createFolder(folderName + index + "-" + i);

          // create the children of the sub folder
          createChildren(subFolder, index + 1);
          // The owner role is set only after the recursive call returns, so a folder's whole
          // subtree exists before its own security is changed.
          SecuritySubject subject = subFolder;
          Role role =
            subject.getSecuritySession().getRoleFactory().getRole("role1");
          StateCondition cond = subject.getActiveCondition();
          subject.getSecurityAdministrator().setOwnerRole(
            role,
            cond.getAlias());
        }

      } else {
        for (int i = 0; i < chcount; i++) {
          // create document with security
          RepositoryDocument doc =
            folder.createDocument(docName + index + "-" + i);
          SecuritySubject subject = doc;
          Role role =
            subject.getSecuritySession().getRoleFactory().getRole("role1");
          StateCondition cond = subject.getActiveCondition();
          subject.getSecurityAdministrator().setOwnerRole(
            role,
            cond.getAlias());
        }
      }
    } catch (NoSuchStateCondition e) {
      // NoSuchStateCondition is not among the declared exceptions, so it leaves as an unchecked
      // RuntimeException.
      throw new RuntimeException(e);
    }

  }

  /**
   * creates the tree repository according to the given array
   */
  public void createTree()
    throws IOException, StateConditionException, SecuritySubjectAdministratorException, NoSuchRoleException {
    RepositoryFolder rootFolder = handler.createFolder("root");
    this.createChildren(rootFolder, 0);
  }
}

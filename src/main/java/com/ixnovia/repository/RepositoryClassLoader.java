package com.ixnovia.repository;

import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class loader that defines classes from class files stored in a repository folder: class a.b.C
 * is read from the document a/b/C.class under the folder the link points at. Classes the parent
 * loader knows are taken from the parent. Before a class file is read, the version manager is
 * asked whether it is current and, if not, updates it.
 */
public class RepositoryClassLoader extends ClassLoader {
  private final DocumentLink baseFolderLink;
  private final ClassVersionManager cvm;

  public RepositoryClassLoader(ClassLoader parent, DocumentLink baseFolderLink, ClassVersionManager cvm) {
    // loadClass asks the parent first, so findClass runs only for classes the parent cannot load.
    super(parent);
    this.baseFolderLink = baseFolderLink;
    this.cvm = cvm;
  }

  /**
   * Opens a session on the base folder for each class and closes it once the class is defined.
   */
  protected Class findClass(String name) throws ClassNotFoundException {
    RepositoryHandler session;
    try {
      // A session with no user or role. Failures to open it become ClassNotFoundException, as
      // findClass requires.
      session = baseFolderLink.createSession(null, null);
    } catch (NoSuchUserException e) {
      throw new ClassNotFoundException(name, e);
    } catch (NoSuchRoleException e) {
      throw new ClassNotFoundException(name, e);
    }
    try {
      RepositoryFolder base = (RepositoryFolder) session.getCurrentDocument();
      // Updated before reading, so the class is defined from the current class file.
      if (!cvm.isUpToDate(name, base)) {
        cvm.update(name, base);
      }
      // For example, a.b.C is read from a/b/C.class under the base folder.
      RepositoryDocument clsRes = base.getDocument(name.replace('.', '/') + ".class");
      if (clsRes == null) {
        throw new ClassNotFoundException(name);
      }
      byte[] bytes = readBytes(clsRes);
      // A malformed class file, or a class defined twice, throws an Error that is not caught here;
      // the finally block still closes the session.
      return defineClass(name, bytes, 0, bytes.length);
    } catch (IOException e) {
      throw new ClassNotFoundException(name, e);
    } finally {
      // Reached on every exit, including when the class is not found.
      session.close();
    }
  }

  private static byte[] readBytes(RepositoryDocument doc) throws IOException {
    InputStream is = doc.getInputStream();
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      // Read until -1, because a single read may return fewer bytes than are left.
      byte[] buf = new byte[4096];
      int n;
      while ((n = is.read(buf)) != -1) {
        bos.write(buf, 0, n);
      }
      return bos.toByteArray();
    } finally {
      is.close();
    }
  }
}

/*
 * Copies user annotations from a source users tree into a target one. convert builds a
 * DirectoryBrowser over sourceUsers with two path filters and an AnnotationVisitor with a single
 * handler. That handler catches every namespace except four security namespaces and the empty one,
 * and passes caught annotations to a SimpleAnnot2XMLPropConv. Through AbstractConv, this stores
 * them under targetUsers/.annotations/com.ixnovia.plaant.metadata. main runs the conversion on the
 * .security/users and .security-new/users folders below the directory given as the first argument.
 */
package com.ixnovia.repository.util.conv;

import com.ixnovia.util.io.dirbrowse.AnnotationBrowseFilter;
import com.ixnovia.util.io.dirbrowse.AnnotationVisitor;
import com.ixnovia.util.io.dirbrowse.DirectoryBrowser;

import java.io.File;
import java.io.FileFilter;

/**
 * Converts user annotations from .security/users to .security-new/users. Security namespaces are
 * left out and every other one goes to "com.ixnovia.plaant.metadata".
 */
public class ConvertPlaantMetadata {
  private final File        sourceUsers;
  private final File        targetUsers;

  public ConvertPlaantMetadata(File source, File target) {
    sourceUsers = source;
    targetUsers = target;
  }

  public void convert() throws CannotBrowseUsersAnnotations, CannotInitializeAnnotationBrowserFilter {
    DirectoryBrowser br = new DirectoryBrowser(
      sourceUsers,
      new FileFilter() {
        public boolean accept(File pathname) {
          // Both filters reject CVS folders and files before any name test.
          if ("CVS".equals(pathname.getName())) {
            return false;
          }
          // Accepts a path named .annotations or one directly inside such a folder, for example
          // u1/.annotations and u1/.annotations/ns.
          return ".annotations".equals(pathname.getName()) ||
          ".annotations".equals(pathname.getParentFile().getName());
        }
      },
      new FileFilter() {
        public boolean accept(File pathname) {
          if ("CVS".equals(pathname.getName())) {
            return false;
          }
          // Accepts paths two levels below a .annotations folder, for example
          // u1/.annotations/ns/file, whose grandparent is .annotations.
          return ".annotations".equals(pathname.getParentFile().getParentFile().getName());
        }
      });
    AnnotationVisitor visitor = new AnnotationVisitor();
    File targetUsersAnnot = new File(targetUsers, ".annotations");
    SimpleAnnot2XMLPropConv    scalarHandler = new SimpleAnnot2XMLPropConv(targetUsersAnnot, "com.ixnovia.plaant.metadata");
    visitor.addHandler(
      new AnnotationVisitor.NSCatcher() {
        public boolean caught(String ns) {
          // Namespaces that return false here are never passed to scalarHandler.
          return !ns.equals("com.ixnovia.security.DefaultRole") &&
            !ns.equals("com.ixnovia.security.Password") &&
            !ns.equals("com.ixnovia.security.IsEnabled") &&
            !ns.equals("com.ixnovia.security.Properties")&&
            !ns.equals("");
        }
      },
      scalarHandler
    );
    try {
      // The context passed to browse is null.
      br.browse(visitor, null);
    }
    catch (DirectoryBrowser.BaseTrauma trauma) {
      throw new CannotBrowseUsersAnnotations(trauma);
    }
  }

  /**
   * args[0] must name the directory that holds .security; without an argument this fails with
   * ArrayIndexOutOfBoundsException.
   */
  public static void main(String[] args) throws CannotInitializeAnnotationBrowserFilter, CannotBrowseUsersAnnotations {
    new ConvertPlaantMetadata(new File(new File(args[0]), ".security/users"),
                              new File(new File(args[0]), ".security-new/users")).convert();
  }

  public static class CannotInitializeAnnotationBrowserFilter extends Exception {
    public CannotInitializeAnnotationBrowserFilter(AnnotationBrowseFilter.Trauma cause) {
      super(cause);
    }

    public interface Diag  {
      Object cannotInitializeAnnotationBrowserFilter(CannotInitializeAnnotationBrowserFilter cause, Object ctx, AnnotationBrowseFilter.Trauma rootCause );
    }

    public Object diag(Diag diag, Object ctx) {
      return diag.cannotInitializeAnnotationBrowserFilter(this, ctx, (AnnotationBrowseFilter.Trauma)getCause());
    }

    public final class Runtime extends RuntimeException {
      public CannotInitializeAnnotationBrowserFilter trauma = CannotInitializeAnnotationBrowserFilter.this;
    }

  }

  public static class CannotBrowseUsersAnnotations extends Exception {
    public CannotBrowseUsersAnnotations(DirectoryBrowser.BaseTrauma cause) {
      // The message is empty; the browse failure is kept as the cause, which diag casts back.
      super("", cause);
    }

    public interface Diag  {
      Object cannotBrowseUsersAnnotations(CannotBrowseUsersAnnotations cause, Object ctx, DirectoryBrowser.BaseTrauma rootCause );
    }

    public Object diag(Diag diag, Object ctx) {
      return diag.cannotBrowseUsersAnnotations(this, ctx, (DirectoryBrowser.BaseTrauma)getCause());
    }

    public final class Runtime extends RuntimeException {
      public CannotBrowseUsersAnnotations trauma = CannotBrowseUsersAnnotations.this;
    }
  }
}

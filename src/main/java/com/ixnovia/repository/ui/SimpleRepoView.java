/*
 * Adapts a group of repository sessions to Swing's FileSystemView so a JFileChooser can browse
 * repositories instead of the disk. Each session's root folder becomes one root, and the first
 * root serves as both home and default directory. Files are SimpleRepoFile instances, whose own
 * methods answer listing, parent and existence questions. The constructor chain wraps a local
 * directory or a single handler into a one-session group. Text paths of the form alias:path are
 * resolved against the session with that alias.
 */
package com.ixnovia.repository.ui;

import com.ixnovia.repository.InvalidDocumentNameException;
import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.RepositorySessionGroup;
import com.ixnovia.repository.impl.local.LocalRepositoryHandler;

import java.io.File;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

public class SimpleRepoView extends FileSystemView {

	private static final String newFolderName = "New Folder";
	private final RepositorySessionGroup group;

	public static final JFileChooser createFileChooser(RepositoryHandler repository) {
		
		// The chooser opens at the first session's root, so the group needs at least one session.
		SimpleRepoView fsw = new SimpleRepoView(repository);
		File root = fsw.getRoots()[0];
		return new JFileChooser(root, fsw);
	}
	
	private static RepositoryHandler createLocalRepository(File root) {
		String absolutePath = root.getAbsolutePath();
		return LocalRepositoryHandler.newHandler(absolutePath);
	}
	
	private static RepositorySessionGroup createDefaultSessionGroup(RepositoryHandler handler) {
		// The group is created through the shared controller with false passed, and then holds
		// just this one handler.
		RepositorySessionGroup group = RepositoryController.getInstance().createGroup(false);
		group.addSession(handler);
		return group;
	}
	
	public SimpleRepoView(File root) {
		this(createLocalRepository(root));
	}

	public SimpleRepoView(RepositoryHandler handler) {
		this(createDefaultSessionGroup(handler));
	}

	public SimpleRepoView(RepositorySessionGroup group) {
		this.group = group;
	}
	
	/* create folder on current document */
	@Override
	public File createNewFolder(File dir) {
	  // Only a repository folder can hold a new folder, and anything else yields null. The name is
	  // always 'New Folder', and any creation error is printed and also yields null.
	  if(dir.isDirectory() && dir instanceof SimpleRepoFile) {
	    SimpleRepoFile rfile = (SimpleRepoFile) dir;
	    RepositoryFolder folder = (RepositoryFolder)rfile.getDocument();
	    try {
        return new SimpleRepoFile(folder.createFolder(newFolderName));
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
        return null;
      } catch (InvalidDocumentNameException e) {
        e.printStackTrace();
        return null;
      } catch (IOException e) {
        e.printStackTrace();
        return null;
      }
	  }
	  else
	    return null;
	}

  @Override
	public File[] getRoots() {
		RepositoryHandler[] sessions = group.getSessions();
		File[] files = new File[sessions.length];
		for(int i = 0; i < files.length; i++) {
			files[i] = new SimpleRepoFile(sessions[i].getRootFolder());
		}
		return files;
	}
	
	@Override
	public File[] getFiles(File dir, boolean useFileHiding) {
	  // A loader thread that has been interrupted gets null instead of a listing. The hiding flag
	  // is not used, since no file is ever hidden.
	  if(Thread.currentThread().isInterrupted())
	    return null;
	  
	  return dir.listFiles();
	}
	  
	@Override
	public boolean isRoot(File file) {
		// Only a repository folder whose path is '/' or empty is a root; plain files and
		// non-folders never are.
		if(file.isDirectory() && file instanceof SimpleRepoFile) {
      SimpleRepoFile rfile = (SimpleRepoFile) file;
	    return rfile.isRoot();
		}
		else
			return false;
	}

	@Override
	public Boolean isTraversable(File f) {
		return f.isDirectory() ? Boolean.TRUE : Boolean.FALSE;
	}

	@Override
	public String getSystemDisplayName(File f) {
		return f.getName();
	}

	@Override
	public String getSystemTypeDescription(File f) {
		return null;
	}

	@Override
	public Icon getSystemIcon(File f) {
		return null;
	}

	@Override
	public boolean isParent(File folder, File file) {
		// Relies on File.equals, which compares path strings, so both sides must carry the same
		// alias and path form.
		return folder.equals(file.getParentFile());
	}

	@Override
	public File getChild(File parent, String fileName) {
		// The child shares the parent's handler and is not checked for existence.
		if(parent.isDirectory() && parent instanceof SimpleRepoFile)
			return new SimpleRepoFile((SimpleRepoFile)parent, fileName);
		else
			return null;
	}

	@Override
	public boolean isFileSystem(File f) {
		return true;
	}

	@Override
	public boolean isHiddenFile(File f) {
		return false;
	}

	@Override
	public boolean isFileSystemRoot(File dir) {
		return isRoot(dir);
	}

	@Override
	public boolean isDrive(File dir) {
		return false;
	}

	@Override
	public boolean isFloppyDrive(File dir) {
		return false;
	}

	@Override
	public boolean isComputerNode(File dir) {
		return false;
	}

	@Override
	public File getHomeDirectory() {
		return getRoots()[0];
	}

	@Override
	public File getDefaultDirectory() {
		return getHomeDirectory();
	}

	@Override
	public File createFileObject(File dir, String filename) {
		// A directory that is not from a repository falls back to an ordinary disk File.
		if(dir.isDirectory() && dir instanceof SimpleRepoFile)
			return new SimpleRepoFile((SimpleRepoFile) dir, filename);
		else
			return new File(dir, filename);
	}
	
  /** paths of the form "alias:path" are resolved against the session with that alias */
	@Override
  public File createFileObject(String path) {
	  // idx must be above zero, so a path with no colon, or one that starts with a colon, is
	  // treated as a disk path. Example: 'docs:/a/b' looks up alias 'docs' and path '/a/b'.
	  int idx = path.indexOf(':');
	  if(idx > 0) {
	    String alias = path.substring(0, idx);
	    String rpath = path.substring(idx+1);
	    try {
        RepositoryHandler session = group.getSession(alias);
        if(session != null) {
          return new SimpleRepoFile(session, rpath);
        }
      } catch (Exception e) {
        // treated as an unknown alias
      }
	    // Reached only when the alias gave no session; the path then falls through to a plain
	    // File.
	    System.err.println("RepositoryHandler alias='"+alias+"' is unknown!!!");
	  }
	    
		return new File(path);
	}

	@Override
	public File getParentDirectory(File dir) {
		// A null directory gives null rather than an exception.
		return dir == null ? null : dir.getParentFile();
	}
	
}

/*
 * Holds the application's shared icons as public static fields, all loaded once by the static
 * block when the class is first used. The block fills 16x16 blank placeholder `emptyIcon` and
 * builds every other icon from an image file in this package's resource folder. Callers read the
 * fields directly. Because constructing an `ImageIcon` from a URL loads the image right away, the
 * first touch of any field pays for loading every image listed here.
 */
package com.ixnovia.repository.commander.picts;

import com.ixnovia.util.ui.EmptyIcon;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class Icons
{
	/**
	 * Blank 16x16 icon, typed as plain `Icon` because `EmptyIcon` is not an `ImageIcon`. Useful
	 * where a row or button needs icon-sized spacing without a picture.
	 */
	static public Icon emptyIcon;
	/**
	 * The `= null` initializers run before the static block in textual order and are then
	 * overwritten by it, so they never survive class initialization. The fields are public and not
	 * final, so any code can replace an icon for every later reader.
	 */
	static public ImageIcon commanderIcon = null;
	static public ImageIcon documentIcon = null;
	static public ImageIcon folderIcon = null;
	static public ImageIcon selectionModeLocalIcon = null;
	static public ImageIcon selectionModeGlobalIcon = null;
	static public ImageIcon selectionModeDisIcon = null;
	static public ImageIcon lockIcon = null;
	static public ImageIcon lockIconDis = null;
	static public ImageIcon closeSessionIcon = null;
	static public ImageIcon cloneSessionIcon = null;
	static public ImageIcon renameSessionIcon = null;
	static public ImageIcon refreshIcon = null;
	static public ImageIcon securityIcon = null;
	static public ImageIcon annotationsIcon = null;
	static public ImageIcon loginIcon = null;
	static public ImageIcon logoutIcon = null;
	static public ImageIcon userIcon = null;
	static public ImageIcon roleIcon = null;
	static public ImageIcon runIcon = null;
	static public ImageIcon stopIcon = null;
	static public ImageIcon startIcon = null;
	static public ImageIcon resumeIcon = null;
	static public ImageIcon suspendIcon = null;
	static public ImageIcon openLinkInOppositeIcon = null;
	static public ImageIcon searchIcon = null;
	static public ImageIcon packIcon = null;

	static
	{
		// Width and height match the small toolbar and tree images loaded below, so blank slots
		// line up with real icons.
		emptyIcon = new EmptyIcon(16, 16);
		// `ClassLoader.getResource` takes a path from the classpath root with no leading slash,
		// unlike `Class.getResource`, so the full package path must be spelled out. Moving the
		// images or the package means editing every path in this block.
		commanderIcon = new ImageIcon(Icons.class.getClassLoader().getResource("com/ixnovia/repository/commander/picts/commander.jpeg"));
		documentIcon = new ImageIcon(Icons.class.getClassLoader().getResource("com/ixnovia/repository/commander/picts/document.gif"));
		folderIcon = new ImageIcon(Icons.class.getClassLoader().getResource("com/ixnovia/repository/commander/picts/folder.gif"));
		selectionModeGlobalIcon = new ImageIcon(Icons.class.getClassLoader().getResource("com/ixnovia/repository/commander/picts/selection_mode_global.gif"));
		selectionModeLocalIcon = new ImageIcon(Icons.class.getClassLoader().getResource("com/ixnovia/repository/commander/picts/selection_mode_local.gif"));
		selectionModeDisIcon = new ImageIcon(Icons.class.getClassLoader().getResource("com/ixnovia/repository/commander/picts/selection_mode_dis.gif"));
		lockIcon = new ImageIcon(Icons.class.getClassLoader().getResource("com/ixnovia/repository/commander/picts/lock.gif"));
		lockIconDis = new ImageIcon(Icons.class.getClassLoader().getResource("com/ixnovia/repository/commander/picts/lock_dis.gif"));
		closeSessionIcon = new ImageIcon(Icons.class.getClassLoader().getResource("com/ixnovia/repository/commander/picts/close_session.gif"));
		cloneSessionIcon = new ImageIcon(Icons.class.getClassLoader().getResource("com/ixnovia/repository/commander/picts/clone_session.gif"));
		renameSessionIcon = new ImageIcon(Icons.class.getClassLoader().getResource("com/ixnovia/repository/commander/picts/rename_session.gif"));
		refreshIcon = new ImageIcon(Icons.class.getClassLoader().getResource("com/ixnovia/repository/commander/picts/refresh.gif"));
		securityIcon = new ImageIcon(Icons.class.getClassLoader().getResource("com/ixnovia/repository/commander/picts/security.gif"));
		annotationsIcon = new ImageIcon(Icons.class.getClassLoader().getResource("com/ixnovia/repository/commander/picts/annotations.gif"));	
		loginIcon = new ImageIcon(Icons.class.getClassLoader().getResource("com/ixnovia/repository/commander/picts/login.gif"));	
		logoutIcon = new ImageIcon(Icons.class.getClassLoader().getResource("com/ixnovia/repository/commander/picts/logout.gif"));	
		userIcon = new ImageIcon(Icons.class.getClassLoader().getResource("com/ixnovia/repository/commander/picts/user.gif"));	
		roleIcon = new ImageIcon(Icons.class.getClassLoader().getResource("com/ixnovia/repository/commander/picts/role.gif"));	
		runIcon = new ImageIcon(Icons.class.getClassLoader().getResource("com/ixnovia/repository/commander/picts/run.gif"));	
		startIcon = new ImageIcon(Icons.class.getClassLoader().getResource("com/ixnovia/repository/commander/picts/start.gif"));	
		stopIcon = new ImageIcon(Icons.class.getClassLoader().getResource("com/ixnovia/repository/commander/picts/stop.gif"));	
		resumeIcon = new ImageIcon(Icons.class.getClassLoader().getResource("com/ixnovia/repository/commander/picts/resume.gif"));	
		suspendIcon = new ImageIcon(Icons.class.getClassLoader().getResource("com/ixnovia/repository/commander/picts/suspend.gif"));	
		// Each icon here pairs with a file name in the same folder; adding an icon means adding a
		// field above and a line here.
		openLinkInOppositeIcon = new ImageIcon(Icons.class.getClassLoader().getResource("com/ixnovia/repository/commander/picts/openlinkinopposite.gif"));	
		searchIcon = new ImageIcon(Icons.class.getClassLoader().getResource("com/ixnovia/repository/commander/picts/search.gif"));	
		// The only PNG in the set; the file extension in the path must match the actual resource
		// name exactly.
		packIcon = new ImageIcon(Icons.class.getClassLoader().getResource("com/ixnovia/repository/commander/picts/pack.png"));	
	}

}

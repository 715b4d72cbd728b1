package com.ixnovia.repository.impl.local;

import com.ixnovia.repository.RepositoryConfiguration;
import com.ixnovia.security.SecuritySessionContainerAdministratorException;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;

import java.io.File;

/**
 * Before the local handler starts, this handler optionally wipes the mounting point and recreates
 * it as an empty directory. The wipe runs inside the argument of the super constructor call, so it
 * finishes before LocalRepositoryHandler sees the configuration.
 */
public class ErasingLocalRepositoryHandler extends LocalRepositoryHandler {

	public static final String ERASE = "com.ixnovia.repository.impl.local.erase";

	public ErasingLocalRepositoryHandler(RepositoryConfiguration config)
			throws NoSuchRoleException, NoSuchUserException,
			SecuritySessionContainerAdministratorException {
		// A configuration of any other type causes a ClassCastException here.
		super(erase((ErasingLocalRepositoryConfiguration) config));
	}

	private static RepositoryConfiguration erase(
			ErasingLocalRepositoryConfiguration config) {
		if (!config.getErase())
			return config;

		File mp = new File(config.getMountingPoint());
		if (mp.exists())
			eraseFolder(mp);

		// Recreates the mounting point, including missing parent directories, whether or not it
		// existed.
		mp.mkdirs();
		// Clears the flag so that a handler built later from the same configuration object does
		// not wipe the repository again.
		config.setErase(false);
		return config;
	}

	private static void eraseFolder(File mp) {
		// Depth-first: the contents of each directory are deleted before the directory itself.
		File[] files = mp.listFiles();
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isDirectory()) {
				eraseFolder(file);
			} else {
				file.delete();
			}
		}
		mp.delete();
	}

}

/*
 * Provides local repository handlers whose mounting point is a fresh, uniquely named directory
 * created under java.io.tmpdir. Every constructor routes its configuration through prepareConfig,
 * which picks the directory, creates it and points the configuration at it; destroy deletes that
 * directory tree again. getInstance hands out one lazily created shared handler without
 * credentials, while each newInstance call creates a separate handler with its own directory.
 */
package com.ixnovia.repository.impl.local;

import com.ixnovia.repository.RepositoryConfiguration;
import com.ixnovia.security.SecuritySessionContainerAdministratorException;
import com.ixnovia.security.UserCredentials;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;

import java.io.File;
import java.util.Random;

public class TemporaryRepositoryHandler extends LocalRepositoryHandler {

    /**
     * Shared handler returned by getInstance; null until the first call.
     */
    private static TemporaryRepositoryHandler instance = null;

    /**
     * One generator shared by all handlers for the random part of directory names.
     */
    private static Random rnd = new Random();

    public TemporaryRepositoryHandler(RepositoryConfiguration config) throws NoSuchRoleException, NoSuchUserException, SecuritySessionContainerAdministratorException {
        // Any mounting point already in config is overwritten by prepareConfig, and the passed
        // object itself is changed.
        super(prepareConfig((LocalRepositoryConfiguration)config));
    }

    private TemporaryRepositoryHandler() throws NoSuchRoleException, NoSuchUserException, SecuritySessionContainerAdministratorException {
        // The cast to UserCredentials selects the credentials overload of prepareConfig rather
        // than the configuration one.
        super(prepareConfig((UserCredentials)null));
    }

    private TemporaryRepositoryHandler(UserCredentials adminCredentials) throws NoSuchRoleException, NoSuchUserException, SecuritySessionContainerAdministratorException {
        super(prepareConfig(adminCredentials));
    }


    /**
     * Deletes the mounting point and everything in it; does nothing if the directory is already
     * gone.
     */
    public void destroy() {
        String mp = ((LocalRepositoryConfiguration)this.config).getMountingPoint();
        File root = new File(mp);
        if (root.exists()) {
            removeFile(root);
        }
    }

    private void removeFile(File f) {
        // Children are removed first because File.delete does not remove a non-empty directory.
        if (f.isDirectory()) {
            File[] sfs = f.listFiles();
            for (int i = 0; i < sfs.length; i++) {
                File sf = sfs[i];
                removeFile(sf);
            }
        }
        f.delete();
    }


    // Creates a fresh, uniquely named mounting point under java.io.tmpdir.
    private static LocalRepositoryConfiguration prepareConfig(LocalRepositoryConfiguration config) {
        String tmpdir = System.getProperty("java.io.tmpdir");
        // Appends a separator when one is missing, so a tmpdir of "/tmp" yields names inside
        // "/tmp/" rather than a sibling such as "/tmpxxx...".
        if (!tmpdir.endsWith(File.separator)) {
            tmpdir += File.separator;
        }
        File mntPoint;
        do {
            // Combines a random long with the current millisecond time; the loop retries until the
            // name does not exist on disk.
            String rootName = tmpdir + "xxx" + rnd.nextLong() + "-" + System.currentTimeMillis() + "xxx";
            mntPoint = new File(rootName);
        } while (mntPoint.exists());
        mntPoint.mkdir();
        // The session class is set to LocalRepositoryHandler, not to this subclass.
        config.setSessionClassName(LocalRepositoryHandler.class.getName());
        // Stores the absolute path, so the mounting point stays fixed if the working directory
        // changes.
        config.setMountingPoint(mntPoint.getAbsolutePath());
        return config;
    }


    private static LocalRepositoryConfiguration prepareConfig(UserCredentials adminCredentials) {
        LocalRepositoryConfiguration config = new DefaultLocalRepositoryConfiguration();
        config.setAlias("Temporary files");
        config.setCredentials(adminCredentials);
        // Security is forced exactly when admin credentials are given.
        config.setForceSecurity(adminCredentials!=null);
        return prepareConfig(config);
    }


    public static TemporaryRepositoryHandler getInstance() {
        // Lazy creation: the first caller creates the shared directory, and later callers get the
        // same handler.
        if (instance == null) {
            try {
                instance = new TemporaryRepositoryHandler();
            } catch (NoSuchRoleException e) {
                throw new RuntimeException(e);
            } catch (NoSuchUserException e) {
                throw new RuntimeException(e);
            } catch (SecuritySessionContainerAdministratorException e) {
                throw new RuntimeException(e);
            }
        }
        return instance;
    }


    public static TemporaryRepositoryHandler newInstance() {
        return newInstance(null);
    }

    /**
     * Each call creates a new directory; null credentials give an unsecured handler.
     */
    public static TemporaryRepositoryHandler newInstance(UserCredentials adminCredentials) {
        try {
            return new TemporaryRepositoryHandler(adminCredentials);
        } catch (NoSuchRoleException e) {
            throw new RuntimeException(e);
        } catch (NoSuchUserException e) {
            throw new RuntimeException(e);
        } catch (SecuritySessionContainerAdministratorException e) {
            throw new RuntimeException(e);
        }
    }


}

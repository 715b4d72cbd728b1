/*
 * Creates the in-memory repository: every constructor path validates that the configuration is a
 * MemoryRepositoryConfiguration before handing it, with an administrator, to
 * AbstractRepositoryHandler, and the no-argument form builds a default "mem" configuration with a
 * DefaultIOFactory listener. The root folder is built on the first getRootFolder call and reused
 * afterwards. Folders ask the handler for child IDs through generateID. The package-private fire
 * methods let other classes in this package reach the superclass's protected child-lookup events.
 */
package com.ixnovia.repository.impl.memory;

import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.repository.RepositoryAdministrator;
import com.ixnovia.repository.RepositoryConfiguration;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.impl.AbstractRepositoryHandler;
import com.ixnovia.repository.impl.DefaultListenerConfiguration;
import com.ixnovia.repository.impl.DefaultListenerConfigurator;
import com.ixnovia.repository.impl.RepositoryAdministratorImpl;
import com.ixnovia.security.SecuritySessionContainerAdministratorException;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;
import com.ixnovia.statemachine.StateMachineException;

import java.io.IOException;
import java.util.Map;
import java.util.Random;

public class MemoryRepositoryHandler extends AbstractRepositoryHandler {

    public static final String IO_FACTORY_CLASS = "com.ixnovia.repository.memory.iofactory";
    public static final String IO_FACTORY_CONFIG_CLASS = "com.ixnovia.repository.memory.iofactory.config";
    /**
     * The properties factory sets forced security when this property equals "true" ignoring case;
     * any other value, or no value, turns it off.
     */
    public static final String FORCE_SECURITY_KEY = "com.ixnovia.repository.memory.force_security";

    public static final String SYNC_LINK_KEY = "com.ixnovia.repository.memory.syncLink";

    public static final String SYNC_MAN_CLASS_KEY = "com.ixnovia.repository.memory.syncManager";
    public static final String SYNC_MAN_CONFIG_CLASS = "com.ixnovia.repository.memory.syncManager.config";

    /**
     * Created on the first generateID call.
     */
    Random rnd;

    MemoryRepositoryFolder root;

    public MemoryRepositoryHandler() throws NoSuchRoleException, NoSuchUserException,
            SecuritySessionContainerAdministratorException, IOException {
        this(prepareConfig(), new RepositoryAdministratorImpl(false));
    }

    private static DefaultMemoryRepositoryConfiguration prepareConfig() {
        DefaultMemoryRepositoryConfiguration conf = new DefaultMemoryRepositoryConfiguration("mem", null, null);
        // Registers a DefaultIOFactory listener under the name "buffers", passing 1 as the second
        // argument.
        conf.addListenerConfiguration(new DefaultListenerConfiguration(DefaultIOFactory.class.getName(),
                new DefaultListenerConfigurator(), "buffers"), 1);
        return conf;
    }

    public MemoryRepositoryHandler(RepositoryConfiguration config) throws NoSuchRoleException, NoSuchUserException,
            SecuritySessionContainerAdministratorException, IOException {
        // The cast runs before checkConfig, so a configuration of another type fails here with
        // ClassCastException rather than the IllegalArgumentException from checkConfig.
        this(config, new RepositoryAdministratorImpl(
                ((MemoryRepositoryConfiguration) config).getForceSecurity(), false));
    }

    public MemoryRepositoryHandler(RepositoryConfiguration config, RepositoryAdministrator admin)
            throws NoSuchRoleException, NoSuchUserException, SecuritySessionContainerAdministratorException {
        // checkConfig runs as an argument to super, so validation happens before the superclass is
        // constructed.
        super(checkConfig(config), admin);
    }

    private static RepositoryConfiguration checkConfig(RepositoryConfiguration config) {
        if (!(config instanceof MemoryRepositoryConfiguration))
            throw new IllegalArgumentException("Only " + MemoryRepositoryConfiguration.class.getName()
                    + " instances accepted in the constructor");
        return config;
    }

    public RepositoryFolder getRootFolder() {
        // Built once on first call; later calls return the same folder, so the tree persists for
        // the handler's lifetime.
        if (root == null)
            try {
                root = new MemoryRepositoryFolder(this);
            } catch (StateMachineException e) {
                throw new RuntimeException(e);
            } catch (NoSuchActivityException e) {
                throw new RuntimeException(e);
            }
        return root;
    }

    public MemoryRepositoryConfiguration getMemoryConfiguration() {
        return (MemoryRepositoryConfiguration) getConfiguration();
    }

    String generateID() {
        if (rnd == null)
            rnd = new Random();
        // Converts a signed random int to its decimal text, so IDs may begin with a minus sign.
        return "" + rnd.nextInt();
    }

    /**
     * Relays to the protected superclass event so folders can let listeners replace a looked-up
     * child.
     */
    RepositoryDocument fireOnGetChildInternal(RepositoryFolder folder, String docName, RepositoryDocument doc) {
        return super.fireOnGetChild(folder, docName, doc);
    }

    Map fireOnGetChildrenInternal(RepositoryFolder folder, Map docs) {
        return super.fireOnGetChildren(folder, docs);
    }

}

/*
 * Repository session whose documents come from a DocumentBridgeFactory held by a
 * BridgedRepositoryConfiguration. The factory's force-security flag configures the repository
 * administrator. The root folder is built lazily and forced once when initialisation finishes.
 * Session-specific data is likewise requested from the factory on first use.
 */
package com.ixnovia.repository.impl.bridge;

import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.repository.RepositoryConfiguration;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.impl.AbstractRepositoryHandler;
import com.ixnovia.repository.impl.RepositoryAdministratorImpl;
import com.ixnovia.security.SecuritySessionContainerAdministratorException;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;
import com.ixnovia.statemachine.StateMachineException;

import java.util.logging.Logger;

/**
 * @see DocumentBridge
 */
public class BridgedRepositoryHandler extends AbstractRepositoryHandler {

    public BridgedRepositoryHandler(RepositoryConfiguration config)
    throws NoSuchRoleException, NoSuchUserException, SecuritySessionContainerAdministratorException {
        // Both administrator arguments get the same force-security flag; the helper is static
        // because no instance method may be used before super returns.
        super(config, new RepositoryAdministratorImpl(isSecurityForced((BridgedRepositoryConfiguration)config),
                                                      isSecurityForced((BridgedRepositoryConfiguration)config)));
    }

    private static boolean isSecurityForced(BridgedRepositoryConfiguration config) {
        return config.getBridgeFactory().getForceSecurity();
    }

    protected void initDone() {
        getRootFolder();
    }

    /**
     * root is assigned before setCurrentFolder runs, so a call back into getRootFolder from there
     * returns this root instead of building another. When the factory names no current document,
     * the current folder is left unchanged.
     */
    public RepositoryFolder getRootFolder() {
        if (root==null) {
            try {
                root = new BridgedRepositoryFolder(this);
                String cd = getBridgeFactory().getCurrentDocument(this);
                if (cd!=null) {
                    setCurrentFolder(cd);
                }
            } catch (NoSuchActivityException e) {
                throw new RuntimeException(e);
            } catch (StateMachineException e) {
                throw new RuntimeException(e);
            } catch (DocumentBridgeFactory.CannotCreateBridgeTrauma e) {
                throw new RuntimeException(e);
            }
        }
        return root;
    }

    public DocumentBridgeFactory getBridgeFactory() {
        return ((BridgedRepositoryConfiguration)config).getBridgeFactory();
    }

    public Object getSessionSpecificData() {
        if (sessionSpecificData==null) {
            // A null from the factory is not cached, so the factory is asked again on the next
            // call.
            sessionSpecificData = getBridgeFactory().createSessionSpecificData(this);
        }
        return sessionSpecificData;
    }
    
    private BridgedRepositoryFolder root;
    private Object sessionSpecificData;

    private static final Logger logger =
        Logger.getLogger(BridgedRepositoryHandler.class.getName());
}

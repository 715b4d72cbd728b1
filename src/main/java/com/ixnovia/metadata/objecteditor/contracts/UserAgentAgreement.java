package com.ixnovia.metadata.objecteditor.contracts;

import com.ixnovia.metadata.objecteditor.ObjectEditor;

/**
 * Agreement between object editors and user agents.
 * It should keep record of setting performed/changed in the UserAgent environment
 */
public interface UserAgentAgreement {
    /**
     * Returns the contract applied to this agreement
     * @return UserAgentContract derived type
     */
    public UserAgentContract getContract();

    /**
     * Returns the object editor side of the agreement
     * @return ObjectEditor bound to this agreement as agent
     */
    public ObjectEditor getObjectEditor();
}

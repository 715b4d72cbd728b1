package com.ixnovia.metadata.objecteditor.contracts.swing;

import com.ixnovia.metadata.objecteditor.ObjectEditor;
import com.ixnovia.metadata.objecteditor.contracts.UserAgentAgreement;
import com.ixnovia.metadata.objecteditor.contracts.UserAgentContract;

/**
 * Here can be stored everything that both ObjectEditor and javax.swing
 * JavaUI control specific type want to know about UserAgentContract's description
 * Currently nothing yet. Simply an object with object editor specific type
 */
public class SwingAgreement implements UserAgentAgreement {
    /**
     * Both fields are final and set only through the package-private constructor, so agreements
     * come from SwingContractFactory.
     */
    private final ObjectEditor editor;
    private final SwingContract contract;

    /**
     * Does not register itself with the contract; SwingContractFactory.createAgreement calls
     * contract.agree afterwards.
     */
    SwingAgreement(ObjectEditor editor, SwingContract contract) {
        this.contract = contract;
        this.editor = editor;
    }

    /**
     * @see UserAgentAgreement#getContract()
     */
    public UserAgentContract getContract() {
        return contract;
    }
    /**
     * @see UserAgentAgreement#getObjectEditor()
     */
    public ObjectEditor getObjectEditor() {
        return editor;
    }
}

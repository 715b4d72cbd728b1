package com.ixnovia.metadata.objecteditor.contracts.swing;

import com.ixnovia.metadata.objecteditor.ObjectEditor;

import java.util.Locale;

/**
 * Factory for Swing version specific contracts
 */
public class SwingContractFactory {
    /**
     * Same string that SwingContract.getId returns, so callers can match contracts by id.
     */
    public static final String CONTRACT_ID = "com.ixnovia.metadata.objecteditor.contracts.swing";

    /**
     * Creates a contract object, with specified locale and at a given version of Swing
     * @param locale the locale, contract shall tune to, may be null for default locale (either default system locale or default application/user locale)
     * @param swingVersion
     * @return contract specific for these parameters
     */
    public SwingContract createContract(Locale locale, String swingVersion) {
        return new SwingContract(locale, swingVersion);
    }
    /**
     * Creates an agreement for contract made with ObjectEditor
     * @param editor the object editor agreement to be made with
     * @param contract the user agent contract, which will be agreed to
     * @return user agent agreement
     */
    public SwingAgreement createAgreement(ObjectEditor editor, SwingContract contract) {
        // Creates the agreement and records it on the contract in one step, so
        // contract.getAgreement returns this agreement once the method returns.
        SwingAgreement agreement = new SwingAgreement(editor, contract);
        contract.agree(agreement);
        return agreement;
    }
}

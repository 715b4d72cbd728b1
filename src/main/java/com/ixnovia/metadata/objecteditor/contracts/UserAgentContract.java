package com.ixnovia.metadata.objecteditor.contracts;

import java.util.Locale;

/**
 * Contract among the user agent environment and the object editor
 * User agent environment can be different types of controls, such as
 * Swing, HTML, Libraries etc.
 * User agent environment can propose contract to object editor,
 * and if they agree then the agreement is reached and
 * user agent can be considered supported and so can be used,
 * in the ObjectEditor configuration metadata.
 */
public interface UserAgentContract {
    /**
     * Returns the identifier of the contract,
     * each contract must have a unique ID, that will be
     * human readable/nicer to identify what type of specifics the contract addresses.
     *
     * @return id for the contract
     */
    public String getId();
    
    /**
     * The locale to which contract's messages should be issued,
     * can be null for default locale
     */
    public Locale getLocale();
    
    /**
     * Agree on the contract by receiving and remembering the agreement
     *
     * @param agreement the agreement with the object editor
     * @see #getAgreement
     */
    public void agree(UserAgentAgreement agreement);

    /**
     * If the agreement haven't been made, then returns null.
     * Otherwise the derrived type of UserAgentAgreement can be narrowed
     * to get specifics of agreement on the user agent environment specific type
     * For example: JavaUI controls may want to know what would be the default
     * size of a table's cell.
     * 
     * @return UserAgentAgreement the agreement made or null if no agreement has been made
     */
    public UserAgentAgreement getAgreement();
}

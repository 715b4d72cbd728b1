/*
 * Carries a locale and a Swing version string fixed at construction, reports a constant contract
 * ID, and remembers the agreement passed to agree. The agreement stays null until agree is called.
 * The constructor is package-private, so instances come from this package, such as from
 * SwingContractFactory, whose createAgreement calls agree right after building the agreement.
 */
package com.ixnovia.metadata.objecteditor.contracts.swing;

import com.ixnovia.metadata.objecteditor.contracts.UserAgentAgreement;
import com.ixnovia.metadata.objecteditor.contracts.UserAgentContract;

import java.util.Locale;

public class SwingContract implements UserAgentContract {
    private final Locale locale;
    private final String swingVersion;

    private SwingAgreement agreement;

    SwingContract(Locale locale, String swingVersion) {
        this.locale = locale;
        this.swingVersion = swingVersion;
    }
    /**
     * @see UserAgentContract#getId()
     */
    public String getId() {
        // Same string as SwingContractFactory.CONTRACT_ID.
        return "com.ixnovia.metadata.objecteditor.contracts.swing";
    }
    /**
     * @see UserAgentContract#getLocale()
     */
    public Locale getLocale() {
        return locale;
    }
    /**
     * @see UserAgentContract#agree
     */
    public void agree(UserAgentAgreement agreement) {
        // Any agreement that is not a SwingAgreement, including null, is rejected.
        if(!(agreement instanceof SwingAgreement)) {
            throw new IllegalArgumentException("Invalid agreement");
        } else {
            this.agreement = (SwingAgreement) agreement;
        }
    }
    /**
     * @see UserAgentContract#getAgreement
     */
    public UserAgentAgreement getAgreement() {
        return agreement;
    }
    /**
     * Returns Swing version of current contract
     * @return version in string format
     */
    public String getSwingVersion() {
        return swingVersion;
    }
}

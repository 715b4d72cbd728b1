/*
 * Immutable serializable record pairing a module's path with the XOR checksum computed over its
 * bytes; both values are fixed by the constructor.
 */
package com.ixnovia.util.dupanal;

import java.io.Serializable;

public class CheckSumEntry implements Serializable {

    private final String modulePath;
    private final int checkSum;

    public CheckSumEntry(String modulePath, int checkSum) {
        this.modulePath = modulePath;
        this.checkSum = checkSum;
    }

    public String getModulePath() {
        return modulePath;
    }

    public int getCheckSum() {
        return checkSum;
    }
    
}

/*
 * Merges the namespaces reported by a bridged document's bridge with a caller-supplied list into
 * one array without duplicates.
 */
package com.ixnovia.repository.impl.bridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CommonPart {
    
    /**
     * Neither array may be null, because Arrays.asList rejects one. The result follows HashSet
     * order, so {"a","b"} and {"b","c"} give three entries in no set order.
     */
    public static String[] getNamespaces(BridgedDocument bdoc, String[] ownNamespaces) {
        String[] nss1 = bdoc.getBridge().getNamespaces();
        String[] nss2 = ownNamespaces;
        
        Set nssSet = new HashSet();
        nssSet.addAll(Arrays.asList(nss1));
        nssSet.addAll(Arrays.asList(nss2));
        List nssList = new ArrayList(nssSet);
        return (String[]) nssList.toArray(new String[nssList.size()]);
        
    }
    
}

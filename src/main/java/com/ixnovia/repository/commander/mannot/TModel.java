/*
 * Single-column table model listing the distinct namespaces found across a collection of
 * repository documents. The list is built once in the constructor while a TimeMeter shows
 * progress.
 */
package com.ixnovia.repository.commander.mannot;

import com.ixnovia.repository.RepositoryDocument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

public class TModel extends AbstractTableModel {
    private final List nsList;

    TModel( Collection annotated, TimeMeter tm) {
        // One meter cycle per document, so the meter's total equals the collection size.
        tm.start( annotated.size(), "");
        try {
            // The HashSet drops namespaces shared by several documents; row order is its iteration
            // order, not sorted.
            Set nsSet = new HashSet();
            for( Iterator iterator = annotated.iterator(); iterator.hasNext();) {
                RepositoryDocument annSubj = (RepositoryDocument)iterator.next();
                // Throws TimeMeter.Break if the meter was broken, aborting construction.
                tm.step( "Building annotation list - " + annSubj.getName());
                String[] nss = annSubj.getNamespaces();
                for( int i = 0; i < nss.length; i++) {
                    String ns = nss[i];
                    nsSet.add( ns);
                }
            }
            nsList = new ArrayList( nsSet);
        } finally {
            // Resets the meter even when a step throws.
            tm.stop( "");
        }

    }

    public int getColumnCount() {
        return 1;
    }

    public int getRowCount() {
        return nsList.size();
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        // columnIndex is ignored because there is a single column.
        return nsList.get( rowIndex);
    }

    public String getColumnName(int column) {
        return "Namespaces";
    }

}

package com.ixnovia.repository.commander;

import com.ixnovia.metadata.Annotated;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Internal use only, for {@link AnnotationSelectionDialog}: a multiple-selection list of the
 * annotation namespaces of one Annotated object.
 */
public class AnnotationSelection {
    /**
     * Package-private so classes in this package can place the panel themselves.
     */
    JPanel main;
    private JList list;
    private Annotated annotated;

    public AnnotationSelection(Annotated annotated) {
        this.annotated = annotated;

        list = new JList(annotated.getNamespaces());
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        JScrollPane sp = new JScrollPane(list);
        // About 240 by 200 pixels; the list scrolls when the namespaces do not fit.
        sp.setPreferredSize(new Dimension(240, 200));

        main = new JPanel(new BorderLayout());
        main.add(sp, BorderLayout.CENTER);
    }

    public Annotated getAnnotated() {
        return annotated;
    }

    /**
     * The namespaces selected in the list, in list order.
     */
    public String[] getSelected() {
        Object[] sel = list.getSelectedValues();
        String[] result = new String[sel.length];
        for (int i=0; i<sel.length; i++) {
            // The cast assumes the namespaces are strings. With nothing selected the result is an
            // empty array.
            result[i] = (String)sel[i];
        }
        return result;
    }
}

/*
 * Combo-box model over a map of offered names to Properties. The keys are the list items, and
 * getProps returns the Properties behind a list index.
 */
package com.ixnovia.repository.commander.mannot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

public class OfferModel extends AbstractListModel implements ComboBoxModel {
    private final Map offer;
    private final List list;
    /**
     * The selection is kept apart from the list, and setting it fires no change event.
     */
    private Object sel;

    public OfferModel() {
        this( new HashMap());
    }

    public OfferModel(Map offer) {
        this.offer = new TreeMap( offer);
        // List order follows the passed map's key set, not the sorted TreeMap copy.
        this.list = new ArrayList( offer.keySet());
    }

    public int getSize() {
        return offer.size();
    }

    public Object getElementAt(int index) {
        return list.get( index);
    }

    public Object getSelectedItem() {
        return sel;
    }

    public void setSelectedItem(Object anItem) {
        sel = anItem;
    }

    public Properties getProps(int sel) {
        // Throws ClassCastException if the stored value is not a Properties.
        return (Properties)offer.get( list.get(sel));
    }
}

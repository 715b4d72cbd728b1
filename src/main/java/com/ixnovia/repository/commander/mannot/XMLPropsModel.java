package com.ixnovia.repository.commander.mannot;

import java.util.List;

import javax.swing.AbstractListModel;

/**
 * List model over the property names used by the selected documents, for {@link XMLPropsSetter}.
 */
public class XMLPropsModel extends AbstractListModel {
    /**
     * The list is held as given. Changes to it fire no list events, so a JList on this model is
     * not told of them.
     */
    private final List props;

    public XMLPropsModel(List props) {
        this.props = props;
    }

    public int getSize() {
        return props.size();
    }

    public Object getElementAt(int index) {
        return props.get( index);
    }
}

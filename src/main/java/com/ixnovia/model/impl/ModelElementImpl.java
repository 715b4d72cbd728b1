package com.ixnovia.model.impl;

import com.ixnovia.model.Comment;
import com.ixnovia.model.Model;
import com.ixnovia.model.ModelElement;
import com.ixnovia.model.ModelVisitor;
import com.ixnovia.model.Namespace;

/**
 * Model element built in code rather than parsed from XMI: an element with an optional name and
 * comment, owned by no namespace. The description is the body of the comment.
 */
public class ModelElementImpl extends ElementImpl implements ModelElement {

    /** Name set by setName; while null the id is used as the name. */
    private String name;

    /**
     * No default comment is made here, since CommentImpl is itself a ModelElementImpl and would
     * recurse.
     */
    private Comment comment;

    public ModelElementImpl(String id, Model model) {
        super(id, model);
    }

    public String getName() {
        return name != null ? name : super.getName();
    }

    public void setName(String name) {
        // Null brings back the id as the name.
        this.name = name;
    }

    /**
     * The comment body; without a comment the description falls back to the id.
     */
    public String getDescription() {
        return comment != null ? comment.getBody() : super.getDescription();
    }

    public Comment getComment() {
        return comment;
    }

    public void setComment(Comment comment) {
        // Null makes the description fall back to the id again.
        this.comment = comment;
    }

    /**
     * Elements made in code are not owned by a namespace.
     */
    public Namespace getNamespace() {
        return null;
    }

    public Object accept(ModelVisitor vis, Object data) {
        // The cast selects the visitor's ModelElement overload, so a subclass without its own
        // accept is visited as a plain model element.
        return vis.visit((ModelElement) this, data);
    }
}

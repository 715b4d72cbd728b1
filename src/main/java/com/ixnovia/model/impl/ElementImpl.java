package com.ixnovia.model.impl;

import com.ixnovia.metadata.AnnotatedImpl;
import com.ixnovia.model.Element;
import com.ixnovia.model.Extension;
import com.ixnovia.model.Model;
import com.ixnovia.model.ModelVisitor;

public class ElementImpl extends AnnotatedImpl implements Element{
    protected Model model;

    protected Extension extension;

    /**
     * A unique identifier of this element.  Immutable.
     */
    private String id;

    /**
     * @param id This is an immutable unique identifier.
     * @param model The containing model, properly containing symbol tables, etc.
     */
    public ElementImpl(String id,Model model){
        // The id doubles as the name and description; it may be null when callers pass none.
        this.id = id;
        this.model = model;
    }

    /**
     *
     * @return the model with the symbol tables.
     */
    public Model getModel(){
        return model;
    }

    public void setExtension(Extension extension){
        this.extension = extension;
    }

    public Extension getExtension(){
        return extension;
    }

    /**
     * Plain elements are never references; only a subclass can report otherwise.
     */
    public boolean isReference(){
        return false;
    }

    public Object accept(ModelVisitor vis,Object data){
        return vis.visit(this,data);
    }

    /**
     *
     * @return the id
     */
    public String getName(){
        // Defaults to the id; a subclass may store a separate name.
        return id;
    }

    public String getDescription(){
        return id;
    }

    /**
     *
     * @return the id of the model element.  This is the unique reference to
     * the Model element.
     */
    public String getId(){
        return id;
    }

    /**
     * Return the object as an instance of the class if possible, or else
     * return null.
     *
     * @param cls The class type to try to convert to.
     * @return null or an instance of that class.
     */
    public Object narrow(Class cls) {
        // Returns null when cls is not a supertype of this object's class; a null cls throws
        // NullPointerException.
        if (cls.isInstance(this)) return this;
        else return null;
    }
}

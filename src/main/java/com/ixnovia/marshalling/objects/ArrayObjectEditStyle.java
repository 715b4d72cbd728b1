/*
 * Holds editor display settings for array objects: column header texts, the element list label,
 * and flags for showing the factory list, dimension and size. It also resolves the style attached
 * to an object.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.metadata.Annotated;

public class ArrayObjectEditStyle extends Style {

    /**
     * These defaults apply whenever an object carries no style of this type, and all three flags
     * start enabled.
     */
    private String annotationHeader = "Annotation";
    private String valuesHeader = "Value";
    private String listName = "Elements";
    private boolean showFactoryList = true;
    private boolean showDimension = true;
    private boolean showSize = true;
    
    public ArrayObjectEditStyle() {
    }

    public String getAnnotationHeader() {
        return annotationHeader;
    }

    public void setAnnotationHeader(String annotationHeader) {
        this.annotationHeader = annotationHeader;
    }

    public String getValuesHeader() {
        return valuesHeader;
    }

    public void setValuesHeader(String valuesHeader) {
        this.valuesHeader = valuesHeader;
    }

    public String getListName() {
        return listName;
    }

    public void setListName(String listName) {
        this.listName = listName;
    }

    public boolean isShowFactoryList() {
        return showFactoryList;
    }

    public void setShowFactoryList(boolean showFactoryList) {
        this.showFactoryList = showFactoryList;
    }

    public boolean isShowDimension() {
        return showDimension;
    }

    public void setShowDimension(boolean showDimension) {
        this.showDimension = showDimension;
    }

    public boolean isShowSize() {
        return showSize;
    }

    public void setShowSize(boolean showSize) {
        this.showSize = showSize;
    }
    
    /**
     * Looks up the annotation stored under the editStyle namespace and returns it only when it is
     * an ArrayObjectEditStyle. A non-Annotated object, a missing annotation or a style of another
     * type each yields a fresh instance with the defaults. The result is therefore never null, and
     * changes made to such a fresh instance are not stored on the object.
     */
    public static ArrayObjectEditStyle getArrayObjectStyle(Object object) {
        if (!(object instanceof Annotated)) return new ArrayObjectEditStyle();
        Object annot = ((Annotated) object).getAnnotation("com.ixnovia.marshalling.objects.editStyle");
        if (annot == null) return new ArrayObjectEditStyle();
        if (annot instanceof ArrayObjectEditStyle) return (ArrayObjectEditStyle) annot;
        else return new ArrayObjectEditStyle();
    }

}

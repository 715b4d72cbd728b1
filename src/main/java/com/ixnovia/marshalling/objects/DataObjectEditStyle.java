/*
 * Holds the header texts used when editing data objects and resolves the style attached to an
 * object.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.metadata.Annotated;

public class DataObjectEditStyle extends Style {
    
    private String annotationHeader = "Annotation";
    private String valuesHeader = "Value";
    
    public DataObjectEditStyle() {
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
    
    /**
     * Returns the editStyle-namespace annotation only when it is a DataObjectEditStyle. In every
     * other case, including non-Annotated objects and styles of another type, it returns a new
     * default instance, so the result is never null.
     */
    public static DataObjectEditStyle getDataObjectStyle(Object object) {
        if (!(object instanceof Annotated)) return new DataObjectEditStyle();
        Object annot = ((Annotated) object).getAnnotation("com.ixnovia.marshalling.objects.editStyle");
        if (annot == null) return new DataObjectEditStyle();
        if (annot instanceof DataObjectEditStyle) return (DataObjectEditStyle) annot;
        else return new DataObjectEditStyle();
    }

}

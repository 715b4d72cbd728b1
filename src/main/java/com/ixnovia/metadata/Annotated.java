/*
 * Contract for objects that carry a default annotation and annotations keyed by namespace, with
 * change listeners and access to the annotated object.
 */
package com.ixnovia.metadata;

public interface Annotated {
   Object getAnnotation();
   Object getAnnotation(String namespace);
   void setAnnotation(Object annot);
   void setAnnotation(String namespace, Object annot);
   String[] getNamespaces();
   
   void addAnnotatedListener(AnnotatedListener l);
   void removeAnnotatedListener(AnnotatedListener l);
   
   Object getAnnotatedObject();
}

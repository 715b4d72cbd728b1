/*
 * Stores one default annotation and any number of annotations keyed by namespace, with a null
 * namespace standing for the default slot, and passes every set to the registered listeners along
 * with the old and new values.
 */
package com.ixnovia.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Basic implementation of the Annotated interface.
 * It is usufull if you can extends <code>AnnotatedImpl</code> this way providing 
 * built in functionality.
 */
public class AnnotatedImpl implements Annotated {
   Object defaultAnnotation;   
   /**
    * Keeps insertion order, so getNamespaces lists namespaces in the order they were first set;
    * overwriting an existing key keeps its position.
    */
   Map annotations;
   
   /**
    * Listeners are called in the order they were added; a listener added twice is called twice,
    * and one remove call drops only its first entry.
    */
   transient List annotListeners;
   
   public AnnotatedImpl() {
      annotations = new LinkedHashMap();
      annotListeners = new ArrayList();
   }
   
   public Object getAnnotation() {
      return defaultAnnotation;
   }
   
   public void setAnnotation(Object annot) {
      Object old = defaultAnnotation;
      defaultAnnotation = annot;
      fireAnnotationSet(null, old, annot);
   } 
      
   public Object getAnnotation(String namespace) {
      if (namespace == null) {
         return getAnnotation();
      }
      return annotations.get(namespace);
   }
   
   
   public void setAnnotation(String namespace, Object annot) {
      if (namespace == null) {
         setAnnotation(annot);
      } else {
         // The old value is null both for a namespace never set and for one that was set to null.
         Object old = annotations.get(namespace);
         annotations.put(namespace, annot);
         fireAnnotationSet(namespace, old, annot);
      }
   }
   
   /**
    * Notification runs synchronously on the caller's thread; if a listener adds or removes a
    * listener here, the iterator throws ConcurrentModificationException.
    */
   protected void fireAnnotationSet(String namespace, Object old, Object newAnnot) {
      for(Iterator i = annotListeners.iterator(); i.hasNext();) {
         AnnotatedListener l = (AnnotatedListener)i.next();
         l.onSet(this, namespace, old, newAnnot);
      }
   }
   
   /**
    * The instance is its own annotated subject, so unwrapping through this method gives back the
    * same object.
    */
   public Object getAnnotatedObject() {
      return this;
   }
   
   public String[] getNamespaces() {
      return (String[])annotations.keySet().toArray(new String[annotations.keySet().size()]);      
   }
   
   public void addAnnotatedListener(AnnotatedListener l) {
      this.annotListeners.add(l);
   }
   
   public void removeAnnotatedListener(AnnotatedListener l) {
      this.annotListeners.remove(l);
   }   
}

/*
 * Callback that receives each annotation set, with its old and new values.
 */
package com.ixnovia.metadata;

public interface AnnotatedListener {
   void onSet(Annotated source, String namespace, Object oldAnnot, Object newAnnot);
}

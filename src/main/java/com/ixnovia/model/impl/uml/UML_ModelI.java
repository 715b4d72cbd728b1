/*
 * Model contract extended with a way to register an element under an id.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.model.Model;

public interface UML_ModelI extends Model {
	   void addElement(String id, Object element);
}

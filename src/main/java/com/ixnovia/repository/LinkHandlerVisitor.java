/*
 * Visitor with a callback that takes a document link and a caller-supplied parameter.
 */
package com.ixnovia.repository;

import com.ixnovia.marshalling.Visitor;

public interface LinkHandlerVisitor extends Visitor {
  void visit(DocumentLink lh, Object param);
}

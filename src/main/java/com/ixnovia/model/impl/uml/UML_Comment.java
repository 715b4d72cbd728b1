/*
 * Annotation element holding free text in a public body field, readable and writable through
 * getBody and setBody; a new comment has a null body.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.model.Comment;
import com.ixnovia.model.ModelVisitor;

public class UML_Comment extends UML_ModelElement implements Comment {
	public String body;
	public UML_Comment(UML_ModelI model, String id, String tagName) {
		super(model, id, tagName);
	}
	public Object accept(ModelVisitor v, Object data) {
		return v.visit(this, data);
	}
	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}
}

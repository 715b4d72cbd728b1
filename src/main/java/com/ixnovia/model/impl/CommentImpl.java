/*
 * Model element carrying a text body that can be replaced after construction.
 */
package com.ixnovia.model.impl;

import com.ixnovia.model.Comment;
import com.ixnovia.model.Model;

public class CommentImpl extends ModelElementImpl implements Comment{
  /**
   * Starts empty rather than null, so getBody returns a non-null string until setBody(null).
   */
  private String body = "";

  public CommentImpl(Model model){
    super(null,model);
  }

  public CommentImpl(String id, Model model) {
    super(id,model);
  }

  public String getBody() {
    return body;
  }

  public void setBody(String body) {
    this.body = body;
  }
}

/*
 * Names a content table and its id and content columns, each readable and replaceable.
 */
package com.ixnovia.repository.impl.db.adapters;

public interface ContentTableConfiguration
{
   public String getTableName();
   public void setTableName(String name);
   public String getIdColumn();
   public void setIdColumn(String name);
   public String getContentColumn();
   public void setContentColumn(String name);
}
